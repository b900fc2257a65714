/*
 * Adapts Android's location manager and orientation sensor to the app's LocationProvider. start
 * must run first: it builds the three request criteria and fetches the services that setMode,
 * pollFix and the GPS checks use. setMode picks an update profile by index into minTimes,
 * minDistances and criteria, and 3 means off. Each accepted Android fix is converted by
 * toAppLocation and given a bearing. It is then pushed to the static, weakly held directListeners
 * and afterwards handed to processFix. Provider and status callbacks are mapped to numeric states
 * through setState.
 */
package app.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Vector;

import app.android.AndroidBridge;
import app.config.Config;
import app.core.AppHost;
import app.logdb.DebugLog;
import geo.fix.FixListener;
import geo.fix.FixStatus;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

public class GpsLocationProvider extends LocationProvider implements LocationListener, SensorEventListener
{
    /**
     * -99 matches no Android status, so the first onStatusChanged call always sets a state.
     */
    public int lastStatus = -99;
    public LocationManager locationManager;
    public SensorManager sensorManager;
    /**
     * Starts at 3 (off), so the first setMode to 0, 1 or 2 differs from it and registers for
     * updates.
     */
    public int mode = 3;
    public Criteria criteria[];
    /**
     * Shared by all instances and holding WeakReference entries, so a listener no longer
     * referenced elsewhere drops out during purge or dispatch.
     */
    static public Vector directListeners = new Vector();

    /**
     * Indexed by mode: mode 0 asks for 10 s and 5 m, mode 1 for 1 s and any movement, mode 2 for 1
     * s and 1 m.
     */
    public static final long minTimes[] = {10000, 1000, 1000};
    public static final float minDistances[] = {5f, 0f, 1f};

    static synchronized public void addListener(FixListener listener) 
    {
        // The add is skipped when hasListener reports the listener is already present; dead
        // references are purged either way.
        if(!hasListener(listener))
        	directListeners.addElement(new WeakReference(listener));
       
        purgeListeners();
    }

    static public void purgeListeners() 
    {
        for (int i = 0; i < directListeners.size(); i++) 
        {
            if( ( (WeakReference) directListeners.elementAt(i)).get() == null) 
            {
            	directListeners.removeElementAt(i);
                // Stepping back after a removal keeps the element that shifted into slot i from
                // being skipped.
                i--;
            }
        }
    }

    static synchronized public void removeListener(FixListener listener) 
    {
        for (int i = 0; i < directListeners.size(); i++) 
        {
            // Matches by identity, so every entry pointing to this exact object is removed.
            if( ( (FixListener) ( (WeakReference) directListeners.elementAt(i)).get()) == listener) 
            {
            	directListeners.removeElementAt(i);
                i--;
            }
        }
        purgeListeners();
    }

    @Override
    public void stop()
    {
        // Stopping means mode 3, which removes both location and sensor updates.
        setMode(3);
    }

    @Override
    public LocationFix pollFix()
    {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        LocationFix fix = null;
        if(location!=null)
        {
            long diff = System.currentTimeMillis() - location.getTime();
            DebugLog.print("Last known location time diff is: " + diff + ", lT:" + new Date(location.getTime()) + ", sT:" + new Date(System.currentTimeMillis()));
            // A GPS fix older than ten minutes (600000 ms) is ignored. For example, a fix 11
            // minutes old falls through to the network provider, whose last location is used at
            // any age.
            if(diff <= 10 * 60 * 1000)
                fix = toAppLocation(location);
        }
        if(fix == null)
        {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(location != null)
                    fix = toAppLocation(location);
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        return fix;
    }

    @Override
    public void start()
    {
        // Must come before setMode, pollFix, hasGpsProvider and isGpsEnabled, which read criteria
        // and the managers set here.
        createCriteria();
        locationManager = (LocationManager) ((AndroidBridge) AppHost.getBridge()).getContext().
                getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) ((AndroidBridge) AppHost.getBridge()).getContext().
                getSystemService(Context.SENSOR_SERVICE);
    }
    

	// Updates all listeners with the new location.
	@Override
	public void onLocationChanged(Location locAndroid) 
    {
		// Fixes reporting accuracy over 64 m never reach listeners; processFix receives REJECTED
		// with code -2 instead.
		if(locAndroid.getAccuracy() <= 64.0)
        {
			// Without compass heading, the GPS course is truncated to whole degrees. Compass
			// example: azimuth 359 with stored declination 15 gives 360.5, truncated to 360, then
			// (360 + 360) % 360 = 0. Azimuth 1 with -30 gives -2, and (-2 + 360) % 360 = 358.
			int bearing = (int) locAndroid.getBearing();
            // With compass heading on, the bearing is the status azimuth field, which
            // onSensorChanged fills from the orientation sensor's azimuth. That azimuth points to
            // magnetic north, so the declination (stored times ten by processFix) is added.
            if(Config.useCompassHeading.getBoolean() && getGpsStatus() != null)
                bearing = ((int)(getGpsStatus().getAzimuth() + Config.magneticDeclination.getLong() / 10.0) + 360) % 360;
			LocationFix m = toAppLocation(locAndroid);
            // Overwrites the course that toAppLocation copied from the GPS bearing with the
            // bearing chosen above.
            m.setBearing(bearing);
			// Dead references are removed during dispatch, and one listener throwing does not stop
			// the rest. A copy is walked, so listeners added or removed meanwhile shift no index.
			Object[] snapshot = directListeners.toArray();
			for (int i = 0; i < snapshot.length; i++) 
            {
				try
                {
					FixListener listener = (FixListener) ((WeakReference) snapshot[i]).get();
					if (listener != null)
						listener.onLocation(m);
					else 
                    {
						directListeners.removeElement(snapshot[i]);
					}
				} 
                catch (Exception e)
                {
					Log.w("LocationManager", "Error dispatching location change", e);
				}
			}
			// Direct listeners have all been notified before processFix sees the fix.
			super.processFix(m, 1);
		}
        else
        {
			super.processFix(LocationFix.REJECTED, -2);
		}
      
	}

