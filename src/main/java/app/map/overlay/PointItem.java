package app.map.overlay;

import org.osmdroid.util.GeoPoint;

public class PointItem extends MapItem {

    /**
     * Only a title and a point; the other parent arguments are fixed at null and true.
     */
    public PointItem(String title, GeoPoint point) {
        super(title, null, point, true);
    }

}
