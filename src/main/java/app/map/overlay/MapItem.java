package app.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.Vector;

/**
 * The items of the app's map overlays: an osmdroid OverlayItem whose point can move, with a vertex
 * list for shapes, a normal marker to restore after a highlight, a second (empty) marker with its
 * hotspot, a rotation in radians, and picked, dragging and drawn flags.
 */
public class MapItem extends OverlayItem {

    /** The vertices of a line or polygon item; null for a point item. */
    public Vector<GeoPoint> points;
    /** The centre of the vertices, worked out on first use. */
    public GeoPoint centerPoint;
    /** The marker shown when the item is not highlighted. */
    public Drawable normalMarker;
    public Drawable emptyMarker;
    public HotspotPlace emptyHotspot;
    public float radius;
    public float rotation;
    public boolean picked = false;
    public boolean dragging = false;
    public boolean drawn = true;

    public MapItem(String title, String snippet, GeoPoint point) {
        super(title, snippet, point);
    }

    public MapItem(String title, String snippet, GeoPoint point, boolean drawn) {
        this(null, title, snippet, point, drawn);
    }

    public MapItem(String uid, String title, String snippet, GeoPoint point, boolean drawn) {
        super(uid, title, snippet, point);
        this.drawn = drawn;
    }

    /** A shape item; its point is the centre of the vertices. */
    public MapItem(String uid, String title, String snippet, Vector<GeoPoint> points, boolean drawn) {
        super(uid, title, snippet, centerOf(points));
        this.points = points;
        this.drawn = drawn;
    }

    /** The centre of the vertices' bounding box; (0, 0) without vertices. */
    public static GeoPoint centerOf(Vector<GeoPoint> points) {
        if (points == null || points.size() == 0) {
            return new GeoPoint(0, 0);
        }
        int north = Integer.MIN_VALUE, south = Integer.MAX_VALUE, east = Integer.MIN_VALUE, west = Integer.MAX_VALUE;
        for (GeoPoint p : points) {
            north = Math.max(north, p.getLatitudeE6());
            south = Math.min(south, p.getLatitudeE6());
            east = Math.max(east, p.getLongitudeE6());
            west = Math.min(west, p.getLongitudeE6());
        }
        return new GeoPoint((int) (((long) north + south) / 2), (int) (((long) east + west) / 2));
    }

    /** Moves the item: the point keeps its identity and takes the new coordinates. */
    public void setPoint(GeoPoint point) {
        mGeoPoint.setCoordsE6(point.getLatitudeE6(), point.getLongitudeE6());
        mGeoPoint.setAltitude(point.getAltitude());
    }

    /** New vertices; the item's point moves to their centre. */
    public void setPoints(Vector<GeoPoint> points) {
        this.points = points;
        centerPoint = null;
        setPoint(centerOf(points));
    }

    public GeoPoint getCenterPoint() {
        if (centerPoint == null) {
            centerPoint = points != null && points.size() > 0 ? centerOf(points) : getPoint();
        }
        return centerPoint;
    }

    public Drawable getNormalMarker() {
        return normalMarker;
    }

    public void setNormalMarker(Drawable marker) {
        normalMarker = marker;
    }

    public void setEmptyMarker(Drawable marker) {
        emptyMarker = marker;
    }

    public void setEmptyHotspot(HotspotPlace hotspot) {
        emptyHotspot = hotspot;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isPicked() {
        return picked;
    }

    public void setPicked(boolean picked) {
        this.picked = picked;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setDrawn(boolean drawn) {
        this.drawn = drawn;
    }
}
