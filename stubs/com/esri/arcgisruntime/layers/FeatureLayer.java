// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the layer that shows a feature table; it loads with its table and keeps the selected features.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.internal.data.LayerRegistry;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

import java.util.ArrayList;
import java.util.List;

public class FeatureLayer extends Layer {
    private final FeatureTable featureTable;
    private final List<Feature> selected = new ArrayList<>();

    public FeatureLayer(FeatureTable featureTable) {
        this.featureTable = featureTable;
        LayerRegistry.put(featureTable, this);
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        loadAfter(featureTable, done);
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    public void selectFeature(Feature feature) {
        if (!selected.contains(feature)) {
            selected.add(feature);
        }
    }

    public void unselectFeature(Feature feature) {
        selected.remove(feature);
    }
}
