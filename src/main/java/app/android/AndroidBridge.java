package app.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.config.Config;
import app.core.PlatformBridge;
import app.media.MediaPlayer;
import app.storage.SqliteRecordStore;
import app.store.RecordStore;

import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;

import java.io.InputStream;

/**
 * Android implementation of the platform bridge: record stores, assets and device properties.
 */
public class AndroidBridge implements PlatformBridge {

    public static MediaPlayer mediaPlayer;

    /**
     * Remember the application context for some methods.
     */
    public Context context;

    /**
     * Opening the database here lets SqliteRecordStore serve openRecordStore calls; if it cannot
     * be opened, the RecordStoreException propagates from this constructor.
     */
    public AndroidBridge(Context context) throws RecordStoreException {
        // keep the context for some methods.
        this.context = context;

        // init the database store.
        SqliteRecordStore.openDatabase(context);

        // The player is loaded by class name and shared by all bridges; any failure, including a
        // missing class, leaves mediaPlayer null.
        try {
            if (mediaPlayer == null) {
                mediaPlayer = (MediaPlayer) Class.forName("com.welvavex.mobile.media.MidpMediaPlayer").newInstance();
            }
        } catch (Throwable ex) {}
    }

    /**
     * Open or create a new RecordStore with the given name.
     */
    @Override
    public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        // Exceptions are rewrapped, but the not-found case keeps its own type so callers can tell
        // it from other store failures.
        try {
            return SqliteRecordStore.openStore(name, createIfNecessary);
        } catch (RecordStoreNotFoundException e) {
            throw new RecordStoreNotFoundException(e);
        } catch (RecordStoreException e) {
            throw new RecordStoreException(e);
        }
    }


    /**
     * Open a resource file in the Android assets folder.
     */
    @Override
    public InputStream openResource(String name) {
        InputStream result = null;
        // Asset paths are relative, so a leading slash is dropped: "/img/a.png" opens "img/a.png".
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        // A missing or unreadable asset gives null; the error is only printed.
        try {
            result = context.getAssets().open(name);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Check the network connection.
     * <p>
     * This is used to check if the device uses WIFI or Cellular network and if the connection is
     * active and connected.
     *
     * @return true if device is current connected to a valid network.
     */
    @Override
    public boolean isOnline() {

        // Get the connectivityManager
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the WIFI and mobile network types are checked. Without a ConnectivityManager the
        // device counts as offline.
        boolean result = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo;
            // Check WIFI
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                result = true;
            } else {
                // Check Cellular
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public Context getContext() {
        return context;
    }


    public String getDeviceModel() {
        return Build.MODEL;
    }


    @Override
    public String getProperty(String name) {

        if ("Build-label".equals(name)) {
            // The device model is appended after a dash, so the same build label differs per
            // device.
            return Config.buildLabel.getValue() + "-" + getDeviceModel();
        }
        if ("Build-time".equals(name)) {
            return Config.buildTime.getValue();
        }


        if ("MIDlet-Version".equals(name)) {
            String version;

            try {

                PackageInfo pInfo = null;

                // The installed package's versionName is preferred; Config.appVersion is used only
                // when the package lookup fails.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = Config.appVersion.getValue();
            }

            return version;
        }

        if ("firmware".equals(name)) {
            return Build.VERSION.RELEASE;
        }


        // Any name not matched above yields null.
        return null;

    }

    @Override
    public void release() {

    }

}
