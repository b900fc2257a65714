// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a List view of a
// core vector; changes go through to it.
package com.esri.arcgisruntime.internal.util;

import com.esri.arcgisruntime.internal.jni.CoreVector;

import java.util.AbstractList;

public final class CoreVectorList<T> extends AbstractList<T> {
    private final CoreVector vector;

    public CoreVectorList(CoreVector vector) {
        this.vector = vector;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int index) {
        return (T) vector.get(index);
    }

    @Override
    public int size() {
        return vector.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T set(int index, T element) {
        return (T) vector.set(index, element);
    }

    @Override
    public void add(int index, T element) {
        vector.add(index, element);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T remove(int index) {
        return (T) vector.remove(index);
    }
}
