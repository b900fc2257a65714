// Stand-in for the ArcGIS Runtime SDK (not served by any registry): generates geodatabases from a feature service (the in-process FeatureServer) and syncs them back. It loads when the service has layers and opens them (secured layers raise an authentication challenge).
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.internal.concurrent.ResultFuture;
import com.esri.arcgisruntime.internal.data.FeatureServer;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads by looking up the service's layers in the in-process FeatureServer and logging in to each
 * one, not by calling a remote service; its parameters and jobs then work against that same
 * FeatureServer.
 */
public class GeodatabaseSyncTask extends AbstractLoadable implements RemoteResource {
    private final String url;
    private Credential credential;
    private RequestConfiguration requestConfiguration;

    public GeodatabaseSyncTask(String url) {
        this.url = url;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        List<String> layerUrls = FeatureServer.layerUrlsOf(url);
        if (layerUrls.isEmpty()) {
            done.loadFailed(new ArcGISRuntimeException(-1, "The sync task could not be loaded",
                    new UnknownHostException("No feature service answers at " + url)));
            return;
        }
        try {
            for (String layerUrl : layerUrls) {
                credential = FeatureServer.login(layerUrl, this);
            }
            done.loaded();
        } catch (ArcGISRuntimeException e) {
            done.loadFailed(e);
        }
    }

    /** Parameters for all the service's layers within the extent. */
    public ListenableFuture<GenerateGeodatabaseParameters> createDefaultGenerateGeodatabaseParametersAsync(Envelope extent) {
        if (getLoadStatus() != LoadStatus.LOADED) {
            return ResultFuture.failed(new ArcGISRuntimeException(-1, "The sync task is not loaded", getLoadError()));
        }
        List<Long> layerIds = new ArrayList<>();
        for (String layerUrl : FeatureServer.layerUrlsOf(url)) {
            layerIds.add(FeatureServer.find(layerUrl).layerId);
        }
        return ResultFuture.completed(new GenerateGeodatabaseParameters(extent, layerIds));
    }

    public GenerateGeodatabaseJob generateGeodatabase(GenerateGeodatabaseParameters parameters, String path) {
        return new GenerateGeodatabaseJob(url, parameters, path);
    }

    public SyncGeodatabaseJob syncGeodatabase(SyncGeodatabaseParameters parameters, Geodatabase geodatabase) {
        return new SyncGeodatabaseJob(url, parameters, geodatabase);
    }

    @Override
    public String getUri() {
        return url;
    }

    @Override
    public Credential getCredential() {
        return credential;
    }

    @Override
    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    @Override
    public RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    @Override
    public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        this.requestConfiguration = requestConfiguration;
    }
}
