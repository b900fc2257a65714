/*
 * Ties a LocationManager2 scanner to a PositionEstimator for one positioning session. resolve
 * gathers signatures for a group through the scanner. It passes them to the estimator together
 * with the group's least fix under Observation.COMPARATOR. It then adjusts the time and speed of
 * the fix that comes back. The remaining methods forward lifecycle and configuration calls to the
 * scanner or the estimator.
 */
package app.cache.location;

import app.network.Context2;
import app.network.Observation;
import app.network.Pair;
import app.network.QueryRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PositionSession {
	public final PositionEstimator estimator;
	public final LocationManager2 scanner;
	public final Limits clock;
	
	
	public PositionSession(CellKey key, List<String> ssidPrefixes,
			QueryOptions options, Limits clock, EstimatorConfig config) {
		this.estimator = PositionEstimator.create(config, clock);
		this.scanner = new LocationManager2(key, ssidPrefixes, options);
		this.clock = clock;
	}
	
	public Pair<RequestKey, FetchPayload> resolve(EntryGroup stable,
			List<QueryRecord> cachedQueries) {
		Context2 ctx = Context2.current();
		// Captured before scanning, so a derived fix time is measured from the start of this call.
		long ts = System.currentTimeMillis();
		
		ArrayList<Signature> allSigs = new ArrayList<>();
		scanner.collect(stable, allSigs, clock.limitFor(ctx));
		
		FetchPayload response = stable.getFixes().isEmpty() ? null : Collections.min(stable.getFixes(), Observation.COMPARATOR);
		Pair<RequestKey, FetchPayload> pair = estimator.estimate(
			stable.getPrimary(), allSigs, response, cachedQueries, ctx);
		FetchPayload fix = pair.second;
		
		if (fix != null) {
			if (!fix.hasTime()) {
				assert pair.second.getTime() != null;
				// Derive the fix time from its age.
				fix.setTime(ts - ctx.ageOf(fix.getTime()));
			}
			// For example, 12.5 m/s becomes 45 km/h.
			if (fix.hasSpeed()) {
				// m/s to km/h
				fix.setSpeed(fix.getSpeed() * 3600.0 / 1000.0);
			}
		}
		
		// A missing result becomes INCOMPLETE with no payload while the group still has secondary
		// entries.
		if (pair.first == RequestKey.NO_RESULT && !stable.getSecondary().isEmpty()) {
			pair = Pair.of(RequestKey.INCOMPLETE, null);
		}
		return pair;

	}
	
	
	public void start() {
		scanner.prepare();
	}
	
	
	public void configure(CellKey key) {
		scanner.setKey(key);
	}
	
	
	public void applyFix(FetchPayload fix) {
		estimator.addFix(fix);
	}
	
	
	public void pause() {
		scanner.stopScan();
	}
	
	
	public void resume() {
		scanner.startScan();
	}
}
