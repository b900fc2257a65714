package app.cache.location;

import app.network.Context2;
import app.network.Observation;

public class Reading implements Observation {
	public final Context2 source;
	public double weight;

	public static final String[] messages = new String[] { "".intern(), "".intern(), "".intern(), "".intern() };

	public Reading() {
		this(0.0, null);
	}

	public Reading(double initialWeight, Context2 sourceValue) {
		if (initialWeight < 0) {
			throw new IllegalArgumentException(messages[0] + initialWeight);
		}
		this.weight = initialWeight;
		this.source = sourceValue;
	}

	public double getWeight() {
		return weight;
	}

	public void add(Reading other) {
		weight += other.weight;
	}

	@Override
	public Context2 getSource() {
		return source;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(messages[3]).append(weight).append(messages[2]).append(source == null ? messages[1] : Long.valueOf(source.getId())).toString();
	}
}
