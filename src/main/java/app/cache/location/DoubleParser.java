package app.cache.location;

/**
 * Converts values to double
 */
public final class DoubleParser implements Parser<Double> {
	
	@Override
	public Double parse(String source) {
		return Double.valueOf(source);
	}
}
