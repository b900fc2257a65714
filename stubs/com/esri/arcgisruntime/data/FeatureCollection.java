// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a collection of features held in a map, wrapping its core object.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.internal.jni.CoreFeatureCollection;

public class FeatureCollection {
    private final CoreFeatureCollection core = new CoreFeatureCollection();

    public CoreFeatureCollection getInternal() {
        return core;
    }
}
