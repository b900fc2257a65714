package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.MapActivity;

import k.e.c_2;
import k.e.k.d.a_2;
import k.e.k.d.e_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single marker; each updateSnipper call replaces the item list before adding the new one.
 */
public class SnipperOverlay extends a_2<e_2> {

    public Point tmpPoint;
    public final Point anchorPoint;
    public Drawable snipperDrawable;
    public transient k.e.k.b_2 mapView;

    @Override
    public void c(Canvas canvas, k.e.k.b_2 mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        // Null or index errors during drawing are logged and end the rest of this pass.
        try {
            synchronized (this.D()) {
                final k.e.k.b_2.f_2 pj = mapView.getProjection_2();
                final int size = this.q.size() - 1;

                // Drawn from the last index to the first.
                for (int i = size; i >= 0; i--) {
                    final e_2 item = this.C(i);

                    pj.h(item.k(), tmpPoint);
                    this.F(canvas, item, tmpPoint);
                }
            }
        } catch (NullPointerException ex) {
            Log.i("Map Snipper Overlay", ex.getMessage(), ex);
        } catch (IndexOutOfBoundsException ex) {
            Log.i("Map Snipper Overlay", ex.getMessage(), ex);
        }
    }

    @Override
    public void F(Canvas canvas, e_2 item, Point curScreenCoords) {
        final k.e.k.b_2.f_2 pj = mapView.getProjection_2();
        // positions are projected at zoom level 22 and shifted down to the current zoom level
        final int core = 22;
        // For example, zoom 18 gives a shift of 4, so pixels are divided by 16. Above 22 the shift
        // goes negative, and Java then uses only the low five bits of the count.
        final int z = pj.f();
        final int shift = core - z;

        final k.e.j.c_2 geoPoint = item.k();
        if (geoPoint != null) {

            g.a.a_2.c(geoPoint.d() / 1E6, geoPoint.e()
                    / 1E6, core, anchorPoint);
            final int iTilesize = g.a.a_2.d(core);
            // Before the zoom shift, the point moves back by half of d(core) on both axes.
            anchorPoint.offset(-(iTilesize / 2), -(iTilesize / 2));

            // An arithmetic right shift rounds negative values toward negative infinity.
            final int pixelX = anchorPoint.x >> shift;
            final int pixelY = anchorPoint.y >> shift;
            final Drawable curMarker = item.e();

            this.z(curMarker, item.i());

            k.e.k.d.d_2.d(canvas, curMarker, pixelX, pixelY,
                    item.b(), false);
        }

    }

    public SnipperOverlay(List<e_2> aInList, Drawable aDMarker, g_2<e_2> aInItemTapListener,
                          c_2 aResourceProxy) {
        super(aInList, aDMarker, aInItemTapListener, aResourceProxy);
        new Paint();
        tmpPoint = new Point();
        anchorPoint = new Point();
    }

    public SnipperOverlay(Context aContext, k.e.j.c_2 point, k.e.k.b_2 mapView, MapActivity mapActivity) {

        this(new ArrayList<e_2>(), aContext.getResources().getDrawable(R.drawable.log), null, new k.e.a_2(aContext));

        // These checks come after this(...), because Java requires that call first.
        if (mapView == null) {
            throw new IllegalArgumentException("mapView should not be null");
        }

        if (mapActivity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }

        snipperDrawable = aContext.getResources().getDrawable(R.drawable.marker_sniper);
        this.mapView = mapView;
        this.updateSnipper(point, e_2.a_2.CENTER);

    }

    public void updateSnipper(k.e.j.c_2 point, e_2.a_2 aAnchor) {

        // A null point leaves the current marker untouched.
        if (point == null) {
            return;
        }

        // removeSnipper makes the same Y() call, with no add afterwards.
        this.Y();
        e_2 locationItem = new DrawableItem(this.snipperDrawable, point);
        locationItem.y(aAnchor);

        q.add(locationItem);
        Log.i("Map Snipper Overlay", "updateSnipper- Snipper added to overlay item list");

        this.G();

        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

    }

    public void removeSnipper() {

        this.Y();
        Log.i("Map Snipper Overlay", "removeSnipper- Snipper removed from overlay item list");
        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

    }

    /**
     * Appended at the end of the overlay list, unlike PolygonOverlay, which inserts at index 0.
     * Repeated show calls add it only once.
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
