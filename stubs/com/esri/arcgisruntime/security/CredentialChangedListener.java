// Stand-in for the ArcGIS Runtime SDK (not served by any registry): told when a credential changes.
package com.esri.arcgisruntime.security;

public interface CredentialChangedListener {
    void credentialChanged(CredentialChangedEvent event);
}
