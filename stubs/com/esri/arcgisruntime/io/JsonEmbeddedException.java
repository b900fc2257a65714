// Stand-in for the ArcGIS Runtime SDK (not served by any registry): an error that a service reported, with its code (for example 401 or 499).
package com.esri.arcgisruntime.io;

public class JsonEmbeddedException extends Exception {
    private final int code;

    public JsonEmbeddedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
