/*
 * Replaces each fix's bearing and coordinates with values from a HeadingEstimator, which is fed
 * the fix's time, E6 position and speed. Fixes the estimator declines pass through unchanged. When
 * the estimator yields no usable bearing, the previous bearing is reused.
 */
package app.track.filter;

import geo.fix.LocationFix;

/**
 * Create a heading using a virtual compass.
 */
public class CompassFilter implements FixFilter {
    public HeadingEstimator estimator;
    public int lastBearing;

    public CompassFilter() {
        lastBearing = 0;
        estimator = new HeadingEstimator();
    }

    public LocationFix filter(LocationFix fix) {
        boolean hasSpeed = false;
        int speed = 0;

        // Speed in km/h becomes mm/s, e.g. 36 km/h gives 36e6 / 3600 = 10000.
        if (fix.hasSpeed()) {
            // Convert speed from km/h to mm/s
            speed = fix.hasSpeed() ? (int)((fix.getSpeed() * 1E6) / 3600) : 0;
            hasSpeed = true;
        }
        boolean update = estimator.update(fix.getTimestamp(), fix.getLatitudeE6(), fix.getLongitudeE6(),
                hasSpeed, speed);

        // A fix that the estimator refuses as too large a leap is returned as is, with its own
        // bearing and position.
        if (!update)
            return fix;

        int bearing = estimator.computeBearing();
        if (bearing == HeadingEstimator.INVALID_BEARING)
            bearing = lastBearing;
        lastBearing = bearing;

        LocationFix smoothed = LocationFix.create(
            fix.getLatitude(),
            fix.getLongitude(),
            fix.getAltitude(),
            fix.getLatLonAccuracy(),
            fix.getSatellites(),
            fix.getSpeedAccuracy(),
            fix.getBearingAccuracy(),
            fix.getSpeed(),
            bearing,
            fix.getTimestamp(),
            fix.getQuality(),
            hasSpeed,
            fix.hasAltitude(),
            fix.hasAccuracy(),
            fix.isMock(),
            true,
            fix.getSystemTime());

        // The copied coordinates are replaced by the estimator's north and east track positions,
        // truncated to int.
        smoothed.setLatitudeE6(estimator.getNorthPosition());
        smoothed.setLongitudeE6(estimator.getEastPosition());

        return smoothed;
    }

    public void reset() {
        estimator.clear();
    }
}
