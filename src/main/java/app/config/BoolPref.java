/*
 * Boolean preference kept as text through Pref; the two-argument constructor persists changes to
 * Config.
 */
package app.config;

public class BoolPref extends Pref {

    public BoolPref(String name, boolean defaultValue) {
        super(name, String.valueOf(defaultValue), true);
    }

    public boolean getBoolean() {
        // This check is case-sensitive: only exactly "true" yields true, so "TRUE" or "yes" read
        // as false.
        return Boolean.TRUE.toString().equals(getValue());
    }

    public void setBoolean(boolean b) {
        setValue(String.valueOf(b));
    }

    public BoolPref(String name, boolean defaultValue, boolean persist) {
        super(name, String.valueOf(defaultValue), persist);
    }
}
