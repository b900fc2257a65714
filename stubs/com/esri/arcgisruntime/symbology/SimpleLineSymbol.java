// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a line drawn in one colour and width.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.jni.CoreSymbol;

public class SimpleLineSymbol extends Symbol {
    public enum Style { SOLID }

    private final Style style;
    private final int color;
    private final float width;

    public SimpleLineSymbol(Style style, int color, float width) {
        super(new CoreSymbol());
        this.style = style;
        this.color = color;
        this.width = width;
    }
}
