// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a colour (ARGB).
package com.esri.arcgisruntime.internal.jni;

public final class CoreColor {
    private final int argb;

    public CoreColor(int argb) {
        this.argb = argb;
    }
}
