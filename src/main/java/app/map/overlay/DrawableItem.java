package app.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class DrawableItem extends MapItem {

    /**
     * Empty title; the drawable goes straight into mMarker after the parent constructor.
     */
    public DrawableItem(Drawable aDrawable, GeoPoint aGeoPoint) {
        super("", null, aGeoPoint);
        mMarker = aDrawable;
    }

}
