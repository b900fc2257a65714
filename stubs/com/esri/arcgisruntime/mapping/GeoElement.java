// Stand-in for the ArcGIS Runtime SDK (not served by any registry): something shown on a map with a geometry and attributes.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.Map;

public interface GeoElement {
    Geometry getGeometry();

    Map<String, Object> getAttributes();
}
