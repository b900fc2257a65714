/*
 * Foreground service that runs the sync on a single worker thread and merges overlapping start
 * requests. onStartCommand, under the service's lock, records the latest start id. It then either
 * launches runSync or flags that another pass is wanted. The worker repeats SyncManager.sync with
 * this service registered as ServiceNameListener, so the id 4 notification shows the current
 * service name. After each pass it checks the flag under the same lock and stops with the last
 * start id once no pass is pending.
 */
package com.welvavex.mobile.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.core2.SyncManager;
import app.formula.NotificationHelper;
import app.formula.ServiceNameListener;

import com.welvavex.urbanforestry.R;

public class SyncService extends Service implements ServiceNameListener {

    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder = null;

    /**
     * True from the start command that launches a worker until that worker finds no pending
     * request; guarded by the service's lock.
     */
    private boolean syncRunning = false;
    /**
     * Set when a start command arrives during a pass, and cleared by the worker as it begins the
     * next pass.
     */
    private boolean syncRequested = false;
    /**
     * Latest start id, read by the worker for stopSelf so the service stops only if no newer
     * command came in.
     */
    private int lastStartId;

    public SyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onServiceName(String serviceName) {
        notificationBuilder.setContentText(serviceName);
        notificationManager.notify(4, notificationBuilder.build());
    }

    public final Notification buildNotification() {
        notificationBuilder = NotificationHelper.getInstance(this).buildNotification("data_sync");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.sync_in_progress));
        return notificationBuilder.build();
    }

    public final void runSync() {
        Thread thread = new Thread() {
            public void run() {
                int stopId;
                while (true) {
                    // The listener is added before and removed after each pass, so name updates
                    // reach the notification only while sync runs.
                    SyncManager.getInstance(getApplicationContext()).addServiceNameListener(SyncService.this);
                    SyncManager.getInstance(getApplicationContext()).sync();
                    SyncManager.getInstance(getApplicationContext()).removeServiceNameListener(SyncService.this);
                    // Checking and clearing under the lock onStartCommand uses means each request
                    // either triggers another pass here or finds syncRunning false and starts a
                    // new thread. For example, ids 1, 2 and 3 run two passes and then stopSelf(3).
                    synchronized (SyncService.this) {
                        if (!syncRequested) {
                            syncRunning = false;
                            // If start id 4 arrives after the lock is released, it starts a new
                            // worker, and stopSelf(3) then has no effect because 3 is no longer
                            // the latest id.
                            stopId = lastStartId;
                            break;
                        }
                        syncRequested = false;
                    }
                }
                // Stop service
                stopSelf(stopId);
            }
        };
        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SyncService", "Creating Sync service");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 4 matches onServiceName, so sync progress replaces this notification.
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
        Log.d("SyncService", "Sync service started");
        // A start command launches a sync thread, or requests another pass if one is running.
        boolean start;
        synchronized (this) {
            lastStartId = startId;
            start = !syncRunning;
            if (syncRunning) {
                syncRequested = true;
            }
            syncRunning = true;
        }
        if (start) {
            runSync();
        }
        // If the process dies before stopSelf, the system restarts the service and delivers the
        // intent again, so the sync runs again.
        return START_REDELIVER_INTENT;
    }
}
