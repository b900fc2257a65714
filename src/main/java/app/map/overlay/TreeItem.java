package app.map.overlay;

import android.graphics.drawable.Drawable;

import app.store2.DatabaseManager;

import org.osmdroid.util.GeoPoint;

/**
 * One tree marker with highlight, selection, visibility and state flags; treeId defaults to 0.
 */
public class TreeItem extends MapItem {

    public boolean highlighted = false;
    public boolean selected = false;
    public boolean visible = true;
    public long treeId = 0;
    /**
     * The default state is read from DatabaseManager each time an item is created.
     */
    public int state = DatabaseManager.getDefaultState();

    public TreeItem(Drawable aDrawable, GeoPoint aGeoPoint, long treeId, boolean visible, float aCircleRadius) {
        // The visible argument goes to the parent and to the field here, which isVisible() reports.
        super("", null, null, aGeoPoint, visible);
        this.visible = visible;
        mMarker = aDrawable;
        this.radius = aCircleRadius;
        this.treeId = treeId;

    }

    /**
     * Empties the point vector in place, then drops the centre point and the drawable in mMarker.
     */
    public void clearGeometry() {
        if (points != null) {
            points.clear();
        }

        centerPoint = null;
        mMarker = null;
    }

    public long getTreeId() {
        return treeId;
    }

    public int getState() {
        return state;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setTreeId(long treeId) {
        this.treeId = treeId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setState(int state) {
        this.state = state;
    }
}
