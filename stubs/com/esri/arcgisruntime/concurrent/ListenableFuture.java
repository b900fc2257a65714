// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a future that tells
// listeners, on the main thread, when it is done.
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    /** Runs the listener on the main thread once the future is done (at once if it already is). */
    void addDoneListener(Runnable listener);

    boolean removeDoneListener(Runnable listener);
}
