// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a style that symbols come from, wrapping its core object.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.jni.CoreSymbolStyle;
import com.esri.arcgisruntime.portal.PortalItem;

public class SymbolStyle {
    private final CoreSymbolStyle core;
    private PortalItem portalItem;

    protected SymbolStyle(CoreSymbolStyle core) {
        this.core = core;
    }

    protected void setPortalItem(PortalItem portalItem) {
        this.portalItem = portalItem;
    }

    public CoreSymbolStyle getInternal() {
        return core;
    }
}
