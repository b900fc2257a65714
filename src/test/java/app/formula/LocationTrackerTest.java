/*
 * Starts LocationTracker with a callback that collects every Location it is given, then sends
 * fixes through the Robolectric location manager. The first test turns the network provider on,
 * expects both providers to be in use, and checks that fixes from either provider arrive in order
 * and stop arriving after stopUpdates. The second test turns both providers off and expects start
 * to fail, with no listener registered.
 */
package app.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The form screens' tracker: fixes from Android's GPS and network providers reach its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Every Location handed to the callback is added here in arrival order, so the assertions can
     * check both the count and the order.
     */
    private final List<Location> received = new ArrayList<>();
    private final LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {
        @Override
        public void onLocation(Location location) {
            received.add(location);
        }
    };

    @Test
    public void fixesFromGpsAndNetworkReachTheCallbackUntilStopped() {
        // Only the network provider is switched on here, yet both providers are expected in use,
        // so the GPS provider has to be enabled in the shadow's default state.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationTracker tracker = new LocationTracker();
        assertTrue(tracker.startUpdates(app, callback));
        assertEquals(LocationTracker.ProviderType.both, tracker.getProviderType());

        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.65, -79.38));
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 43.66, -79.39));
        // Fixes reach the callback only once the main looper runs, so the test idles it before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertEquals(43.65, received.get(0).getLatitude(), 1e-9);
        // The second fix came from the network provider, so fixes from both providers reach the
        // same callback.
        assertEquals(LocationManager.NETWORK_PROVIDER, received.get(1).getProvider());

        tracker.stopUpdates();
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.67, -79.40));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopUpdates, a new GPS fix adds nothing and the count stays at 2.
        assertEquals(2, received.size());
    }

    @Test
    public void noEnabledProviderStartsNothing() {
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationTracker tracker = new LocationTracker();

        assertFalse(tracker.startUpdates(app, callback));
        assertEquals(LocationTracker.ProviderType.none, tracker.getProviderType());
        // Besides returning false and reporting none, start leaves no listener registered with the
        // location manager.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds a fix for the given provider with 5 m accuracy and the current time.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
