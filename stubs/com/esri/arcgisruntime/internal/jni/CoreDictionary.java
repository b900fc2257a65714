// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a dictionary of values.
package com.esri.arcgisruntime.internal.jni;

public class CoreDictionary extends java.util.LinkedHashMap<Object, Object> {
}
