// Stand-in for the ArcGIS Runtime SDK (not served by any registry): one part (a path or a ring) of a polyline or polygon.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

public final class ImmutablePart {
    private final List<Point> points;

    ImmutablePart(List<Point> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public List<Point> getPoints() {
        return points;
    }
}
