/*
 * Preference kept as text under a key in Config. The value is read lazily and cached, and writes
 * update the cache and, when persisted, the Config store. Config pushes outside changes back
 * through valueChanged.
 */
package app.config;

public abstract class Pref implements ErrorListener {

    public String key;
    public String defaultValue;
    public boolean persist;
    public String value;

    public Pref(String name, String defaultValue) {
        this(name, defaultValue, true);
    }

    public Pref(String name, String defaultValue, boolean persist) {
        this.key = name;
        this.defaultValue = defaultValue;
        this.persist = persist;
        this.value = null;
        Config.addListener(name, this);
    }

    public String getValue() {
        // Null means not loaded yet. The first read takes the stored value or falls back to the
        // default, and the result is cached for later calls.
        if (value == null) {
            String val = Config.getValue(key);
            if (val != null) {
                value = val;
            } else {
                value = defaultValue;
            }
        }
        return value;
    }

    public void setValue(String val) {
        value = val;
        if (persist) {
            Config.getInstance().set(key, val);
        }
    }

    public void setCachedValue(String val) {
        value = val;
    }

    /**
     * Config calls this when a notifying store changes the value of this key.
     */
    @Override
    public void valueChanged(String val) {
        setCachedValue(val);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
