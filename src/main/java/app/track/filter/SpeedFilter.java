package app.track.filter;

import app.config.Config;
import geo.fix.LocationFix;
import app.geo.GeodeticUtil;

import java.util.Vector;

/**
 * Synthesizes speed for fixes that have no speed.
 */
public class SpeedFilter implements FixFilter {
    public long minDelta = 5000;
    public long maxDelta = 7000;
    public int skipCount = 3;
    public boolean useSystemTime = false;
    public boolean ignoreSpeed;

    public Vector history;

    public SpeedFilter(boolean ignoreSpeed) {
        this.ignoreSpeed = ignoreSpeed;
        // With the repeated-point filter on, an earlier fix up to 16000 ms back may be used
        // instead of 7000 ms.
        if (Config.GpsFilters.repeatedPointFilter.getBoolean())
            maxDelta = 16000;
        reset();
    }

    public static int HISTORY_SIZE = 50;

    public LocationFix filter(LocationFix fix) {
        boolean drop = false;
        // A speed is synthesized when the fix has none, reports 0 or less, or reported speeds are
        // ignored.
        if (!fix.hasSpeed() || fix.getSpeed() <= 0 || ignoreSpeed) {
            LocationFix previous = null;
            double hours = 0;
            long timeSpan = 0;
            boolean expired = false;

            for (int i = history.size() - 1; i >= 0; i--) {
                // Use system or GPS time?
                LocationFix bPoint = (LocationFix)history.elementAt(i);
                if (!useSystemTime) {
                    timeSpan = fix.getTimestamp() - bPoint.getTimestamp();
                } else {
                    timeSpan = fix.getSystemTime() - bPoint.getSystemTime();
                }

                // If the time difference between fix and bPoint is sufficient..
                if (timeSpan >= minDelta && timeSpan <= maxDelta) {
                    // Milliseconds to hours: 6000 ms gives 6000 / 3600000 = 0.00167 h.
                    hours = timeSpan / 3600000.;
                    previous = (LocationFix)history.elementAt(i);
                    break;
                }

                // Has too much time passed?  If so, keep the fix without a speed
                if (timeSpan > maxDelta) {
                    hours = 0;
                    expired = true;
                    break;
                }
            }

            if (previous != null) {
                // If previous is defined, we also need to trim the history
                if (!history.isEmpty()) {
                    Object oldFix = history.elementAt(0);
                    while (oldFix != previous) {
                        history.removeElement(oldFix);
                        oldFix = history.elementAt(0);
                    }
                }

                // Calculate virtual speed
                double speed = 0;
                if (timeSpan != 0) {
                    // A value of 25 over 6000 ms gives 25 / 1000 / 0.00167 = 15.
                    speed = GeodeticUtil.distanceRounded(previous, fix) / 1000D / hours;
                    // Ignore a negative speed
                    if (speed < 0)
                        speed = 0;
                }

                fix.setSpeed(speed);
            } else {
                // No earlier fix to make the speed from, so ignore this one
                if (!expired) {
                    // Not set when the search reached a fix older than maxDelta; such a fix passes
                    // with its speed unchanged.
                    drop = true;
                }
            }
        }

        // If we're allowing for a skip, just continue
        // otherwise, add to buffer
        if (skipCount != 0) {
            // The first three fixes after construction are never added to the history.
            skipCount--;
        } else {
            while (history.size() >= HISTORY_SIZE) {
                history.removeElementAt(0);
            }
            // The fix is stored even when this call returns IGNORED for it.
            history.addElement(fix);
        }

        return drop ? LocationFix.IGNORED : fix;
    }

    /**
     * Empties the fix buffer.
     */
    public void reset() {
        history = new Vector();
    }
}
