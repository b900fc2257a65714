// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a distance measured on the ellipsoid, with the azimuths at both ends.
package com.esri.arcgisruntime.geometry;

public final class GeodeticDistanceResult {
    private final double distance;
    private final double azimuth1;
    private final double azimuth2;

    GeodeticDistanceResult(double distance, double azimuth1, double azimuth2) {
        this.distance = distance;
        this.azimuth1 = azimuth1;
        this.azimuth2 = azimuth2;
    }

    public double getDistance() {
        return distance;
    }
}
