package app.track.filter;

import geo.fix.LocationFix;
import app.geo.navigation.Geodesy;
import app.geo.GeodeticUtil;

import java.util.Vector;

/**
 * Creates a virtual bearing for GPS fixes from the direction between
 * recent fixes.
 */
public class BearingFilter implements FixFilter {
    public int bearing;
    public int minSpacing;

    public static int HISTORY_SIZE = 50;
    public Vector history;

    public BearingFilter() {
        bearing = 0;
        minSpacing = 4;
        history = new Vector();
    }

    /**
     * Create a synthetic bearing for this fix using other recent fixes.
     * @param fix the fix
     * @return a copy of the fix with the bearing
     */
    public LocationFix filter(LocationFix fix) {
        // Locate the point farthest in the back we can use to compute the bearing
        LocationFix previous = null;

        // Going backwards, try to find one that is minimum spacing out.
        // If none is found, the last bearing is kept.
        for (int i = history.size() - 1; i >= 0; i--) {
            // Walking from newest to oldest, this takes the newest history fix whose
            // distance to the new fix is at least minSpacing.
            if (GeodeticUtil.distanceRounded(((LocationFix)history.elementAt(i)), fix) < minSpacing)
                continue;

            previous = (LocationFix)history.elementAt(i);
            break;
        }

        int bearing = this.bearing;

        // If previous is defined, we also need to trim the history
        if (previous != null) {
            // Drops every fix older than previous, leaving previous as the oldest entry; the loop
            // ends because previous is in the history.
            Object oldFix = history.elementAt(0);
            while (oldFix != previous) {
                history.removeElement(oldFix);
                oldFix = history.elementAt(0);
            }

            // Calculate azimuth
            bearing = ((int) Geodesy.bearing(previous.getLatitude(),
                            previous.getLongitude(),
                            fix.getLatitude(),
                            fix.getLongitude()) + 720) % 360;
            // The + 720 before % 360 keeps the result in 0..359 for inputs down to -720: -30
            // becomes 330. Only a computed bearing is remembered for later fixes.
            this.bearing = bearing;
        }

        // Trims before adding, so the history never holds more than HISTORY_SIZE fixes.
        while (history.size() >= HISTORY_SIZE) {
            history.removeElementAt(0);
        }

        // Add this fix to the history
        history.addElement(fix);

        // Returns a new fix and leaves the input untouched; with no usable history fix, the last
        // computed bearing is used, 0 at first.
        return LocationFix.create(fix.getLatitude(),
                fix.getLongitude(),
                fix.getAltitude(),
                fix.getLatLonAccuracy(),
                fix.getSatellites(),
                fix.getSpeedAccuracy(),
                fix.getBearingAccuracy(),
                fix.getSpeed(),
                bearing,
                fix.getTimestamp(),
                fix.getQuality(),
                fix.hasSpeed(),
                fix.hasAltitude(),
                fix.hasAccuracy(),
                fix.isMock(),
                true,
                fix.getSystemTime());
    }

    /**
     * Empties the fix buffer.
     */
    public void reset() {
        history = new Vector();
    }

}
