package app.cache.location;

/**
 * Receives the outcome of each positioning attempt that gave no fix, and is told when its
 * updates have ended.
 */
public interface Component {

	RowFlags onNoFix(RequestKey result);

	void reset();
}
