package app.cache.location;

/**
 * A caller's answer to a delivered fix or outcome: keep the updates running or stop them.
 */
public enum RowFlags {
	RUNNING, STOPPED
}
