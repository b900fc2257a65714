// Stand-in for the ArcGIS Runtime SDK (not served by any registry): an item of a portal, wrapping its core object.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.internal.jni.CorePortalItem;

public class PortalItem {
    private final CorePortalItem core;

    private PortalItem(CorePortalItem core) {
        this.core = core;
    }

    public static PortalItem createFromInternal(CorePortalItem core) {
        return core != null ? new PortalItem(core) : null;
    }

    public CorePortalItem getInternal() {
        return core;
    }
}
