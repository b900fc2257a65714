// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a request in
// flight; it completes the core request when its future is done.
package com.esri.arcgisruntime.internal.request;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreRequest;

import java.util.List;

public final class PendingRequest {
    private final CoreRequest request;
    private final ListenableFuture<?> future;
    private final List<PendingRequest> pending;

    public PendingRequest(CoreRequest request, ListenableFuture<?> future, List<PendingRequest> pending) {
        this.request = request;
        this.future = future;
        this.pending = pending;
    }

    public void start() {
        synchronized (pending) {
            pending.add(this);
        }
        future.addDoneListener(() -> {
            synchronized (pending) {
                pending.remove(this);
            }
            request.complete();
        });
    }
}
