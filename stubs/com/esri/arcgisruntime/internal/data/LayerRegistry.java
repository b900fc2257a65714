// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): which feature
// layer was made from which feature table.
package com.esri.arcgisruntime.internal.data;

import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.layers.FeatureLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class LayerRegistry {
    private static final Map<FeatureTable, WeakReference<FeatureLayer>> LAYERS = new WeakHashMap<>();

    private LayerRegistry() {
    }

    public static synchronized void put(FeatureTable table, FeatureLayer layer) {
        LAYERS.put(table, new WeakReference<>(layer));
    }

    public static synchronized FeatureLayer get(FeatureTable table) {
        WeakReference<FeatureLayer> layer = LAYERS.get(table);
        return layer != null ? layer.get() : null;
    }
}
