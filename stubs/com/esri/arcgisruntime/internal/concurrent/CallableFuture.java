// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a future that runs
// a Callable when an executor runs it.
package com.esri.arcgisruntime.internal.concurrent;

import java.util.concurrent.Callable;

public class CallableFuture<T> extends ResultFuture<T> implements Runnable {
    private final Callable<T> callable;

    public CallableFuture(Callable<T> callable) {
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            set(callable.call());
        } catch (Exception e) {
            setException(e);
        }
    }
}
