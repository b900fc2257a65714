// Stand-in for the ksoap2 library (not served by any registry): a SOAP 1.1 fault read from the
// response body.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    public String faultactor;

    /** Reads the Fault element the parser stands on, up to its end tag. */
    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        while (xp.nextTag() == XmlPullParser.START_TAG) {
            String name = xp.getName();
            if (name.equals("faultcode")) faultcode = xp.nextText();
            else if (name.equals("faultstring")) faultstring = xp.nextText();
            else if (name.equals("faultactor")) faultactor = xp.nextText();
            else SoapEnvelope.skip(xp);
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
