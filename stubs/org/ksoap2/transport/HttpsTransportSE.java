// Stand-in for the ksoap2 library (not served by any registry): the transport over HTTPS to
// host:port/file.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpsTransportSE extends HttpTransportSE {
    protected final String host;
    protected final int port;
    protected final String file;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
        this.host = host;
        this.port = port;
        this.file = file;
    }

    @Override
    public ServiceConnectionSE getServiceConnection() throws IOException {
        if (connection == null) {
            connection = new HttpsServiceConnectionSE(host, port, file, timeout);
        }
        return connection;
    }
}
