// Stand-in for the ArcGIS Runtime SDK (not served by any registry): holds the app's challenge handler and the credentials that answered challenges, by URL.
package com.esri.arcgisruntime.security;

import java.util.HashMap;
import java.util.Map;

public final class AuthenticationManager {
    private static AuthenticationChallengeHandler handler;

    private AuthenticationManager() {
    }

    public static synchronized void setAuthenticationChallengeHandler(AuthenticationChallengeHandler challengeHandler) {
        handler = challengeHandler;
    }

    public static synchronized AuthenticationChallengeHandler getAuthenticationChallengeHandler() {
        return handler;
    }

    /** Credentials that answered challenges, kept by the URL they were given for. */
    public static final class CredentialCache {
        private static final Map<String, Credential> CREDENTIALS = new HashMap<>();

        private CredentialCache() {
        }

        public static synchronized void clear() {
            CREDENTIALS.clear();
        }

        public static synchronized void put(String url, Credential credential) {
            CREDENTIALS.put(url, credential);
        }

        public static synchronized Credential get(String url) {
            return CREDENTIALS.get(url);
        }
    }
}
