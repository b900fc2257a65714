package app.cache.location;

/**
 * Combines two scores (see OffsetCombiner).
 */
public final class ScoreModel {
	/** The product of the two scores. */
	public static double score(double a, double b) {
		return a * b;
	}
}
