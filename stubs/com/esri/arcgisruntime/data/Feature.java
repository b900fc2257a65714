// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a feature: a geometry and attributes in a feature table.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.mapping.GeoElement;

public interface Feature extends GeoElement {
    FeatureTable getFeatureTable();

    void setGeometry(Geometry geometry);
}