	@Override
	public void onProviderDisabled(String provider) 
    {
        if(LocationManager.GPS_PROVIDER.equals(provider))
        {
            // Only the GPS provider matters here. Disabling it sets state -7 and raises the GPS
            // settings message flag; enabling sets state 0 and clears the flag.
            super.setState(-7);
            Config.showGpsSettingsMessage.setBoolean(true);
        }
	}

	@Override
	public void onProviderEnabled(String provider) 
    {
        if(LocationManager.GPS_PROVIDER.equals(provider))
        {
            super.setState(0);
            Config.showGpsSettingsMessage.setBoolean(false);
        }
	}

    //Use compass sensor for bearing if bearing source set to use it
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // A new status is built only when the azimuth moves more than 5 degrees. For example, 100
        // to 104 keeps the old status and 100 to 106 replaces it. The three values are the
        // orientation sensor's azimuth, pitch and roll.
        if(gpsStatus == null || Math.abs(gpsStatus.getAzimuth() - event.values[0]) > 5)
            gpsStatus = new FixStatus(event.values[0], true, event.values[1], event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
	public void onStatusChanged(String provider, int status, android.os.Bundle arg2) 
    {
		// Repeated statuses are ignored. Only AVAILABLE maps to state 1; every other status maps
		// to -2.
		if (status != lastStatus) 
        {
			lastStatus = status;
			switch (status)
            {
				case android.location.LocationProvider.OUT_OF_SERVICE:
					super.setState(-2);
					break;
				case android.location.LocationProvider.AVAILABLE:
					super.setState(1);
					break;
				case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
					super.setState(-2);
					break;
				default:
					super.setState(-2);
					break;
			}
		}
	}

    // Helper method which converts an Android location object
	// to an application object.
	public final LocationFix toAppLocation(Location locAndroid) 
    {
		double lat = locAndroid.getLatitude();
		double lon = locAndroid.getLongitude();
		int alt = (int) locAndroid.getAltitude();
		// Accuracy in metres is scaled by 1000, e.g. 12.5 m becomes 12500, both for the altitude
		// error and for the quality range.
		int alterr = (int)(locAndroid.getAccuracy() * 1000.0d);
		int laterr = 0;
		int lonerr = 0;
		// Latitude and longitude errors are zero and the satellite count is fixed at 4, whatever
		// the Android fix holds.
		int sv = 4;
		// Converts m/s to km/h, e.g. 10 m/s becomes 36.
		double spd = locAndroid.getSpeed() * 3.6;
		int cse = (int) locAndroid.getBearing();
    	    	      
		long ts = locAndroid.getTime();

        short quality = LocationFix.qualityFromRange((int) (locAndroid.getAccuracy() * 1000.0));
		// The fix time comes from Android, while the last argument is the clock time at
		// conversion.
		return LocationFix.create(lat, lon, alt, alterr, laterr, lonerr, 
				sv, spd, cse, ts, quality, locAndroid.hasSpeed(), 
				false, false, locAndroid.hasAccuracy(), 
				locAndroid.hasBearing(), System.currentTimeMillis());
	}

	public final void createCriteria()
    {
		// Index 0 is the coarse, low-power profile for mode 0. Indexes 1 and 2 are identical fine,
		// high-power profiles that require altitude and bearing.
		criteria = new Criteria[3];

		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		crit.setPowerRequirement(Criteria.POWER_LOW);
		crit.setAltitudeRequired(false);
		crit.setBearingRequired(false);

		criteria[0] = crit;

		crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setPowerRequirement(Criteria.POWER_HIGH);
		crit.setAltitudeRequired(true);
		crit.setBearingRequired(true);

		criteria[1] = crit;

		crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setPowerRequirement(Criteria.POWER_HIGH);
		crit.setAltitudeRequired(true);
		crit.setBearingRequired(true);

		criteria[2] = crit;
	}

    public boolean hasGpsProvider()
    {
        // Checks only that the device has a GPS provider; isGpsEnabled checks whether it is
        // switched on.
        return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    }

    public boolean isGpsEnabled()
    {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setMode(int mode)
    {
        // A call with the current mode does nothing, so repeated starts do not register twice.
        if(this.mode != mode){
            this.mode = mode;
            switch(this.mode){
                case 3:
                    // Mode 3 returns before the request, so criteria is never indexed with 3. Only
                    // mode 1 passes true to resetFilters.
                    super.resetFilters(false);
                    locationManager.removeUpdates(this);
                    sensorManager.unregisterListener(this);
                    return;
                case 0:
                    super.resetFilters(false);
                    break;
                case 1:
                    super.resetFilters(true);
                    break;
                case 2:
                    super.resetFilters(false);
                    break;
            }

            try{
                // On any exception updates are removed and the mode goes back to 3, so a later
                // setMode tries again. A mode outside 0–3 also ends up here.
                locationManager.requestLocationUpdates(minTimes[this.mode], minDistances[this.mode], criteria[this.mode], this, null);
                // Every active mode also registers the orientation sensor that feeds
                // onSensorChanged.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
            }catch(Exception e){
                Log.w("LocationManager", "Error requesting location updates", e);
                this.mode = 3;
                locationManager.removeUpdates(this);
                sensorManager.unregisterListener(this);
            }
        }
    }
}
