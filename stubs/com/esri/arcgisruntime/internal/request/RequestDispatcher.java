// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): sends a core
// request over HTTP (GET, with basic authentication for a user credential) off the main thread.
package com.esri.arcgisruntime.internal.request;

import android.util.Base64;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.BackgroundExecutor;
import com.esri.arcgisruntime.internal.concurrent.CallableFuture;
import com.esri.arcgisruntime.internal.concurrent.ExceptionUtils;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.UserCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class RequestDispatcher {
    private RequestDispatcher() {
    }

    /** Fetches the request's URI for the resource; the future yields the bytes. */
    public static ListenableFuture<byte[]> dispatch(CoreRequest request, RemoteResource resource) {
        Credential credential = resource != null ? resource.getCredential() : null;
        CallableFuture<byte[]> future = new CallableFuture<>(() -> {
            try {
                byte[] bytes = fetch(request.getUri(), credential);
                complete(request, bytes, null);
                return bytes;
            } catch (Exception e) {
                complete(request, null, e);
                throw e;
            }
        });
        BackgroundExecutor.get().execute(future);
        return future;
    }

    /** Hands a response (bytes or an error) to the core request. */
    public static void complete(CoreRequest request, byte[] bytes, Throwable error) {
        request.respond(bytes, "", error != null ? ExceptionUtils.convert(error) : null);
    }

    /** GETs the URL; an HTTP error status becomes a JsonEmbeddedException with that code. */
    public static byte[] fetch(String uri, Credential credential) throws IOException, JsonEmbeddedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (credential instanceof UserCredential) {
            UserCredential user = (UserCredential) credential;
            String pair = user.getUsername() + ":" + user.getPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new JsonEmbeddedException(code, "HTTP " + code + " from " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
