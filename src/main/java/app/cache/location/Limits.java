package app.cache.location;

import app.network.Context2;

/**
 * Tells the engine, for a moment, whether to work in close mode: short range around a recent
 * position, signals weighted by strength and lookups waited for.
 */
public interface Limits {
	boolean limitFor(Context2 now);
}
