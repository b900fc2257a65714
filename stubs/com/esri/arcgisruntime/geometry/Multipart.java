// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a geometry made of parts: a
// polyline (paths) or a polygon (rings). The stand-in makes them of one part.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Multipart extends Geometry {
    private final List<ImmutablePart> parts;

    /** A geometry of one part made of the points. */
    Multipart(PointCollection points) {
        super(points.getSpatialReference());
        parts = Collections.singletonList(new ImmutablePart(new ArrayList<>(points)));
    }

    public List<ImmutablePart> getParts() {
        return parts;
    }

    @Override
    public Envelope getExtent() {
        double xMin = Double.NaN, yMin = Double.NaN, xMax = Double.NaN, yMax = Double.NaN;
        for (ImmutablePart part : parts) {
            for (Point p : part.getPoints()) {
                xMin = Double.isNaN(xMin) ? p.getX() : Math.min(xMin, p.getX());
                yMin = Double.isNaN(yMin) ? p.getY() : Math.min(yMin, p.getY());
                xMax = Double.isNaN(xMax) ? p.getX() : Math.max(xMax, p.getX());
                yMax = Double.isNaN(yMax) ? p.getY() : Math.max(yMax, p.getY());
            }
        }
        return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
    }

    @Override
    public boolean isEmpty() {
        for (ImmutablePart part : parts) {
            if (!part.getPoints().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
