package app.cache.location;

import app.network.Context2;
import app.network.Logger;
import app.network.Pair;

public class Tracker implements Policy {
	public final Logger log = Logger.getLogger(Tracker.class);
	public static final String[] messages = new String[] { "".intern(), "".intern(), "".intern() };
	public long deadline;
	public Context2 anchor = null;
	public Context2 pending;
	public Context2 fallback = null;
	public boolean flagged = false;

	public Tracker() {
		reset();
		setDeadline(21000);
	}

	public static boolean isRich(FetchPayload r) {
		return r != null && (r.getCount() > 1 || r.getStart() > 3);
	}

	public static long gap(Context2 prev, Context2 cur) {
		return prev == null ? Long.MAX_VALUE : prev.distanceTo(cur);
	}

	@Override
	public Pair<Boolean, Long> decide(Context2 cur) {
		if (fallback == null) {
			fallback = Context2.of(deadline - Clock.window(), cur);
		}
		if (hasPending()) {
			final boolean late = slack(cur) <= 0;
			if (!late || penalty(cur) <= 0) {
				log.debug(messages[1]);
				flagged = late;
				fallback = pending;
				pending = null;
			}
			if (!GeoPoint.altFlow) {
				return Pair.of(hasPending(), hasPending() ? penalty(cur) : cost(cur));
			}
		}
		if (cost(cur) <= 0) {
			log.debug(messages[2]);
			pending = cur;
		}
		return Pair.of(hasPending(), hasPending() ? penalty(cur) : cost(cur));
	}

	@Override
	public long remaining(Context2 cur) {
		return anchor == null ? Long.MIN_VALUE : (deadline - anchor.distanceTo(cur) - Clock.margin());
	}

	@Override
	public long getDeadline(Context2 cur) {
		return deadline;
	}

	@Override
	public void setDeadline(long newDeadline) {
		deadline = newDeadline;
	}

	@Override
	public boolean isDone(Context2 cur) {
		return false;
	}

	@Override
	public boolean isLate(Context2 cur) {
		return gap(anchor, cur) >= deadline - Math.min(deadline * 0.2, Clock.tolerance());
	}

	public final long slack(Context2 cur) {
		return deadline + Clock.offset() - gap(anchor, cur);
	}

	public final boolean hasPending() {
		return pending != null;
	}

	public final long cost(Context2 cur) {
		final long safe = flagged ? Math.max(deadline, Clock.grace() + Clock.delay()) : deadline;
		return Math.max(slack(cur), safe - fallback.distanceTo(cur));
	}

	public final long penalty(Context2 cur) {
		return Clock.grace() - pending.distanceTo(cur);
	}

	@Override
	public void onTrack(FetchPayload r) {
		final boolean rich = isRich(r);
		log.debug(messages[0] + rich);
		if (rich) {
			anchor = r.getAnchor();
		}
	}

	@Override
	public void reset() {
		pending = null;
	}

	@Override
	public void onEvent(EntryGroup event) {
	}

	@Override
	public void flag(boolean late) {
	}
}
