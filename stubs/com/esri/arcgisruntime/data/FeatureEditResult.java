// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the outcome of one edit sent to a feature service.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class FeatureEditResult {
    private final String globalId;
    private final ArcGISRuntimeException error;

    FeatureEditResult(String globalId, ArcGISRuntimeException error) {
        this.globalId = globalId;
        this.error = error;
    }

    public String getGlobalId() {
        return globalId;
    }

    public boolean hasCompletedWithErrors() {
        return error != null;
    }

    public ArcGISRuntimeException getError() {
        return error;
    }
}
