package app.map.overlay;

import android.graphics.Paint;

/**
 * How PolygonOverlay draws a polygon: the fill paint and the outline paint it gives.
 */
public class PolygonStyle {

    public int strokeColor;
    public int fillColor;
    public boolean antiAlias;
    public float strokeWidth;
    public Paint.Cap cap = Paint.Cap.BUTT;
    public Paint.Join join = Paint.Join.MITER;
    /** Whether the inside is painted; the fill paint is transparent otherwise. */
    public boolean filled;

    /** The fill paint (fill true) or the outline paint. */
    public Paint getPaint(boolean fill) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(filled ? fillColor : 0);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(cap);
            paint.setStrokeJoin(join);
        }
        return paint;
    }
}
