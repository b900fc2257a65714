// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the outcome of one edit sent to a feature service.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class FeatureEditResult {
    private final long objectId;
    private final String globalId;
    private final ArcGISRuntimeException error;

    FeatureEditResult(long objectId, String globalId, ArcGISRuntimeException error) {
        this.objectId = objectId;
        this.globalId = globalId;
        this.error = error;
    }

    public long getObjectId() {
        return objectId;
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
