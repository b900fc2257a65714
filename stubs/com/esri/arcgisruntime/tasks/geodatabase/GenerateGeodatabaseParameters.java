// Stand-in for the ArcGIS Runtime SDK (not served by any registry): what a generated geodatabase holds: the area and the service layers.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;

public class GenerateGeodatabaseParameters {
    private final Geometry extent;
    private final List<Long> layerIds;
    private boolean returnAttachments = true;

    GenerateGeodatabaseParameters(Geometry extent, List<Long> layerIds) {
        this.extent = extent;
        this.layerIds = new ArrayList<>(layerIds);
    }

    /** The stand-in's service keeps no attachments, so none are copied either way. */
    public void setReturnAttachments(boolean returnAttachments) {
        this.returnAttachments = returnAttachments;
    }

    Geometry getExtent() {
        return extent;
    }

    List<Long> getLayerIds() {
        return layerIds;
    }
}
