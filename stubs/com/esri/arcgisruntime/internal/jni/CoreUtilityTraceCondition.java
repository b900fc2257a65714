// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a CoreUtilityTraceCondition value (a plain holder; the stand-in has no engine that fills it).
package com.esri.arcgisruntime.internal.jni;

public class CoreUtilityTraceCondition {
}
