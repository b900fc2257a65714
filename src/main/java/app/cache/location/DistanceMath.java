package app.cache.location;

/**
 * Combines two distances (see OffsetFunction).
 */
public final class DistanceMath {
	/** The length of the diagonal over the two distances. */
	public static double blend(double a, double b) {
		return Math.hypot(a, b);
	}
}
