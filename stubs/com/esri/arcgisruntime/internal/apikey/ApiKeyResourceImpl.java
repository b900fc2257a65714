// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): passes an API key
// on to the core object that uses it.
package com.esri.arcgisruntime.internal.apikey;

import com.esri.arcgisruntime.ApiKeyResource;

public final class ApiKeyResourceImpl implements ApiKeyResource {
    private final ApiKeyResource core;

    public ApiKeyResourceImpl(ApiKeyResource core) {
        this.core = core;
    }

    @Override
    public String getApiKey() {
        return core.getApiKey();
    }

    @Override
    public void setApiKey(String apiKey) {
        core.setApiKey(apiKey);
    }
}
