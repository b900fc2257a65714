package com.welvavex.mobile.android.map;

import android.content.Context;
import android.util.AttributeSet;

import app.mapbox.MapboxStyleSelector;
import app.mapbox.MapboxTileSource;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;

public class WelvavexMapView extends MapView {

    /**
     * Receives the zoom level read after each change; when it is null, no notification is sent.
     */
    public transient ZoomLevelListener zoomLevelListener;

    public transient MapTileProviderBasic tileProvider;

    public transient SimpleRegisterReceiver registerReceiver;

    /** The listener that callers set; zoom and scroll events reach it after the zoom listener. */
    public transient MapListener mapListener;

    /** Positions come from the GPS only. */
    public boolean isGpsOnly = false;
    /** Items on the map can be moved. */
    public boolean isEditable = false;
    /** A tap selects a record instead of opening its popup. */
    public boolean isSelectMode = false;
    /** Records are selected by drawing a polygon around them. */
    public boolean isSelectByPoly = false;

    public WelvavexMapView(Context context, AttributeSet attr) {
        this(context, attr, new SimpleRegisterReceiver(context));
    }

    private WelvavexMapView(Context context, AttributeSet attr, SimpleRegisterReceiver registerReceiver) {
        super(context, 256, new DefaultResourceProxyImpl(context), createTileProvider(context, registerReceiver), null, attr);
        // The tile provider and its register receiver are created once, with the view.
        this.registerReceiver = registerReceiver;
        tileProvider = (MapTileProviderBasic) getTileProvider();
        super.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return mapListener != null && mapListener.onScroll(event);
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                // Reports the zoom level read after the change, animated or not.
                if (zoomLevelListener != null) {
                    zoomLevelListener.onZoomLevelChanged(getZoomLevel());
                }
                return mapListener != null && mapListener.onZoom(event);
            }
        });
    }

    /** The tile provider: tiles of the "Mapbox" tile source, which the settings point at. */
    public static MapTileProviderBase createTileProvider(Context context, SimpleRegisterReceiver registerReceiver) {
        MapboxTileSource.retrieveTileUrl(context);
        return new MapTileProviderBasic(registerReceiver, new NetworkAvailabliltyCheck(context), new MapboxTileSource("Mapbox"));
    }

    @Override
    public void setMapListener(MapListener listener) {
        mapListener = listener;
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

    public void setIsGpsOnly(boolean gpsOnly) {
        isGpsOnly = gpsOnly;
    }

    public void setIsEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    public boolean getIsSelectMode() {
        return isSelectMode;
    }

    public boolean getIsSelectByPoly() {
        return isSelectByPoly;
    }

    public interface ZoomLevelListener {

        /**
         * @param zoomLevel the map's zoom level after the change
         */
        void onZoomLevelChanged(int zoomLevel);
    }
}
