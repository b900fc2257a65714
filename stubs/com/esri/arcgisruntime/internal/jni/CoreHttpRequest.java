// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a plain HTTP request.
package com.esri.arcgisruntime.internal.jni;

public class CoreHttpRequest extends CoreRequest {
    public CoreHttpRequest(String uri, ResponseHandler handler) {
        super(uri, handler);
    }
}
