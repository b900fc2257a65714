// Stand-in for the ksoap2 library (not served by any registry): writes a SoapObject request as
// the SOAP body and reads the answer back into SoapObject / SoapPrimitive trees.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Children of the operation are written in its namespace, as ASMX services expect. */
    public boolean dotNet;
    /** Leaves xsi:type attributes out of the request. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the answer; a fault is thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyIn;
            return body.getPropertyCount() == 0 ? null : body.getProperty(0);
        }
        return null;
    }

    @Override
    public void writeBody(XmlSerializer xw) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            return;
        }
        SoapObject op = (SoapObject) bodyOut;
        xw.setPrefix("", op.getNamespace());
        xw.startTag(op.getNamespace(), op.getName());
        String ns = dotNet ? op.getNamespace() : "";
        for (int i = 0; i < op.getPropertyCount(); i++) {
            PropertyInfo info = op.getPropertyInfo(i);
            writeProperty(xw, ns, info.name, info.value);
        }
        xw.endTag(op.getNamespace(), op.getName());
    }

    private void writeProperty(XmlSerializer xw, String ns, String name, Object value) throws IOException {
        xw.startTag(ns, name);
        if (value == null) {
            xw.attribute(XSI, "nil", "true");
        } else if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, new Hashtable(), info);
                writeProperty(xw, ns, info.name, kvm.getProperty(i));
            }
        } else {
            if (!implicitTypes) {
                xw.attribute(XSI, "type", value instanceof Long || value instanceof Integer ? "xsd:long" : "xsd:string");
            }
            xw.text(value.toString());
        }
        xw.endTag(ns, name);
    }

    /** An element with element children becomes a SoapObject, any other one a SoapPrimitive. */
    @Override
    public Object readElement(XmlPullParser xp) throws IOException, XmlPullParserException {
        String ns = xp.getNamespace();
        String name = xp.getName();
        SoapObject obj = null;
        StringBuilder text = new StringBuilder();
        int ev;
        while ((ev = xp.next()) != XmlPullParser.END_TAG) {
            if (ev == XmlPullParser.START_TAG) {
                if (obj == null) obj = new SoapObject(ns, name);
                String childName = xp.getName();
                obj.addProperty(childName, readElement(xp));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(xp.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (obj != null) {
            return obj;
        }
        return new SoapPrimitive(ns, name, text.toString());
    }

    @Override
    public void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
        super.parseBody(xp);
        // An operation answer without children is an empty SoapObject, not an empty text.
        if (bodyIn instanceof SoapPrimitive) {
            SoapPrimitive p = (SoapPrimitive) bodyIn;
            bodyIn = new SoapObject(p.getNamespace(), p.getName());
        }
    }
}
