// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a symbol.
package com.esri.arcgisruntime.internal.jni;

public class CoreSymbol {
}
