// Stand-in for the ksoap2 library (not served by any registry): the transport that answers the
// server's NTLM challenge with the given Windows credentials (through the platform's
// HttpURLConnection authentication).
package org.ksoap2.transport;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class NtlmTransport extends HttpTransportSE {
    private String user = "";
    private String password = "";
    private String domain = "";

    public NtlmTransport(String url, int timeout) {
        super(url, timeout);
    }

    public void setCredentials(String user, String password, String domain, String workstation) {
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

    @Override
    public ServiceConnectionSE getServiceConnection() throws IOException {
        if (connection == null) {
            connection = new ServiceConnectionSE(url, timeout);
            final String account = domain.isEmpty() ? user : domain + "\\" + user;
            connection.connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(account, password.toCharArray());
                }
            });
        }
        return connection;
    }
}
