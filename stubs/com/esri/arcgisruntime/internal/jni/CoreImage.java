// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): an image, kept as its encoded bytes.
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

import java.util.function.Consumer;

public final class CoreImage {
    private final byte[] bytes;

    public CoreImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Asks for the picture at uri, hands it to fetched and ends the load, or fails the load. */
    static void fetch(String uri, CoreRequestRequiredCallback requests, LoadableDelegate done, Consumer<CoreImage> fetched) {
        requests.requestRequired(new CoreResourceRequest(uri, (result, error) -> {
            if (error != null) {
                done.loadFailed(error);
            } else {
                fetched.accept(new CoreImage((byte[]) result));
                done.loaded();
            }
        }));
    }
}
