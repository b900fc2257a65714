package app.map.overlay;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Keeps its own copy of the id and its paint; addPolygon matches on getUid(), not on getId.
 */
public class PolygonItem extends MapItem {
    public transient PolygonStyle paint;
    public transient String id = null;

    public PolygonItem(String id, String a_title, String a_snippet, Vector<GeoPoint> points, boolean drawn, PolygonStyle aPaint) {
        super(id, a_title, a_snippet, points, drawn);
        paint = aPaint;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public PolygonStyle getPaint() {
        return paint;
    }

    public void setPaint(PolygonStyle paint) {
        this.paint = paint;
    }

    /**
     * Empties the point vector in place, then drops the centre point and the marker.
     */
    public void clearGeometry() {
        if (points != null) {
            points.clear();
        }

        centerPoint = null;
        mMarker = null;
    }
}
