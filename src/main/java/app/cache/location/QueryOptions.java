/*
 * Immutable query settings made of a name, minTime, maxTime and a GridProvider. equals and
 * hashCode use only name, minTime and maxTime, so options that differ only in grid count as equal;
 * LocationManager2.setSettings uses this to decide whether to cancel its scanner. DEFAULT has an
 * empty name, times 0 and 1, and no grid.
 */
package app.cache.location;

public final class QueryOptions {
    public final String name;

    public final long minTime, maxTime;
    public final GridProvider grid;

    public static int counter = 0;
    public static final QueryOptions DEFAULT;

    static {
        DEFAULT = new QueryOptions("", 0, 1, null);
    }

    public QueryOptions(String name, long minTime, long maxTime,
            GridProvider grid) {
        this.name = name;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.grid = grid;
    }

    public String getName() {
        return name;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public GridProvider getGrid() {
        return grid;
    }

    /**
     * Names are compared with equals when both are non-null and by reference otherwise, so a null
     * name matches only a null name.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        try {
            QueryOptions that = (QueryOptions) other;

            if (!((name == null) || (that.name == null))) {
                if (false == name.equals(that.name)) {
                    return false;
                }
            }
            else {
                if (name != that.name) {
                    return false;
                }
            }
            return (minTime == that.minTime) && (maxTime == that.maxTime);

        }
        catch (ClassCastException ex) {
            return false;
        }
    }

    /**
     * Each long is folded to an int by XOR of its high and low halves. For DEFAULT: 17*37 + 0 =
     * 629, then 629*37 + 0 = 23273, then 23273*37 + 1 = 861102.
     */
    @Override
    public int hashCode() {
        int value = 17;
        value = 37 * value + (name == null ? 0 : name.hashCode());
        value = 37 * value + (int) (minTime ^ (minTime >>> 32));
        return 37 * value + (int) (maxTime ^ (maxTime >>> 32));
    }
}
