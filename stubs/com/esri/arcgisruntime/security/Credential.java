// Stand-in for the ArcGIS Runtime SDK (not served by any registry): credentials for a secured resource.
package com.esri.arcgisruntime.security;

public abstract class Credential {
}
