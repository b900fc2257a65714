// Stand-in for the ArcGIS Runtime SDK (not served by any registry): which service layer a sync covers.
package com.esri.arcgisruntime.tasks.geodatabase;

public class SyncLayerOption {
    private final long layerId;

    public SyncLayerOption(long layerId) {
        this.layerId = layerId;
    }

    public long getLayerId() {
        return layerId;
    }
}
