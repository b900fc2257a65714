// Stand-in for the Zebra Link-OS SDK (not served by any registry): Set/Get/Do settings on the
// printer, sent as "! U1 setvar"/"! U1 getvar" lines over one of the app's own connections
// (app.connection.Connection). A getvar is answered with the value in double quotes.
package com.zebra.sdk.printer;

import app.connection.Connection;
import app.connection.DataMatcher;

import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class SGD {

    private static final int RESPONSE_TIMEOUT = 5000;
    private static final int MAX_RESPONSE = 4096;

    private SGD() {
    }

    public static void SET(String key, String value, Connection connection) throws ConnectionException {
        connection.write(("! U1 setvar \"" + key + "\" \"" + value + "\"\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void SET(String key, int value, Connection connection) throws ConnectionException {
        SET(key, String.valueOf(value), connection);
    }

    /** The value of the setting, "" when the printer does not answer. */
    public static String GET(String key, Connection connection) throws ConnectionException {
        byte[] request = ("! U1 getvar \"" + key + "\"\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] reply = connection.transceiveWithMatcher(request, RESPONSE_TIMEOUT, MAX_RESPONSE, new DataMatcher() {
            @Override
            public boolean matches(byte[] data) {
                int quotes = 0;
                for (byte b : data) {
                    if (b == '"') {
                        quotes++;
                    }
                }
                return quotes >= 2;
            }
        });
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        int open = text.indexOf('"');
        int close = text.indexOf('"', open + 1);
        if (open < 0 || close < 0) {
            return text.trim();
        }
        return text.substring(open + 1, close);
    }
}
