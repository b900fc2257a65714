// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a coordinate system named by its WKID (4326 = WGS84, 3857 = Web Mercator).
package com.esri.arcgisruntime.geometry;

import java.util.HashMap;
import java.util.Map;

public final class SpatialReference {
    private static final Map<Integer, SpatialReference> CREATED = new HashMap<>();
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static synchronized SpatialReference create(int wkid) {
        SpatialReference spatialReference = CREATED.get(wkid);
        if (spatialReference == null) {
            spatialReference = new SpatialReference(wkid);
            CREATED.put(wkid, spatialReference);
        }
        return spatialReference;
    }

    public int getWkid() {
        return wkid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SpatialReference && ((SpatialReference) other).wkid == wkid;
    }

    @Override
    public int hashCode() {
        return wkid;
    }
}
