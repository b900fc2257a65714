// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a Map view of a
// core dictionary; changes go through to it.
package com.esri.arcgisruntime.internal.util;

import com.esri.arcgisruntime.internal.jni.CoreDictionary;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public final class CoreDictionaryMap<K, V> extends AbstractMap<K, V> {
    private final CoreDictionary dictionary;

    public CoreDictionaryMap(CoreDictionary dictionary) {
        this.dictionary = dictionary;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return (Set<Map.Entry<K, V>>) (Set<?>) dictionary.entrySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        return (V) dictionary.put(key, value);
    }
}
