// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): an image, kept as its encoded bytes.
package com.esri.arcgisruntime.internal.jni;

public final class CoreImage {
    private final byte[] bytes;

    public CoreImage(byte[] bytes) {
        this.bytes = bytes;
    }
}
