/*
 * Total order on FetchPayload with null first, comparing source, latitude, longitude, index and
 * level in turn, then the primary flag with accuracy, then the fixed flag with time.
 */
package app.cache.location;

import java.util.Comparator;

public final class RecordComparator implements Comparator<FetchPayload> {

    @Override
    public int compare(FetchPayload a, FetchPayload b) {
        if (a == b) return 0;

        /* Null comes first. */
        if (a == null) return -1;
        if (b == null) return 1;

        /* Source. */
        int diff;
        diff = a.getSource().compareTo(b.getSource());
        if (diff != 0) return diff;

        /* Coordinates. */
        diff = Double.compare(a.getLatitude(), b.getLatitude());
        if (diff != 0) return diff;
        diff = Double.compare(a.getLongitude(), b.getLongitude());
        if (0 != diff) return diff;

        /* Cell index. */
        diff = a.getIndex() - b.getIndex();
        if (diff != 0) return diff;

        /* Level. */
        diff = a.getLevel() - b.getLevel();
        if (diff != 0) return diff;

        // Primary.
        if (!(a.isPrimary() ^ b.isPrimary())) {
            int value = Double.compare(a.getAccuracy(), b.getAccuracy());
            if (value != 0) {
                return value;
            }
        }
        else {
            return a.isPrimary() ? 1 : -1;
        }

        /* Fixed. */
        if (!(a.isFixed() ^ b.isFixed())) {
            return a.getTime().compareTo(b.getTime());
        }
        else {
            return a.isFixed() ? 1 : -1;
        }
    }
}
