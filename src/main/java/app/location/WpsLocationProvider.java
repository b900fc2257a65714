/*
 * Bridges a ContextLocationManager positioning client to an Android LocationListener. startUpdates
 * records the listener and, when needsStart is set, issues one request with this object as the
 * tracker. The client then calls onFix or onNoFix. Each fix is converted to an Android Location,
 * kept as lastLocation and passed on. The stopped flag decides the RowFlags each callback returns,
 * and the fields are volatile because they are read and written across threads.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import app.cache.location.CellKey;
import app.cache.location.ContextLocationManager;
import app.cache.location.LocationFix;
import app.cache.location.RequestKey;
import app.cache.location.RowFlags;
import app.cache.location.TrackerFactory;
import app.cache.location.UpdateMode;

public class WpsLocationProvider implements TrackerFactory
{
    public ContextLocationManager client;
    public CellKey requestParams;
    public volatile boolean stopped = true;
    public volatile boolean needsStart = true;
    public volatile LocationListener listener;
    public volatile Location lastLocation = null;

    public WpsLocationProvider(Context context)
    {
        client = new ContextLocationManager(context);
        requestParams = new CellKey("YOUR_WPS_USERNAME", "YOUR_WPS_REALM");
    }

    public Location getLastLocation()
    {
        return lastLocation;
    }

    //Constantly processes incoming locations.
    //Converts to Android Location object and broadcasts with the passed in listener.
    @Override
    public RowFlags onFix(LocationFix lf)
    {
        // Read once into a local, so a concurrent stopUpdates clearing the field cannot null it
        // mid-conversion.
        LocationListener currentListener = listener;
        if(currentListener != null)
        {
            Location loc = new Location("WPS");
            loc.setLatitude(lf.getLatitude());
            loc.setLongitude(lf.getLongitude());
            if (lf.hasAltitude())
                loc.setAltitude(lf.getAltitude());
            // Negative speed is skipped. Otherwise km/h is scaled by 1000/3600 to m/s, so 3.6
            // becomes 1.0.
            if(lf.getSpeed() >= 0)
                loc.setSpeed((float) (lf.getSpeed() * 1000 / 3600.0));
            loc.setTime(lf.getTime());
            if(lf.isFixed())
                loc.setAccuracy(lf.getSatelliteCount());

            lastLocation = loc;
            currentListener.onLocationChanged(loc);
        }

        // Reports STOPPED once stopUpdates has run, otherwise RUNNING; onNoFix answers the same
        // way.
        if(stopped)
            return RowFlags.STOPPED;
        else
            return RowFlags.RUNNING;
    }

    @Override
    public RowFlags onNoFix(RequestKey lr)
    {
        if(stopped)
            return RowFlags.STOPPED;
        else
            return RowFlags.RUNNING;
    }

    @Override
    public void reset()
    {
        // Lets the next startUpdates issue a fresh request.
        needsStart = true;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void startUpdates(LocationListener androidLocListener, long minTime)
    {
        listener = androidLocListener;
        // Only one request is made until reset is called; later calls just swap the listener.
        // stopped is cleared only here, so after stopUpdates, a start without a reset leaves
        // stopped true.
        if (needsStart)
        {
            stopped = false;
            needsStart = false;
            // The request passes a minimum distance of 0, so only minTime limits updates.
            client.requestUpdates(requestParams, UpdateMode.DEFAULT, minTime, 0, this);
        }
    }

    public void stopUpdates()
    {
        // needsStart is left as it is, so a later start requests again only after reset.
        stopped = true;
        listener = null;
    }
}
