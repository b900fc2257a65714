// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the runtime's error type.
package com.esri.arcgisruntime;

/** An error raised by the runtime, with a numeric code. */
public class ArcGISRuntimeException extends RuntimeException {
    private final int errorCode;

    public ArcGISRuntimeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ArcGISRuntimeException(String message) {
        this(-1, message, null);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
