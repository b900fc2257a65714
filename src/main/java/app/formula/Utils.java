package app.formula;

import android.os.Build;

/**
 * General helpers that the app's screens and data classes share. Written from the calls that
 * the app's files make on it.
 */
public class Utils {

    /**
     * The release name of the device's Android version, such as "14".
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
