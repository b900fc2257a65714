package app.cache.location;

import app.network.Context2;
import app.network.Item;
import app.network.Observation;
import app.network.Pair;
import app.network.QueryRecord;

import java.util.Collections;
import java.util.List;

/**
 * Works out positions with a RouteSelector and keeps the positions worked out before, which the
 * selector uses to carry a position over, and to find speed and bearing.
 */
public final class PositionEstimator implements RouteProvider {
	public final RouteSelector selector;
	public final Limits limits;
	public final ExpiringList<FetchPayload> fixes;
	public final BoundedQueue<FetchPayload> history;
	public FetchPayload lastResult;

	public PositionEstimator(EstimatorConfig config, Limits limits) {
		this.limits = limits;
		this.selector = new RouteSelector(config, this);
		int points = Math.max(Clock.maxSpeedPoints(), Clock.maxBearingPoints());
		this.fixes = new ExpiringList<FetchPayload>(Clock.maxFixAgeMillis() * 2);
		this.history = new BoundedQueue<FetchPayload>(Clock.historyMarginMillis() + points * 1000L, points);
	}

	public static PositionEstimator create(EstimatorConfig config, Limits limits) {
		return new PositionEstimator(config, limits);
	}

	/**
	 * The position of the scanned access points whose positions are known, starting from the
	 * given fix (or, without one, from the newest earlier query's).
	 */
	public synchronized Pair<RequestKey, FetchPayload> estimate(List<Item> items, List<Signature> signatures,
			FetchPayload fix, List<QueryRecord> queries, Context2 now) {
		if (fix == null && !queries.isEmpty()) {
			fix = Collections.min(queries, Observation.COMPARATOR).fix;
		}
		Pair<RequestKey, FetchPayload> result = selector.selectRoute(fix, items, signatures, now, limits.limitFor(now));
		if (result.second != null) {
			lastResult = result.second;
		}
		return result;
	}

	/** Keeps a position for later estimates. */
	public synchronized void addFix(FetchPayload fix) {
		Context2 now = Context2.current();
		fixes.removeExpired(now);
		fixes.addFirst(fix);
		history.trim(now);
		history.addFirst(fix);
		if (lastResult == null) {
			lastResult = fix;
		}
	}

	@Override
	public synchronized FetchPayload getLastFix() {
		return fixes.first();
	}

	@Override
	public synchronized FetchPayload getLastResult() {
		return lastResult;
	}

	@Override
	public synchronized FetchPayload findRecent(Context2 now, long maxAge) {
		return fixes.findFresh(now, maxAge);
	}

	@Override
	public synchronized Iterable<FetchPayload> getHistory(Context2 now, long maxAge) {
		return history.filteredView(maxAge, 1, now);
	}
}
