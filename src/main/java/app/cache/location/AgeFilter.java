/*
 * Accepts an observation only when the age of its time at the held clock is strictly greater than
 * maxAge, so an age equal to maxAge fails.
 */
package app.cache.location;

import app.network.Context2;
import app.network.Filter;
import app.network.Observation;

/**
 * Matches observations older than the given age.
 */
public final class AgeFilter implements Filter<Observation> {

	public final Context2 clock;
	public final long maxAge;

	public AgeFilter(Context2 clock, long maxAge) {
		this.clock = clock;
		this.maxAge = maxAge;
	}
	
	@Override
	public boolean accept(Observation observation) {
		return observation.getTime().ageAt(clock) > maxAge;
	}
}
