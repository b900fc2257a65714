// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): the executor for
// work off the main thread.
package com.esri.arcgisruntime.internal.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "arcgis-background");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }

    public static ExecutorService get() {
        return EXECUTOR;
    }
}
