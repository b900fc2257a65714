// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a shape in a spatial reference. Geometries do not change once made.
package com.esri.arcgisruntime.geometry;

public abstract class Geometry {
    private final SpatialReference spatialReference;

    Geometry(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public abstract GeometryType getGeometryType();

    /** The smallest envelope holding the geometry. */
    public abstract Envelope getExtent();

    public abstract boolean isEmpty();
}
