// Stand-in for the ArcGIS Runtime SDK (not served by any registry): an area filled with one colour, with an outline.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.jni.CoreFillSymbol;

public class SimpleFillSymbol extends FillSymbol {
    public enum Style { SOLID }

    private final Style style;
    private final int color;
    private final SimpleLineSymbol outline;

    public SimpleFillSymbol(Style style, int color, SimpleLineSymbol outline) {
        super(new CoreFillSymbol());
        this.style = style;
        this.color = color;
        this.outline = outline;
    }
}
