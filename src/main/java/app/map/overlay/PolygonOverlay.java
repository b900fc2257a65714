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

import k.e.c_2;
import k.e.k.d.a_2;
import k.e.k.d.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Draws each item's point vector as a path, filled and then stroked, using the item's paint or
 * fillPaint.
 */
public class PolygonOverlay extends a_2<e_2> {
    public interface PolygonTapListener {
        void onTap(Object source, int x, int y, e_2 item);
    }

    public Context context = null;
    public Path polygonPath = null;
    public k.e.k.b_2 mapView;
    public Point tapPoint = new Point();
    public Point scratchPoint = new Point();
    public PolygonTapListener tapListener;
    public k.e.k.d.l.a_2 fillPaint = null;

    @Override
    public void c(Canvas canvas, k.e.k.b_2 mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        k.e.k.b_2.f_2 pj = mapView.getProjection_2();

        int size = this.q.size() - 1;

        // The whole draw loop holds the lock object returned by D().
        synchronized (this.D()) {
            // One Path is created lazily and reused; reset after each item keeps shapes from
            // accumulating.
            if (polygonPath == null) {
                polygonPath = new Path();
            }

            // Items are drawn from the last index to the first, so item 0 ends up on top.
            for (int i = size; i >= 0; i--) {

                e_2 item = this.C(i);
                Vector<k.e.j.c_2> curPoints = item.j;
                // Items with a null or empty vector are skipped. The path is not closed
                // explicitly; filling treats the open contour as closed.
                if (curPoints != null && curPoints.size() > 0) {

                    pj.h(curPoints.get(0), scratchPoint);
                    polygonPath.moveTo(scratchPoint.x, scratchPoint.y);
                    for (int b = 1; b < curPoints.size(); b++) {
                        pj.h(curPoints.get(b), scratchPoint);
                        polygonPath.lineTo(scratchPoint.x, scratchPoint.y);
                    }
                    this.F(canvas, item, null);
                    polygonPath.reset();
                }
            }
        }
    }

    @Override
    public void F(Canvas canvas, e_2 item, Point curScreenCoords) {
        // Every item must be a PolygonItem, or the cast throws ClassCastException.
        k.e.k.d.l.a_2 pnt = ((PolygonItem) item).getPaint();

        Paint fill = null;
        Paint line = null;

        // The item's paint wins for both passes; fillPaint is only the fallback. a(true) is drawn
        // first, then a(false), over the same path.
        if (pnt != null) {
            fill = pnt.a(true);
        }

        if (pnt == null) {
            fill = fillPaint.a(true);
        }

        canvas.drawPath(polygonPath, fill);

        if (pnt != null) {
            line = pnt.a(false);
        }
        if (pnt == null) {
            line = fillPaint.a(false);
        }

        canvas.drawPath(polygonPath, line);
    }

    @Override
    public void w(k.e.k.e.a_2 pc, k.e.k.b_2 mapView, boolean shadow) {
        super.w(pc, mapView, shadow);
    }

    public void clearItems() {
        if (q != null) {
            for (Object aQ : q) {
                PolygonItem item = (PolygonItem) aQ;
                if (item != null) {
                    item.clearGeometry();
                }
            }
            q.clear();
        }
    }

    public void setTapListener(PolygonTapListener listener) {
        tapListener = listener;
    }

    /**
     * Inserting at index 0 puts it first in the overlay list; repeated show calls add it only
     * once.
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
     * A null or empty vector is ignored. A matching id replaces that item's points instead of
     * adding a second item.
     */
    public void addPolygon(String id, Vector<k.e.j.c_2> geoPtVector, boolean bPaint, k.e.k.d.l.a_2 aPaint) {
        if (geoPtVector == null || geoPtVector.size() == 0) {
            return;
        }

        // if we have an identical polygon Id match then grab it
        PolygonItem item = null;
        for (e_2 aQ : q) {
            item = (PolygonItem) aQ;
            String itemID = item.m();
            // Null item ids never match, so a null id always adds a new item.
            if (itemID != null && itemID.equals(id)) {
                break;
            }
            item = null;
        }

        if (item != null) {
            item.a(geoPtVector);
        } else {
            item = new PolygonItem(id, null, null, geoPtVector, true, aPaint);
            item.y(null);
            q.add(item);
        }

        // Paint and flag are reapplied to both reused and new items.
        item.setPaint(aPaint);
        item.s(bPaint);

        G();
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    /**
     * Only d reports to tapListener; the other callbacks always return false.
     */
    public class TapHandler implements g_2<e_2> {

        @Override
        public boolean a(int index, e_2 item, boolean flag) {
            return false;
        }

        @Override
        public boolean b(int index, e_2 item) {
            return false;
        }

        @Override
        public boolean c(int index, e_2 item) {
            return false;
        }

        @Override
        public boolean d(int index, e_2 item) {
            if (tapListener == null) {
                return false;
            }
            PolygonItem polyItem = (PolygonItem) item;
            k.e.j.c_2 point = polyItem.l();
            String queryString = polyItem.getId();
            mapView.getProjection_2().h(point, tapPoint);
            // View offset plus projected point minus scroll plus half the view size. Example: left
            // 0, tapPoint.x 100, scroll 0, width 400 gives 300.
            int curMapCenterX = mapView.getLeft() + tapPoint.x - mapView.getScrollX() + mapView.getWidth() / 2;
            int curMapCenterY = mapView.getTop() + tapPoint.y - mapView.getScrollY() + mapView.getHeight() / 2;
            tapListener.onTap(queryString, curMapCenterX, curMapCenterY, item);
            return true;
        }
    }

    public PolygonOverlay(List<e_2> aInList, Drawable aDMarker, g_2<e_2> aInItemTapListener, c_2 aResourceProxy) {
        super(aInList, aDMarker, aInItemTapListener, aResourceProxy);
        // The tap listener passed to super is replaced by TapHandler.
        this.r = new TapHandler();

        // this.context is always null at this point; the other constructor assigns it only after
        // this call returns.
        AppManager.getInstance(this.context);
    }

    public class NoOpTapListener implements PolygonTapListener {

        @Override
        public void onTap(Object source, int x, int y, e_2 item) {
            // do nothing
        }
    }

    public PolygonOverlay(Context context, Vector<k.e.j.c_2> geoPoints, String id, k.e.k.d.l.a_2 polygonPaint, k.e.k.b_2 mapView,
                          MapActivity parent) {
        // Default paint: a is black and b is light gray at alpha 111 of 255, with round joins and
        // caps and d set to 3.
        this(new ArrayList<e_2>(), context.getResources().getDrawable(R.drawable.log), null, new k.e.a_2(context));

        if (polygonPaint != null) {
            this.fillPaint = polygonPaint;
        } else {
            this.fillPaint = new k.e.k.d.l.a_2();
            this.fillPaint.g = true;
            this.fillPaint.a = Color.BLACK;
            this.fillPaint.b = Color.argb(111, 229, 229, 229);
            this.fillPaint.c = true;

            this.fillPaint.f = Paint.Join.ROUND;
            this.fillPaint.e = Paint.Cap.ROUND;
            this.fillPaint.d = 3;
        }

        this.context = context;
        this.mapView = mapView;
        // With this listener, TapHandler.d still returns true, so polygon taps are consumed.
        setTapListener(new NoOpTapListener());
        addPolygon(id, geoPoints, true, this.fillPaint);
    }

}
