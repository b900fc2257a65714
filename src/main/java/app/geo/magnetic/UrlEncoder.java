package app.geo.magnetic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UrlEncoder {

    /**
     * Writes '%' and a lowercase hex byte, padded to two digits: 10 gives "%0a", 233 gives "%e9".
     */
    public static void appendPercentEscape(int aCodePoint, StringBuffer aStringBuffer) {
        aStringBuffer.append('%');

        if (aCodePoint < 16) {
            aStringBuffer.append('0');
        }

        aStringBuffer.append(Integer.toHexString(aCodePoint));
    }

    /**
     * A null input gives "" instead of going through writeUTF.
     */
    public static String encode(String aInputString) {
        if (null == aInputString) {
            return "";
        }

        return encodeWithCharset(aInputString, "UTF-8");
    }

    /**
     * Percent-encodes the modified UTF-8 bytes from writeUTF, so aCharset does not change the
     * output. Returns null when writeUTF throws, e.g. when the encoded form is over 65535 bytes.
     */
    public static String encodeWithCharset(String aInputString, String aCharset) {
        ByteArrayOutputStream lBaos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(lBaos);
        StringBuffer lEncodedStringBuffer = new StringBuffer();
        try {
            dos.writeUTF(aInputString);
        } catch (IOException e) {
            return null;
        }

        // skip the two length bytes written by writeUTF
        ByteArrayInputStream lBais = new ByteArrayInputStream(lBaos.toByteArray());
        lBais.read();
        lBais.read();
        int lNextCharCode = lBais.read();
        while (lNextCharCode >= 0) {
            // Unreserved characters pass through unchanged; space becomes '+'; every other byte is
            // escaped.
            if (
                    ((lNextCharCode >= 'a') && (lNextCharCode <= 'z')) ||  // smallcase alphanumerics - [a-z]
                    ((lNextCharCode >= 'A') && (lNextCharCode <= 'Z')) ||  // capital alphanumerics - [A-Z]
                    ((lNextCharCode >= '0') && (lNextCharCode <= '9')) ||  // numeric - [0-9]
                    (lNextCharCode == '.') ||                               //. as is
                    (lNextCharCode == '-') ||                               //- as is
                    (lNextCharCode == '*') ||                               //* as is
                    (lNextCharCode == '_')) { //_ as is
                lEncodedStringBuffer.append((char) lNextCharCode); // append what we see
            } else if (lNextCharCode == ' ') {
                lEncodedStringBuffer.append('+'); // space to be replaced by +

            } else if (lNextCharCode < 128) { //1 byte representation
                // 0 to 127 - we percent escape.
                appendPercentEscape(lNextCharCode, lEncodedStringBuffer);
            } else if (lNextCharCode < 224) { // > 127
                // 2 byte representation to be percent escaped.
                appendPercentEscape(lNextCharCode, lEncodedStringBuffer);
                lNextCharCode = lBais.read();
                appendPercentEscape(lNextCharCode, lEncodedStringBuffer);
            } else if (lNextCharCode < 240) {
                // 3 byte representation to be percent escaped.
                appendPercentEscape(lNextCharCode, lEncodedStringBuffer);
                lNextCharCode = lBais.read();
                appendPercentEscape(lNextCharCode, lEncodedStringBuffer);
                lNextCharCode = lBais.read();
                appendPercentEscape(lNextCharCode, lEncodedStringBuffer);
            }
            // whatever not seen so far will be ignored

            lNextCharCode = lBais.read();
        }

        return lEncodedStringBuffer.toString();
    }

} // end of class
