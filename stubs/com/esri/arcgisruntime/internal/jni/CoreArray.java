// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): an array of values.
package com.esri.arcgisruntime.internal.jni;

public class CoreArray extends java.util.ArrayList<Object> {
}
