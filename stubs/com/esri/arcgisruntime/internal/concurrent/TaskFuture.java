// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a future for a
// core task; the subclass converts the task's result element.
package com.esri.arcgisruntime.internal.concurrent;

import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreTask;

public abstract class TaskFuture<T> extends ResultFuture<T> {
    public TaskFuture(CoreTask task) {
        task.whenDone((element, error) -> {
            if (error != null) {
                setException(error);
                return;
            }
            try {
                set(convert(element));
            } catch (RuntimeException e) {
                setException(e);
            }
        });
    }

    public abstract T convert(CoreElement element);
}
