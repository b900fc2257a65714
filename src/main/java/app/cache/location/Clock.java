package app.cache.location;

/**
 * The positioning engine's tunables: times in milliseconds, distances in metres, speeds in m/s,
 * accuracies in metres.
 */
public final class Clock {
	/** Grace before a pending request goes out. */
	public static long grace() {
		return 1000;
	}

	/** Extra wait after a late request. */
	public static long delay() {
		return 2000;
	}

	/** Time kept in hand before a deadline. */
	public static long margin() {
		return 1000;
	}

	/** Leeway added to a deadline. */
	public static long offset() {
		return 1000;
	}

	/** Wait before the first request. */
	public static long window() {
		return 5000;
	}

	/** Most a request may come early and still count as on time. */
	public static long tolerance() {
		return 5000;
	}

	/** Age up to which an earlier position may stand for the present one. */
	public static long maxFixAgeMillis() {
		return 20000;
	}

	/** History kept beyond the points that speed and bearing need. */
	public static long historyMarginMillis() {
		return 10000;
	}

	public static Number minAccuracy() {
		return 10;
	}

	public static Number maxAccuracy() {
		return 500;
	}

	/** Reach of an access point in close mode. */
	public static double closeRadius() {
		return 100.0;
	}

	/** Reach of an access point otherwise. */
	public static double defaultRadius() {
		return 200.0;
	}

	public static int minSpeedPoints() {
		return 3;
	}

	public static int maxSpeedPoints() {
		return 10;
	}

	public static int minBearingPoints() {
		return 3;
	}

	public static int maxBearingPoints() {
		return 10;
	}

	public static double maxSpeed() {
		return 70.0;
	}

	public static double speedDivisor() {
		return 1.0;
	}

	/** Speed assumed for how far the device may have gone since a position. */
	public static double travelSpeed() {
		return 30.0;
	}

	/** Access points of one maker closer than this are taken as one. */
	public static double mergeDistance() {
		return 20.0;
	}

	/** Access points wanted near a position before the search widens. */
	public static int minCandidates() {
		return 3;
	}
}
