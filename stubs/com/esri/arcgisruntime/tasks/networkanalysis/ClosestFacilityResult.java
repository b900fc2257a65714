// Stand-in for the ArcGIS Runtime SDK (not served by any registry): ClosestFacility Result (wraps its core object; no engine fills it here).
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.internal.jni.CoreClosestFacilityResult;

public final class ClosestFacilityResult {
    private final CoreClosestFacilityResult core;

    private ClosestFacilityResult(CoreClosestFacilityResult core) {
        this.core = core;
    }

    public static ClosestFacilityResult createFromInternal(CoreClosestFacilityResult core) {
        return core != null ? new ClosestFacilityResult(core) : null;
    }

    public CoreClosestFacilityResult getInternal() {
        return core;
    }
}
