package geo.fix;

/**
 * Permits an object to listen to location events.
 */
public interface FixListener {
    /**
     * Receives status change notifications from the provider.
     *
     * @param status the new state of the provider
     * @param timestamp the time stamp of this status change
     */
    public void onStatusChanged(int status, long timestamp);

    /**
     * Called when the listener receives a location update.
     * @param update the location update received
     */
    public void onLocation(LocationFix update);
}
