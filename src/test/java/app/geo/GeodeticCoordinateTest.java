package app.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A position shown in the app's coordinate forms: decimal degrees, degrees and minutes, degrees
 * minutes and seconds, and a UTM grid reference.
 */
@RunWith(RobolectricTestRunner.class)
public class GeodeticCoordinateTest {

    @Test
    public void positionConvertsBetweenCoordinateForms() {
        GeodeticCoordinate toronto = new GeodeticCoordinate(43.652527, -79.381961);

        assertEquals("N 43.65252, W 079.38196", toronto.formatForDatum(0, Ellipsoid.WGS84, ", "));
        assertEquals("N 43 39.151, W 079 22.917", toronto.formatForDatum(1, Ellipsoid.WGS84, ", "));
        assertEquals("N 43 39 09.09, W 079 22 55.05", toronto.formatForDatum(2, Ellipsoid.WGS84, ", "));
        // Transverse Mercator reference values of this point: 17T 630480 E, 4834553 N.
        assertGrid(toronto.formatForDatum(3, Ellipsoid.WGS84, ", "), "17T", 630480, 4834553);
    }

    @Test
    public void southernAndEasternPositionsGetTheirHemispheresAndFalseNorthing() {
        GeodeticCoordinate sydney = new GeodeticCoordinate(-33.8688, 151.2093);

        assertEquals("S 33.86880 E 151.20930", sydney.formatForDatum(0, Ellipsoid.WGS84, " "));
        // 56H 334369 E, 6250948 N (10,000,000 m false northing south of the equator).
        assertGrid(sydney.formatForDatum(3, Ellipsoid.WGS84, " "), "56H", 334369, 6250948);
    }

    @Test
    public void otherDatumShiftsThePositionBeforeFormatting() {
        GeodeticCoordinate toronto = new GeodeticCoordinate(43.652527, -79.381961);

        GeodeticCoordinate nad27 = Ellipsoid.convertDatum(Ellipsoid.WGS84, Ellipsoid.NAD27, toronto);
        GeodeticCoordinate back = Ellipsoid.convertDatum(Ellipsoid.NAD27, Ellipsoid.WGS84, nad27);

        // Standard Molodensky shift (NAD27 CONUS: -8, 160, 176 m): about 0.7 m north, 21.5 m west.
        assertEquals(43.6525333, nad27.getLatitude(), 2e-6);
        assertEquals(-79.3822290, nad27.getLongitude(), 2e-6);
        assertEquals(toronto.getLatitude(), back.getLatitude(), 1e-6);
        assertEquals(toronto.getLongitude(), back.getLongitude(), 1e-6);
        assertEquals(nad27.formatCoordinate(0, ", "), toronto.formatForDatum(0, Ellipsoid.NAD27, ", "));
    }

    private static void assertGrid(String grid, String zone, long easting, long northing) {
        String[] parts = grid.split("[, ]+");
        assertEquals(grid, zone, parts[0]);
        assertEquals(grid, easting, Long.parseLong(parts[1].replace("E", "")), 3);
        assertEquals(grid, northing, Long.parseLong(parts[2].replace("N", "")), 3);
    }
}
