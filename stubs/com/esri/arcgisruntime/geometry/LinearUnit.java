// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a unit of length.
package com.esri.arcgisruntime.geometry;

public class LinearUnit {
    private final LinearUnitId id;

    public LinearUnit(LinearUnitId id) {
        this.id = id;
    }

    double fromMeters(double meters) {
        return meters / id.metersPerUnit;
    }
}
