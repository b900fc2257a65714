/*
 * Runs Robolectric-simulated GPS fixes through the start-up filters and the provider, and records
 * what a registered listener hears. One test checks the filters drop a position jump, a zero
 * position and repeated points, that a compass heading is corrected by the magnetic declination,
 * and that pausing the tracker removes the location and sensor listeners. Another test checks that
 * an inaccurate fix arrives only as LocationFix.REJECTED and that switching GPS off reports a
 * status and sets the settings flag. The third test checks that listeners removing themselves
 * during delivery do not stop the fix reaching the others. Every fix goes through feed, which
 * idles the main looper so that delivery has finished before the asserts.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.config.Config;
import app.setup.AppInitializer;
import geo.fix.FixListener;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

/**
 * GPS fixes fed to Android's location service go through the provider and the filters that the
 * app's start-up installs, and reach a listener registered the way BaseActivity registers one.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsLocationProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * This is the base wall-clock time for every simulated fix; step n is stamped n × 2 seconds
     * after it.
     */
    private final long start = System.currentTimeMillis();
    /**
     * These are the fixes the app listener received, in order of arrival.
     */
    private final List<LocationFix> heard = new ArrayList<>();
    /**
     * These are the status codes passed to onStatusChanged; the tests read the last one.
     */
    private final List<Integer> states = new ArrayList<>();
    // Held here: the provider keeps its listeners through weak references.
    private final FixListener appListener = new FixListener() {
        @Override
        public void onStatusChanged(int status, long timestamp) {
            states.add(status);
        }

        @Override
        public void onLocation(LocationFix fix) {
            heard.add(fix);
        }
    };

    @Test
    public void fixesReachTheAppFilteredWithCompassHeadingsCorrectedByDeclination() throws Exception {
        // An orientation sensor is registered so that the provider has a compass to listen to and
        // the later sensor event has a target.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        // This enables the repeated-point filter, which is what drops steps 6 and 7 at step 5's
        // position.
        Config.GpsFilters.repeatedPointFilter.setCachedValue("true");
        new AppInitializer(app);
        LocationProvider.addListener(appListener);
        LocationTracker tracker = new LocationTracker(app, 1);
        tracker.start();

        // Steps 0, 1, 3 and 5 pass, while step 2 (a jump), step 4 (a zero position) and steps 6
        // and 7 (repeats) are dropped.
        feed(0, 43.65000, -79.38000);
        feed(1, 43.65010, -79.38000);
        feed(2, 43.70000, -79.38000); // 5.5 km in two seconds: a jump
        feed(3, 43.65020, -79.38000);
        feed(4, 0, 0);                // a zero position
        feed(5, 43.65030, -79.38000);
        feed(6, 43.65030, -79.38000); // standing still
        feed(7, 43.65030, -79.38000);
        assertEquals(4, heard.size());
        assertEquals(43.65000, heard.get(0).getLatitude(), 1e-9);
        assertEquals(43.65010, heard.get(1).getLatitude(), 1e-9);
        assertEquals(43.65020, heard.get(2).getLatitude(), 1e-9);
        assertEquals(43.65030, heard.get(3).getLatitude(), 1e-9);

        // Tenths of a degree; the magnetic model puts magnetic north some 10 degrees west here.
        long declination = Config.magneticDeclination.getLong();
        // The range -130 to -70 tenths is -13 to -7 degrees.
        assertTrue("declination " + declination, declination > -130 && declination < -70);
        // The first value, 100, is the heading the compass reports.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass).setValues(new float[] {100f, 2f, 3f}).build());
        feed(8, 43.65040, -79.38000);
        assertEquals(5, heard.size());
        // For example, a declination of -100 tenths gives (int)(100 + -10.0) = 90 as the bearing
        // of the next fix.
        assertEquals((int) (100 + declination / 10.0), heard.get(4).getBearing());

        // Stopping the tracker (MapBaseActivity on pause) ends the GPS and compass updates.
        GpsLocationProvider provider = (GpsLocationProvider) LocationProvider.getCurrent();
        tracker.pause();
        // After pause, no location listener remains with the LocationManager and the provider is
        // no longer a sensor listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(sensors).hasListener(provider));
    }

    @Test
    public void anInaccurateFixArrivesOnlyAsRejectedAndGpsSwitchedOffAsksForSettings() throws Exception {
        new AppInitializer(app);
        LocationProvider.addListener(appListener);
        new LocationTracker(app, 2).start();

        Location inaccurate = location(0, 43.65, -79.38);
        // 100 m against feed's 5 m is what marks this fix for rejection.
        inaccurate.setAccuracy(100f);
        shadowOf(locations).simulateLocation(inaccurate);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        // The rejected fix is the shared REJECTED object, not a copy of the location.
        assertSame(LocationFix.REJECTED, heard.get(0));
        assertEquals(Integer.valueOf(-2), states.get(states.size() - 1));

        // The flag is cleared first, so that it being true afterwards proves that switching GPS
        // off sets it.
        Config.showGpsSettingsMessage.setBoolean(false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Status -7 follows the provider being disabled, and status -2 followed the rejected fix.
        assertEquals(Integer.valueOf(-7), states.get(states.size() - 1));
        assertTrue(Config.showGpsSettingsMessage.getBoolean());
    }

    @Test
    public void aListenerThatStopsAtAFixKeepsItFromNoOtherListener() throws Exception {
        new AppInitializer(app);
        List<LocationFix> tracked = new ArrayList<>();
        FixListener tracker = new FixListener() {
            @Override
            public void onStatusChanged(int status, long timestamp) {
            }

            @Override
            public void onLocation(LocationFix fix) {
                tracked.add(fix);
            }
        };
        // Each stops listening at its first fix, as an arrival alert does, ahead of the others
        FixListener arrival = new LeavingListener(false);
        // One listener removes itself from LocationProvider and the other from
        // GpsLocationProvider, each being added ahead of a listener that must still hear the fix.
        FixListener gpsArrival = new LeavingListener(true);
        LocationProvider.addListener(arrival);
        LocationProvider.addListener(appListener);
        GpsLocationProvider.addListener(gpsArrival);
        GpsLocationProvider.addListener(tracker);
        new LocationTracker(app, 1).start();

        feed(0, 43.65000, -79.38000);

        // Each list holds exactly one fix, so removing a listener during delivery neither skips
        // the next listener nor delivers twice.
        assertEquals(1, heard.size());
        assertEquals(1, tracked.size());
    }

    /**
     * This listener unregisters itself from whichever of the two providers its flag names, on the
     * first fix it receives.
     */
    private static final class LeavingListener implements FixListener {
        private final boolean gps;

        LeavingListener(boolean gps) {
            this.gps = gps;
        }

        @Override
        public void onStatusChanged(int status, long timestamp) {
        }

        @Override
        public void onLocation(LocationFix fix) {
            if (gps) {
                GpsLocationProvider.removeListener(this);
            } else {
                LocationProvider.removeListener(this);
            }
        }
    }

    /** A GPS fix every two seconds, 5 m accurate, with no speed. */
    private void feed(int step, double lat, double lon) {
        shadowOf(locations).simulateLocation(location(step, lat, lon));
        // Delivery happens on the main looper, so idling it here makes the fix visible to the next
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Location location(int step, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        // Steps are two seconds apart, which is the interval the jump at step 2 is judged over.
        location.setTime(start + step * 2000L);
        // Milliseconds are turned into nanoseconds; for example, step 3 adds 6000 ms, which is
        // 6,000,000,000 ns on the elapsed-realtime clock.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + step * 2000L) * 1000000L);
        return location;
    }
}
