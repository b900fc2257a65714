/*
 * Shows one marker drawable at a geographic point on the map. updateSnipper() swaps the item list
 * for a single DrawableItem carrying snipperDrawable, repopulates and invalidates; removeSnipper()
 * only empties the list. draw() walks the items and calls onDrawItem(), which works out its own
 * pixel position from the item's point at a fixed reference zoom and ignores the coordinates draw
 * passed in. setSnipperShown() adds the overlay to the map view's overlay list or takes it off.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.MapActivity;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import microsoft.mappoint.TileSystem;

import java.util.ArrayList;
import java.util.List;

public class SnipperOverlay extends MapItemsOverlay<MapItem> {

    /**
     * Scratch point filled by draw for each item; allocated once in the constructor.
     */
    public Point tmpPoint;
    /**
     * Scratch point reused by onDrawItem for the zoom-22 pixel position of the marker.
     */
    public final Point anchorPoint;
    public Drawable snipperDrawable;
    public transient MapView mapView;

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Markers have no shadow pass.
        if (shadow) {
            return;
        }

        // A NullPointerException or IndexOutOfBoundsException while drawing is logged at info
        // level, and the rest of the items are skipped for that frame.
        try {
            synchronized (this.mItemList) {
                final MapView.Projection pj = mapView.getProjection();
                final int size = this.mItemList.size() - 1;

                for (int i = size; i >= 0; i--) {
                    final MapItem item = this.getItem(i);

                    // tmpPoint is passed on as curScreenCoords, but onDrawItem works out the
                    // position again itself.
                    pj.toMapPixels(item.getPoint(), tmpPoint);
                    this.onDrawItem(canvas, item, tmpPoint);
                }
            }
        } catch (NullPointerException ex) {
            Log.i("Map Snipper Overlay", ex.getMessage(), ex);
        } catch (IndexOutOfBoundsException ex) {
            Log.i("Map Snipper Overlay", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDrawItem(Canvas canvas, MapItem item, Point curScreenCoords) {
        // Uses the stored mapView's projection, not the MapView passed to draw.
        final MapView.Projection pj = mapView.getProjection();
        // positions are projected at zoom level 22 and shifted down to the current zoom level
        final int core = 22;
        final int z = pj.getZoomLevel();
        final int shift = core - z;

        final GeoPoint geoPoint = item.getPoint();
        if (geoPoint != null) {

            // At core 22, MapSize(22) is 256 << 22 = 1073741824, so lat 0, lon 0 gives 536870912
            // on both axes.
            TileSystem.LatLongToPixelXY(geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6()
                    / 1E6, core, anchorPoint);
            final int iTilesize = TileSystem.MapSize(core);
            // Before the zoom shift, the point moves back by half of MapSize(core) on both axes.
            anchorPoint.offset(-(iTilesize / 2), -(iTilesize / 2));

            // Dividing by 2^shift by arithmetic shift: at zoom 15 the shift is 7, so an offset x
            // of 12800 becomes 100; negative values round down, so −1 stays −1.
            final int pixelX = anchorPoint.x >> shift;
            final int pixelY = anchorPoint.y >> shift;
            final Drawable curMarker = item.getDrawable();

            // The item's hotspot is applied to curMarker through boundToHotspot before drawAt
            // places it at the pixel position.
            this.boundToHotspot(curMarker, item.getMarkerHotspot());

            MapItemsOverlay.drawAt(canvas, curMarker, pixelX, pixelY,
                    item.getRotation(), false);
        }

    }

    /**
     * Allocates the two scratch points that draw and onDrawItem reuse on every frame.
     */
    public SnipperOverlay(List<MapItem> aInList, Drawable aDMarker, ItemGestureListener<MapItem> aInItemTapListener,
                          ResourceProxy aResourceProxy) {
        super(aInList, aDMarker, aInItemTapListener, aResourceProxy);
        new Paint();
        tmpPoint = new Point();
        anchorPoint = new Point();
    }

    /**
     * Builds an empty overlay, checks its arguments, loads the marker drawable, stores the view,
     * then places the first marker centred on point.
     */
    public SnipperOverlay(Context aContext, GeoPoint point, MapView mapView, MapActivity mapActivity) {

        this(new ArrayList<MapItem>(), aContext.getResources().getDrawable(R.drawable.log), null, new DefaultResourceProxyImpl(aContext));

        // These checks run only after the delegated constructor has finished, since this(...) must
        // come first; mapActivity is checked but not kept.
        if (mapView == null) {
            throw new IllegalArgumentException("mapView should not be null");
        }

        if (mapActivity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }

        // Must be loaded before updateSnipper, which hands snipperDrawable to the new
        // DrawableItem.
        snipperDrawable = aContext.getResources().getDrawable(R.drawable.marker_sniper);
        this.mapView = mapView;
        this.updateSnipper(point, OverlayItem.HotspotPlace.CENTER);

    }

    /**
     * Replaces whatever marker is present with a single new one at point, anchored by aAnchor.
     */
    public void updateSnipper(GeoPoint point, OverlayItem.HotspotPlace aAnchor) {

        // A null point returns at once, leaving the current marker in place.
        if (point == null) {
            return;
        }

        // removeSnipper makes the same removeAllItems() call, with no add afterwards.
        this.removeAllItems();
        MapItem locationItem = new DrawableItem(this.snipperDrawable, point);
        locationItem.setMarkerHotspot(aAnchor);

        // Added straight to mItemList; populate() runs afterwards so the overlay picks up the
        // change.
        mItemList.add(locationItem);
        Log.i("Map Snipper Overlay", "updateSnipper- Snipper added to overlay item list");

        this.populate();

        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

    }

    /**
     * Clears the items and invalidates the view; the overlay stays in the map's overlay list.
     */
    public void removeSnipper() {

        this.removeAllItems();
        Log.i("Map Snipper Overlay", "removeSnipper- Snipper removed from overlay item list");
        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

    }

    /**
     * Requires mapView to be set. Showing appends the overlay at the end of the list, after any
     * check that it is already there.
     */
    public void setSnipperShown(boolean bshow) {
        if (bshow) {
            if (!mapView.getOverlays().contains(this)) {
                mapView.getOverlays().add(this);
                Log.i("Map Snipper Overlay", "setUpSnipperMapOverlay-Snipper added to overlays");
            }
        } else {
            mapView.getOverlays().remove(this);
            Log.i("Map Snipper Overlay", "setUpSnipperMapOverlay-Snipper removed from overlays");

        }
    }

}
