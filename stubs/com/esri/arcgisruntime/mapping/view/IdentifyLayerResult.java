// Stand-in for the ArcGIS Runtime SDK (not served by any registry): the elements of one layer found at a tapped place.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.mapping.GeoElement;

import java.util.ArrayList;
import java.util.List;

public final class IdentifyLayerResult {
    private final List<GeoElement> elements;

    IdentifyLayerResult(List<GeoElement> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public List<GeoElement> getElements() {
        return elements;
    }
}
