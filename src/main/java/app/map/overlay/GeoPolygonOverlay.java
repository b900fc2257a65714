/*
 * Draws the vertex list as a closed shape in map pixels: it fills the shape with fillPaint, then
 * strokes the same path with the inherited path paint. The fill starts transparent, so only the
 * outline shows until setFillColor is called. Vertices come from the inherited points list, which
 * setPoints replaces.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.views.MapView;

/**
 * A closed, filled shape over its vertices: the fill paint first, then the outline in the path
 * paint.
 */
public class GeoPolygonOverlay extends GeoPathOverlay {

    public final Paint fillPaint = new Paint();
    public final Path shapePath = new Path();
    public final Point screenPoint = new Point();

    public GeoPolygonOverlay(Context context) {
        super(context);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.TRANSPARENT);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass and a list with fewer than two vertices draw nothing; two vertices give
        // a closed line with no visible fill.
        if (shadow || points.size() < 2) {
            return;
        }
        MapView.Projection pj = mapView.getProjection();
        // shapePath and screenPoint are reused on every draw, so rewind clears the previous
        // frame's path first.
        shapePath.rewind();
        for (int i = 0; i < points.size(); i++) {
            pj.toMapPixels(points.get(i), screenPoint);
            if (i == 0) {
                shapePath.moveTo(screenPoint.x, screenPoint.y);
            } else {
                shapePath.lineTo(screenPoint.x, screenPoint.y);
            }
        }
        shapePath.close();
        // The fill goes first so the outline is painted on top of it.
        canvas.drawPath(shapePath, fillPaint);
        canvas.drawPath(shapePath, mPaint);
    }
}
