// Stand-in for the ArcGIS Runtime SDK (not served by any registry): an axis-aligned rectangle.
package com.esri.arcgisruntime.geometry;

/**
 * Keeps the rectangle as sorted min and max bounds, so swapped corners give the same envelope;
 * width, height and center come from those bounds, and any NaN bound makes it empty.
 */
public class Envelope extends Geometry {
    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;

    public Envelope(double x1, double y1, double x2, double y2, SpatialReference spatialReference) {
        super(spatialReference);
        xMin = Math.min(x1, x2);
        yMin = Math.min(y1, y2);
        xMax = Math.max(x1, x2);
        yMax = Math.max(y1, y2);
    }

    /** An envelope of the given width and height around the center point. */
    public Envelope(Point center, double width, double height) {
        this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
                center.getY() + height / 2, center.getSpatialReference());
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    public double getWidth() {
        return xMax - xMin;
    }

    public double getHeight() {
        return yMax - yMin;
    }

    public Point getCenter() {
        return new Point((xMin + xMax) / 2, (yMin + yMax) / 2, getSpatialReference());
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.ENVELOPE;
    }

    @Override
    public Envelope getExtent() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(xMin) || Double.isNaN(yMin) || Double.isNaN(xMax) || Double.isNaN(yMax);
    }
}
