package geo.fix;

import app.config.Config;
import app.track.filter.FixFilter;
import app.geo.navigation.Geodesy;
import app.geo.GeodeticUtil;
import app.geo.magnetic.MagneticModel;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Base class for classes that supply location updates.
 */
public abstract class LocationProvider {
    public int state;
    public Vector filters;

    public static Object LOCK = new Object();

    public LocationProvider() {
        state = 0;
        filters = new Vector();
    }

    /**
     * List of all providers.
     */
    public static Vector providers = new Vector();

    /* Active provider */
    public static LocationProvider current = null;

    /* Should events be suppressed */
    public static boolean suppressed = false;

    /**
     * List of all event listeners.
     */
    public static Vector listeners = new Vector();
    /**
     * List of pending listeners to receive the next location event.
     */
    public static Vector pendingListeners = new Vector();

    // Start grabbing fixes
    public abstract void start();

    // Stop grabbing fixes
    public abstract void stop();

    // Poll next fix
    public abstract LocationFix pollFix();

    // Active fix status
    public FixStatus gpsStatus;
    public long statusTime;

    /**
     * Adds a filter for fixes.
     * @param filter the filter to add
     */
    public void addFilter(FixFilter filter) {
        filters.addElement(filter);
    }

    public FixStatus getGpsStatus() {
        return gpsStatus;
    }

    public LocationFix lastFix = null;
    public Geodesy cache = null;

    /**
     * Runs one fix through the altitude quirk and the filter bank, refreshes the magnetic
     * declination, then hands the fix to listeners. desiredState is applied only if the filters
     * pass the fix. A filter rejection sets state -2, and an IGNORED result returns with no
     * notification. Any Throwable is caught, so a failure ends processing of this fix without
     * reaching the caller.
     */
    public void processFix(LocationFix fix, int desiredState) {
        try {
            if (Config.DeviceQuirks.invertAltitude.getBoolean()) {
                // Changes the caller's fix object itself, before any filter sees it.
                fix.setAltitude(fix.getAltitude() * -1);
            }

            lastFix = fix;

            // Check if filter-bank requests fix to be dropped
            // State is only updated if the filters pass the fix
            if (fix != LocationFix.REJECTED) {
                // Each filter receives the previous filter's output, so the order of addFilter
                // calls is the processing order; the chain stops at the first REJECTED or IGNORED.
                for (int i = 0; i < filters.size(); i++) {
                    lastFix = ((FixFilter)filters.elementAt(i)).filter(lastFix);
                    if (lastFix == LocationFix.REJECTED || lastFix == LocationFix.IGNORED)
                        break;
                }

                if (lastFix == LocationFix.REJECTED) {
                    // State for a fix rejected by a filter
                    setState(-2);
                    return;
                } else if (lastFix == LocationFix.IGNORED) {
                    return;
                }

                // Reached only by a fix that passed every filter.
                setState(desiredState);

                // Recompute the magnetic declination when the fix moved far enough
                // or the altitude changed by more than 600
                if (cache == null
                    || GeodeticUtil.distanceRounded(cache.getLocation(), lastFix) > 32000
                    || Math.abs(cache.getLocation().getAltitude() - lastFix.getAltitude()) > 600) {
                    // The cache keeps the fix at which the declination was last computed, so the
                    // checks above measure from that point, not from the previous fix.
                    this.cache = Geodesy.getInstance();
                    this.cache.setLocation(lastFix);

                    MagneticModel mm = new MagneticModel();
                    double epoch = mm.toDecimalYear(lastFix.getTimestamp());
                    double magvar = mm.getDeclination(lastFix.getLatitude(),
                            lastFix.getLongitude(),
                            epoch,
                            lastFix.getAltitude());
                    // Stored times ten and truncated toward zero: 3.47 becomes 34, -3.47 becomes
                    // -34.
                    Config.magneticDeclination.setLong((long)(magvar * 10));
                }

                if (lastFix.getSpeed() > 0) {
                } else if (lastFix.getSpeed() == 0) {
                }
            } else {
                // A rejected fix skips the filters
                setState(desiredState);
            }

            lastFix.copyFrom(fix);

            // Notify others of the fix
            notifyLocation(lastFix, this);
        } catch (Throwable e) {
        }
    }

    /**
     * Notifies only on a real change, and resets statusTime to 0 before listeners read it.
     */
    public void setState(int newState) {
        if (newState != state ) {
            state = newState;
            statusTime = 0;
            notifyStatus(state, this);
        }
    }

    public void resetFilters(boolean forceReset) {
        // Does nothing unless forceReset is true.
        if (forceReset) {
            for (int i = 0; i < filters.size(); i++)
                ((FixFilter)filters.elementAt(i)).reset();
        }
    }

    /**
     * Adds a listener to receive location updates.
     * @param listener the listener
     */
    public static synchronized void addListener(FixListener listener) {
        if (!hasListener(listener)) {
            // Held through a weak reference, so a listener that nothing else references is dropped
            // by a later purge; callers must keep their own reference to stay registered.
            listeners.addElement(new WeakReference(listener));
        }

        purgeListeners();
    }

