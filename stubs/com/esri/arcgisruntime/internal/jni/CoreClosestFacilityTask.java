// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a closest-facility task (see CoreNetworkAnalysisTask).
package com.esri.arcgisruntime.internal.jni;

public final class CoreClosestFacilityTask extends CoreNetworkAnalysisTask {
    private final CoreClosestFacilityTaskInfo taskInfo = new CoreClosestFacilityTaskInfo();

    public CoreClosestFacilityTask(String url) {
        super(url, null);
    }

    /**
     * Both arguments are ignored, so loading fails; the SDK's task opens the named network in that
     * geodatabase.
     */
    public CoreClosestFacilityTask(String geodatabasePath, String networkName) {
        super(null, null);
    }

    public CoreClosestFacilityTask(CoreTransportationNetworkDataset dataset) {
        super(null, dataset);
    }

    public CoreTask createDefaultParameters() {
        return CoreTask.completed(new CoreClosestFacilityParameters());
    }

    public CoreTask solveClosestFacility(CoreClosestFacilityParameters parameters) {
        return CoreTask.failed(noEngine());
    }

    public CoreClosestFacilityTaskInfo getClosestFacilityTaskInfo() {
        return taskInfo;
    }
}
