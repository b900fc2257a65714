// Stand-in for the ArcGIS Runtime SDK (not served by any registry): how a geodatabase is synced: direction, rollback and the layers (all when none are listed).
package com.esri.arcgisruntime.tasks.geodatabase;

import java.util.ArrayList;
import java.util.List;

public class SyncGeodatabaseParameters {
    public enum SyncDirection {
        /** Local edits go up to the service, then the service's features come down. */
        BIDIRECTIONAL
    }

    private SyncDirection syncDirection = SyncDirection.BIDIRECTIONAL;
    private boolean rollbackOnFailure;
    private final List<SyncLayerOption> layerOptions = new ArrayList<>();

    public void setSyncDirection(SyncDirection syncDirection) {
        this.syncDirection = syncDirection;
    }

    public void setRollbackOnFailure(boolean rollbackOnFailure) {
        this.rollbackOnFailure = rollbackOnFailure;
    }

    boolean isRollbackOnFailure() {
        return rollbackOnFailure;
    }

    public List<SyncLayerOption> getLayerOptions() {
        return layerOptions;
    }
}
