package app.logging;

import android.util.Log;

import c.b.b.g.c_2;

public class AppLog {

    /**
     * Writes to Logcat under tag "to_" and passes the same line, prefixed "V/to_: ", to c_2.a().c.
     */
    public static void v(String message) {
        Log.v("to_", message);
        c_2.a().c("V/to_: " + message);
    }

    /**
     * String.format runs first, so a bad pattern throws before anything is logged.
     */
    public static void vf(String s, Object... os) {
        v(String.format(s, os));
    }
}
