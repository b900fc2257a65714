// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the scope of a trace (its values come from a utility network, which the stand-in has none of).
package com.esri.arcgisruntime.utilitynetworks;

import com.esri.arcgisruntime.internal.jni.CoreUtilityTraversabilityScope;

public enum UtilityTraversabilityScope {
    ;

    public CoreUtilityTraversabilityScope getInternal() {
        return CoreUtilityTraversabilityScope.valueOf(name());
    }

    public static UtilityTraversabilityScope createFromInternal(CoreUtilityTraversabilityScope core) {
        return core != null ? valueOf(core.name()) : null;
    }
}
