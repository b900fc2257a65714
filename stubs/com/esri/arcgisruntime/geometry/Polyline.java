// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a line made of one or more paths.
package com.esri.arcgisruntime.geometry;

public class Polyline extends Multipart {
    public Polyline(PointCollection points) {
        super(points);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYLINE;
    }
}
