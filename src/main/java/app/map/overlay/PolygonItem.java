package app.map.overlay;

import java.util.Vector;

import k.e.k.d.e_2;

/**
 * Keeps its own copy of the id and its paint; addPolygon matches on m(), not on getId.
 */
public class PolygonItem extends e_2 {
    public transient k.e.k.d.l.a_2 paint;
    public transient String id = null;

    public PolygonItem(String id, String a_title, String a_snippet, Vector<k.e.j.c_2> points, boolean bPaint, k.e.k.d.l.a_2 aPaint) {
        super(id, a_title, a_snippet, points, bPaint);
        paint = aPaint;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public k.e.k.d.l.a_2 getPaint() {
        return paint;
    }

    public void setPaint(k.e.k.d.l.a_2 paint) {
        this.paint = paint;
    }

    /**
     * Empties the point vector in place, then drops c_4 and d.
     */
    public void clearGeometry() {
        if (j != null) {
            j.clear();
        }

        c_4 = null;
        d = null;
    }
}
