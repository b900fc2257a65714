// Stand-in for the ArcGIS Runtime SDK (not served by any registry): Route Result (wraps its core object; no engine fills it here).
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.internal.jni.CoreRouteResult;

public final class RouteResult {
    private final CoreRouteResult core;

    private RouteResult(CoreRouteResult core) {
        this.core = core;
    }

    public static RouteResult createFromInternal(CoreRouteResult core) {
        return core != null ? new RouteResult(core) : null;
    }

    public CoreRouteResult getInternal() {
        return core;
    }
}
