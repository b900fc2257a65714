// Stand-in for the ArcGIS Runtime SDK (not served by any registry): syncs a geodatabase with its service: each layer's local adds, updates and deletes go up, then the service's features within the geodatabase's area replace the table's. With rollback on failure, a failed sync leaves the service and the file as they were.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.internal.data.FeatureServer;
import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.data.GeodatabaseFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs against the in-process FeatureServer, not a remote service: each chosen table pushes its
 * edits, then is replaced by the layer's features within the file's area. If any step fails and
 * rollback is set, the layers are restored from snapshots and the file is not rewritten.
 */
public class SyncGeodatabaseJob extends Job {
    private final String serviceUrl;
    private final SyncGeodatabaseParameters parameters;
    private final Geodatabase geodatabase;

    SyncGeodatabaseJob(String serviceUrl, SyncGeodatabaseParameters parameters, Geodatabase geodatabase) {
        this.serviceUrl = serviceUrl;
        this.parameters = parameters;
        this.geodatabase = geodatabase;
    }

    @Override
    protected void execute() {
        GeodatabaseFile file = GeodatabaseFile.read(geodatabase.getPath());
        List<Long> layerIds = new ArrayList<>();
        for (SyncLayerOption option : parameters.getLayerOptions()) {
            layerIds.add(option.getLayerId());
        }
        Map<FeatureStore, FeatureStore> snapshots = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        int done = 0;
        for (FeatureStore table : file.tables) {
            if (!layerIds.isEmpty() && !layerIds.contains(table.layerId)) {
                continue;
            }
            FeatureStore layer = FeatureServer.find(serviceUrl + "/" + table.layerId);
            if (layer == null) {
                errors.add("Layer " + table.layerId + " is not served at " + serviceUrl);
                continue;
            }
            snapshots.put(layer, layer.copy(null));
            for (FeatureStore.EditOutcome outcome : table.pushEditsTo(layer)) {
                if (outcome.error != null) {
                    errors.add(outcome.error);
                }
            }
            table.replaceWith(layer.copy(file.area));
            setProgress(90 * ++done / file.tables.size());
        }
        for (String error : errors) {
            addMessage(error);
        }
        if (errors.isEmpty() || !parameters.isRollbackOnFailure()) {
            file.write();
        } else {
            for (Map.Entry<FeatureStore, FeatureStore> snapshot : snapshots.entrySet()) {
                snapshot.getKey().replaceWith(snapshot.getValue());
            }
        }
        if (!errors.isEmpty()) {
            throw new ArcGISRuntimeException(-1, "The geodatabase did not sync: " + String.join("; ", errors), null);
        }
    }
}
