/*
 * Checks that the location filters installed at start-up leave a steady track untouched but drop a
 * position jump and repeated standing-still fixes. Each test sets the filter switches in Config
 * and builds a provider through startProvider, which relies on the host that startHost starts
 * before every test. It then pushes fixes in by hand with processFix and compares the fixes that
 * reached the listener. The filter switches are global settings, so a test that turns one on has
 * to turn it off again for the tests after it.
 */
package app.track.filter;

import static org.junit.Assert.assertEquals;

import app.config.Config;
import app.core.AppHost;
import app.core.HostFixture;
import app.setup.AppInitializer;

import geo.fix.FixListener;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {

    /**
     * Fixes that got through every filter, in delivery order. JUnit builds a new test instance per
     * test, so each test starts with an empty list.
     */
    private final List<LocationFix> track = new ArrayList<>();
    private final FixListener listener = new FixListener() {
        @Override
        public void onLocation(LocationFix fix) {
            track.add(fix);
        }

        // Status changes are ignored; the tests judge only the fixes delivered.
        @Override
        public void onStatusChanged(int state, long time) {
        }
    };

    @Before
    public void startHost() throws Exception {
        HostFixture.start(RuntimeEnvironment.getApplication());
    }

    /** A fix heading north; 0.00009 degrees of latitude are about 10 m. */
    private static LocationFix fix(double latitude, int altitude, int second) {
        // The second is turned into milliseconds in both time positions, so consecutive calls with
        // seconds 0, 1, 2 give fixes one second apart.
        return LocationFix.create(latitude, -75.0, altitude, 5000, 6, 0, 0, -1, 0, second * 1000L,
                (short) 90, false, true, true, false, false, second * 1000L);
    }

    /** The current provider, with the filters that start-up installs, heard by the listener. */
    private LocationProvider startProvider() {
        // Start, stop and polling do nothing, so fixes enter the chain only through processFix.
        LocationProvider provider = new LocationProvider() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }

            @Override
            public LocationFix pollFix() {
                return null;
            }
        };
        ((AppInitializer) AppHost.getInstance()).addProcessors(provider);
        // The provider is activated before the listener is added, and only after its processors
        // are attached, so every fix passes through the start-up filters.
        LocationProvider.activate(provider);
        LocationProvider.addListener(listener);
        return provider;
    }

    /** A fix heading north at 36 km/h, as a GPS that measures speed gives it. */
    private static LocationFix moving(double latitude, int second) {
        // Unlike fix, this passes 36 and true where fix passes -1 and false, and always uses
        // altitude 80.
        return LocationFix.create(latitude, -75.0, 80, 5000, 6, 0, 0, 36, 0, second * 1000L,
                (short) 90, true, true, true, false, false, second * 1000L);
    }

    @Test
    public void aSteadyWalkKeepsItsPositionsAndSpeedThroughTheSmoothingFilters() {
        // Both switches are reset in the finally block so a failed assertion cannot leave them on
        // for later tests.
        Config.GpsFilters.coffeeFilter.setBoolean(true);
        Config.GpsFilters.speedFilter.setBoolean(true);
        try {
            LocationProvider provider = startProvider();

            // 10 m a second, as the speed says
            for (int second = 0; second < 4; second++) {
                // Each step adds 0.00009 degrees of latitude, about 10 m, every second. That is 36
                // km/h, the speed the fix reports, so neither filter has anything to correct.
                provider.processFix(moving(45.0 + second * 0.00009, second), 1);
            }

            // All four fixes must arrive. A tolerance of 1e-6 degrees allows about 0.1 m of
            // smoothing.
            assertEquals(4, track.size());
            for (int i = 0; i < track.size(); i++) {
                assertEquals(45.0 + i * 0.00009, track.get(i).getLatitude(), 1e-6);
                assertEquals(36, track.get(i).getSpeed(), 1e-9);
            }
        } finally {
            Config.GpsFilters.coffeeFilter.setBoolean(false);
            Config.GpsFilters.speedFilter.setBoolean(false);
        }
    }

    @Test
    public void aJumpAndAStationaryStretchAreFilteredOutOfTheTrack() {
        // Only the repeated-point filter is switched on here; the jump is expected to be dropped
        // by the filters that start-up always installs.
        Config.GpsFilters.repeatedPointFilter.setBoolean(true);
        LocationProvider provider = startProvider();

        provider.processFix(fix(45.00000, 80, 0), 1);
        provider.processFix(fix(45.00009, 0, 1), 1);   // no altitude: the last one is kept
        provider.processFix(fix(45.04509, 81, 2), 1);  // 5 km jump in a second
        provider.processFix(fix(45.00018, 82, 3), 1);
        provider.processFix(fix(45.00018, 82, 4), 1);  // standing still
        provider.processFix(fix(45.00018, 82, 5), 1);
        provider.processFix(fix(45.00018, 82, 6), 1);
        provider.processFix(fix(45.00027, 83, 7), 1);

        // Eight fixes go in and four come out. The fix at second 2 is dropped as a jump of 0.045
        // degrees, about 5 km. Those at seconds 4 to 6 are dropped as repeats of second 3. That
        // leaves seconds 0, 1, 3 and 7.
        assertEquals(4, track.size());
        double[] latitudes = {45.00000, 45.00009, 45.00018, 45.00027};
        // The second fix's altitude of 0 comes out as 80, the altitude of the fix before it.
        int[] altitudes = {80, 80, 82, 83};
        for (int i = 0; i < track.size(); i++) {
            assertEquals(latitudes[i], track.get(i).getLatitude(), 1e-9);
            assertEquals(altitudes[i], track.get(i).getAltitude());
        }
    }
}
