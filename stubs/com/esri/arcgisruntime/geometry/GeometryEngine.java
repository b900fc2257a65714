// Stand-in for the ArcGIS Runtime SDK (not served by any registry): geometry operations.
// Projection works between WGS84 (4326) and Web Mercator (3857); geodetic distances are measured
// on the WGS84 ellipsoid (Vincenty's inverse formula).
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class GeometryEngine {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_MERCATOR_LATITUDE = 85.0511287798;
    private static final int WGS84 = 4326;
    private static final int WEB_MERCATOR = 3857;

    private GeometryEngine() {
    }

    /** The geometry in the other spatial reference (the same geometry when no change is needed). */
    public static Geometry project(Geometry geometry, SpatialReference to) {
        if (geometry == null) {
            return null;
        }
        SpatialReference from = geometry.getSpatialReference();
        if (from == null || to == null || from.equals(to)) {
            return geometry;
        }
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            double[] xy = projectXY(point.getX(), point.getY(), from.getWkid(), to.getWkid());
            return new Point(xy[0], xy[1], to);
        }
        if (geometry instanceof Envelope) {
            Envelope envelope = (Envelope) geometry;
            double[] min = projectXY(envelope.getXMin(), envelope.getYMin(), from.getWkid(), to.getWkid());
            double[] max = projectXY(envelope.getXMax(), envelope.getYMax(), from.getWkid(), to.getWkid());
            return new Envelope(min[0], min[1], max[0], max[1], to);
        }
        // All parts' points go into one new part, so a multipart geometry comes back with a single
        // part; the ArcGIS Runtime keeps the parts apart when it projects.
        Multipart multipart = (Multipart) geometry;
        PointCollection points = new PointCollection(to);
        for (ImmutablePart part : multipart.getParts()) {
            points.addAll(part.getPoints());
        }
        return geometry instanceof Polygon ? new Polygon(points) : new Polyline(points);
    }

    /**
     * Only WGS84 to Web Mercator and back are supported, and any other pair of WKIDs throws; the
     * ArcGIS Runtime projects between many coordinate systems.
     */
    private static double[] projectXY(double x, double y, int from, int to) {
        if (from == WGS84 && to == WEB_MERCATOR) {
            double latitude = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, y));
            return new double[] {EARTH_RADIUS * Math.toRadians(x),
                    EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2))};
        }
        if (from == WEB_MERCATOR && to == WGS84) {
            return new double[] {Math.toDegrees(x / EARTH_RADIUS),
                    Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2)};
        }
        throw new ArcGISRuntimeException(-1, "Projecting from WKID " + from + " to WKID " + to + " is not supported", null);
    }

    /**
     * azimuthUnit and curveType are ignored here, and the result holds only the distance; the
     * ArcGIS Runtime also reports both azimuths and honours the curve type.
     */
    public static GeodeticDistanceResult distanceGeodetic(Point point1, Point point2, LinearUnit distanceUnit,
            AngularUnit azimuthUnit, GeodeticCurveType curveType) {
        Point p1 = (Point) project(point1, SpatialReferences.getWgs84());
        Point p2 = (Point) project(point2, SpatialReferences.getWgs84());
        return new GeodeticDistanceResult(distanceUnit.fromMeters(vincentyInverse(p1.getY(), p1.getX(), p2.getY(), p2.getX())));
    }

    /** Distance in metres between two latitude/longitude pairs. */
    private static double vincentyInverse(double lat1, double lon1, double lat2, double lon2) {
        double a = EARTH_RADIUS;
        double f = 1 / 298.257223563;
        double b = a * (1 - f);
        double l = Math.toRadians(lon2 - lon1);
        double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l;
        double sinLambda, cosLambda, sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM, previous;
        int iterations = 200;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt(Math.pow(cosU2 * sinLambda, 2) + Math.pow(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda, 2));
            if (sinSigma == 0) {
                return 0;
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaM = cos2Alpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cos2Alpha : 0;
            double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
            previous = lambda;
            lambda = l + (1 - c) * f * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - previous) > 1e-12 && --iterations > 0);
        double uSq = cos2Alpha * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        return b * bigA * (sigma - deltaSigma);
    }
}
