// Stand-in for the ArcGIS Runtime SDK (not served by any registry): how a geodetic distance is measured.
package com.esri.arcgisruntime.geometry;

public enum GeodeticCurveType {
    /** The shortest path on the WGS84 ellipsoid. */
    GEODESIC
}
