// Stand-in for the ArcGIS Runtime SDK (not served by any registry): how a graphic or feature is drawn (the stand-in draws nothing; a symbol only keeps its settings).
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.jni.CoreSymbol;

public class Symbol {
    private final CoreSymbol core;

    protected Symbol(CoreSymbol core) {
        this.core = core;
    }

    public static Symbol createFromInternal(CoreSymbol core) {
        return core != null ? new Symbol(core) : null;
    }

    public CoreSymbol getInternal() {
        return core;
    }
}
