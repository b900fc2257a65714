/*
 * Combiner that ignores both its inputs and the merger and always returns 1.
 */
package app.cache.location;

public class UnitScorer implements Combiner {

	public UnitScorer(Merger merger) {

	}

	@Override
	public double combine(double a, double b) {
		return 1;
	}
}
