/*
 * Foreground service that downloads a list of named basemaps on a worker thread. onCreate promotes
 * the service with notification id 4. onStartCommand reads the names from the intent's bundle: an
 * empty or missing list stops the service, and otherwise a thread calls
 * SyncManager.downloadBasemaps and then stopSelf with that start id. onServiceName reuses the same
 * builder and id 4 to show progress text.
 */
package com.welvavex.mobile.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.core2.SyncManager;
import app.formula.NotificationHelper;
import app.formula.ServiceNameListener;

import com.welvavex.urbanforestry.R;

import java.util.List;

public class DownloadBasemapService extends Service implements ServiceNameListener {

    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Overwritten by every start command, and a worker thread reads the field when it runs, so it
     * uses whatever list was stored most recently.
     */
    public List<String> basemapNames = null;

    public DownloadBasemapService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start commands.
        return null;
    }

    @Override
    public void onServiceName(String serviceName) {
        // Relies on the builder created in onCreate, and re-posts under id 4 so it replaces the
        // foreground notification rather than adding one.
        notificationBuilder.setContentText(serviceName);
        notificationManager.notify(4, notificationBuilder.build());
    }

    public final Notification buildNotification() {
        // Builds the notification on the "data_sync" channel, the same one SyncService uses.
        notificationBuilder = NotificationHelper.getInstance(this).buildNotification("data_sync");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.downloading_basemaps));
        return notificationBuilder.build();
    }

    public final void startDownloadThread(final int startId) {
        Thread thread = new Thread() {
            public void run() {
                // Blocks only this worker thread. The start id stops the service only when no
                // later start command has come in, so a download still running keeps it going.
                SyncManager.getInstance(getApplicationContext()).downloadBasemaps(basemapNames);
                // Stop service
                stopSelf(startId);
            }
        };
        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DownloadBasemapService", "Creating Download Basemap service");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 4 must match the id in onServiceName, so that progress updates replace this
        // notification.
        startForeground(4, buildNotification());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification from the status bar.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DownloadBasemapService", "Download Basemap service started");
        Bundle bundle = intent.getBundleExtra("BASEMAP_BUNDLE");
        // The list lives under "BASEMAP_ARRAYLIST" inside a bundle stored under "BASEMAP_BUNDLE".
        basemapNames = bundle.getStringArrayList("BASEMAP_ARRAYLIST");

        // Nothing to download, so the service stops at once and is not restarted if killed.
        if(basemapNames == null || basemapNames.size() == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }else {
            startDownloadThread(startId);
            // If the process is killed before stopSelf(startId), the system restarts the service
            // and delivers this intent again, so the download is retried.
            return START_REDELIVER_INTENT;
        }
    }
}
