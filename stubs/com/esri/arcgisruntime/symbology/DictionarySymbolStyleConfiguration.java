// Stand-in for the ArcGIS Runtime SDK (not served by any registry): one configuration setting of a dictionary symbol style (the stand-in reads none).
package com.esri.arcgisruntime.symbology;

public final class DictionarySymbolStyleConfiguration {
}
