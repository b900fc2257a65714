package app.map.overlay;

import k.e.k.d.e_2;

public class PointItem extends e_2 {

    /**
     * Only a title and a point; the other parent arguments are fixed at null and true.
     */
    public PointItem(String title, k.e.j.c_2 point) {
        super(title, null, point, true);
    }

}
