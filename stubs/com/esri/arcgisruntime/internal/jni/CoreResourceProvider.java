// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a source of resources that a core task may be given.
package com.esri.arcgisruntime.internal.jni;

public interface CoreResourceProvider {
}
