// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a request to a web service.
package com.esri.arcgisruntime.internal.jni;

public class CoreServiceRequest extends CoreRequest {
    public CoreServiceRequest(String uri, ResponseHandler handler) {
        super(uri, handler);
    }
}
