// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): traversability settings of a trace.
package com.esri.arcgisruntime.internal.jni;

public final class CoreUtilityTraversability {
    private CoreUtilityTraceCondition barriers;
    private CoreUtilityTraversabilityScope scope;
    private final CoreVector functionBarriers = new CoreVector();

    public void setBarriers(CoreUtilityTraceCondition barriers) {
        this.barriers = barriers;
    }

    public CoreUtilityTraceCondition getBarriers() {
        return barriers;
    }

    public void setScope(CoreUtilityTraversabilityScope scope) {
        this.scope = scope;
    }

    public CoreUtilityTraversabilityScope getScope() {
        return scope;
    }

    public CoreVector getFunctionBarriers() {
        return functionBarriers;
    }
}
