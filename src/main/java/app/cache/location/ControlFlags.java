package app.cache.location;

/**
 * Control-flow flag read by MappedArchive's loops; false lets them run to the end.
 */
public final class ControlFlags {
	public static boolean shortCircuit;
}
