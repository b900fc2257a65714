// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a point marker of one shape, colour and size, with an outline.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.jni.CoreSymbol;

public class SimpleMarkerSymbol extends Symbol {
    public enum Style { CIRCLE }

    private final Style style;
    private final int color;
    private final float size;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        super(new CoreSymbol());
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}
