package app.map.overlay;

import android.graphics.drawable.Drawable;

import k.e.k.d.e_2;

public class DrawableItem extends e_2 {

    /**
     * Empty title; the drawable goes straight into d after the parent constructor.
     */
    public DrawableItem(Drawable aDrawable, k.e.j.c_2 aGeoPoint) {
        super("", null, aGeoPoint);
        d = aDrawable;
    }

}
