// Stand-in for the ArcGIS Runtime SDK (not served by any registry): angular units.
package com.esri.arcgisruntime.geometry;

public enum AngularUnitId {
    DEGREES(1.0);

    final double degreesPerUnit;

    AngularUnitId(double degreesPerUnit) {
        this.degreesPerUnit = degreesPerUnit;
    }
}
