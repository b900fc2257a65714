// Stand-in for the ArcGIS Runtime SDK (not served by any registry): settings for the requests of a remote resource (the stand-in uses its defaults).
package com.esri.arcgisruntime.io;

public class RequestConfiguration {
}
