// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): core array helpers.
package com.esri.arcgisruntime.internal.util;

import com.esri.arcgisruntime.internal.jni.CoreArray;

import java.util.ArrayList;
import java.util.List;

public final class CoreArrayUtils {
    private CoreArrayUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(CoreArray array) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            for (Object value : array) {
                list.add((T) value);
            }
        }
        return list;
    }
}
