// Stand-in for the ArcGIS Runtime SDK (not served by any registry): answers authentication challenges.
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {
    AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
