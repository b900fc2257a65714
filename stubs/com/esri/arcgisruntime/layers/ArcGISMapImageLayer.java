// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a layer of map images from a map service URL; it loads when the URL is a web URL (the stand-in fetches and draws no images).
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.internal.util.UrlUtils;

public class ArcGISMapImageLayer extends Layer {
    private final String url;

    public ArcGISMapImageLayer(String url) {
        this.url = url;
    }

    @Override
    protected void onLoad(LoadableDelegate done) {
        if (UrlUtils.isHttpUrl(url)) {
            done.loaded();
        } else {
            done.loadFailed(new ArcGISRuntimeException(-1, "Not a map service URL: " + url, null));
        }
    }
}
