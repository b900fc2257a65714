package app.cache.location;

/**
 * Marker type of the second constructor of ResultHolder; it carries nothing.
 */
public final class HolderAccess {
}
