// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): main-thread helpers.
package com.esri.arcgisruntime.internal.concurrent;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadUtils {
    private MainThreadUtils() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task later on the main thread. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
