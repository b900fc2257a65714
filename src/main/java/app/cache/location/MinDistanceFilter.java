package app.cache.location;

import app.network.Context2;
import app.network.Filter;
import app.network.Observation;

/**
 * Accepts the observations that lie within a maximum distance of a location.
 */
public class MinDistanceFilter implements Filter {

	public final Context2 origin;

	public final long maxDistance;

	public MinDistanceFilter(ExpiringList svc, Context2 center, long dist) {

		this.origin = center;
		this.maxDistance = dist;
	}

	@Override
	public boolean accept(Object arg) {

		return isWithin((Observation) arg);
	}

	public boolean isWithin(Observation arg) {
		return (arg.getLocation().distanceTo(this.origin) <= this.maxDistance);
	}
}
