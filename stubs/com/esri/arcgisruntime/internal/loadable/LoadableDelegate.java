// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): the load state of
// a Loadable. Loading runs on the main thread after loadAsync; listeners are told there too.
package com.esri.arcgisruntime.internal.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.concurrent.ExceptionUtils;
import com.esri.arcgisruntime.internal.concurrent.MainThreadUtils;
import com.esri.arcgisruntime.internal.jni.CoreLoadable;
import com.esri.arcgisruntime.internal.jni.CoreRequestRequiredCallback;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves an owner from NOT_LOADED through LOADING to LOADED or FAILED_TO_LOAD. start runs the
 * loader on the main thread and turns a thrown RuntimeException into failure. finish takes only
 * the first outcome while LOADING, so cancelLoad after completion does nothing. Each done listener
 * runs once, posted to the main thread. Retry restarts only from NOT_LOADED or FAILED_TO_LOAD.
 */
public final class LoadableDelegate {
    /** The loading work: it ends with loaded() or loadFailed(e) on the delegate. */
    public interface Loader {
        void load(LoadableDelegate delegate);
    }

    private final Loadable owner;
    private final Loader loader;
    private LoadStatus status = LoadStatus.NOT_LOADED;
    private ArcGISRuntimeException error;
    private final List<Runnable> doneListeners = new ArrayList<>();
    private final List<LoadStatusChangedListener> statusListeners = new ArrayList<>();

    public LoadableDelegate(Loadable owner, Loader loader) {
        this.owner = owner;
        this.loader = loader;
    }

    public LoadableDelegate(Loadable owner, CoreLoadable core, CoreRequestRequiredCallback requests) {
        this(owner, delegate -> core.load(requests, delegate));
    }

    public void loadAsync() {
        start(false);
    }

    public void retryLoadAsync() {
        start(true);
    }

    private void start(boolean retry) {
        synchronized (this) {
            if (status != LoadStatus.NOT_LOADED && !(retry && status == LoadStatus.FAILED_TO_LOAD)) {
                return;
            }
            error = null;
            status = LoadStatus.LOADING;
        }
        notifyStatus(LoadStatus.LOADING);
        MainThreadUtils.post(() -> {
            try {
                loader.load(this);
            } catch (RuntimeException e) {
                loadFailed(e);
            }
        });
    }

    public void cancelLoad() {
        loadFailed(new ArcGISRuntimeException(-1, "Loading was cancelled", null));
    }

    public void loaded() {
        finish(LoadStatus.LOADED, null);
    }

    public void loadFailed(Throwable failure) {
        finish(LoadStatus.FAILED_TO_LOAD, ExceptionUtils.convert(failure));
    }

    private void finish(LoadStatus newStatus, ArcGISRuntimeException failure) {
        List<Runnable> listeners;
        synchronized (this) {
            if (status != LoadStatus.LOADING) {
                return;
            }
            status = newStatus;
            error = failure;
            listeners = new ArrayList<>(doneListeners);
            doneListeners.clear();
        }
        notifyStatus(newStatus);
        for (Runnable listener : listeners) {
            MainThreadUtils.post(listener);
        }
    }

    private void notifyStatus(LoadStatus newStatus) {
        List<LoadStatusChangedListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(statusListeners);
        }
        for (LoadStatusChangedListener listener : listeners) {
            MainThreadUtils.post(() -> listener.loadStatusChanged(newStatus));
        }
    }

    public synchronized LoadStatus getLoadStatus() {
        return status;
    }

    public synchronized ArcGISRuntimeException getLoadError() {
        return error;
    }

    public void addDoneLoadingListener(Runnable listener) {
        synchronized (this) {
            if (status != LoadStatus.LOADED && status != LoadStatus.FAILED_TO_LOAD) {
                doneListeners.add(listener);
                return;
            }
        }
        MainThreadUtils.post(listener);
    }

    public synchronized boolean removeDoneLoadingListener(Runnable listener) {
        return doneListeners.remove(listener);
    }

    public synchronized void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        statusListeners.add(listener);
    }

    public synchronized boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
        return statusListeners.remove(listener);
    }
}
