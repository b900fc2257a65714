// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a point (x, y) in a spatial reference; in WGS84 x is the longitude and y the latitude.
package com.esri.arcgisruntime.geometry;

public class Point extends Geometry {
    private final double x;
    private final double y;

    public Point(double x, double y, SpatialReference spatialReference) {
        super(spatialReference);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POINT;
    }

    @Override
    public Envelope getExtent() {
        return new Envelope(x, y, x, y, getSpatialReference());
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    @Override
    public String toString() {
        return "Point[" + x + ", " + y + "]";
    }
}
