// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a transportation network, wrapping its core object.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.internal.jni.CoreTransportationNetworkDataset;

public final class TransportationNetworkDataset {
    private final CoreTransportationNetworkDataset core;

    private TransportationNetworkDataset(CoreTransportationNetworkDataset core) {
        this.core = core;
    }

    public static TransportationNetworkDataset createFromInternal(CoreTransportationNetworkDataset core) {
        return core != null ? new TransportationNetworkDataset(core) : null;
    }

    public CoreTransportationNetworkDataset getInternal() {
        return core;
    }
}
