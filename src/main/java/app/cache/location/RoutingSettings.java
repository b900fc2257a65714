package app.cache.location;

/**
 * Whether the device is being tracked (then the bearing comes from the track of recent
 * positions).
 */
public interface RoutingSettings {
	boolean isTrackingEnabled();

	boolean isTrackingPaused();
}
