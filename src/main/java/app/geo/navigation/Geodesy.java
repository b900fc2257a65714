/*
 * Gives bearing and haversine distance between two latitude/longitude points in degrees, through
 * static methods that rely on FastTrig.atan2. A lazily created shared instance holds ellipsoid
 * constants and, once a location is set, the meridian and prime-vertical radii at its latitude.
 */
package app.geo.navigation;

import app.geo.GeodeticCoordinate;
import app.geo.magnetic.FastTrig;

public class Geodesy {

    /**
     * Returns degrees, adding 360 to negative angles. From (0,0) to (0,1) the vertical term is
     * positive and the horizontal term 0, which gives 90; to (1,0) it gives 0; a westward -90
     * becomes 270.
     */
    public static double bearing(
        double relativeStartLatitude,
        double relativeStartLongitude,
        double relativeEndLatitude,
        double relativeEndLongitude
    ) {
        double startLatitudeAbsolute;
        startLatitudeAbsolute = Math.toRadians(relativeStartLatitude);
        double startLongitudeAbsolute;
        startLongitudeAbsolute = Math.toRadians(relativeStartLongitude);
        double endLatitudeAbsolute;
        endLatitudeAbsolute = Math.toRadians(relativeEndLatitude);
        double deltaLongitudeAbsolute;
        deltaLongitudeAbsolute = Math.toRadians(relativeEndLongitude) - startLongitudeAbsolute;

        double verticalComponent;
        verticalComponent = Math.sin(deltaLongitudeAbsolute) * Math.cos(endLatitudeAbsolute);

        double horizontalComponent;
        horizontalComponent = (Math.cos(startLatitudeAbsolute) * Math.sin(endLatitudeAbsolute)) -
            (Math.sin(startLatitudeAbsolute) * Math.cos(endLatitudeAbsolute) * Math.cos(deltaLongitudeAbsolute));

        double angleAbsolute;
        angleAbsolute = FastTrig.atan2(verticalComponent, horizontalComponent);
        angleAbsolute = angleAbsolute % 6.283185307179586;

        double angleRelative;
        angleRelative = Math.toDegrees(angleAbsolute);
        if (angleRelative < 0.0) {
            angleRelative = 360.0 + angleRelative;
        }

        return angleRelative;
    }

    /**
     * Returns the haversine distance in metres on a sphere of radius 6378137; identical points
     * return 0 without any trig. One degree of latitude gives about 111,319 m.
     */
    public static double distance(
        double relativeStartLatitude,
        double relativeStartLongitude,
        double relativeEndLatitude,
        double relativeEndLongitude
    ) {
        if (relativeStartLatitude != relativeEndLatitude || relativeStartLongitude != relativeEndLongitude) {
            double meanEarthRadius = 6378137.00;

            double relativeEndLatitude_ = relativeEndLatitude;
            double deltaLatitude_ = relativeEndLatitude - relativeStartLatitude;
            double deltaLongitude_ = relativeEndLongitude - relativeStartLongitude;

            deltaLongitude_ = deltaLongitude_ * 0.017453292519943295;
            deltaLatitude_ = deltaLatitude_ * 0.017453292519943295;
            deltaLatitude_ = deltaLatitude_ / 2;

            double haversine = (Math.sin(deltaLatitude_) * Math.sin(deltaLatitude_));
            haversine += Math.cos(0.017453292519943295 * relativeStartLatitude) * Math.cos(0.017453292519943295 * relativeEndLatitude_) *
                Math.sin(deltaLongitude_ / 2) * Math.sin(deltaLongitude_ / 2);
            double arcTangent = 2 * FastTrig.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));

            return meanEarthRadius * arcTangent;
        }

        return 0.0;
    }

    /**
     * The cast drops the fraction toward zero, so 111319.9 becomes 111319.
     */
    public static long distanceRounded(
        double relativeStartLatitude,
        double relativeStartLongitude,
        double relativeEndLatitude,
        double relativeEndLongitude
    ) {
        double distance;
        distance = Geodesy.distance(
            relativeStartLatitude,
            relativeStartLongitude,
            relativeEndLatitude,
            relativeEndLongitude
        );

        return (long) distance;
    }

    public static Geodesy instance;
    /**
     * Because the method is synchronized, the null check and the creation act as one step across
     * threads.
     */
    public static synchronized Geodesy getInstance() {
        if (instance == null) {
            instance = new Geodesy();
        }

        return instance;
    }

    public double flattening;
    public double meridianRadius;
    public double primeVerticalRadius;
    public double eccentricitySquared;
    public double radiusFactor;
    public double semiMajorAxis;
    public double inverseFlattening;

    public GeodeticCoordinate location;
    public GeodeticCoordinate getLocation() {
        return this.location;
    }

    public Geodesy() {
        this.recomputeRadii();
    }

    /**
     * e² = 2f - f² ≈ 0.00669438. The radii are set only when a location exists. At latitude 0 the
     * factor is 1, so primeVerticalRadius = 6378137 and meridianRadius = a(1-e²) ≈ 6335439 m.
     */
    public void recomputeRadii() {
        this.semiMajorAxis = 6378137.00;
        this.inverseFlattening = 298.257223563;
        this.flattening = 1 / this.inverseFlattening;

        this.eccentricitySquared = 2 * this.flattening - power(this.flattening, 2);

        if (this.location != null) {
            double latitudeRadians = Math.PI * this.location.getLatitude() / 180;

            this.radiusFactor = Math.sqrt(1 - this.eccentricitySquared * power(Math.sin(latitudeRadians), 2));
            this.meridianRadius = this.semiMajorAxis * (1 - this.eccentricitySquared) / power(this.radiusFactor, 3);
            this.primeVerticalRadius = this.semiMajorAxis / this.radiusFactor;

            // These results are not used
            this.location.getAltitude();
            Math.cos(latitudeRadians);
            this.location.getAltitude();
        }

    }

    /**
     * Assigning location directly skips the recomputation; this setter keeps the radii matched to
     * the location.
     */
    public void setLocation(GeodeticCoordinate location) {
        this.location = location;
        this.recomputeRadii();
    }

    /**
     * Multiplies base by itself exponent times, so an exponent of 0 or less returns 1.
     */
    public double power(double base, int exponent) {
        double result = 1;

        for (int index = 0; index < exponent; index++) {
            result = result * base;
        }

        return result;
    }
}
