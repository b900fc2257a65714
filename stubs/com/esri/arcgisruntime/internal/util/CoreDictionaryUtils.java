// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): copies a Map into
// a core dictionary, checking the key and value types.
package com.esri.arcgisruntime.internal.util;

import com.esri.arcgisruntime.internal.jni.CoreDictionary;

import java.util.Map;

public final class CoreDictionaryUtils {
    private CoreDictionaryUtils() {
    }

    public static CoreDictionary toCoreDictionary(Map<?, ?> map, Class<?> keyType, Class<?> valueType) {
        CoreDictionary dictionary = new CoreDictionary();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!keyType.isInstance(entry.getKey()) || (entry.getValue() != null && !valueType.isInstance(entry.getValue()))) {
                throw new IllegalArgumentException("Entry " + entry.getKey() + " is not a " + keyType.getSimpleName()
                        + " to " + valueType.getSimpleName());
            }
            dictionary.put(entry.getKey(), entry.getValue());
        }
        return dictionary;
    }
}
