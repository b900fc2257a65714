// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a table of a geodatabase; every edit is written to the geodatabase file at once and kept there until a sync sends it.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.data.GeodatabaseFile;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

public class GeodatabaseFeatureTable extends FeatureTable {
    private final Geodatabase geodatabase;
    private final long serviceLayerId;
    private GeodatabaseFile file;

    GeodatabaseFeatureTable(Geodatabase geodatabase, long serviceLayerId) {
        this.geodatabase = geodatabase;
        this.serviceLayerId = serviceLayerId;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        try {
            setSchema(openStore());
            done.loaded();
        } catch (RuntimeException e) {
            done.loadFailed(e);
        }
    }

    @Override
    FeatureStore openStore() {
        file = GeodatabaseFile.read(geodatabase.getPath());
        return file.table(serviceLayerId);
    }

    @Override
    void saveStore(FeatureStore store) {
        file.write();
    }

    public long getServiceLayerId() {
        return serviceLayerId;
    }
}
