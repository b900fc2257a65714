/*
 * Drives the location service through the intents it gets while a track is recorded, reading the
 * last foreground notification from the Robolectric shadow after each step. The start intent's
 * extras set the notification's channel, title and text. Each ACTION_TRACK_RECORDING intent
 * replaces the text with a point count. The stop intent must end foreground mode and stop the
 * service. All four commands reach the same service instance, with start ids 1 to 4.
 */
package com.welvavex.mobile.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The location service as MapBaseActivity.sendServiceAction drives it while a track is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationForegroundServiceTest {

    @Test
    public void runsInTheForegroundWhileTrackingAndStopsWhenTold() {
        Intent start = new Intent("ACTION_START_FOREGROUND_SERVICE");
        start.putExtra("CONTENT_TITLE", "Recording 'Trees'");
        start.putExtra("TICKER", "Recording 'Trees'");
        start.putExtra("CONTENT_TEXT", "Parks");
        start.putExtra("NOTIFICATION_CHANNEL", "feature_recordings");
        ServiceController<LocationForegroundService> controller =
                Robolectric.buildService(LocationForegroundService.class, start).create().startCommand(0, 1);
        LocationForegroundService service = controller.get();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The service posts its foreground notification under id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("feature_recordings", shown.getChannelId());
        assertEquals("Recording 'Trees'", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Parks", shown.extras.getString(Notification.EXTRA_TEXT));

        // withIntent replaces the intent only for the next startCommand on the same controller, so
        // the service keeps the notification it already shows.
        controller.withIntent(new Intent("ACTION_TRACK_RECORDING").putExtra("POINTCOUNT", 1)).startCommand(0, 2);
        // A count of 1 gives the singular "point"; 3 gives "points".
        assertEquals("1 point collected", text(service));
        controller.withIntent(new Intent("ACTION_TRACK_RECORDING").putExtra("POINTCOUNT", 3)).startCommand(0, 3);
        assertEquals("3 points collected", text(service));

        controller.withIntent(new Intent("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 4);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Reads the text of the notification currently in the foreground.
     */
    private static String text(LocationForegroundService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }
}
