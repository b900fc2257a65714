// Stand-in for the ArcGIS Runtime SDK (not served by any registry): an area bounded by one or more rings.
package com.esri.arcgisruntime.geometry;

public class Polygon extends Multipart {
    public Polygon(PointCollection points) {
        super(points);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYGON;
    }
}
