/*
 * Long preference stored as text through Pref. It converts with String.valueOf and Long.parseLong
 * and persists by default.
 */
package app.config;

public class LongPref extends Pref {

    public LongPref(String name, long defaultValue) {
        this(name, defaultValue, true);
    }

    public LongPref(String name, long defaultValue, boolean persist) {
       super(name, String.valueOf(defaultValue), persist);
    }

    public long getLong() {
        try {
            return Long.parseLong(getValue());
        } catch (Exception e) {
            // A value that does not parse, such as "12.5", reads as -255.
            return -255L;
        }
    }

    public void setLong(long n) {
        setValue(String.valueOf(n));
    }
}
