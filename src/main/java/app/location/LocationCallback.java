package app.location;

import geo.fix.LocationFix;

/**
 * Callback to get location updates
 */
public interface LocationCallback
{
    /**
     * LocationTracker calls this after storing the fix as its last location.
     */
    void onLocation(LocationFix location);
}
