package app.network;

import app.cache.location.GeoPoint;

import java.util.Iterator;
import java.util.List;

/**
 * Mathematical routines for {@link GeoPoint}s.
 */
public class GeoMath {

    private static final boolean assertionsOff;

    static {
        assertionsOff = true;
    }

    public static double greatCircleDistance(final double lat1, final double lon1, final double lat2, final double lon2) {
        int state = FlowControl.state;
        final double lat1Rad = lat1 * 0.017453292519943295;
        final double lat2Rad = lat2 * 0.017453292519943295;
        final double distance = Math.acos(MathStats.clamp(Math.sin(lat1Rad) * Math.sin(lat2Rad) + Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lon1 * 0.017453292519943295 - lon2 * 0.017453292519943295), -1.0, 1.0)) * 6372800.0;
        if (!GeoMath.assertionsOff && (Double.isInfinite(distance) || Double.isNaN(distance))) {
            throw new AssertionError();
        }
        if (Logger.enabled) {
            state++;
            FlowControl.state = state;
        }
        return distance;
    }

    public static double wrapBearing(final double angle, final boolean signedRange) {
        return wrapAngle(angle, signedRange);
    }

    /**
     * Determine the absolute distance of two {@link GeoPoint}s.
     *
     * @param geoPoint1 The first point of comparison.
     * @param geoPoint2 The second point of comparison.
     * @return The great-circle distance in metres between the two {@link GeoPoint}s.
     */
    public static double distance(final GeoPoint geoPoint1, final GeoPoint geoPoint2) {
        return greatCircleDistance(geoPoint1.getLatitude(), geoPoint1.getLongitude(), geoPoint2.getLatitude(), geoPoint2.getLongitude());
    }

    /**
     * Determine the speed at which a collection of {@link GeoPoint}s and time has traveled.
     *
     * @param geoPoint1     The starting point of comparison.
     * @param geoPoint2     The ending point of comparison.
     * @param elapsedMillis The time in milliseconds that has passed between starting and ending points.
     * @return The speed (m/s) traveled, or null if no time has passed.
     */
    public static Double speed(final GeoPoint geoPoint1, final GeoPoint geoPoint2, final long elapsedMillis) {
        final double seconds = elapsedMillis / 1000.0;
        if (!GeoMath.assertionsOff && !(seconds >= 0.0)) {
            throw new AssertionError();
        }
        if (seconds == 0.0) {
            return null;
        }
        return distance(geoPoint1, geoPoint2) / seconds;
    }

    /**
     * Wraps every angle in the list when more than half of them lie in the range checked by {@link #isInRange}.
     *
     * @param list        The angles to wrap, replaced in place.
     * @param signedRange Whether to wrap into the signed range instead of [0, 360).
     */
    public static void wrapAngles(final List<Double> list, final boolean signedRange) {
        final int state = FlowControl.state;
        int index = 0;
        int inRange = 0;
        for (final Double angle : list) {
            if (isInRange(angle, signedRange)) {
                ++inRange;
            }
            if (state != 0) {
                break;
            }
        }
        if (inRange > list.size() / 2) {
            final Iterator<Double> iterator = list.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                list.set(index, wrapBearing(iterator.next(), signedRange));
                ++index;
            } while (state == 0);
        }
    }

    public static double wrapAngle(final double angle, final boolean signedRange) {
        if (signedRange) {
            return angle > 180.0 ? angle - 360.0 : angle;
        }
        return angle < 0.0 ? angle + 360.0 : angle;
    }

    public static Double bearing(final double lat1, final double lon1, final double lat2, final double lon2) {
        final int state = FlowControl.state;
        final double lat1Rad = lat1 * 0.017453292519943295;
        final double lat2Rad = lat2 * 0.017453292519943295;
        final double deltaLon = lon1 * 0.017453292519943295 - lon2 * 0.017453292519943295;
        final double y = Math.sin(deltaLon) * Math.cos(lat1Rad);
        final double x = Math.cos(lat2Rad) * Math.sin(lat1Rad) - Math.sin(lat2Rad) * Math.cos(lat1Rad) * Math.cos(deltaLon);
        if (y == 0.0 && x == 0.0) {
            return null;
        }
        final Double result = Math.atan2(y, x) * 57.29577951308232;
        if (state != 0) {
            Logger.enabled ^= true;
        }
        return result;
    }

    public static Double bearingBetween(final GeoPoint geoPoint1, final GeoPoint geoPoint2) {
        return bearing(geoPoint1.getLatitude(), geoPoint1.getLongitude(), geoPoint2.getLatitude(), geoPoint2.getLongitude());
    }

    public static boolean isInRange(final double angle, final boolean signedRange) {
        if (signedRange) {
            return angle < 90.0 || angle > 270.0;
        }
        return angle < -90.0 || angle > 90.0;
    }
}
