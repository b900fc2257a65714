// Stand-in for the ksoap2 library (not served by any registry): the SOAP 1.1 envelope base that
// writes the request and reads the response, written from the app's callers.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** Writes the whole envelope; the body comes from writeBody. */
    public void write(XmlSerializer xw) throws IOException {
        xw.setPrefix("soap", ENV);
        xw.setPrefix("xsi", XSI);
        xw.setPrefix("xsd", XSD);
        xw.startTag(ENV, "Envelope");
        xw.startTag(ENV, "Body");
        writeBody(xw);
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
    }

    public void writeBody(XmlSerializer xw) throws IOException {
    }

    /** Reads an envelope; the parser stands before the document. */
    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        xp.nextTag();
        xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
        xp.nextTag();
        if (xp.getName().equals("Header")) {
            skip(xp);
            xp.nextTag();
        }
        xp.require(XmlPullParser.START_TAG, ENV, "Body");
        parseBody(xp);
    }

    /** Reads the first element of the body: a fault or the answer. */
    public void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
        if (xp.nextTag() != XmlPullParser.START_TAG) {
            bodyIn = null;
            return;
        }
        if (ENV.equals(xp.getNamespace()) && xp.getName().equals("Fault")) {
            SoapFault fault = new SoapFault();
            fault.parse(xp);
            bodyIn = fault;
        } else {
            bodyIn = readElement(xp);
        }
    }

    /** Reads the element the parser stands on; the default is its text. */
    public Object readElement(XmlPullParser xp) throws IOException, XmlPullParserException {
        return xp.nextText();
    }

    public static void skip(XmlPullParser xp) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int ev = xp.next();
            if (ev == XmlPullParser.START_TAG) depth++;
            else if (ev == XmlPullParser.END_TAG) depth--;
            else if (ev == XmlPullParser.END_DOCUMENT) return;
        }
    }
}
