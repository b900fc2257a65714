/*
 * Wraps a byte array as a Vector of Byte objects so ksoap2 can serialize it, and exposes each byte
 * as a property named "Byte". It is built either from a raw array or from a Base64 SOAP primitive.
 * toByteArray and toString turn it back into an array or into Base64 text.
 */
package app.taldatro.soap;

import android.util.Base64;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class ByteVector extends Vector<Byte> implements KvmSerializable {

    public ByteVector(byte [] bytes){
        for (byte bt: bytes) {
            add(bt);
        }
    }
    public  ByteVector(SoapPrimitive payload){
        if(payload != null){
            String s = payload.toString();
            if(s != ""){
                // A null payload skips decoding and leaves the vector empty.
                byte[] bytes = Base64.decode(s, Base64.DEFAULT);
                for (byte bt: bytes) {
                    add(bt);
                }
            }
        }

    }
    @Override
    public Object getProperty(int index) {
        return get(index);
    }

    @Override
    public int getPropertyCount() {
        return size();
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        info.name ="Byte";
        info.type = Byte.class;

    }



    @Override
    public void setProperty(int index, Object value) {

    }

    public byte[] toByteArray(){
        byte[] array = new byte[size()];
        int i = 0;
        for (byte b:this) {
            array[i] = b;
            i++;
        }
        return array;
    }

    @Override
    public String toString() {
        // The DEFAULT flag makes the encoder insert line breaks, so long payloads come back as
        // multi-line text.
        return  Base64.encodeToString(toByteArray(), Base64.DEFAULT);
    }
}
