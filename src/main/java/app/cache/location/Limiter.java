package app.cache.location;

import app.network.Context2;
import app.network.Filter;
import app.network.Observation;

public class Limiter implements Filter<Observation> {
	public final int limit;
	public final long threshold;
	public final Context2 reference;
	public boolean previous;
	public int count;

	public Limiter(BoundedQueue _queue, int limitValue, Context2 referenceValue, long thresholdValue) {
		limit = limitValue;
		reference = referenceValue;
		threshold = thresholdValue;
		count = 0;
		previous = true;
	}

	@Override
	public boolean accept(Observation reading) {
		final boolean happened = previous;
		previous = (count < limit - 1) || (reading.getSource().distanceTo(reference) < threshold);
		count++;
		return happened;
	}
}
