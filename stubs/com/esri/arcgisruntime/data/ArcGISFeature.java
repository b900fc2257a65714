// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a feature of a service or geodatabase table. Its attributes map is its own until the table adds or updates it.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArcGISFeature extends AbstractLoadable implements Feature {
    private final FeatureTable table;
    private final Map<String, Object> attributes;
    private Geometry geometry;

    ArcGISFeature(FeatureTable table, Map<String, Object> attributes, Geometry geometry) {
        this.table = table;
        this.attributes = new LinkedHashMap<>(attributes);
        this.geometry = geometry;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        done.loaded();
    }

    @Override
    public FeatureTable getFeatureTable() {
        return table;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
