// Stand-in for the ArcGIS Runtime SDK (not served by any registry): linear units.
package com.esri.arcgisruntime.geometry;

public enum LinearUnitId {
    METERS(1.0);

    final double metersPerUnit;

    LinearUnitId(double metersPerUnit) {
        this.metersPerUnit = metersPerUnit;
    }
}
