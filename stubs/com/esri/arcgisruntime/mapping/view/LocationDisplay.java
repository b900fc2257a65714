// Stand-in for the ArcGIS Runtime SDK (not served by any registry): shows the device location on
// a map view. Its data source is Android's GPS provider; with auto-pan NAVIGATION each new
// location recentres the map. Listeners are told on the main thread.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.internal.concurrent.MainThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationDisplay {
    /**
     * The SDK also has RECENTER and COMPASS_NAVIGATION modes; this stub has only these two.
     */
    public enum AutoPanMode { OFF, NAVIGATION }

    public interface DataSourceStatusChangedListener {
        void onStatusChanged(DataSourceStatusChangedEvent event);
    }

    public interface LocationChangedListener {
        void onLocationChanged(LocationChangedEvent event);
    }

    /** Where locations come from: the GPS provider; keeps the error that stopped it starting. */
    public static final class LocationDataSource {
        private Throwable error;

        /** One location, as a WGS84 point. */
        public static final class Location {
            /**
             * Only the position is kept; the SDK's location also carries accuracy, speed and
             * course.
             */
            private final Point position;

            Location(Point position) {
                this.position = position;
            }

            public Point getPosition() {
                return position;
            }
        }

        public Throwable getError() {
            return error;
        }
    }

    public static final class DataSourceStatusChangedEvent {
        private final LocationDisplay source;
        private final boolean started;
        private final Throwable error;

        DataSourceStatusChangedEvent(LocationDisplay source, boolean started, Throwable error) {
            this.source = source;
            this.started = started;
            this.error = error;
        }

        public LocationDisplay getSource() {
            return source;
        }

        public boolean isStarted() {
            return started;
        }

        public Throwable getError() {
            return error;
        }
    }

    public static final class LocationChangedEvent {
        private final LocationDataSource.Location location;

        LocationChangedEvent(LocationDataSource.Location location) {
            this.location = location;
        }

        public LocationDataSource.Location getLocation() {
            return location;
        }
    }

    private final MapView mapView;
    private final LocationDataSource dataSource = new LocationDataSource();
    private final List<DataSourceStatusChangedListener> statusListeners = new ArrayList<>();
    private final List<LocationChangedListener> locationListeners = new ArrayList<>();
    private final LocationListener gpsListener = this::onFix;
    private AutoPanMode autoPanMode = AutoPanMode.OFF;
    private boolean started;
    private boolean paused;

    LocationDisplay(MapView mapView) {
        this.mapView = mapView;
    }

    public LocationDataSource getLocationDataSource() {
        return dataSource;
    }

    public void addDataSourceStatusChangedListener(DataSourceStatusChangedListener listener) {
        statusListeners.add(listener);
    }

    public void addLocationChangedListener(LocationChangedListener listener) {
        locationListeners.add(listener);
    }

    public void setAutoPanMode(AutoPanMode mode) {
        autoPanMode = mode;
    }

    private LocationManager locationManager() {
        return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void startAsync() {
        if (started) {
            return;
        }
        android.location.Location last = null;
        try {
            LocationManager manager = locationManager();
            // The SDK's default Android data source can also draw on the network provider; this
            // stub asks the GPS provider alone.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener, Looper.getMainLooper());
            started = true;
            dataSource.error = null;
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException | NullPointerException e) {
            dataSource.error = e;
        }
        notifyStatus();
        if (last != null) {
            android.location.Location fix = last;
            MainThreadUtils.post(() -> onFix(fix));
        }
    }

    public void stop() {
        if (started) {
            locationManager().removeUpdates(gpsListener);
            started = false;
            notifyStatus();
        }
    }

    void pause() {
        paused = started;
        stop();
    }

    void resume() {
        if (paused) {
            paused = false;
            startAsync();
        }
    }

    private void notifyStatus() {
        DataSourceStatusChangedEvent event = new DataSourceStatusChangedEvent(this, started, dataSource.error);
        for (DataSourceStatusChangedListener listener : new ArrayList<>(statusListeners)) {
            MainThreadUtils.post(() -> listener.onStatusChanged(event));
        }
    }

    private void onFix(android.location.Location fix) {
        if (!started) {
            return;
        }
        Point position = new Point(fix.getLongitude(), fix.getLatitude(), SpatialReferences.getWgs84());
        LocationChangedEvent event = new LocationChangedEvent(new LocationDataSource.Location(position));
        for (LocationChangedListener listener : new ArrayList<>(locationListeners)) {
            listener.onLocationChanged(event);
        }
        // The SDK's NAVIGATION mode also rotates the map to the direction of travel and keeps the
        // location near the bottom of the view; here the map is only recentred.
        if (autoPanMode == AutoPanMode.NAVIGATION) {
            mapView.setViewpointCenterAsync(position);
        }
    }
}
