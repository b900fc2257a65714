package geo.fix;

import app.geo.GeodeticCoordinate;

/**
 * Represents a single location report from a positioning system.
 */
public class LocationFix extends GeodeticCoordinate {
    /**
     * Static singleton representing a rejected location update.
     */
    public final static LocationFix REJECTED = new LocationFix();

    /**
     * Static singleton that should be ignored by listeners, but
     * should not stop location event propagation.
     */
    public final static LocationFix IGNORED = new LocationFix();

    /**
     * Instantaneous estimate of the (horizontal) accuracy.
     * If no estimate is available, the value of 0 is used.
     */
    public int latLonAccuracy = 0;

    /**
     * Number of satellites used to create the fix.
     */
    public int satellites = 0;

    /**
     *  Estimate of the current speed accuracy.
     */
    public int speedAccuracy = 0;

    /**
     *  Estimate of the current bearing accuracy.
     */
    public int bearingAccuracy = 0;

    /**
     * Instantaneous estimate of the ground speed, in km/h
     */
    public double speed = -1;

    /**
     * Instantaneous estimate of the heading, in degrees
     */
    public int bearing = 0;

    /**
     * Instantaneous estimate of the quality of the reported location.
     * If no estimate is available, the value of 0 is used.
     */
    public short quality = 0;

    /**
     * Timestamp when the location was reported, in milliseconds
     */
    public long timestamp = 0;

    /**
     * Indicates whether an altitude value was in this fix.
     */
    public boolean hasAltitude = false;

    /**
     * Indicates whether accuracy value was present.
     */
    public boolean hasAccuracy = false;

    /**
     * Indicates whether bearing-accuracy value was present.
     */
    public boolean hasBearingAccuracy = false;

    /**
     * Indicates whether this fix originated from a mock provider.
     */
    public boolean isMock = false;

    /**
     * Indicates whether a speed value was present.
     */
    public boolean hasSpeed = false;

    /**
     * Second clock for the fix, kept beside timestamp; SpeedFilter measures time spans with it
     * instead of timestamp when its useSystemTime is set.
     */
    public long systemTime = 0;

    public boolean hasAltitude() {
        return hasAltitude;
    }

    /**
     * BearingFilter and CompassFilter pass this flag through, while SmoothingFilter sets it to
     * true on every fix it builds.
     */
    public boolean hasSpeed() {
        return hasSpeed;
    }

    /**
     * Set the bearing value.
     * @param bearing the bearing
     */
    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    /**
     * Set the speed value.
     * @param speed the speed
     */
    public void setSpeed(double speed) {
        // Leaves hasSpeed unchanged. SpeedFilter writes a synthesized speed here on the very
        // instance it was handed, so every holder of that fix sees the new value.
        this.speed = speed;
    }

    /**
     * Retrieves the number of satellites.
     * @return the number of satellites
     */
    public int getSatellites() {
        return satellites;
    }

    /**
     * Get the bearing value.
     * @return the bearing
     */
    public int getBearing() {
        return bearing;
    }

    /**
     * Get the lateral accuracy.
     * @return the horizontal accuracy measure
     */
    public int getLatLonAccuracy() {
        return latLonAccuracy;
    }

    /**
     * Returns the "quality" measure for the fix.
     * @return the estimated quality of the fix
     */
    public short getQuality() {
        return quality;
    }

    public int getBearingAccuracy() {
        return bearingAccuracy;
    }

    /**
     * Get the speed value.
     * @return the speed
     */
    public double getSpeed() {
        // A fix from the no-argument constructor reports -1 here; SpeedFilter treats any value of
        // 0 or less as having no speed.
        return speed;
    }

    /**
     * Utility method to convert a range to quality.
     * @param range the range estimate
     * @return the quality, at least 1
     */
    public static short qualityFromRange(int range) {
        // Ranges of 45000 or more give quality 1. Below that, quality falls linearly from 100 at
        // range 0 with integer division: range 9000 gives (36000 * 100) / 45000 = 80.
        if (range >= 45000)
            return 1;
        return (short)Math.max(1, ((45000 - range) * 100) / (45000));
    }

    /**
     * Creates a LocationFix from the given values.
     */
    public static LocationFix create(double latitude,
            double longitude,
            int altitude,
            int latLonAccuracy,
            int satellites,
            int speedAccuracy,
            int bearingAccuracy,
            double speed,
            int bearing,
            long timestamp,
            short quality,
            boolean hasSpeed,
            boolean hasAltitude,
            boolean hasAccuracy,
            boolean isMock,
            boolean hasBearingAccuracy,
            long systemTime) {

        // Always a new instance, so a fix built here never compares equal by reference to REJECTED
        // or IGNORED.
        LocationFix fix = new LocationFix();
        fix.latitude = latitude;
        fix.longitude = longitude;
        fix.altitude = altitude;
        fix.latLonAccuracy = latLonAccuracy;
        fix.satellites = satellites;
        fix.speedAccuracy = speedAccuracy;
        fix.bearingAccuracy = bearingAccuracy;
        fix.speed = speed;
        fix.bearing = bearing;
        fix.quality = quality;
        fix.timestamp = timestamp;
        fix.hasSpeed = hasSpeed;
        fix.hasAltitude = hasAltitude;
        fix.hasAccuracy = hasAccuracy;
        fix.isMock = isMock;
        fix.hasBearingAccuracy = hasBearingAccuracy;
        fix.systemTime = systemTime;
        return fix;
    }

    /**
     * Returns a human readable string with the timestamps, lat/lon/alt/speed
     * and accuracies.
     *
     * @return a String object
     */
    public String toString() {
        return " ts: " + timestamp + " systs:" + systemTime + "  lat:" + latitude +
            " long: " + longitude +
            " alt:" + altitude + " speed:" + speed +
            " latLonAccuracy:" + latLonAccuracy +
            " speedAccuracy:" + speedAccuracy +
            " quality:" + quality;
    }

    /**
     * Gets the accuracy of the speed.
     * @return the speed accuracy
     */
    public int getSpeedAccuracy() {
        return speedAccuracy;
    }

    public long getSystemTime() {
        return systemTime;
    }

    /**
     * Gets the timestamp of the location fix.
     * @return long timestamp in milliseconds
     */
    public long getTimestamp() {
        // In milliseconds; the filters take the difference of this value between two fixes as the
        // elapsed time.
        return timestamp;
    }

    /**
     * Gets whether a horizontal accuracy estimate was present.
     * @return a boolean value indicating whether a horizontal accuracy
     * estimate was present.
     */
    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    /**
     * BearingFilter, SmoothingFilter and CompassFilter set this to true on every fix they return,
     * whatever the input carried.
     */
    public boolean hasBearingAccuracy() {
        return hasBearingAccuracy;
    }

    /**
     * Indicates whether the location fix is derived from a mock location
     * provider
     * @return true for a mock fix
     */
    public boolean isMock() {
        return isMock;
    }

    public void copyFrom(LocationFix fix) {
    }

}
