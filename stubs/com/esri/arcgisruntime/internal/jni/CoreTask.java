// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): an asynchronous core operation that ends with an element or an error.
package com.esri.arcgisruntime.internal.jni;

public final class CoreTask {
    public interface DoneCallback {
        void done(CoreElement element, Exception error);
    }

    private boolean done;
    private CoreElement element;
    private Exception error;
    private DoneCallback callback;

    public static CoreTask completed(Object value) {
        CoreTask task = new CoreTask();
        task.finish(new CoreElement(value), null);
        return task;
    }

    public static CoreTask failed(Exception error) {
        CoreTask task = new CoreTask();
        task.finish(null, error);
        return task;
    }

    public void finish(CoreElement result, Exception failure) {
        DoneCallback toCall;
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            element = result;
            error = failure;
            toCall = callback;
        }
        if (toCall != null) {
            toCall.done(result, failure);
        }
    }

    /** Calls back once the task is done (at once if it already is). */
    public void whenDone(DoneCallback doneCallback) {
        synchronized (this) {
            if (!done) {
                callback = doneCallback;
                return;
            }
        }
        doneCallback.done(element, error);
    }
}
