// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a route task (see CoreNetworkAnalysisTask).
package com.esri.arcgisruntime.internal.jni;

/**
 * Solving and parameter-building calls return tasks already failed, except
 * createDefaultParameters, which completes with empty parameters; the geodatabase constructor
 * ignores its arguments.
 */
public final class CoreRouteTask extends CoreNetworkAnalysisTask {
    private final CoreRouteTaskInfo taskInfo = new CoreRouteTaskInfo();

    public CoreRouteTask(String url) {
        super(url, null);
    }

    public CoreRouteTask(String geodatabasePath, String networkName) {
        super(null, null);
    }

    public CoreRouteTask(CoreTransportationNetworkDataset dataset) {
        super(null, dataset);
    }

    public CoreTask createDefaultParameters() {
        return CoreTask.completed(new CoreRouteParameters());
    }

    public CoreTask createParametersFromFeatureCollection(CoreFeatureCollection featureCollection) {
        return CoreTask.failed(noEngine());
    }

    public CoreTask createParametersFromPortalItem(CorePortalItem portalItem) {
        return CoreTask.failed(noEngine());
    }

    public CoreTask solveRoute(CoreRouteParameters parameters) {
        return CoreTask.failed(noEngine());
    }

    public static CoreTask solveFromFeatureCollection(CoreFeatureCollection featureCollection) {
        return CoreTask.failed(noEngine());
    }

    public static CoreTask solveFromPortalItem(CorePortalItem portalItem) {
        return CoreTask.failed(noEngine());
    }

    public CoreRouteTaskInfo getRouteTaskInfo() {
        return taskInfo;
    }
}
