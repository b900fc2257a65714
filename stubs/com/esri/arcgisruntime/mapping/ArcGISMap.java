// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a map: a basemap and operational layers, in Web Mercator. It loads when its basemap loads.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.ArrayList;
import java.util.List;

public class ArcGISMap extends AbstractLoadable {
    private Basemap basemap;
    private final List<Layer> operationalLayers = new ArrayList<>();

    public ArcGISMap(Basemap basemap) {
        this.basemap = basemap;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        loadAfter(basemap, done);
    }

    public Basemap getBasemap() {
        return basemap;
    }

    public void setBasemap(Basemap basemap) {
        this.basemap = basemap;
        if (getLoadStatus() == LoadStatus.LOADED) {
            basemap.loadAsync();
        }
    }

    public List<Layer> getOperationalLayers() {
        return operationalLayers;
    }

    public SpatialReference getSpatialReference() {
        return SpatialReference.create(3857);
    }
}
