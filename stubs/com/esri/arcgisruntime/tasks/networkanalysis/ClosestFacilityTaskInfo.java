// Stand-in for the ArcGIS Runtime SDK (not served by any registry): ClosestFacility TaskInfo (wraps its core object; no engine fills it here).
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.internal.jni.CoreClosestFacilityTaskInfo;

public final class ClosestFacilityTaskInfo {
    private final CoreClosestFacilityTaskInfo core;

    private ClosestFacilityTaskInfo(CoreClosestFacilityTaskInfo core) {
        this.core = core;
    }

    public static ClosestFacilityTaskInfo createFromInternal(CoreClosestFacilityTaskInfo core) {
        return core != null ? new ClosestFacilityTaskInfo(core) : null;
    }

    public CoreClosestFacilityTaskInfo getInternal() {
        return core;
    }
}
