package app.cache.location;

/**
 * Marker type of the second constructor of LruCache; it carries nothing.
 */
public final class Memoizer {
}
