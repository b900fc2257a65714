package app.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppLog {

    /**
     * Writes to Logcat under tag "to_" and passes the same line, prefixed "V/to_: ", to the Crashlytics log.
     */
    public static void v(String message) {
        Log.v("to_", message);
        FirebaseCrashlytics.getInstance().log("V/to_: " + message);
    }

    /**
     * String.format runs first, so a bad pattern throws before anything is logged.
     */
    public static void vf(String format, Object... args) {
        v(String.format(format, args));
    }
}
