/*
 * Blends each fix between the previous smoothed output and a prediction built from the fix's speed
 * along the direction moved since the previous raw fix. A gain k weights the prediction and falls
 * as speed rises. lastInput and lastOutput carry state between calls. The first fix, or the first
 * after reset, keeps its coordinates. Each result is a new fix with hasSpeed set true.
 */
package app.track.filter;

import geo.fix.LocationFix;
import app.geo.Ellipsoid;
import app.geo.magnetic.FastTrig;

/**
 * The smoothing service uses a 2nd order filter
 */
public class SmoothingFilter implements FixFilter {
    public LocationFix lastInput;
    public LocationFix lastOutput;

    public SmoothingFilter() {
        lastInput = lastOutput = null;
    }

    /**
     * Smooths a GPS fix using 2nd order component in Cartesian space.
     */
    public LocationFix filter(LocationFix fix) {
        // Drop it if bad
        if (fix == LocationFix.REJECTED)
            return fix;

        double latR = Math.toRadians(fix.getLatitude());
        double lonR = Math.toRadians(fix.getLongitude());
        double smoothedLatitude, smoothedLongitude;

        // Smooth the fix
        if (lastInput == null) {
            // First fix passes unchanged
            smoothedLatitude = Math.toDegrees(latR);
            smoothedLongitude = Math.toDegrees(lonR);
        } else {
            double prevLatR = Math.toRadians(lastInput.getLatitude());
            double prevLonR = Math.toRadians(lastInput.getLongitude());
            double speed, elapsedSeconds;
            double k = 0.1;

            // Speed is in km/h, and k stays continuous across the branches: 0 gives 0.95, 10 gives
            // 0.52, 15 gives 0.305 and just above it 0.30, and 40 gives 0.1.
            speed = fix.getSpeed();
            if (speed > 40) {
                // For speeds greater than 40 kph, linear coefficient has hit floor
                k = 0.1;
            } else if (speed > 15) {
                // If speed is over  15 kph, use a different linear interpolation
                k = 0.42 - 0.008 * speed;
            } else {
                // Under 15 kph, interpolate another line
                k = 0.95 - 0.043 * speed;
            }

            elapsedSeconds = (fix.getTimestamp() - lastInput.getTimestamp()) / 1000.0;
            // The prime vertical and meridian radii of curvature at the new latitude turn radian
            // differences into ground distances east and north.
            double r2R = Ellipsoid.WGS84.getSemiMajorAxis()
                    / Math.sqrt(1 - Ellipsoid.WGS84.getEccentricitySquared()
                    * Math.sin(latR) * Math.sin(latR));
            double r1R = r2R * (1 - Ellipsoid.WGS84.getEccentricitySquared())
                    / (1 - Ellipsoid.WGS84.getEccentricitySquared()
                    * Math.sin(latR) * Math.sin(latR));
            double thetaR = 0;

            // Direction of travel from the previous raw fix to this one, measured from north
            // toward east.
            thetaR = FastTrig.atan2((lonR - prevLonR) * r2R * Math.cos(latR),
                    (latR - prevLatR) * r1R);

            // Distance the reported speed covers in the elapsed time, e.g. 36 km/h over 2 s gives
            // 20 in the ellipsoid's length unit.
            double h = speed / 3.6 * elapsedSeconds;
            double y = h * Math.cos(thetaR);
            double x = h * Math.sin(thetaR);
            double prevLastOutputLatR = Math.toRadians(lastOutput.getLatitude());
            double prevLastOutputLonR = Math.toRadians(lastOutput.getLongitude());

            // Moves 1 - k of the way from the last output to the raw fix and adds k of the
            // predicted north step. With k = 0.52 the result goes 48% of the way and gains 52% of
            // the step.
            smoothedLatitude = Math.toDegrees(((y * k) / r1R)
                    + prevLastOutputLatR
                    + ((latR - prevLastOutputLatR) * (1 - k)));
            smoothedLongitude = Math.toDegrees(((x * k) / r2R / Math.cos(prevLastOutputLatR))
                    + prevLastOutputLonR
                    + ((lonR - prevLastOutputLonR) * (1 - k)));
        }

        lastInput = fix;
        lastOutput = LocationFix.create(smoothedLatitude,
                smoothedLongitude,
                fix.getAltitude(),
                fix.getLatLonAccuracy(),
                fix.getSatellites(),
                fix.getSpeedAccuracy(),
                fix.getBearingAccuracy(),
                fix.getSpeed(),
                fix.getBearing(),
                fix.getTimestamp(),
                fix.getQuality(),
                true,
                fix.hasAltitude(),
                fix.hasAccuracy(),
                fix.isMock(),
                true,
                fix.getSystemTime());

        return lastOutput;
    }

    /**
     * Nada to do, just reset the service
     */
    public void reset() {
        // lastOutput stays set but is not read, because the next fix takes the first-fix branch
        // and replaces it.
        lastInput = null;
    }

}
