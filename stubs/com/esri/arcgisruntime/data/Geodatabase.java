// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a local geodatabase file (the stand-in's own JSON format) with one table per service layer.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.data.GeodatabaseFile;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Geodatabase extends AbstractLoadable {
    private final String path;
    private List<GeodatabaseFeatureTable> tables = Collections.emptyList();

    public Geodatabase(String path) {
        this.path = path;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        try {
            List<GeodatabaseFeatureTable> list = new ArrayList<>();
            for (FeatureStore table : GeodatabaseFile.read(path).tables) {
                list.add(new GeodatabaseFeatureTable(this, table.layerId));
            }
            tables = Collections.unmodifiableList(list);
            done.loaded();
        } catch (RuntimeException e) {
            done.loadFailed(e);
        }
    }

    public String getPath() {
        return path;
    }

    /** The tables; empty until the geodatabase has loaded. */
    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        return tables;
    }
}
