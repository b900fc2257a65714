// Stand-in for the ArcGIS Runtime SDK (not served by any registry): copies the features of the service layers within the area into a new geodatabase file.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.internal.data.FeatureServer;
import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.data.GeodatabaseFile;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class GenerateGeodatabaseJob extends Job {
    private final String serviceUrl;
    private final GenerateGeodatabaseParameters parameters;
    private final String path;
    private Geodatabase result;

    GenerateGeodatabaseJob(String serviceUrl, GenerateGeodatabaseParameters parameters, String path) {
        this.serviceUrl = serviceUrl;
        this.parameters = parameters;
        this.path = path;
    }

    @Override
    protected void execute() throws Exception {
        List<String> layerUrls = FeatureServer.layerUrlsOf(serviceUrl);
        if (layerUrls.isEmpty()) {
            throw new UnknownHostException("No feature service answers at " + serviceUrl);
        }
        List<FeatureStore> tables = new ArrayList<>();
        for (String layerUrl : layerUrls) {
            FeatureStore layer = FeatureServer.find(layerUrl);
            if (parameters.getLayerIds().contains(layer.layerId)) {
                tables.add(layer.copy(parameters.getExtent()));
                addMessage("Copied layer " + layer.layerId);
            }
            setProgress(90 * tables.size() / layerUrls.size());
        }
        new GeodatabaseFile(path, serviceUrl, parameters.getExtent(), tables).write();
        result = new Geodatabase(path);
    }

    /** The new geodatabase (not loaded yet), once the job has succeeded. */
    public Geodatabase getResult() {
        return result;
    }
}
