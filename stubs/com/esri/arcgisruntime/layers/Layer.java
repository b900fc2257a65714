// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a layer of a map (the stand-in draws nothing; a layer keeps its state).
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.internal.loadable.AbstractLoadable;

public abstract class Layer extends AbstractLoadable {
    private float opacity = 1;

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
