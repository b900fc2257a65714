// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a table of a feature service layer, served here by the in-process FeatureServer. Loading copies the layer's features into a local cache (a secured layer first raises an authentication challenge); edits stay in the cache until applyEditsAsync sends them.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.ResultFuture;
import com.esri.arcgisruntime.internal.data.FeatureServer;
import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ServiceFeatureTable extends FeatureTable implements RemoteResource {
    private final String url;
    private Credential credential;
    private RequestConfiguration requestConfiguration;
    private FeatureStore cache;

    public ServiceFeatureTable(String url) {
        this.url = url;
    }

    /** The layer at the URL, or an UnknownHostException when nothing serves it. */
    private FeatureStore serverLayer() throws UnknownHostException {
        FeatureStore layer = FeatureServer.find(url);
        if (layer == null) {
            String host;
            try {
                host = URI.create(url).getHost();
            } catch (IllegalArgumentException e) {
                host = url;
            }
            throw new UnknownHostException("No feature service answers at " + url + " (" + host + ")");
        }
        return layer;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        FeatureStore layer;
        try {
            layer = serverLayer();
        } catch (UnknownHostException e) {
            done.loadFailed(new ArcGISRuntimeException(-1, "The feature layer could not be loaded", e));
            return;
        }
        try {
            credential = FeatureServer.login(url, this);
        } catch (ArcGISRuntimeException e) {
            done.loadFailed(e);
            return;
        }
        cache = layer.copy(null);
        setSchema(cache);
        done.loaded();
    }

    @Override
    FeatureStore openStore() {
        return cache;
    }

    @Override
    void saveStore(FeatureStore store) {
        // the edits stay in the cache until applyEditsAsync
    }

    /** Sends the cached adds, updates and deletes to the service; one result per edit. */
    public ListenableFuture<List<FeatureEditResult>> applyEditsAsync() {
        try {
            FeatureStore layer = serverLayer();
            if (!FeatureServer.accepts(url, credential)) {
                throw new ArcGISRuntimeException(498, "The service refused the credentials", null);
            }
            List<FeatureEditResult> results = new ArrayList<>();
            for (FeatureStore.EditOutcome outcome : cache.pushEditsTo(layer)) {
                results.add(new FeatureEditResult(outcome.globalId,
                        outcome.error == null ? null : new ArcGISRuntimeException(-1, outcome.error, null)));
            }
            cache = layer.copy(null);
            return ResultFuture.completed(results);
        } catch (UnknownHostException | RuntimeException e) {
            return ResultFuture.failed(e);
        }
    }

    /** Reloads the cache from the service; with keepLocalEdits the cache and its edits stay. */
    public void clearCache(boolean keepLocalEdits) {
        if (keepLocalEdits || cache == null) {
            return;
        }
        FeatureStore layer = FeatureServer.find(url);
        cache = layer != null ? layer.copy(null) : new FeatureStore(cache.layerId, cache.name, cache.geometryType, cache.spatialReference);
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
