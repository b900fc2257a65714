// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): told of each request a core object raises.
package com.esri.arcgisruntime.internal.jni;

public interface CoreRequestRequiredCallback {
    void requestRequired(CoreRequest request);
}
