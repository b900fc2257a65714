/*
 * Double preference stored as text through Pref, persisted unless a constructor turns that off.
 * The int constructor stores "5" rather than "5.0".
 */
package app.config;

public class DoublePref extends Pref {

    public DoublePref(String name, double defaultValue) {
        this(name, defaultValue, true);
    }

    public DoublePref(String name, double defaultValue, boolean persist) {
        super(name, String.valueOf(defaultValue), persist);
    }

    public DoublePref(String name, int defaultValue, boolean persist) {
        super(name, String.valueOf(defaultValue), persist);
    }

    public double getDouble() {
        try {
            // Text that does not parse returns 0, so a read of 0 can also mean a bad value.
            return Double.parseDouble(getValue());
        } catch (Throwable t) {
            return 0;
        }
    }
}
