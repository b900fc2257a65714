/*
 * Saves and loads the last Bluetooth address, TCP address and TCP port as strings in one private
 * preferences file. Each getter returns "" when nothing was saved, so callers must treat an empty
 * string as unset. Each setter writes one key and commits synchronously on the calling thread. The
 * port is kept as text and is never checked to be a number.
 */
package app.printer.support;

import android.content.Context;
import android.content.SharedPreferences;

public class AddressStore {
    public AddressStore() {
    }

    public static String getBluetoothAddress(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("OurSavedAddress", Context.MODE_PRIVATE);
        return preferences.getString("ZEBRA_DEMO_BLUETOOTH_ADDRESS", "");
    }

    public static String getTcpAddress(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("OurSavedAddress", Context.MODE_PRIVATE);
        return preferences.getString("ZEBRA_DEMO_TCP_ADDRESS", "");
    }

    /**
     * Returns "" when unset; turning it into a number is left to the caller.
     */
    public static String getTcpPort(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("OurSavedAddress", Context.MODE_PRIVATE);
        return preferences.getString("ZEBRA_DEMO_TCP_PORT", "");
    }

    public static void setBluetoothAddress(Context context, String address) {
        SharedPreferences preferences = context.getSharedPreferences("OurSavedAddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ZEBRA_DEMO_BLUETOOTH_ADDRESS", address);
        // commit writes to disk before returning, so a read made right after sees the value.
        editor.commit();
    }

    public static void setTcpAddress(Context context, String address) {
        SharedPreferences preferences = context.getSharedPreferences("OurSavedAddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ZEBRA_DEMO_TCP_ADDRESS", address);
        editor.commit();
    }

    public static void setTcpPort(Context context, String port) {
        SharedPreferences preferences = context.getSharedPreferences("OurSavedAddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ZEBRA_DEMO_TCP_PORT", port);
        editor.commit();
    }
}
