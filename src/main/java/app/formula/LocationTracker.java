/*
 * Registers GPS and network listeners with the system location manager and forwards every fix from
 * either one to a single callback. startUpdates stores the callback, refreshes the provider flags
 * and registers a listener for each enabled provider. checkProviders refreshes the flags only,
 * getProviderType reports them, and stopUpdates unregisters both listeners. Whichever of
 * startUpdates or checkProviders runs first fetches the location manager, which is then reused.
 */
package app.formula;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationTracker {
    public LocationManager locationManager;
    /**
     * Both start false and only startUpdates and checkProviders update them, so getProviderType
     * returns none until one of those has run. If a provider check throws, the previous value
     * stays.
     */
    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;

    public static abstract class LocationCallback {
        public abstract void onLocation(Location location);
    }

    public enum ProviderType {
        gps, network, both, none
    }

    /**
     * Reads the callback field when each fix arrives. A later startUpdates with a new callback
     * therefore redirects both listeners, and fixes are dropped while the field is null.
     */
    public LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (callback != null) {
                callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (callback != null) {
                callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public LocationCallback callback;

    public boolean startUpdates(Context context, LocationCallback callback) {
        this.callback = callback;
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // With neither provider on, no listener is registered and the caller gets false.
        if (!gpsEnabled && !networkEnabled)
            return false;

        try {
            // these 0 params will update the location as fast as possible
            if (gpsEnabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            if (networkEnabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            // If the network request throws a SecurityException, the GPS listener may already be
            // registered even though false is returned; stopUpdates removes both listeners in
            // either case.
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public boolean checkProviders(Context context) {
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        return gpsEnabled || networkEnabled ? true : false;
    }

    public ProviderType getProviderType() {
        if (gpsEnabled && networkEnabled)
            return ProviderType.both;
        if (gpsEnabled && !networkEnabled)
            return ProviderType.gps;
        if (!gpsEnabled && networkEnabled)
            return ProviderType.network;
        return ProviderType.none;
    }

    /**
     * Leaves the callback in place. Calling it before any setup does nothing, because
     * locationManager is still null.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
        }
    }
}
