/*
 * Hands out two kinds of sequential ids, each a prefix followed by a zero-padded counter: one
 * global sequence with four digits, and one sequence per custom key whose digit count comes from
 * the key itself. Counters and prefixes start from SettingsManager and are cached in memory only
 * when persist is true. A false call therefore previews the next id without using it up.
 * saveLastUsed writes the cached state back to SettingsManager.
 */
package app.dataset;

import android.content.Context;
import android.util.Log;

import app.core2.SettingsManager;

import java.util.HashMap;

public class IdGenerator {

    public static final String TAG = "r";

    public Context context;
    /**
     * -1 here, and null in globalPrefix, mean the value has not been read from SettingsManager
     * yet.
     */
    public int lastGlobalNumber = -1;
    public String globalPrefix;
    public String nextGlobalPrefix;
    /**
     * Per custom key: the current prefix, the last counter value, and the queued prefix used once
     * the counter runs out.
     */
    public HashMap<String, String> customPrefixes = new HashMap<>();
    public HashMap<String, Integer> customCounters = new HashMap<>();
    public HashMap<String, String> customBases = new HashMap<>();

    public IdGenerator(Context context) {
        this.context = context;
    }

    // reads the "(a,b)#" part of a key; defaults to {6, 4}
    public static int[] parseLengthSpec(String key) {
        // Example: "TREE(8,5)#" gives {8, 5}. A key without exactly one "(", or with fewer than
        // two numbers, keeps the defaults. If only the second number fails to parse, the first is
        // kept, so "(8,x)#" gives {8, 4}.
        int width = 6;
        int next = 4;
        String[] parts = key.split("\\(");

        try {
            if (parts.length == 2) {
                String[] pattern = parts[1].replace(")#", "").split(",");

                if (pattern.length > 1) {
                    width = Integer.parseInt(pattern[0]);
                    next = Integer.parseInt(pattern[1]);
                }
            }
        } catch (Exception ex) {
            //  Do nothing
        }

        return new int[]{width, next};
    }

    /**
     * Returns len nines, with a leading "-" when addDecimal is set; (4, false) gives "9999", and
     * any len of 0 or less gives "".
     */
    public static String repeatNines(int len, boolean addDecimal) {
        String str = "";

        if (len <= 0) {
            return str;
        }

        if (addDecimal) {
            str = "-";
        }

        for (int i = 0; i < len; i++) {
            str += "9";
        }

        return str;
    }

    public HashMap<String, Integer> getCustomCounters() {
        return customCounters;
    }

    public HashMap<String, String> getCustomPrefixes() {
        return customPrefixes;
    }

    public int getLastGlobalNumber() {
        return lastGlobalNumber;
    }

    public String getGlobalPrefix() {
        return globalPrefix;
    }

    public String nextCustomId(String key, boolean persist) {
        int next;
        String prefix;

        if (customCounters.containsKey(key)) {
            next = customCounters.get(key);
        } else {
            next = SettingsManager.getClientId(key, context);
        }

        if (customPrefixes.containsKey(key)) {
            prefix = customPrefixes.get(key);
        } else {
            prefix = SettingsManager.getStringValue(key, context);
        }

        if (prefix.isEmpty()) {
            return "";
        }

        // Only the second value of the spec sets the digit count here. It must lie between 1 and
        // 9, since parseInt fails on an empty string or on ten nines.
        int[] lengthSpec = parseLengthSpec(key);
        int len = lengthSpec[1];

        // counter exhausted: switch to the queued prefix and restart at 1
        if (next == Integer.parseInt(repeatNines(len, false))) {
            next = 1;

            if (customBases.containsKey(key)) {
                prefix = customBases.get(key);
            } else {
                prefix = SettingsManager.getQueuedValue(key, context);
            }

            if (persist) {
                customPrefixes.put(key, prefix);
                // After the queued prefix is taken into use, its stored value becomes "", so a
                // later rollover yields "" until a new queued prefix is set.
                customBases.put(key, "");
            }

            if (prefix.isEmpty()) {
                return "";
            }
        } else {
            next = next + 1;
        }

        if (persist) {
            customCounters.put(key, next);
        }

        // Example: prefix "AB", len 4 and a stored counter of 41 give "AB0042"; a counter of 9999
        // instead gives the queued prefix plus "0001".
        String id = prefix + String.format("%0" + len + "d", next);

        if (persist) {
            Log.d(TAG, "Next Custom ID: " + id);
        }

        return id;
    }

