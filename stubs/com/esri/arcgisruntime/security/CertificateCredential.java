// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a client certificate from the key chain.
package com.esri.arcgisruntime.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public final class CertificateCredential extends Credential {
    private final String alias;
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public CertificateCredential(String alias, PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.alias = alias;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }
}
