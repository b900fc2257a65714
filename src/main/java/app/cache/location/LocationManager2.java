/*
 * Coordinates lookups for one CellKey. It holds the key, a list of provider URLs and QueryOptions,
 * and prepare lazily builds a CellTable from the key and providers and a Scanner from the key and
 * settings. The setters compare new values with old ones and drop the table or cancel the scanner
 * when something it depends on changes, so the next prepare rebuilds it. collect asks the scanner
 * first and falls back to querying the table.
 */
package app.cache.location;

import app.network.Logger;
import java.util.ArrayList;
import java.util.List;

public final class LocationManager2 {

    public CellKey key;
    public List<String> providers;
    public QueryOptions settings = QueryOptions.DEFAULT;
    public CellTable store;
    public Scanner scanner;
    public final Logger log = Logger.getLogger(LocationManager2.class);

    /**
     * Index 0 is logged after a settings change, 1 is the message for null settings, 2 is logged
     * when cancelling is interrupted, 3 when the providers are empty and 4 when the key is
     * unusable.
     */
    public static final String[] labels;

    static {
        String[] values = new String[5];

        /* Unmask the stored texts. */
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 98 : mod == 1 ? 44
                    : mod == 2 ? 120 : mod == 3 ? 111 : 26));
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 98 : mod == 1 ? 44
                    : mod == 2 ? 120 : mod == 3 ? 111 : 26));
        }
        values[1] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 98 : mod == 1 ? 44
                    : mod == 2 ? 120 : mod == 3 ? 111 : 26));
        }
        values[2] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 98 : mod == 1 ? 44
                    : mod == 2 ? 120 : mod == 3 ? 111 : 26));
        }
        values[3] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 98 : mod == 1 ? 44
                    : mod == 2 ? 120 : mod == 3 ? 111 : 26));
        }
        values[4] = new String(chars).intern();

        labels = values;
    }

    /**
     * Each setter runs against fields that start out null, with settings starting from
     * QueryOptions.DEFAULT, so settings equal to DEFAULT leave the default in place.
     */
    public LocationManager2(CellKey key, List<String> providers,
            QueryOptions settings) {
        setKey(key);
        setSettings(settings);
        setProviders(providers);
    }

    /**
     * Builds the table only when none exists and both providers and key are set, adding each
     * provider URL with an index counted from 0; with CellTable.strict set, only the first URL is
     * added. The scanner is built when none exists and a key is set. Existing objects are kept, so
     * collect can call this every time.
     */
    public void prepare() {
        boolean cycleOnce = CellTable.strict;
        int index;

        /* Both table and list of services must be simultaneously available. */
        if ((null == store) && (null != providers) && (null != key)) {
            store = new CellTable(key);
            index = 0;
            for (String url : providers) {
                store.add(index++, url);
                if (cycleOnce) {
                    break;
                }
            }
        }
        if ((null == scanner) && (null != key)) {
            scanner = new Scanner(key, settings);
        }
    }

    /**
     * If either the old or the new key is null, identical references skip the reset; otherwise the
     * table and scanner are dropped. When both keys are non-null, the reset happens only if they
     * differ under equals. The key is then stored, but it becomes null, with labels[4] logged,
     * when its mcc or mnc is null or empty.
     */
    public void setKey(CellKey key) {
        check: {
            if ((null == this.key) || (null == key)) {
                if (this.key == key) {
                    break check;
                }
                resetStore();
                cancelScanner();
                if (!CellTable.strict) {
                    break check;
                }
            }
            if (!this.key.equals(key)) {
                resetStore();
                cancelScanner();
            }
        }
        this.key = key;
        /* Empty MNC or MCC means unusable key. */
        if ((null == key) || (null == this.key.getMcc())
                || (0 == this.key.getMcc().length()) || (null == this.key.getMnc())
                || (0 == this.key.getMnc().length())) {
            log.debug(labels[4]);
            this.key = null;
        }
    }

    /**
     * Null settings throw IllegalArgumentException. Settings equal under QueryOptions.equals are
     * ignored; otherwise the scanner is cancelled so that prepare builds a new one with the new
     * settings.
     */
    public void setSettings(QueryOptions settings) {
        if (null == settings) {
            throw new IllegalArgumentException(labels[1]);
        }
        if (this.settings.equals(settings)) {
            return;
        }
        cancelScanner();
        this.settings = settings;
        log.debug(labels[0]);
    }

    /**
     * Does nothing until the signature reports ready. The scanner's result counts as found when
     * list is non-empty afterwards, which includes items that were already in it. Otherwise the
     * table is queried with the primary part; the sessions list passed in is not kept.
     */
    public void collect(EntryGroup signature, ArrayList<Signature> list,
            boolean primary)
    {
        if (!signature.isReady()) return;

        prepare();
        if (null != scanner) {
            scanner.scan(signature, list, primary);
            if (!list.isEmpty()) {
                return;
            }
        }

        if (null == store) return;

        ArrayList<Session> sessions =
                new ArrayList<Session>();
        store.query(signature.getPrimary(), list, sessions, true);

    }

    /**
     * Works like setKey but only drops the table, since the scanner is built without providers. A
     * null or empty list is stored as null, with labels[3] logged, so prepare builds no table.
     */
    public void setProviders(List<String> providers) {
        check: {
            if ((null == this.providers) || (null == providers)) {
                if (this.providers == providers) {
                    break check;
                }
                resetStore();
                if (!CellTable.strict) {
                    break check;
                }
            }
            if (!this.providers.equals(providers)) {
                resetStore();
            }
        }
        this.providers = providers;

        if ((null == providers) || providers.isEmpty()) {
            log.debug(labels[3]);
            this.providers = null;
        }
    }

    public void stopScan() {
        if (null != scanner) {
            scanner.stop();
        }
    }

    public void startScan() {
        if (null != scanner) {
            scanner.start();
        }
    }

    /* Drops the table; prepare() builds a new one. */
    public final void resetStore() {
        store = null;
    }

    /**
     * An InterruptedException from cancel is only logged at debug level; the field is cleared
     * either way, so the next prepare builds a new scanner.
     */
    public final void cancelScanner() {
        try {
            if (null != scanner) {
                scanner.cancel();
            }
        }
        catch (InterruptedException ex) {
            if (log.isDebugEnabled()) {
                log.debugThrowable(labels[2], ex);
            }
        }
        scanner = null;
    }
}
