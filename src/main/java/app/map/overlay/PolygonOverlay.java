/*
 * Draws a set of polygon items as filled and stroked paths and reports taps on them. draw() turns
 * each item's points into map pixels and builds them into the shared polygonPath, then
 * onDrawItem() paints that path with the item's own style or the fillPaint fallback, and draw()
 * resets the path for the next item; onDrawItem therefore depends on draw having built the path
 * first. addPolygon() updates the item whose uid matches or appends a new one, then repopulates
 * and invalidates the view. TapHandler turns a tapped item's centre into screen coordinates and
 * passes them to tapListener.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import app.tree.manager.AppManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.MapActivity;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.safecanvas.ISafeCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PolygonOverlay extends MapItemsOverlay<MapItem> {
    /**
     * Called by TapHandler with the polygon's id as source and the screen position of the
     * polygon's centre point.
     */
    public interface PolygonTapListener {
        void onTap(Object source, int x, int y, MapItem item);
    }

    public Context context = null;
    /**
     * Reused for every item: draw fills it, onDrawItem paints it, and draw resets it before the
     * next item.
     */
    public Path polygonPath = null;
    public MapView mapView;
    /**
     * tapPoint is scratch space for TapHandler, scratchPoint for draw, so the two paths never
     * share a Point.
     */
    public Point tapPoint = new Point();
    public Point scratchPoint = new Point();
    public PolygonTapListener tapListener;
    /**
     * Style used by onDrawItem for any item whose own paint is null.
     */
    public PolygonStyle fillPaint = null;

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Polygons get no shadow, so the shadow pass draws nothing.
        if (shadow) {
            return;
        }

        MapView.Projection pj = mapView.getProjection();

        // Items are walked from the last index down to 0, so item 0 is painted last and ends up on
        // top of the others.
        int size = this.mItemList.size() - 1;

        // The whole draw loop holds the item list as its lock.
        synchronized (this.mItemList) {
            // Created lazily on the first draw and kept from then on.
            if (polygonPath == null) {
                polygonPath = new Path();
            }

            for (int i = size; i >= 0; i--) {

                MapItem item = this.getItem(i);
                Vector<GeoPoint> curPoints = item.points;
                // Items with null or empty point lists are skipped without touching the path.
                if (curPoints != null && curPoints.size() > 0) {

                    // The first vertex starts the contour and each later one adds an edge; the
                    // contour is never closed explicitly, and Android fills an open contour as if
                    // it were closed, while the stroke leaves the last edge open.
                    pj.toMapPixels(curPoints.get(0), scratchPoint);
                    polygonPath.moveTo(scratchPoint.x, scratchPoint.y);
                    for (int b = 1; b < curPoints.size(); b++) {
                        pj.toMapPixels(curPoints.get(b), scratchPoint);
                        polygonPath.lineTo(scratchPoint.x, scratchPoint.y);
                    }
                    // curScreenCoords is passed as null because onDrawItem paints polygonPath
                    // rather than a point.
                    this.onDrawItem(canvas, item, null);
                    // Without this reset the next item's vertices would be appended to this item's
                    // contour.
                    polygonPath.reset();
                }
            }
        }
    }

    @Override
    public void onDrawItem(Canvas canvas, MapItem item, Point curScreenCoords) {
        // Every item in this overlay must be a PolygonItem, or this cast throws.
        PolygonStyle pnt = ((PolygonItem) item).getPaint();

        Paint fill = null;
        Paint line = null;

        // The item's paint wins for both passes; fillPaint is only the fallback. getPaint(true) is
        // drawn first, then getPaint(false), over the same path.
        if (pnt != null) {
            fill = pnt.getPaint(true);
        }

        if (pnt == null) {
            fill = fillPaint.getPaint(true);
        }

        // The fill is drawn before the outline so the stroke stays visible over it.
        canvas.drawPath(polygonPath, fill);

        if (pnt != null) {
            line = pnt.getPaint(false);
        }
        if (pnt == null) {
            line = fillPaint.getPaint(false);
        }

        canvas.drawPath(polygonPath, line);
    }

    @Override
    public void drawSafe(ISafeCanvas pc, MapView mapView, boolean shadow) {
        super.drawSafe(pc, mapView, shadow);
    }

    /**
     * Each item's points, centre and marker are cleared before the list is emptied; null entries
     * are skipped and any non-PolygonItem entry makes the cast throw.
     */
    public void clearItems() {
        if (mItemList != null) {
            for (Object aQ : mItemList) {
                PolygonItem item = (PolygonItem) aQ;
                if (item != null) {
                    item.clearGeometry();
                }
            }
            mItemList.clear();
        }
    }

    public void setTapListener(PolygonTapListener listener) {
        tapListener = listener;
    }

    /**
     * Requires mapView to be set. Showing inserts at index 0, so this overlay comes first in the
     * list and later overlays draw over it; the contains() check stops duplicates.
     */
    public void setShown(boolean show) {
        if (show) {
            if (!mapView.getOverlays().contains(this))
                mapView.getOverlays().add(0, this);
        } else {
            mapView.getOverlays().remove(this);
        }
    }

    /**
     * A null or empty point list is ignored, leaving any existing polygon with that id unchanged.
     */
    public void addPolygon(String id, Vector<GeoPoint> geoPtVector, boolean drawn, PolygonStyle aPaint) {
        if (geoPtVector == null || geoPtVector.size() == 0) {
            return;
        }

        // if we have an identical polygon Id match then grab it
        PolygonItem item = null;
        // Linear search by getUid(); item is reset to null after each miss, so it stays null when
        // nothing matches. A null id never matches, so each such call adds a new item.
        for (MapItem aQ : mItemList) {
            item = (PolygonItem) aQ;
            String itemID = item.getUid();
            if (itemID != null && itemID.equals(id)) {
                break;
            }
            item = null;
        }

        // An existing item only gets new points; a new one is built with drawn set to true and no
        // marker hotspot.
        if (item != null) {
            item.setPoints(geoPtVector);
        } else {
            item = new PolygonItem(id, null, null, geoPtVector, true, aPaint);
            item.setMarkerHotspot(null);
            mItemList.add(item);
        }

        // Applied in both branches, so the drawn value passed here overrides the true given to a
        // new item.
        item.setPaint(aPaint);
        item.setDrawn(drawn);

        // populate() runs after the list changes; postInvalidate is skipped when no view is
        // attached yet.
        populate();
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    /**
     * Only onItemSingleTapUp reports to tapListener; the other callbacks always return false.
     */
    public class TapHandler implements ItemGestureListener<MapItem> {

        @Override
        public boolean onItemMoved(int index, MapItem item, boolean flag) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, MapItem item) {
            return false;
        }

        @Override
        public boolean onItemDown(int index, MapItem item) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, MapItem item) {
            // Without a listener the tap is not consumed.
            if (tapListener == null) {
                return false;
            }
            PolygonItem polyItem = (PolygonItem) item;
            GeoPoint point = polyItem.getCenterPoint();
            String queryString = polyItem.getId();
            // The centre is projected to map pixels, then shifted into view coordinates: with left
            // 0, tapPoint.x 300, scrollX 100 and width 800, x becomes 0 + 300 − 100 + 400 = 600.
            mapView.getProjection().toMapPixels(point, tapPoint);
            int curMapCenterX = mapView.getLeft() + tapPoint.x - mapView.getScrollX() + mapView.getWidth() / 2;
            int curMapCenterY = mapView.getTop() + tapPoint.y - mapView.getScrollY() + mapView.getHeight() / 2;
            // Returning true consumes the tap once a listener has been told.
            tapListener.onTap(queryString, curMapCenterX, curMapCenterY, item);
            return true;
        }
    }

    /**
     * After the parent constructor runs, itemListener is set to a new TapHandler, so
     * onItemSingleTapUp here handles single taps.
     */
    public PolygonOverlay(List<MapItem> aInList, Drawable aDMarker, ItemGestureListener<MapItem> aInItemTapListener, ResourceProxy aResourceProxy) {
        super(aInList, aDMarker, aInItemTapListener, aResourceProxy);
        this.itemListener = new TapHandler();

        AppManager.getInstance(this.context);
    }

    public class NoOpTapListener implements PolygonTapListener {

        @Override
        public void onTap(Object source, int x, int y, MapItem item) {
            // do nothing
        }
    }

    /**
     * Builds an empty overlay, picks the style, stores the context and view, installs a listener,
     * then adds the first polygon under the given id.
     */
    public PolygonOverlay(Context context, Vector<GeoPoint> geoPoints, String id, PolygonStyle polygonPaint, MapView mapView,
                          MapActivity parent) {
        // Default paint: the stroke is black and the fill light gray at alpha 111 of 255, with
        // round joins and caps and a width of 3.
        this(new ArrayList<MapItem>(), context.getResources().getDrawable(R.drawable.log), null, new DefaultResourceProxyImpl(context));

        // A supplied style is used as is; otherwise a default stroke-and-fill style is built.
        if (polygonPaint != null) {
            this.fillPaint = polygonPaint;
        } else {
            this.fillPaint = new PolygonStyle();
            this.fillPaint.filled = true;
            this.fillPaint.strokeColor = Color.BLACK;
            this.fillPaint.fillColor = Color.argb(111, 229, 229, 229);
            this.fillPaint.antiAlias = true;

            this.fillPaint.join = Paint.Join.ROUND;
            this.fillPaint.cap = Paint.Cap.ROUND;
            this.fillPaint.strokeWidth = 3;
        }

        // context and mapView are set only after the delegated constructor has finished.
        this.context = context;
        this.mapView = mapView;
        // With this listener, TapHandler.onItemSingleTapUp still returns true, so polygon taps are consumed.
        setTapListener(new NoOpTapListener());
        // Runs last so that mapView is already set for postInvalidate; a null or empty geoPoints
        // leaves the overlay with no items.
        addPolygon(id, geoPoints, true, this.fillPaint);
    }

}
