package app.cache.location;

import app.network.Context2;
import app.network.Pair;

/**
 * Decides when the next positioning request goes out (see Tracker).
 */
public interface Policy {
	/** Whether a request is pending, and the milliseconds to wait. */
	Pair<Boolean, Long> decide(Context2 now);

	long remaining(Context2 now);

	long getDeadline(Context2 now);

	void setDeadline(long deadline);

	boolean isDone(Context2 now);

	boolean isLate(Context2 now);

	void onTrack(FetchPayload result);

	void reset();

	void onEvent(EntryGroup event);

	void flag(boolean late);
}
