// Stand-in for the ksoap2 library (not served by any registry): posts a SOAP 1.1 envelope to the
// service URL over HttpURLConnection and parses the answer into the envelope (kxml2).
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    protected String url;
    protected int timeout;
    protected ServiceConnectionSE connection;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The connection of the next call; made once and used by that call. */
    public ServiceConnectionSE getServiceConnection() throws IOException {
        if (connection == null) {
            connection = new ServiceConnectionSE(url, timeout);
        }
        return connection;
    }

    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, null);
    }

    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer xw = new KXmlSerializer();
        xw.setOutput(out, "UTF-8");
        xw.startDocument("UTF-8", null);
        envelope.write(xw);
        xw.endDocument();
        xw.flush();
        byte[] request = out.toByteArray();

        ServiceConnectionSE conn = getServiceConnection();
        connection = null;
        try {
            conn.setTimeout(timeout);
            conn.setRequestMethod("POST");
            // This stub sends the SOAPAction header and the text/xml type for every envelope, and
            // sends no User-Agent or Accept-Encoding gzip header; ksoap2 sends both of those, and
            // for a SOAP 1.2 envelope it uses application/soap+xml without SOAPAction.
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(request.length));
            if (headers != null) {
                for (HeaderProperty h : headers) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            OutputStream os = conn.openOutputStream();
            os.write(request);
            os.close();

            int status = conn.getResponseCode();
            List<HeaderProperty> responseHeaders = conn.getResponseProperties();
            // A fault comes with status 500 and an envelope; other statuses carry none.
            if (status != 200 && status != 500) {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            }
            // This stub parses the body as it arrives, while ksoap2 unzips it when
            // Content-Encoding is gzip.
            InputStream in = conn.openInputStream();
            try {
                KXmlParser xp = new KXmlParser();
                xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                xp.setInput(in, null);
                envelope.parse(xp);
            } catch (XmlPullParserException e) {
                if (status != 200) {
                    throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
                }
                throw e;
            } finally {
                in.close();
            }
            return responseHeaders;
        } finally {
            conn.disconnect();
        }
    }
}
