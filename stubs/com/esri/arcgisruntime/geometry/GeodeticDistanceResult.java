// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a distance measured on the ellipsoid.
package com.esri.arcgisruntime.geometry;

public final class GeodeticDistanceResult {
    private final double distance;

    GeodeticDistanceResult(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
