package app.geo.magnetic;

import android.util.Base64;

import com.welvavex.mobile.util.Base64DecoderException;

/**
 * Base64 for the binary payloads of the server XML (domain icons, attachments, print images,
 * basemaps). Decoding skips the line breaks that wrapped payloads carry.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        return decode(text.getBytes());
    }

    public static byte[] decode(byte[] text) throws Base64DecoderException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
