package app.config;

/**
 * Told by Config.store when the value of the key it was registered for changes.
 */
public interface ErrorListener {
    void valueChanged(String value);
}
