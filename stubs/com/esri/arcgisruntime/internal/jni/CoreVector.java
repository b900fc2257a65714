// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a vector of values.
package com.esri.arcgisruntime.internal.jni;

public class CoreVector extends java.util.ArrayList<Object> {
}
