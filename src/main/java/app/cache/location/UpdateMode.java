package app.cache.location;

/**
 * How a ContextLocationManager delivers its updates; DEFAULT is the only mode.
 */
public enum UpdateMode {
	DEFAULT
}