    public String nextGlobalId(boolean persist) {
        int next = lastGlobalNumber;
        String prefix = globalPrefix;

        if (lastGlobalNumber == -1) {
            next = SettingsManager.getClientGlobalId(context);
        }

        if (globalPrefix == null) {
            prefix = SettingsManager.getNextServerGlobalId(context);
        }

        if (prefix.isEmpty()) {
            return "";
        }

        // counter exhausted: switch to the queued prefix and restart at 1
        if (next == Integer.parseInt(repeatNines(4, false))) {
            next = 1;

            if (nextGlobalPrefix != null) {
                prefix = nextGlobalPrefix;
            } else {
                prefix = SettingsManager.getQueuedServerGlobalId(context);
            }

            if (persist) {
                globalPrefix = prefix;
                // Clearing the queued prefix makes the next rollover return "" until a new one is
                // set.
                nextGlobalPrefix = "";
            }

            if (prefix.isEmpty()) {
                return "";
            }
        } else {
            next = next + 1;
        }

        if (persist) {
            lastGlobalNumber = next;
        }

        String id = prefix + String.format("%04d", next);

        if (persist) {
            Log.d(TAG, "Next Global ID: " + id);
        }

        return id;
    }

    public HashMap<String, String> getCustomBases() {
        return customBases;
    }

    public String getNextGlobalPrefix() {
        return nextGlobalPrefix;
    }

    public void saveLastUsed() {
        // Global state is written only after a global number was loaded or set. Custom state is
        // written only when at least one counter is cached, and then all three custom maps are
        // written.
        if (getLastGlobalNumber() != -1) {
            if (globalPrefix != null) {
                SettingsManager.setNextServerGlobalId(globalPrefix, context);
            }

            if (nextGlobalPrefix != null) {
                SettingsManager.setQueuedServerGlobalId(nextGlobalPrefix, context);
            }

            SettingsManager.setClientGlobalId(lastGlobalNumber, context);

            Log.d(TAG, "Saved last used Global ID with client ID '" + lastGlobalNumber + "'");
        }

        if (!customCounters.keySet().isEmpty()) {
            for (String key : customPrefixes.keySet()) {
                SettingsManager.saveCustomIdKey(key, customPrefixes.get(key), context);
            }

            for (String key : customBases.keySet()) {
                SettingsManager.setQueuedValue(key, customBases.get(key), context);
            }

            for (String key : customCounters.keySet()) {
                SettingsManager.setClientId(key, customCounters.get(key), context);
            }

            Log.d(TAG, "Saved last used Custom IDs");
        }
    }

    /**
     * The setters keep the given maps themselves, so later changes the caller makes to them show
     * up here.
     */
    public void setCustomCounters(HashMap<String, Integer> customCounters) {
        this.customCounters = customCounters;
    }

    public void setCustomPrefixes(HashMap<String, String> customPrefixes) {
        this.customPrefixes = customPrefixes;
    }

    public void setLastGlobalNumber(int lastGlobalNumber) {
        this.lastGlobalNumber = lastGlobalNumber;
    }

    public void setGlobalPrefix(String globalPrefix) {
        this.globalPrefix = globalPrefix;
    }

    public void setCustomBases(HashMap<String, String> customBases) {
        this.customBases = customBases;
    }

    public void setNextGlobalPrefix(String nextGlobalPrefix) {
        this.nextGlobalPrefix = nextGlobalPrefix;
    }
}
