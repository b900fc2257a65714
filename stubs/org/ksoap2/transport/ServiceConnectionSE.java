// Stand-in for the ksoap2 library (not served by any registry): one HTTP exchange over
// HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;

public class ServiceConnectionSE {
    protected HttpURLConnection connection;

    public ServiceConnectionSE(String url, int timeout) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        setTimeout(timeout);
    }

    public void setTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /** The answer body, also when the status is an error. */
    public InputStream openInputStream() throws IOException {
        // This stub tries the error stream first, while ksoap2's openInputStream returns only
        // getInputStream and the transport falls back to getErrorStream when that throws.
        InputStream in = connection.getErrorStream();
        return in != null ? in : connection.getInputStream();
    }

    public List<HeaderProperty> getResponseProperties() {
        List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            for (String v : e.getValue()) {
                headers.add(new HeaderProperty(e.getKey(), v));
            }
        }
        return headers;
    }

    public void disconnect() {
        connection.disconnect();
    }
}
