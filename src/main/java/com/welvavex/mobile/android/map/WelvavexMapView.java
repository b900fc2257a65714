package com.welvavex.mobile.android.map;

import android.content.Context;
import android.util.AttributeSet;

import app.mapbox.MapboxStyleSelector;

import k.e.i.h_2;
import k.e.i.i_2;
import k.e.k.b_2;

public class WelvavexMapView extends b_2 {

    /**
     * Receives the zoom level read after each change; when it is null, no notification is sent.
     */
    public transient ZoomLevelListener zoomLevelListener;

    public transient i_2 mapView;

    public transient k.e.i.o.c_2 tileCache;

    public WelvavexMapView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean B() {
        boolean result = super.B();
        // Reports the zoom level read after the superclass call, whatever that call returned.
        if (zoomLevelListener != null) {
            zoomLevelListener.onZoomLevelChanged(getZoomLevel());
        }
        return result;
    }

    @Override
    public h_2 l(Context context, AttributeSet attr) {
        // The tile cache is created once and kept, while the map view is rebuilt on every call.
        if (tileCache == null) {
            tileCache = new k.e.i.o.c_2(context);
        }

        k.e.i.n.h.a_2.w(context);
        mapView = new i_2(context, new k.e.i.n.h.a_2("Mapbox"));
        return mapView;
    }

    public void setMapSetToUse(long mapAreaId) {
        // Does nothing.
    }

    /**
     * The map type character is handed straight to MapboxStyleSelector as the tile source.
     */
    public void setMapType(char mapType) {
        super.setTileSource(new MapboxStyleSelector(mapType));
    }

    public void setZoomLevelChangedListener(ZoomLevelListener listener) {
        zoomLevelListener = listener;
    }

    @Override
    public int w(int zoomLevel, boolean animation) {
        int result = super.w(zoomLevel, animation);
        // Only non-animated changes are reported here. Animated ones are not reported by this
        // override.
        if (zoomLevelListener != null && !animation) {
            zoomLevelListener.onZoomLevelChanged(getZoomLevel());
        }
        return result;
    }

    @Override
    public int x(int zoomLevel, boolean animation, String rationale) {
        int result = super.x(zoomLevel, animation, rationale);
        // Same rule as w: only non-animated changes are reported.
        if (zoomLevelListener != null && !animation) {
            zoomLevelListener.onZoomLevelChanged(getZoomLevel());
        }
        return result;
    }

    @Override
    public boolean z() {
        boolean result = super.z();
        if (zoomLevelListener != null) {
            zoomLevelListener.onZoomLevelChanged(getZoomLevel());
        }
        return result;
    }

    public interface ZoomLevelListener {

        /**
         * @param zoomLevel the map's zoom level after the change
         */
        void onZoomLevelChanged(int zoomLevel);
    }
}
