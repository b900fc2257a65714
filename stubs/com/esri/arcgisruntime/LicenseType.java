// Stand-in for the ArcGIS Runtime SDK (not served by any registry): kinds of runtime licence.
package com.esri.arcgisruntime;

public enum LicenseType {
    /** No licence set yet. */
    DEVELOPER,
    /** A licence key string set by the app. */
    LICENSE_KEY,
    /** A licence fetched from a portal for a named user. */
    NAMED_USER
}
