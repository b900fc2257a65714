package app.map.overlay;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The osmdroid PathOverlay with its vertices kept as geo points, which can be read back and
 * replaced, and a settable stroke width.
 */
public class GeoPathOverlay extends PathOverlay {

    public List<GeoPoint> points = new ArrayList<GeoPoint>();

    public GeoPathOverlay(Context context) {
        super(Color.BLACK, context);
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPoint> points) {
        clearPath();
        this.points = new ArrayList<GeoPoint>(points);
        for (GeoPoint point : this.points) {
            addPoint(point);
        }
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }
}
