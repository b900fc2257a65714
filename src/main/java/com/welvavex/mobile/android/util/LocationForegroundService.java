/*
 * Foreground service driven by intent actions. The start action builds a notification from the
 * intent's extras, whose tap opens the splash activity, and posts it with id 1. Track-recording
 * updates rewrite the point count under id 1, and navigation updates use id 3. Navigation-complete
 * briefly raises a full-screen, maximum-priority alert and then restores the builder's settings.
 * Every update reuses the builder made by the start action, so updates that arrive before it are
 * dropped. The stop action removes the notification and stops the service.
 */
package com.welvavex.mobile.android.util;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.formula.NotificationHelper;

import com.welvavex.mobile.android.OutdoorsApplication;

public class LocationForegroundService extends Service {
    /**
     * Kept so that startForegroundNotification can read the title, ticker, text and channel
     * extras.
     */
    public Intent startIntent = null;
    /**
     * Null until the start action runs; each update method checks it and does nothing while it is
     * null.
     */
    public NotificationCompat.Builder notificationBuilder = null;

    public LocationForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FOREGROUND_SERVICE", "My foreground service onCreate().");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Actions other than the five listed fall through the switch and change nothing.
            String action = intent.getAction();

            switch (action) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    startIntent = intent;
                    startForegroundNotification();
                    break;

                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopForegroundNotification();
                    break;

                case "ACTION_TRACK_RECORDING":
                    // A missing POINTCOUNT extra counts as 0, which shows "0 points collected".
                    updatePointCount(String.valueOf(intent.getIntExtra("POINTCOUNT", 0)));
                    break;

                case "ACTION_NAVIGATION":
                    updateNavigation(intent.getStringExtra("MESSAGE"));
                    break;

                case "ACTION_NAVIGATION_COMPLETE":
                    updateCompletedNavigation(intent.getStringExtra("MESSAGE"));
                    break;
            }
        }
        // The base Service result asks the system to recreate the service after it is killed, and
        // a recreated service can receive a null intent, which the check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Update the notification.
     */
    public final void updatePointCount(String pointCount) {
        if (notificationBuilder != null) {
            // Only exactly "1" takes the singular: "1 point collected", but "0 points collected"
            // and "2 points collected".
            if(pointCount.equals("1")) {
                notificationBuilder.setContentText(pointCount + " point collected");
            }else {
                notificationBuilder.setContentText(pointCount + " points collected");
            }
            // Calling startForeground again with id 1 replaces the posted notification in place.
            startForeground(1, notificationBuilder.build());
        }
    }

    /**
     * Update the notification.
     */
    public final void updateNavigation(String message) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentText(message);
            // Navigation text goes under id 3, apart from id 1, which the start and point-count
            // notifications use.
            startForeground(3, notificationBuilder.build());
        }
    }

    /**
     * Update the notification.
     */
    public final void updateCompletedNavigation(String message) {
        if (notificationBuilder != null) {
            OutdoorsApplication outdoorsApplication = (OutdoorsApplication) getApplication();
            Context context = getApplicationContext();

            // CLEAR_TOP with SINGLE_TOP brings an existing splash activity forward instead of
            // stacking a new one.
            Intent intent = new Intent(context,
                    outdoorsApplication.getSplashActivityClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The priority is read from a built notification so it can be put back on the builder
            // after the alert.
            int previousPriority = notificationBuilder.build().priority;
            notificationBuilder.setContentText(message);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            // The full-screen intent is set together with maximum priority so the completion
            // message can take over the screen.
            notificationBuilder.setFullScreenIntent(pendingIntent, true);
            startForeground(3, notificationBuilder.build());
            // Resetting the full-screen intent and priority after posting means later
            // updateNavigation calls post an ordinary notification again.
            notificationBuilder.setFullScreenIntent(null, false);
            notificationBuilder.setPriority(previousPriority);
        }
    }

    /**
     * Start the foreground notification.
     */
    public final void startForegroundNotification() {
        Log.d("FOREGROUND_SERVICE", "Starting foreground service.");
        // Only reachable when the method is called directly before any start action, since
        // onStartCommand sets startIntent just before calling it.
        if(startIntent == null) {
            return ;
        }
        String title = startIntent.getStringExtra("CONTENT_TITLE");
        String ticker = startIntent.getStringExtra("TICKER");
        String text = startIntent.getStringExtra("CONTENT_TEXT");
        String channel = startIntent.getStringExtra("NOTIFICATION_CHANNEL");

        OutdoorsApplication outdoorsApplication = (OutdoorsApplication) getApplication();
        Context context = getApplicationContext();

        Intent intent =
                new Intent(context,
                        outdoorsApplication.getSplashActivityClass())
                        .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Gives the tap intent the main action and launcher category, so it is built like a
        // launcher entry for the splash activity.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras
        // instead of keeping old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel comes from the start intent's NOTIFICATION_CHANNEL extra and is passed
        // straight to NotificationHelper.
        notificationBuilder = NotificationHelper.getInstance(context).buildNotification(channel);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(pendingIntent);

        startForeground(1, notificationBuilder.build());
        Log.d("FOREGROUND_SERVICE", "Started foreground service.");
    }

    /**
     * Stop the foreground notification.
     */
    public final void stopForegroundNotification() {
        Log.d("FOREGROUND_SERVICE", "Stop foreground service.");
        // Removes the notification, then stops the service whatever start commands came before.
        stopForeground(true);
        stopSelf();
    }
}
