package app.cache.location;

/**
 * Reads a value from its text.
 */
public interface Parser<T> {
	T parse(String text);
}
