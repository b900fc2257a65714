// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a function barrier of a utility network trace.
package com.esri.arcgisruntime.utilitynetworks;

public final class UtilityTraceFunctionBarrier {
}
