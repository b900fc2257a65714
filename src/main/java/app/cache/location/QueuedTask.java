package app.cache.location;

/**
 * A task waiting in a BoundedList.
 */
public interface QueuedTask extends Runnable {
}
