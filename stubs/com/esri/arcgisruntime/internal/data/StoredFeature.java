// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): the attributes and
// geometry of one feature as a store keeps them.
package com.esri.arcgisruntime.internal.data;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StoredFeature {
    public final Map<String, Object> attributes;
    public final Geometry geometry;

    public StoredFeature(Map<String, Object> attributes, Geometry geometry) {
        this.attributes = new LinkedHashMap<>(attributes);
        this.geometry = geometry;
    }

    public String getGlobalId() {
        Object id = attributes.get(FeatureStore.GLOBAL_ID);
        return id != null ? id.toString() : null;
    }
}
