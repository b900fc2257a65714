// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a request for a resource such as an image.
package com.esri.arcgisruntime.internal.jni;

public class CoreResourceRequest extends CoreRequest {
    public CoreResourceRequest(String uri, ResponseHandler handler) {
        super(uri, handler);
    }
}
