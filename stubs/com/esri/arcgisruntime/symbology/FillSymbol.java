// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a symbol for areas.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.jni.CoreFillSymbol;

public class FillSymbol extends Symbol {
    protected FillSymbol(CoreFillSymbol core) {
        super(core);
    }
}
