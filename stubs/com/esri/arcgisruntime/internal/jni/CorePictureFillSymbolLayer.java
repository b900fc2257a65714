// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a symbol layer filled with a picture; loading fetches the picture.
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

public final class CorePictureFillSymbolLayer implements CoreLoadable {
    private final String uri;
    private CoreColor color;
    private CoreImage image;

    public CorePictureFillSymbolLayer(String uri) {
        this.uri = uri;
    }

    @Override
    public void load(CoreRequestRequiredCallback requests, LoadableDelegate done) {
        CoreImage.fetch(uri, requests, done, fetched -> image = fetched);
    }

    public String getUri() {
        return uri;
    }

    public CoreImage getImage() {
        return image;
    }

    public CoreColor getColor() {
        return color;
    }

    public void setColor(CoreColor color) {
        this.color = color;
    }
}
