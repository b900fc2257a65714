package app.cache.location;

/**
 * Marker type of the second constructor of UnitScorer; it carries nothing.
 */
public final class Merger {
}
