// Stand-in for the ArcGIS Runtime SDK (not served by any registry): tells that the credential of a resource changed.
package com.esri.arcgisruntime.security;

public final class CredentialChangedEvent {
}
