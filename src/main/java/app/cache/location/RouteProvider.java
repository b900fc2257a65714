package app.cache.location;

import app.network.Context2;

/**
 * The positions worked out before, for RouteSelector.
 */
public interface RouteProvider {
	/** The newest position kept, or null. */
	FetchPayload getLastFix();

	/** The newest result worked out, or null. */
	FetchPayload getLastResult();

	/** The newest position kept, when it is at most maxAge old at now; else null. */
	FetchPayload findRecent(Context2 now, long maxAge);

	/** The positions kept, newest first, as far back as maxAge before now. */
	Iterable<FetchPayload> getHistory(Context2 now, long maxAge);
}
