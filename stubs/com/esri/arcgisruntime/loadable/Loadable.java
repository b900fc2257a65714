// Stand-in for the ArcGIS Runtime SDK (not served by any registry): something that loads asynchronously and tells listeners when it is done.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public interface Loadable {
    void loadAsync();

    void retryLoadAsync();

    void cancelLoad();

    LoadStatus getLoadStatus();

    ArcGISRuntimeException getLoadError();

    void addDoneLoadingListener(Runnable listener);

    boolean removeDoneLoadingListener(Runnable listener);

    void addLoadStatusChangedListener(LoadStatusChangedListener listener);

    boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener);
}
