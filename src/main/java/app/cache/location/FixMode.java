package app.cache.location;

/**
 * The two kinds of fix that EnumIndexMap numbers.
 */
public enum FixMode {
	PRIMARY, SECONDARY
}
