/*
 * Shared base for the app's activities. An onCreate that finds the application not yet initialized
 * registers the application host, checks device features, runs the onAppReady hook, marks the
 * application initialized and sets up log export. Every onCreate then records the app version and
 * reloads the dev-mode setting. The initialized flag lives on the Application, so later activities
 * skip the one-time steps. Location status updates arrive only between onResume and onPause, and
 * toasts are shown on the UI thread, with each new one cancelling the previous one.
 */
package app.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.config.Config;
import app.core.AppHost;
import app.core2.SettingsManager;
import app.formula.NotificationHelper;
import app.formula.Utils;
import app.logging2.LogExporter;
import app.logging3.LogcatRecorder;
import app.setup.AppInitializer;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;

import geo.fix.FixListener;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

/**
 * Base activity handling app start-up, toasts and notifications.
 */
public abstract class BaseActivity extends AppCompatActivity {


    /**
     * Latest toast shown by showToast, kept so the next call can cancel it before showing its own;
     * read and written only through getToast and setToast.
     */
    public transient Toast toast = null;

    /**
     * Hook run during the one-time start-up in onCreate, after the device feature check and before
     * the application is marked initialized; empty by default.
     */
    public void onAppReady() {}

    /**
     * The Application object must be an OutdoorsApplication, or this cast throws
     * ClassCastException.
     */
    public OutdoorsApplication getOutdoorsApplication() {
        return (OutdoorsApplication) this.getApplication();
    }

    /**
     * AppHost.setInstance throws on a second call, so this must run once per process; onCreate
     * calls it only while no host is set.
     */
    public void initApp() throws WelvavexException {
        // Register the application instance.
        AppHost.setInstance(new AppInitializer(getOutdoorsApplication()));
    }


    /**
     * Posts a notification that opens the splash activity when tapped; posting again with the same
     * id replaces the earlier notification.
     */
    public void showNotification(int id, String channelId, String title, String message) {
        OutdoorsApplication app = (OutdoorsApplication) getApplication();

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, app.getSplashActivityClass());

        // Action MAIN with category LAUNCHER gives the intent the same shape as a launcher start;
        // with request code 0 and FLAG_UPDATE_CURRENT every call reuses and updates one
        // PendingIntent.
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Creates the PendingIntent
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Build the notification
        NotificationCompat.Builder builder = NotificationHelper.getInstance(app).buildNotification(channelId);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }


    public void showToastResource(final int toastMessageResource) {
        showToast(getString(toastMessageResource));
    }

    /**
     * show the current toast. if toast not null, cancel the
     * showing toast and show a new one with the message.
     ***/
    public void showToast(final String toastMessage) {
        // Toast calls are posted to the UI thread, so showToast may be called from any thread; the
        // message is final so the Runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast first means a burst of calls shows only the latest
                // message instead of queueing them; both branches show the new toast for
                // LENGTH_LONG.
                if (getToast(BaseActivity.this) != null) {
                    getToast(BaseActivity.this).cancel();
                    setToast(BaseActivity.this, Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_LONG));
                    getToast(BaseActivity.this).show();
                } else {
                    setToast(BaseActivity.this, Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_LONG));
                    getToast(BaseActivity.this).show();
                }
            }
        });
    }

    /**
     * Registered in onResume and removed in onPause; the field is public and not final, so setting
     * it to null skips both steps.
     */
    public transient FixListener statusListener = new FixListener() {

        public int lastStatus = 0;

        @Override
        public void onStatusChanged(int status, long t) {
            // Keeps only the most recent status value.
            lastStatus = status;
        }

        @Override
        public void onLocation(LocationFix fix) {
            if (fix != null) {

                boolean freshLocation = fix != LocationFix.REJECTED;

            }
        }
    };

    /**
     * Static so it can run from any Context; a stored dev_mode preference overrides
     * Config.isDevBuild, and when none is stored the current Config value is written back
     * unchanged.
     */
    public static void loadDevMode(final Context application) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        final boolean devMode = prefs.getBoolean("dev_mode", Config.isDevBuild.getBoolean());
        Config.isDevBuild.setBoolean(devMode);
        Log.i("DevMode", "get: " + devMode);
    }


    /**
     * Feature names are matched case-insensitively by substring, so a name such as
     * android.hardware.location.gps counts as GPS; the checks only switch the GPS and compass
     * settings off, never on.
     */
    public final void checkDeviceFeatures() {
        // Loop over the available Features of this Device.
        PackageManager pm = getPackageManager();
        FeatureInfo[] availableFeatures = pm.getSystemAvailableFeatures();
        boolean hasGPS = false;
        boolean hasCompass = false;
        for (FeatureInfo featureInfo : availableFeatures) {
            if (featureInfo.name != null) {
                if (featureInfo.name.toLowerCase().contains("gps")) {
                    hasGPS = true;
                }
                if (featureInfo.name.toLowerCase().contains("compass")) {
                    hasCompass = true;
                }
            }
        }
        // When we don't have a gps, turn off the GPS config.
        if (!hasGPS && Config.supportsGPS.getBoolean()) {
            Config.supportsGPS.setBoolean(false);
        }
        // When we don't have a compass, turn off the Compass config.
        if (!hasCompass && Config.useCompassHeading.getBoolean()) {
            Config.useCompassHeading.setBoolean(false);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init the Logging System.
        LogcatRecorder.getInstance(this).start();

        // Initialize the app instance
        if (!getOutdoorsApplication().isInitialized()) {
            // Any Throwable from the start-up steps is printed and swallowed; if it comes before
            // markInitialized, the flag stays false and the next onCreate repeats the steps.
            try {

                // A start-up retry after a failure further down finds the host already set.
                if (AppHost.getInstance() == null) {
                    initApp();
                }

                checkDeviceFeatures();

                // Runs after checkDeviceFeatures, so the hook sees the GPS and compass settings
                // already adjusted to the device.
                onAppReady();

                // mark the app as initialized
                getOutdoorsApplication().markInitialized();

                // Log export gets this activity as its context before its exception handler is
                // installed and the upload starts.
                LogExporter.getInstance().setContext(this);
                LogExporter.getInstance().installExceptionHandler();


                // True when the installed app carries the debuggable flag; passed to the upload as
                // its third argument.
                boolean isDebuggableOverride = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                LogExporter.getInstance().upload(this, false, isDebuggableOverride);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Runs on every onCreate, whether or not start-up ran; loadDevMode comes last, so
        // onAppReady sees the dev-build value from before the preference is applied.
        SettingsManager.setApplicationVersion( SettingsManager.getUserName(this), Utils.getAppVersionName(this), this);

        // Get the Dev Mode
        loadDevMode(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.runFinalization();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening to location updates.
        if (statusListener != null) {
            // Removing here and adding in onResume keeps the listener registered only while the
            // activity is in the foreground.
            LocationProvider.removeListener(statusListener);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen to location updates.
        if (statusListener != null) {
            LocationProvider.addListener(statusListener);
        }

    }

    /**
     * Static accessors over the toast field, used by the Runnable in showToast.
     */
    public static Toast getToast(BaseActivity activity) {
        return activity.toast;
    }

    public static Toast setToast(BaseActivity activity, Toast toast) {
        return activity.toast = toast;
    }

}
