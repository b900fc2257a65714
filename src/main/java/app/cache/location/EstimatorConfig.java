package app.cache.location;

/**
 * Settings of a PositionEstimator: whether the device is being tracked, and whether the tracking
 * is paused.
 */
public final class EstimatorConfig implements RoutingSettings {
	public final boolean trackingEnabled;
	public final boolean trackingPaused;

	public EstimatorConfig(boolean trackingEnabled, boolean trackingPaused) {
		this.trackingEnabled = trackingEnabled;
		this.trackingPaused = trackingPaused;
	}

	@Override
	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	@Override
	public boolean isTrackingPaused() {
		return trackingPaused;
	}
}
