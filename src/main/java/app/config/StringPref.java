/*
 * Text preference that returns its Pref value unchanged; the two-argument constructor persists
 * changes.
 */
package app.config;

public class StringPref extends Pref {

    public StringPref(String name, String defaultValue) {
        super(name, defaultValue);
    }

    public StringPref(String name, String defaultValue, boolean persist) {
        super(name, defaultValue, persist);
    }

    public String getString() {
        return getValue();
    }
}
