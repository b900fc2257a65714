// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): planar distance
// and overlap tests that identify, generation and sync use.
package com.esri.arcgisruntime.internal.geometry;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;

import java.util.List;

public final class GeometryMath {
    private GeometryMath() {
    }

    /** Whether the extents of the two geometries overlap (b is projected into a's reference). */
    public static boolean extentsIntersect(Geometry a, Geometry b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        Envelope ea = a.getExtent();
        Envelope eb = GeometryEngine.project(b, a.getSpatialReference()).getExtent();
        return ea.getXMin() <= eb.getXMax() && eb.getXMin() <= ea.getXMax()
                && ea.getYMin() <= eb.getYMax() && eb.getYMin() <= ea.getYMax();
    }

    /** Planar distance from the point to the geometry, in the geometry's units (0 inside an area). */
    public static double distance(Point point, Geometry geometry) {
        Point p = (Point) GeometryEngine.project(point, geometry.getSpatialReference());
        if (geometry instanceof Point) {
            return Math.hypot(p.getX() - ((Point) geometry).getX(), p.getY() - ((Point) geometry).getY());
        }
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            double dx = Math.max(0, Math.max(e.getXMin() - p.getX(), p.getX() - e.getXMax()));
            double dy = Math.max(0, Math.max(e.getYMin() - p.getY(), p.getY() - e.getYMax()));
            return Math.hypot(dx, dy);
        }
        double best = Double.POSITIVE_INFINITY;
        boolean area = geometry instanceof Polygon;
        for (ImmutablePart part : ((Multipart) geometry).getParts()) {
            List<Point> points = part.getPoints();
            if (area && contains(points, p)) {
                return 0;
            }
            int segments = area ? points.size() : points.size() - 1;
            for (int i = 0; i < segments; i++) {
                best = Math.min(best, segmentDistance(p, points.get(i), points.get((i + 1) % points.size())));
            }
            if (points.size() == 1) {
                best = Math.min(best, Math.hypot(p.getX() - points.get(0).getX(), p.getY() - points.get(0).getY()));
            }
        }
        return best;
    }

    private static boolean contains(List<Point> ring, Point p) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = ring.get(i);
            Point b = ring.get(j);
            if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                    && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static double segmentDistance(Point p, Point a, Point b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSq));
        return Math.hypot(p.getX() - (a.getX() + t * dx), p.getY() - (a.getY() + t * dy));
    }
}
