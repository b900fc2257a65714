/*
 * Combines two values as ScoreModel's static score plus one; the constructor stores nothing.
 */
package app.cache.location;

public class OffsetCombiner implements Combiner {

	public OffsetCombiner(ScoreModel model) {
	}

	/**
	 * Returns ScoreModel.score(a, b) + 1.
	 */
	@Override
	public double combine(double a, double b) {
		return 1 + ScoreModel.score(a, b);
	}

}
