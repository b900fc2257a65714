// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): wraps core results
// in their public types.
package com.esri.arcgisruntime.internal.util;

import com.esri.arcgisruntime.internal.jni.CoreSymbol;
import com.esri.arcgisruntime.symbology.Symbol;

public final class ResultKind {
    private ResultKind() {
    }

    public static Symbol toSymbol(CoreSymbol symbol) {
        return Symbol.createFromInternal(symbol);
    }
}
