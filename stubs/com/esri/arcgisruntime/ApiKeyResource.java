// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a resource that takes an API key.
package com.esri.arcgisruntime;

public interface ApiKeyResource {
    String getApiKey();

    void setApiKey(String apiKey);
}
