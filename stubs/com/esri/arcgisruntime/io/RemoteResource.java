// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a resource fetched from a URI, with its credential and request settings.
package com.esri.arcgisruntime.io;

import com.esri.arcgisruntime.security.Credential;

public interface RemoteResource {
    String getUri();

    Credential getCredential();

    void setCredential(Credential credential);

    RequestConfiguration getRequestConfiguration();

    void setRequestConfiguration(RequestConfiguration requestConfiguration);
}
