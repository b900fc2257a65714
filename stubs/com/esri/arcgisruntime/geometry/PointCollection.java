// Stand-in for the ArcGIS Runtime SDK (not served by any registry): an ordered list of points in one spatial reference; a point in another one is projected into it.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class PointCollection extends AbstractList<Point> {
    private final SpatialReference spatialReference;
    private final List<Point> points = new ArrayList<>();

    public PointCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    private Point inOwnReference(Point point) {
        if (point.getSpatialReference() == null || spatialReference == null
                || point.getSpatialReference().equals(spatialReference)) {
            return new Point(point.getX(), point.getY(), spatialReference);
        }
        return (Point) GeometryEngine.project(point, spatialReference);
    }

    @Override
    public Point get(int index) {
        return points.get(index);
    }

    @Override
    public int size() {
        return points.size();
    }

    @Override
    public void add(int index, Point point) {
        points.add(index, inOwnReference(point));
    }

    @Override
    public Point set(int index, Point point) {
        return points.set(index, inOwnReference(point));
    }

    @Override
    public Point remove(int index) {
        return points.remove(index);
    }
}
