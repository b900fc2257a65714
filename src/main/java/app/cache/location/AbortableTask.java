package app.cache.location;

/**
 * A runnable operation that can be aborted.
 */
public interface AbortableTask extends Runnable {
	
	/**
	 * Terminates the operation abruptly
	 */
	void abort();
}
