// Stand-in for the ArcGIS Runtime SDK (not served by any registry): Route Parameters (wraps its core object; no engine fills it here).
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.internal.jni.CoreRouteParameters;

public final class RouteParameters {
    private final CoreRouteParameters core;

    private RouteParameters(CoreRouteParameters core) {
        this.core = core;
    }

    public static RouteParameters createFromInternal(CoreRouteParameters core) {
        return core != null ? new RouteParameters(core) : null;
    }

    public CoreRouteParameters getInternal() {
        return core;
    }
}
