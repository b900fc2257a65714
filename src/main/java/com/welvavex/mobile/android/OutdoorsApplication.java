/*
 * On creation, installs a process-wide uncaught-exception handler and starts logcat recording. It
 * also initialises the LimsManager singleton and sets the map root directory. The handler prints
 * the stack trace and moves to the main thread. There it stops the ZeroConfManager, then passes
 * the error to the handler that was installed before. The activity-class getters let other code,
 * such as the location service's notification intents, open these screens without naming them.
 */
package com.welvavex.mobile.android;

import android.os.Handler;
import android.os.Looper;

import app.android.BaseApplication;
import app.core2.FileUtils;
import app.formula.ZeroConfManager;
import app.logging3.LogcatRecorder;
import lims.database.LimsManager;
import maps.storage.AppDirs;

import com.welvavex.urbanforestry.activity.EsriMapActivity;
import com.welvavex.urbanforestry.activity.LoginActivity;
import com.welvavex.urbanforestry.activity.MapActivity;
import com.welvavex.urbanforestry.activity.SplashActivity;

import java.io.File;

public class OutdoorsApplication extends BaseApplication {

    public Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public final void initialize() {
        // Saved before being replaced, so reportUncaughtException can chain to the previous
        // handler.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();


        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                throwable.printStackTrace();
                // On the main thread the report runs at once; from any other thread it is posted
                // to the main looper, so stopping ZeroConfManager and chaining always happen on
                // the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    reportUncaughtException(thread, throwable);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            reportUncaughtException(thread, throwable);
                        }
                    });
                }
            }
        });

        LogcatRecorder.getInstance(this).start();

        LimsManager.getInstance(this);

        // Points the app's map root at the osmdroid directory that FileUtils resolves for this
        // context.
        AppDirs.rootDir = new File(FileUtils.getOsmdroidDir(this));
        // osmdroid 3.0.10 fixes its own folders in the final OpenStreetMapTileProviderConstants
        // OSMDROID_PATH and TILE_PATH_BASE, so only the app's root (AppSetup clears its
        // "wmsserver" folder) follows FileUtils.getOsmdroidDir(this); the README says so.
    }

    public Class<?> getEsriMapActivityClass() {
        return EsriMapActivity.class;
    }

    public Class<?> getLoginActivityClass() {
        return LoginActivity.class;
    }

    public Class<?> getMapActivityClass() {
        return MapActivity.class;
    }

    public Class<?> getSplashActivityClass() {
        return SplashActivity.class;
    }

    public void reportUncaughtException(Thread thread, Throwable throwable) {
        ZeroConfManager.getInstance(getApplicationContext()).stop();
        // Runs after ZeroConfManager is stopped, so that service is shut down before the earlier
        // handler sees the error.
        defaultExceptionHandler.uncaughtException(thread, throwable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the base application's onCreate, so the base setup is done before the handler
        // and managers are installed.
        initialize();
    }

}
