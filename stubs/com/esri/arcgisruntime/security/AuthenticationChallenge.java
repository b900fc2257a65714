// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a request for credentials raised while a secured resource loads.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.io.RemoteResource;

public final class AuthenticationChallenge {
    public enum Type { USER_CREDENTIAL_CHALLENGE }

    private final Type type;
    private final RemoteResource remoteResource;

    public AuthenticationChallenge(Type type, RemoteResource remoteResource) {
        this.type = type;
        this.remoteResource = remoteResource;
    }

    public Type getType() {
        return type;
    }

    public RemoteResource getRemoteResource() {
        return remoteResource;
    }
}
