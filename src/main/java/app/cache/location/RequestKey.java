package app.cache.location;

/**
 * The outcome of a positioning request: a position found, the signals not found in the
 * archives, no signals at all, no result, or a result that lacks the cells' part.
 */
public enum RequestKey {
	FOUND, NOT_FOUND, NO_SIGNALS, NO_RESULT, INCOMPLETE
}
