// Stand-in for the ArcGIS Runtime SDK (not served by any registry): angular units.
package com.esri.arcgisruntime.geometry;

public enum AngularUnitId {
    DEGREES
}
