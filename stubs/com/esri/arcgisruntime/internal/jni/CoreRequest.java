// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a request for outside data that a core object raises; its raiser gets the response once the request completes.
package com.esri.arcgisruntime.internal.jni;

public abstract class CoreRequest {
    public interface ResponseHandler {
        void onResponse(Object result, Exception error);
    }

    private final String uri;
    private final ResponseHandler handler;
    private boolean responded;
    private boolean completed;
    private Object result;
    private Exception error;

    protected CoreRequest(String uri, ResponseHandler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    public String getUri() {
        return uri;
    }

    /** Stores the response; complete() hands it on. */
    public synchronized void respond(Object result, String contentType, Exception error) {
        if (!responded) {
            responded = true;
            this.result = result;
            this.error = error;
        }
    }

    /** Ends the request; a request that got no response ends with an error. */
    public void complete() {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            if (!responded) {
                error = new java.io.IOException("The request for " + uri + " ended without a response");
            } else if (result == null && error == null) {
                error = new java.io.IOException("No data for " + uri);
            }
        }
        handler.onResponse(result, error);
    }
}
