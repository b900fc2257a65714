package app.cache.location;

/**
 * Owner of a BoundedList of queued tasks. Its flag steers the loops of OrbitDecoder and
 * Sha1Digest and stays false.
 */
public final class TaskRunner {
	public static boolean flowFlag;
}
