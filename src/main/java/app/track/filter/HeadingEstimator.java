package app.track.filter;

/**
 * Estimates a heading from successive positions using a north and an
 * east track.
 */
public class HeadingEstimator {
    public KalmanFilter northTrack;
    public KalmanFilter eastTrack;

    // Returned when no bearing can be computed
    public static final int INVALID_BEARING = -720;

    // Distance scale of one coordinate unit
    private static final double COORDINATE_SCALE = 18.521812;

    public int threshold;
    public int minAccuracy;

    // count-based approach
    public int sampleCount;
    public int rejectStreak;
    public int jumpStreak;
    private static final int SAMPLES_PER_PERIOD = 300;
    private static final int MAX_REJECTIONS = 3;
    private static final int MAX_JUMPS = 4;
    private static final int THRESHOLD_FACTOR = 2;

    public int lastLat;
    public int lastLon;
    public long lastTime;
    public boolean started = false;

    public HeadingEstimator() {
        clear();
    }

    public final int getNorthPosition() {
        return (int) northTrack.getPosition();
    }

    public final int getEastPosition() {
        return (int) eastTrack.getPosition();
    }

    /**
     * Convert bearing deltas into angle
     */
    public final int unsignedAngle(double dNorth, double dEast) {
        // No movement gives 0 and avoids a division by zero.
        if (dNorth == 0 && dEast == 0)
            return 0;

        double dN = Math.abs(dNorth);
        double dE = Math.abs(dEast);
        double ratio;
        int angle;

        // The smaller component is always divided by the larger, so ratioToAngle sees 0..1. dN 1
        // and dE 2 give 90 - ratioToAngle(0.5) = 90 - 26 = 64.
        if (dE > dN) {
            ratio = dN / dE;
            angle = 90 - ratioToAngle(ratio);
        } else {
            ratio = dE / dN;
            angle = ratioToAngle(ratio);
        }

        return angle;
    }

    public final int signedBearing(double dNorth, double dEast) {
        int angle = unsignedAngle(dNorth, dEast);

        // The result runs from -180 to 180: southward gives 180 - angle, westward negates it.
        // dNorth -1 and dEast -1 give -(180 - 44) = -136.
        if (dNorth < 0)
            angle = 180 - angle;
        if (dEast < 0)
            angle = -angle;

        return angle;
    }

    public final int computeBearing() {

        if (!northTrack.isUpdated() || !eastTrack.isUpdated())
            return INVALID_BEARING;

        double northDelta = northTrack.getLastCorrection();
        double eastDelta = eastTrack.getLastCorrection();

        // Too little movement per elapsed time gives no bearing
        double t = Math.sqrt(northDelta * northDelta + eastDelta * eastDelta);
        // Movement per elapsed millisecond of the last correction; below KalmanFilter's threshold
        // no bearing is given.
        double mms = t / northTrack.getElapsedMillis();
        if (mms < KalmanFilter.getThreshold())
            return INVALID_BEARING;

        // Convert to degrees
        int angle = signedBearing(northDelta, eastDelta);

        // Normalize to 0..359
        angle = (angle + 720) % 360;
        return angle;
    }

    public final void clear() {
        started = false;
        minAccuracy = 20;
        // Starts with minAccuracy 20 and threshold 10.
        threshold = minAccuracy / THRESHOLD_FACTOR;
        rejectStreak = 0;
        jumpStreak = 0;
        sampleCount = 0;
        northTrack = new KalmanFilter();
        eastTrack = new KalmanFilter();
    }

