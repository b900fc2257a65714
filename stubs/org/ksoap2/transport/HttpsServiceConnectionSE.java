// Stand-in for the ksoap2 library (not served by any registry): an HTTPS exchange whose socket
// factory can be set (client certificates).
package org.ksoap2.transport;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSE extends ServiceConnectionSE {

    public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
        super("https://" + host + ":" + port + file, timeout);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
    }
}
