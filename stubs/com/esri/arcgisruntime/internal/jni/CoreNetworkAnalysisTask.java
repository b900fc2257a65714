// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): what the route and closest-facility tasks share. A task from a service URL loads when the service answers; solving needs the network analysis engine, which is not rebuilt here, so every solve fails.
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

public abstract class CoreNetworkAnalysisTask implements CoreLoadable, ApiKeyResource {
    private final String url;
    private final CoreTransportationNetworkDataset dataset;
    private CoreResourceProvider resourceProvider;
    private String apiKey;

    protected CoreNetworkAnalysisTask(String url, CoreTransportationNetworkDataset dataset) {
        this.url = url;
        this.dataset = dataset;
    }

    static ArcGISRuntimeException noEngine() {
        return new ArcGISRuntimeException(-1, "Network analysis needs an engine that this stand-in does not have", null);
    }

    @Override
    public void load(CoreRequestRequiredCallback requests, LoadableDelegate done) {
        if (url == null) {
            done.loadFailed(noEngine());
            return;
        }
        requests.requestRequired(new CoreServiceRequest(url, (result, error) -> {
            if (error != null) {
                done.loadFailed(error);
            } else {
                done.loaded();
            }
        }));
    }

    public void setResourceProvider(CoreResourceProvider provider) {
        resourceProvider = provider;
    }

    public CoreTransportationNetworkDataset getTransportationNetwork() {
        return dataset;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public void setApiKey(String key) {
        apiKey = key;
    }
}