    /**
     * Process a latest observation, breaking it into positional deviations from its starting origin.
     */
    public final boolean update(long timestamp, int latitudeE6, int longitudeE6, boolean hasSpeed, int speed) {
        int distance = 0;
        int timeDelta = 0;
        boolean valid = true;

        if (started) {
            // Determine distance between this observation's location and that of the last
            double eastScale = Math.cos(2.90888208665E-9 * latitudeE6) * COORDINATE_SCALE;
            // North and east deltas are scaled to the same distance units, so distance below is
            // their straight-line length.
            double northDelta = (latitudeE6 - lastLat) * COORDINATE_SCALE;
            double eastDelta = (longitudeE6 - lastLon) * eastScale;

            distance = (int) Math.sqrt(northDelta * northDelta + eastDelta * eastDelta);
            timeDelta = (int) (timestamp - lastTime);

            // Every 300 samples, narrow the limits again if they were widened
            sampleCount++;
            // The count resets on the 301st sample. Both limits are halved at most once per period
            // and never below minAccuracy 20.
            if (sampleCount > SAMPLES_PER_PERIOD) {
                sampleCount = 0;
                if (minAccuracy > 20) {
                    threshold /= THRESHOLD_FACTOR;
                    minAccuracy /= THRESHOLD_FACTOR;
                }
            }

            // Largest distance accepted, allowing 20000 of positional error
            int maxDist = timeDelta * minAccuracy + 20000;

            // Reject leaps beyond the limit, up to 3 in a row
            if (distance > maxDist) {
                // With timeDelta 1000 and minAccuracy 20 the limit is 1000 * 20 + 20000 = 40000.
                // The fourth leap in a row past it is accepted and the streak restarts.
                rejectStreak++;
                if (rejectStreak <= MAX_REJECTIONS) {
                    valid = false;
                } else {
                    // Accept anyway and clear the streak history
                    rejectStreak = 0;
                }
            } else {
                rejectStreak = 0;
            }

            // More than 4 large jumps in a row widen both limits
            if (distance > timeDelta * threshold + 20000) {
                // The threshold gives a tighter line, 1000 * 10 + 20000 = 30000. The fifth jump in
                // a row past it doubles both limits, with no upper bound.
                jumpStreak++;
                if (jumpStreak > MAX_JUMPS) {
                    threshold *= THRESHOLD_FACTOR;
                    minAccuracy *= THRESHOLD_FACTOR;
                    jumpStreak = 0;                    
                }
            } else {
                jumpStreak = 0;
            }

            // A rejected sample updates neither the tracks nor the last point, so the next
            // distance is measured from the last accepted position.
            if (valid) {
                // If we have a speed and the position changed, split it into north and east velocities
                double northVelocity = 0;
                double eastVelocity = 0;
                if (hasSpeed && distance != 0) {
                    // Splits the scalar speed along the direction of the position change.
                    northVelocity = speed * northDelta / distance;
                    eastVelocity = eastDelta * speed / distance;
                }

                northTrack.update(timestamp, latitudeE6, COORDINATE_SCALE, northVelocity, hasSpeed, distance);
                eastTrack.update(timestamp, longitudeE6, eastScale, eastVelocity, hasSpeed, distance);
            }
        } else {
            // The first sample only anchors both tracks and is reported as accepted.
            started = true;
            northTrack.initialize(timestamp, latitudeE6, 0, false);
            eastTrack.initialize(timestamp, longitudeE6, 0, false);
            valid = true;
        }

        // Save the last points
        if (valid) {
            lastTime = timestamp;
            lastLat = latitudeE6;
            lastLon = longitudeE6;
            return true;
        }

        return false;
    }

    /**
     * Employs piecewise linear interpolation to derive an angle in degrees
     * from a ratio between 0 and 1.
     */
    public final int ratioToAngle(double ratio) {
        // Follows the arctangent of ratio in degrees between breakpoints; because of truncation,
        // ratio 1 gives 38 + (int)(0.2222 * 31.5001) = 44, not 45.
        if (ratio > 0.7778) {
            return ((int) ((ratio - 0.7778) * 31.5001)) + 38;
        } else if (ratio > 0.5515) {
            return ((int) ((ratio - 0.5515) * 39.7671)) + 29;
        } else if (ratio > 0.3033) {
            return ((int) ((ratio - 0.3033) * 48.3649)) + 17;
        } else {
            return (int) (ratio * 56.0415);
        }
    }
}
