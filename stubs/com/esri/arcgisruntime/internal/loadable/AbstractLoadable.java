// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a Loadable whose load state a LoadableDelegate keeps; subclasses do the loading work.
package com.esri.arcgisruntime.internal.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;

public abstract class AbstractLoadable implements Loadable {
    private final LoadableDelegate delegate = new LoadableDelegate(this, this::onLoad);

    /** The loading work: ends with done.loaded() or done.loadFailed(e). */
    protected abstract void onLoad(LoadableDelegate done);

    @Override
    public void loadAsync() {
        delegate.loadAsync();
    }

    @Override
    public void retryLoadAsync() {
        delegate.retryLoadAsync();
    }

    @Override
    public void cancelLoad() {
        delegate.cancelLoad();
    }

    @Override
    public LoadStatus getLoadStatus() {
        return delegate.getLoadStatus();
    }

    @Override
    public ArcGISRuntimeException getLoadError() {
        return delegate.getLoadError();
    }

    @Override
    public void addDoneLoadingListener(Runnable listener) {
        delegate.addDoneLoadingListener(listener);
    }

    @Override
    public boolean removeDoneLoadingListener(Runnable listener) {
        return delegate.removeDoneLoadingListener(listener);
    }

    @Override
    public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        delegate.addLoadStatusChangedListener(listener);
    }

    @Override
    public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
        return delegate.removeLoadStatusChangedListener(listener);
    }

    /** Loads the other loadable and ends this load the way it ends. */
    protected static void loadAfter(Loadable other, LoadableDelegate done) {
        other.addDoneLoadingListener(() -> {
            if (other.getLoadStatus() == LoadStatus.LOADED) {
                done.loaded();
            } else {
                done.loadFailed(other.getLoadError());
            }
        });
        other.loadAsync();
    }
}
