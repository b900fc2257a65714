// Stand-in for the ArcGIS Runtime SDK (not served by any registry): ClosestFacility Parameters (wraps its core object; no engine fills it here).
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.internal.jni.CoreClosestFacilityParameters;

public final class ClosestFacilityParameters {
    private final CoreClosestFacilityParameters core;

    private ClosestFacilityParameters(CoreClosestFacilityParameters core) {
        this.core = core;
    }

    public static ClosestFacilityParameters createFromInternal(CoreClosestFacilityParameters core) {
        return core != null ? new ClosestFacilityParameters(core) : null;
    }

    public CoreClosestFacilityParameters getInternal() {
        return core;
    }
}
