// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a unit of angle.
package com.esri.arcgisruntime.geometry;

public class AngularUnit {
    private final AngularUnitId id;

    public AngularUnit(AngularUnitId id) {
        this.id = id;
    }
}
