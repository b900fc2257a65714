// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): the scope of a trace (its values come from a utility network, which the stand-in has none of).
package com.esri.arcgisruntime.internal.jni;

public enum CoreUtilityTraversabilityScope {
}
