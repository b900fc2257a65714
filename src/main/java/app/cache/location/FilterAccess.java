package app.cache.location;

/**
 * Marker type of the second constructor of CriteriaFilter; it carries nothing.
 */
public final class FilterAccess {
}
