/*
 * Keeps a static key-to-text Hashtable filled by put and read by lookup. A missing table, an empty
 * table or an absent key yields the key wrapped in '#', e.g. "#ok#".
 */
package app.geo.strings;

import java.util.Hashtable;

public class StringTable {
    public static Hashtable table;

    public static void put(String key, String value) {
        if (table == null) {
            table = new Hashtable();
        }

        table.put(key, value);
    }

    public static String lookup(String key) {
        if (table == null || table.size() == 0) {
            return "#" + key + "#";
        }

        String value = (String)table.get(key);
        if (value != null) {
            return value;
        }

        return "#" + key + "#";
    }

}
