// Stand-in for the ArcGIS Runtime SDK (not served by any registry): told when a Loadable changes its load state.
package com.esri.arcgisruntime.loadable;

public interface LoadStatusChangedListener {
    void loadStatusChanged(LoadStatus newLoadStatus);
}
