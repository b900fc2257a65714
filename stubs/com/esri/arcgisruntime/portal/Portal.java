// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a portal. It loads when its URL answers an HTTP GET; the stand-in has no licence server, so fetching licence info always fails.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.LicenseInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.BackgroundExecutor;
import com.esri.arcgisruntime.internal.concurrent.ResultFuture;
import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.internal.request.RequestDispatcher;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;

public class Portal extends AbstractLoadable implements RemoteResource {
    private final String url;
    private Credential credential;
    private RequestConfiguration requestConfiguration;

    public Portal(String url) {
        this.url = url;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        Credential loadCredential = credential;
        BackgroundExecutor.get().execute(() -> {
            try {
                // Only the URL itself is fetched, and the request configuration is not applied;
                // the SDK's portal requests its portal info with that configuration.
                RequestDispatcher.fetch(url, loadCredential);
                done.loaded();
            } catch (Exception e) {
                done.loadFailed(new ArcGISRuntimeException(-1, "Portal " + url + " could not be loaded", e));
            }
        });
    }

    public ListenableFuture<LicenseInfo> fetchLicenseInfoAsync() {
        // The SDK's portal fetches the licence info for the signed-in user from the portal; this
        // stub makes no request at all.
        return ResultFuture.failed(new ArcGISRuntimeException(-1, "No licence server is available to fetch licence info from", null));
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
