// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a core object whose loading a LoadableDelegate drives.
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

public interface CoreLoadable {
    /** Loads, raising requests through the callback; ends with done.loaded() or done.loadFailed(e). */
    void load(CoreRequestRequiredCallback requests, LoadableDelegate done);
}
