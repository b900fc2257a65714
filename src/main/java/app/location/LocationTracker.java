/*
 * Keeps the most recent location fix and forwards each one to an optional LocationCallback. start
 * puts the current GpsLocationProvider into the tracker's mode. It then delivers the provider's
 * last known fix at once, if there is one, and registers for live fixes. pause does the same poll,
 * then unregisters and stops the provider. stop unregisters, stops the provider and drops the
 * callback and the stored list.
 */
package app.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.logdb.DebugLog;
import geo.fix.FixListener;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

public class LocationTracker implements FixListener
{
    /**
     * Passed straight to setMode, so it selects the provider's profile: 0, 1 or 2, or 3 for off.
     */
    public int mode = 0;
    public List<LocationFix> listeners = null;
    public LocationFix lastLocation = null;
    public LocationCallback listener = null;

    public LocationTracker(Context ctx, int trackMode)
    {
        this.mode = trackMode;
        this.listeners = new ArrayList<>();
    }

    //--------------
    //Event handlers
    //--------------
    @Override
    public void onLocation(LocationFix location)
    {
        // Stored before the callback runs, so getLocation inside the callback returns this same
        // fix.
        setLocation(location);

        if (listener != null)
            listener.onLocation(getLocation());
    }

    @Override
    public void onStatusChanged(int state, long time)
    {
    }

    //-----------------------
    //Clears the stored fixes
    //-----------------------
    public final void clearListeners()
    {
        listeners.clear();
    }

    //----------------------------------------
    //Stop tracking events from location source
    //----------------------------------------
    public void stop()
    {
        // Any Throwable, including a failing provider stop, is only logged. If an earlier step
        // throws, the list and the callback stay as they were.
        try
        {
            GpsLocationProvider.removeListener(this);
            LocationProvider.getCurrent().stop();
            clearListeners();
            listener = null;
        }
        catch (Throwable ex)
        {
            DebugLog.print("AR::stop:lm caught: " + ex.toString());
        }
    }

    //-----------------------------
    // Last received location
    //-----------------------------
    public final LocationFix getLocation()
    {
        return this.lastLocation;
    }

    //-----------------------------
    // Stores the last location
    //-----------------------------
    public final void setLocation(LocationFix newLocation)
    {
        this.lastLocation = newLocation;
    }

    //-------------------------
    // Set the update listener
    //-------------------------
    public void setListener(LocationCallback newListener)
    {
        this.listener = newListener;
    }

    //-----------------------------
    //Start tracking event from location source
    //-----------------------------
    public void start()
    {
        ((GpsLocationProvider)LocationProvider.getCurrent()).setMode(mode);

        // Polling gives the callback a fix right away instead of waiting for the first live
        // update. pollFix returns null when there is neither a recent GPS fix nor a network fix.
        LocationFix loc = LocationProvider.getCurrent().pollFix();

        if(loc != null)
        {
            setLocation(loc);

            if (listener != null)
                listener.onLocation(getLocation());
        }

        // Registered last. The provider holds only a weak reference, so the caller must keep this
        // tracker referenced.
        GpsLocationProvider.addListener(this);
    }

    public void pause()
    {
        // Unlike stop, pause keeps the callback, so a later start resumes delivery to it.
        LocationFix loc = LocationProvider.getCurrent().pollFix();

        if(loc != null)
        {
            setLocation(loc);

            if (listener != null)
                listener.onLocation(getLocation());
        }

        GpsLocationProvider.removeListener(this);
        LocationProvider.getCurrent().stop();
    }
}
