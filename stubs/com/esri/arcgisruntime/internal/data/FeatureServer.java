// Stand-in for an ArcGIS feature service (a server this project can't reach): an in-process
// registry of service layers, each at a URL such as ".../FeatureServer/0" and holding a
// FeatureStore. ServiceFeatureTable and GeodatabaseSyncTask talk to it instead of a server. A
// layer may be secured with a user name and password.
package com.esri.arcgisruntime.internal.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.UserCredential;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeatureServer {
    private static final Map<String, FeatureStore> LAYERS = new LinkedHashMap<>();
    private static final Map<String, String[]> LOGINS = new LinkedHashMap<>();

    private FeatureServer() {
    }

    private static String normalize(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Serves a new, empty layer at the URL; its layer id is the URL's last segment. */
    public static synchronized FeatureStore publish(String layerUrl, String name, GeometryType type, SpatialReference spatialReference) {
        String url = normalize(layerUrl);
        long layerId;
        try {
            layerId = Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            layerId = 0;
        }
        FeatureStore store = new FeatureStore(layerId, name, type, spatialReference);
        LAYERS.put(url, store);
        return store;
    }

    /** From now on the layer answers only to this user name and password. */
    public static synchronized void secure(String layerUrl, String username, String password) {
        LOGINS.put(normalize(layerUrl), new String[] {username, password});
    }

    public static synchronized void clear() {
        LAYERS.clear();
        LOGINS.clear();
    }

    public static synchronized FeatureStore find(String layerUrl) {
        return layerUrl == null ? null : LAYERS.get(normalize(layerUrl));
    }

    /** The layers of the service at the URL (".../FeatureServer"), in the order published. */
    public static synchronized List<String> layerUrlsOf(String serviceUrl) {
        String prefix = normalize(serviceUrl) + "/";
        List<String> urls = new ArrayList<>();
        for (String url : LAYERS.keySet()) {
            if (url.startsWith(prefix) && url.indexOf('/', prefix.length()) < 0) {
                urls.add(url);
            }
        }
        return urls;
    }

    public static synchronized boolean isSecured(String layerUrl) {
        return LOGINS.containsKey(normalize(layerUrl));
    }

    /** Whether the credential opens the layer (any credential opens an open layer). */
    public static synchronized boolean accepts(String layerUrl, Credential credential) {
        String[] login = LOGINS.get(normalize(layerUrl));
        if (login == null) {
            return true;
        }
        return credential instanceof UserCredential && login[0].equals(((UserCredential) credential).getUsername())
                && login[1].equals(((UserCredential) credential).getPassword());
    }

    /**
     * The credential that opens the layer for the resource: its own, one that opened the layer
     * before, or one that the app's challenge handler gives. Throws (with the service's code 499
     * or 401 in a JsonEmbeddedException cause) when there is none.
     */
    public static Credential login(String layerUrl, RemoteResource resource) {
        if (accepts(layerUrl, resource.getCredential())) {
            return resource.getCredential();
        }
        Credential cached = AuthenticationManager.CredentialCache.get(layerUrl);
        if (cached != null && accepts(layerUrl, cached)) {
            return cached;
        }
        AuthenticationChallengeHandler handler = AuthenticationManager.getAuthenticationChallengeHandler();
        AuthenticationChallengeResponse response = handler == null ? null
                : handler.handleChallenge(new AuthenticationChallenge(AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE, resource));
        if (response == null || response.getAction() != AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL) {
            throw new ArcGISRuntimeException(499, "The service needs credentials", new JsonEmbeddedException(499, "Token Required"));
        }
        Credential given = (Credential) response.getParameter();
        if (!accepts(layerUrl, given)) {
            throw new ArcGISRuntimeException(401, "The service refused the credentials", new JsonEmbeddedException(401, "Invalid credentials"));
        }
        AuthenticationManager.CredentialCache.put(layerUrl, given);
        return given;
    }
}
