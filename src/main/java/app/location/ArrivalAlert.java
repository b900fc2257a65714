/*
 * Watches location fixes against one fixed destination and sends a broadcast when the device comes
 * within four times the configured update distance. start puts the current GPS provider into mode
 * 2 and registers this object as a direct listener. Each fix updates lastLocation, and the getters
 * derive distance, bearing and compass point from it. While the device is outside the zone, an
 * attached DistanceListener receives those three values. stop unregisters this object, stops the
 * provider and drops that listener.
 */
package app.location;

import android.content.Context;
import android.content.Intent;

import app.core2.SettingsManager;
import app.geo.GeodeticCoordinate;
import app.geo.GeodeticUtil;
import geo.fix.FixListener;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

public class ArrivalAlert implements FixListener
{
    /**
     * Records whether the last fix was inside the zone, so the broadcast is sent once per entry
     * and not on every fix.
     */
    public volatile boolean inside = false;
    public Context context;
    public GeodeticCoordinate destination;
    public LocationFix lastLocation;
    public DistanceListener listener = null;

    public ArrivalAlert(Context ctx, org.osmdroid.util.GeoPoint destination)
    {
        // Converts microdegrees to degrees, e.g. 52520000 becomes 52.52.
        this.destination = new GeodeticCoordinate(destination.getLatitudeE6() / 1E6, destination.getLongitudeE6() / 1E6);
        this.context = ctx;
    }

    @Override
    public void onLocation(LocationFix location)
    {
        if(location == null || location.equals(LocationFix.REJECTED))
            return;

        lastLocation = location;

        double distance = GeodeticUtil.distanceRounded(location, destination);

        // Hysteresis: with an update distance of 25, entry needs under 100 m and exit needs over
        // 110 m. Between 100 and 110 nothing changes and the listener is not called.
        if(distance < SettingsManager.getUpdateDistance(context) * 4.0)
        {
            if(!inside)
                this.sendArrivalBroadcast();
            inside = true;
        }
        else if(distance > SettingsManager.getUpdateDistance(context) * 4.0 + 10.0)
        {
            inside = false;
            // Distance updates reach the listener only beyond the exit band, never while inside.
            if(this.listener != null)
                listener.onUpdate(this.getDistanceMeters(), this.getBearing(), this.getPointName());
        }
    }

    @Override
    public void onStatusChanged(int state, long time)
    {
    }

    public final double getBearing()
    {
        if (lastLocation != null)
            return GeodeticUtil.bearing(lastLocation, destination);

        // -1 means no fix has arrived yet. Likewise getPointName returns null and
        // getDistanceMeters returns 0 until then.
        return -1;
    }

    public final String getPointName()
    {
        if (lastLocation != null)
            return GeodeticUtil.compassDirection(lastLocation, destination);

        return null;
    }

    public final long getDistanceMeters()
    {
        if (lastLocation != null)
            return GeodeticUtil.distanceRounded(lastLocation, destination);
        else
            return 0;
    }

    public final void sendArrivalBroadcast()
    {
        String action = "com.welvavex.urbanforestry.NAVIGATIONPOINT";

        //send the data
        Intent i = new Intent(action);
        i.putExtra("NAVIGATION_STATUS", "NAVIGATION_FINISH");
        context.sendBroadcast(i);
    }

    public void setListener(DistanceListener newListener)
    {
        listener = newListener;
    }

    public void start()
    {
        ((GpsLocationProvider)LocationProvider.getCurrent()).setMode(2);
        // The provider keeps only a weak reference, so the caller must hold this object strongly
        // or it stops getting fixes.
        GpsLocationProvider.addListener(this);
    }

    public void stop()
    {
        GpsLocationProvider.removeListener(this);
        LocationProvider.getCurrent().stop();
        listener = null;
    }
}
