// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a condition of a utility network trace, wrapping its core object.
package com.esri.arcgisruntime.utilitynetworks;

import com.esri.arcgisruntime.internal.jni.CoreUtilityTraceCondition;

public class UtilityTraceCondition {
    private final CoreUtilityTraceCondition core;

    protected UtilityTraceCondition(CoreUtilityTraceCondition core) {
        this.core = core;
    }

    public static UtilityTraceCondition createFromInternal(CoreUtilityTraceCondition core) {
        return core != null ? new UtilityTraceCondition(core) : null;
    }

    public CoreUtilityTraceCondition getInternal() {
        return core;
    }
}
