/*
 * Holds one shared list of attributes for a limited time. getInstance creates the holder on
 * demand, and scheduleExpiry stores the list and arms a daemon timer. Either the timer firing or
 * takeItems cancels that timer and clears the shared instance, so the next getInstance call builds
 * a fresh holder with a new timer.
 */
package app.dataset;

import app.entity.Attribute;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ExpiringItemHolder {

    public Timer timer = new Timer(true);
    public ArrayList<Attribute> pendingItems = new ArrayList<>();
    public static ExpiringItemHolder instance = null;

    public static void cancelScheduled(ExpiringItemHolder holder) {
        holder.cancelTimer();
    }

    public synchronized static ExpiringItemHolder getInstance() {
        if (instance == null) {
            instance = new ExpiringItemHolder();
        }

        return instance;
    }

    public void scheduleExpiry(ArrayList<Attribute> items, long delaySeconds) {
        if (items == null) {
            pendingItems.clear();
        } else {
            pendingItems = items;

            TimerTask ttask = new TimerTask() {
                @Override
                public void run() {
                    cancelScheduled(ExpiringItemHolder.this);
                }
            };

            // The delay is given in seconds and converted to milliseconds, so 30 schedules expiry
            // after 30000 ms.
            timer.schedule(ttask, delaySeconds * 1000L);
        }
    }

    public final void cancelTimer() {
        synchronized (ExpiringItemHolder.class) {
            timer.cancel();
            instance = null;
        }
    }

    public ArrayList<Attribute> takeItems() {
        ArrayList<Attribute> items = pendingItems;
        cancelTimer();

        return items;
    }
}
