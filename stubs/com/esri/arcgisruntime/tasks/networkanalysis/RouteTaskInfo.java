// Stand-in for the ArcGIS Runtime SDK (not served by any registry): Route TaskInfo (wraps its core object; no engine fills it here).
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.internal.jni.CoreRouteTaskInfo;

public final class RouteTaskInfo {
    private final CoreRouteTaskInfo core;

    private RouteTaskInfo(CoreRouteTaskInfo core) {
        this.core = core;
    }

    public static RouteTaskInfo createFromInternal(CoreRouteTaskInfo core) {
        return core != null ? new RouteTaskInfo(core) : null;
    }

    public CoreRouteTaskInfo getInternal() {
        return core;
    }
}
