// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the base layers of a map. The named basemaps (streets, imagery, topographic) need no layers here, as the stand-in draws nothing; a basemap loads when all its layers load.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.ArrayList;
import java.util.List;

public class Basemap extends AbstractLoadable {
    private final String name;
    private final List<Layer> baseLayers = new ArrayList<>();

    public Basemap() {
        this("");
    }

    private Basemap(String name) {
        this.name = name;
    }

    public static Basemap createStreets() {
        return new Basemap("Streets");
    }

    public static Basemap createImageryWithLabels() {
        return new Basemap("Imagery with labels");
    }

    public static Basemap createTopographic() {
        return new Basemap("Topographic");
    }

    public List<Layer> getBaseLayers() {
        return baseLayers;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        loadLayer(new ArrayList<>(baseLayers), 0, done);
    }

    private static void loadLayer(List<Layer> layers, int index, LoadableDelegate done) {
        if (index == layers.size()) {
            done.loaded();
            return;
        }
        Layer layer = layers.get(index);
        layer.addDoneLoadingListener(() -> {
            if (layer.getLoadStatus() == LoadStatus.LOADED) {
                loadLayer(layers, index + 1, done);
            } else {
                done.loadFailed(layer.getLoadError());
            }
        });
        layer.loadAsync();
    }
}