    /**
     * Registers a provider.
     * @param lp the provider
     */
    public static synchronized void addProvider(LocationProvider lp) {
        if (!hasProvider(lp)) {
            providers.addElement(lp);
        }
    }

    public static void purgeListeners() {
        // Purge all lost WeakReference listeners
        for (int i = 0; i < pendingListeners.size(); i++) {
            // The index steps back after each removal so the element that slid into slot i is
            // checked too.
            if (((WeakReference)pendingListeners.elementAt(i)).get() == null) {
                pendingListeners.removeElementAt(i);
                i--;
            }
        }

        for (int i = 0; i < listeners.size(); i++) {
            if (((WeakReference)listeners.elementAt(i)).get() == null) {
                listeners.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Check if a listener has been added
     * @param listener the listener
     * @return true if the listener has been added
     */
    public static boolean hasListener(FixListener listener) {
        boolean result = false;
        for (int i = 0; i < listeners.size(); i++) {
            // Matches by identity, not by equals.
            if (listener == ((WeakReference)listeners.elementAt(i)).get()) {
                result = true;
                break;
            }
        }

        purgeListeners();
        return result;
    }

    /**
     * Check if a provider has been added.
     * @param provider the provider
     * @return true if the provider has been added
     */
    public static synchronized boolean hasProvider(LocationProvider provider) {
        // Vector.contains matches providers with equals.
        return providers.contains(provider);
    }

    public static void notifyStatus(int state, LocationProvider source) {
        // Only the current provider's status reaches listeners; other providers change their own
        // state without notifying anyone.
        if (source != current)
            return;

        Object[] snapshot;
        synchronized (LocationProvider.class) {
            snapshot = new Object[listeners.size()];
            listeners.copyInto(snapshot);
        }

        // Notify of a status update
        for (int i = 0; i < snapshot.length; i++) {
            try {
                FixListener fixListener = (FixListener)((WeakReference)snapshot[i]).get();
                if (fixListener != null) {
                    fixListener.onStatusChanged(state, source.statusTime);
                } else {
                    synchronized (LocationProvider.class) {
                        listeners.removeElement(snapshot[i]);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only fixes from the current provider go out. The suppressed flag holds back regular
     * listeners but not pending ones.
     */
    public static void notifyLocation(LocationFix fix, LocationProvider source) {
        if (source != current)
            return;

        Object[] snapshot;
        synchronized (LocationProvider.class) {
            snapshot = new Object[listeners.size()];
            listeners.copyInto(snapshot);
        }

        for (int i = 0; i < snapshot.length; i++) {
            // Each listener is called inside its own try, so one that throws does not stop
            // delivery to the rest.
            try {
                FixListener fixListener = (FixListener)((WeakReference)snapshot[i]).get();
                if (fixListener != null) {
                    if (!suppressed) {
                        fixListener.onLocation(fix);
                    }
                } else {
                    synchronized (LocationProvider.class) {
                        listeners.removeElement(snapshot[i]);
                    }
                }
            } catch (Exception e) {
            }
        }

        // Pending listeners get only fixes that were not rejected
        if (fix != LocationFix.REJECTED) {
            // Pending listeners are one-shot: the list is emptied after any non-rejected fix,
            // including entries whose reference was already gone.
            synchronized (LOCK) {
                // Notify pending listeners, then clear them
                for (int i = 0; i < pendingListeners.size(); i++) {
                    try {
                        FixListener fixListener = (FixListener)((WeakReference)pendingListeners.elementAt(i)).get();
                        if (fixListener != null) {
                            fixListener.onLocation(fix);
                        }
                    } catch (Exception e) {
                    }
                }
                pendingListeners.removeAllElements();
            }
        }
    }

    /**
     * Gets the active provider.
     * @return the current location provider
     */
    public static synchronized LocationProvider getCurrent() {
        return current;
    }

    /**
     * Starts a location provider and makes it the current one.
     * @param provider the provider to select
     */
    public static synchronized void activate(LocationProvider provider) {
        if (provider != null) {
            // start() runs before the provider is made current, so fixes it produces during
            // start() reach no listeners unless it was already current.
            provider.start();

            // Register the provider if it isn't already
            LocationProvider.addProvider(provider);
            LocationProvider.setCurrent(provider);
        }
    }

    /**
     * Removes a listener.
     * @param listener the listener to remove
     */
    public static synchronized void removeListener(FixListener listener) {
        // Removes every entry that refers to this listener, not just the first.
        for (int i = 0; i < listeners.size(); i++) {
            FixListener l = (FixListener)((WeakReference)listeners.elementAt(i)).get();
            if (l == listener) {
                listeners.removeElementAt(i);
                i--;
            }
        }

        purgeListeners();
    }

    public static synchronized void setCurrent(LocationProvider newCurrent) {
        current = newCurrent;
    }
}
