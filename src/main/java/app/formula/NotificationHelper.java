/*
 * Creates the app's four notification channels on Android O and later, and hands out preconfigured
 * notification builders for them. getInstance builds the single instance on first use; its
 * constructor fetches the NotificationManager and registers the channels. buildNotification then
 * picks a builder by channel id and adds the shared color and small icon. The ids created in
 * createChannels must match the strings in buildNotification and in each builder, or the
 * notification is posted to a channel that does not exist.
 */
package app.formula;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * This helper class creates the notification channels and configures them.
 * It is used as a single shared instance.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationHelper extends ContextWrapper {
    public NotificationManager notificationManager;
    /**
     * Holds the one shared instance, which getInstance assigns.
     */
    public static NotificationHelper instance;

    public static NotificationHelper getInstance(Context context) {
        // The first Context passed in becomes the wrapped context for the life of the instance;
        // later callers get the same object whatever context they pass.
        if (instance == null) {
            instance = new NotificationHelper(context);
            Log.i("NH", "Created a new NotificationHelper instance.");
        }
        return instance;
    }

    public NotificationCompat.Builder buildNotification(String channel) {
        NotificationCompat.Builder notification = null;
        // Switching on a null String throws a NullPointerException. An id not listed here leaves
        // notification null, and it is returned as is, with no color or icon.
        switch (channel) {
            case "feature_recordings":
                notification = buildFeatureRecordingsNotification();
                break;
            case "navigation":
                notification = buildNavigationNotification();
                break;
            case "data_sync":
                notification = buildDataSyncNotification();
                break;
            case "device_to_device":
                notification = buildDeviceToDeviceNotification();
                break;
        }
        if (notification != null) {
            // small icon color.
            notification.setColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color));
            // the icon to be displayed in the status bar.
            notification.setSmallIcon(R.drawable.ic_logo);
        }
        return notification;
    }

    public NotificationHelper(Context context) {
        super(context);
        // The guard only sees an instance that getInstance has already stored, because this
        // constructor does not assign instance.
        if (instance != null) throw new RuntimeException("Use getInstance() method to get the single instance of NotificationHelper.");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on; below that the builders carry their own settings, as
        // buildDeviceToDeviceNotification does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final void createChannels() {
        List<NotificationChannelGroup> notificationChannelGroups = new ArrayList<>();
        notificationManager.createNotificationChannelGroups(notificationChannelGroups);
        List<NotificationChannel> notificationChannels = new ArrayList<>();

        // Three channels use low importance and device_to_device uses high, and badges are turned
        // off on all four.
        NotificationChannel channel = new NotificationChannel("feature_recordings",
                "Feature Recording",
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); // The user can change this setting.
        notificationChannels.add(channel);

        channel = new NotificationChannel("navigation",
                "Navigation",
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); // The user can change this setting.
        notificationChannels.add(channel);

        channel = new NotificationChannel("data_sync",
                "Data Sync",
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); // The user can change this setting.
        notificationChannels.add(channel);

        channel = new NotificationChannel("device_to_device",
                "Device To Device",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false); // The user can change this setting.
        notificationChannels.add(channel);

        // Every setting is applied to the channel objects before this call, which is the point
        // where they are handed to the manager.
        notificationManager.createNotificationChannels(notificationChannels);
    }

    public final NotificationCompat.Builder buildFeatureRecordingsNotification() {
        NotificationCompat.Builder builder= new NotificationCompat.Builder(getApplicationContext(), "feature_recordings");
        // Ongoing keeps the notification from being swiped away, alert-once keeps updates to the
        // same notification silent, and setShowWhen(false) hides the timestamp; the navigation
        // builder uses the same three settings.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);

        return builder;
    }

    public final NotificationCompat.Builder buildNavigationNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "navigation");
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        return builder;
    }

    public final NotificationCompat.Builder buildDataSyncNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "data_sync");
        // Unlike the two ongoing builders above, this one keeps the timestamp shown.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        return builder;
    }

    public final NotificationCompat.Builder buildDeviceToDeviceNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "device_to_device");
        // Auto cancel removes the notification when the user taps it, and unlike the other three
        // builders it is not marked ongoing.
        builder.setAutoCancel(true);
        // before channels exist, set defaults and priority on the builder itself
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        return builder;
    }
}
