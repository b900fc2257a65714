// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): turns any error
// into the runtime's error type.
package com.esri.arcgisruntime.internal.concurrent;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static ArcGISRuntimeException convert(Throwable error) {
        if (error instanceof ArcGISRuntimeException) {
            return (ArcGISRuntimeException) error;
        }
        return new ArcGISRuntimeException(-1, error.getMessage() != null ? error.getMessage() : error.toString(), error);
    }
}
