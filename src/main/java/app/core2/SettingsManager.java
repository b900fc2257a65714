/*
 * Persists app settings in Android SharedPreferences through static getter and setter pairs: each
 * one opens a store, then either reads a key with a fallback or writes it through an editor and
 * calls commit or apply. There are two stores. The default preference file holds device-wide
 * values such as the selected user name, passwords, server address, sync options and
 * server-supplied links. Most other values go into a private file named after the lowercased name
 * that getUserName returns. Nearly every per-user method calls getUserName afresh, so setUserName
 * switches which file all later calls read and write. Some values are kept as JSON text or
 * delimited lists and parsed on read, and the passwords pass through KeystoreCipher on API 23 and
 * above.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.formula.ServerConfig;
import app.formula.ZeroConfManager;
import app.geo.GeodeticUtil;
import app.tree.manager.GeoPoint;
import app.util.Logger;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Holds no fields or instances; all state lives in SharedPreferences, so calls share data only
 * through what has been written to the store.
 */
public class SettingsManager {

	/**
	 * Reads from the current user's file; an unset key yields an empty string rather than null, so
	 * callers never receive null here.
	 */
	public static String getReportUrl(Context context) {
		String url = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("report_url", null);
		if(url == null) {
			return "";
		}else {
			return url;
		}
	}
	
	/**
	 * Writing null removes the key, which the platform treats as a removal, and getReportUrl then
	 * returns an empty string; commit writes synchronously before returning.
	 */
	public static void setReportUrl(Context context, String reportUrl) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("report_url", reportUrl);
		prefEdit.commit();
	}
	
	/**
	 * Same null-to-empty rule as getReportUrl, applied to the domain_url key.
	 */
	public static String getDomainUrl(Context context) {
		String url = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("domain_url", null);
		if(url == null) {
			return "";
		}else {
			return url;
		}
	}
	
	/**
	 * Stored in the current user's file, so switching users with setUserName gives each user a
	 * separate domain URL.
	 */
	public static void setDomainUrl(Context context, String domainUrl) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("domain_url", domainUrl);
		prefEdit.commit();
	}
	
	/**
	 * Only a stored "Y" in either letter case counts as true; a missing key or any other text such
	 * as "N" or "yes" gives false.
	 */
	public static boolean isSendDeviceLogFile(Context context) {
		String sendLog = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("send_device_log_file", null);
		if (sendLog == null) {
			return false;
		} else {
			if (sendLog.equalsIgnoreCase("Y")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Takes the flag as text rather than a boolean; store "Y" to enable it, since
	 * isSendDeviceLogFile compares case-insensitively against exactly that letter.
	 */
	public static void setSendDeviceLogFile(Context context, String sendLog) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("send_device_log_file", sendLog);
		prefEdit.commit();
	}
	
	/**
	 * An empty string means no path; clearGeoPath writes that same empty string, so a cleared path
	 * and one never set read back alike.
	 */
	public static String getGeoPath(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("geo_path", "");
	}
	
	/**
	 * Path comes before context here, while several other setters take the context first.
	 */
	public static void setGeoPath(String path, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("geo_path", path);
		prefEdit.commit();
	}
	
	public static void clearGeoPath(Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("geo_path", "");
		prefEdit.commit();
	}
	
	/**
	 * Performs the same write as setGeoPath but first logs the value at level 1 under the tag
	 * Settings Manager.
	 */
	public static void setGeoPathLogged(String path, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		Logger.log(1, "Settings Manager", "path value is " + path);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("geo_path", path);
		prefEdit.commit();
	}
	
	/**
	 * Empty when unset; the per-dataset flag keys in the default file and getGeodbPath are built
	 * from this value.
	 */
	public static String getUserId(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("user_id", "");
	}
	
	/**
	 * Writes to the current user's file, so the id must be set after setUserName selects that user
	 * or it lands in the previous user's file.
	 */
	public static void setUserId(String userId, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("user_id", userId);
		prefEdit.commit();
	}
	
	/**
	 * Kept in the default file as an int, unlike getApplicationVersion, which stores a string in a
	 * named user's file; 0 when unset.
	 */
	public static int getAppVersion(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("app_version", 0);
	}

	/**
	 * Shared by every user on the device because it goes to the default file.
	 */
	public static void setAppVersion(int appVersion, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("app_version", appVersion);
		prefEdit.commit();
	}
	
	/**
	 * Takes the user explicitly instead of calling getUserName, so it can read any user's file;
	 * user must be non-null because it is lowercased.
	 */
	public static String getApplicationVersion(String user, Context context) {
		return context.getSharedPreferences(user.toLowerCase(), Context.MODE_PRIVATE).getString("application_version", "");
	}

	public static void setApplicationVersion(String user, String appVersion, Context context) {
		SharedPreferences pref = context.getSharedPreferences(user.toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("application_version", appVersion);
		prefEdit.commit();
	}
	
	public static void setSchemaVersion(int schemaVersion, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("schema_version", schemaVersion);
		prefEdit.commit();
	}
	
	/**
	 * The key is "MAP_TYPE" followed directly by layoutId, with no separator; "12" gives
	 * "MAP_TYPE12". getMapType returns -1 when the key is unset.
	 */
	public static void setMapType(Context context, String layoutId, int mapType){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("MAP_TYPE"+layoutId, mapType);
		// apply queues the disk write and returns at once; the new value is already visible in
		// memory to getMapType.
		prefEdit.apply();
	}
	
	public static int getMapType(Context context, String layoutId){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getInt("MAP_TYPE"+layoutId, -1);
	}
	
	/**
	 * The key is "MAP_TYPE_basemapName_" + layoutId. getBasemapName returns "" when it is
	 * unset.
	 */
	public static void setBasemapName(Context context, String layoutId, String basemapName){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("MAP_TYPE_basemapName_"+layoutId, basemapName);
		prefEdit.apply();
	}
	
	public static String getBasemapName(Context context, String layoutId){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("MAP_TYPE_basemapName_"+layoutId,"");
	}
	
	/**
	 * False until setDbLoaded(true) runs for the current user; each user file carries its own
	 * flag.
	 */
	public static boolean isDbLoaded(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getBoolean("is_db_loaded", false);
	}
	
	/**
	 * Commit writes before returning, so a following isDbLoaded on the same user sees the new
	 * value.
	 */
	public static void setDbLoaded(boolean isDbLoaded, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("is_db_loaded", isDbLoaded);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to 10000 when no extent is saved, whereas getLastExtentEnvelope reads the same key
	 * with a -1 fallback; the stored float is widened to double.
	 */
	public static double getLastExtentHeight(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getFloat("LAST_EXTENT_HEIGHT", 10000);
	}
	
	/**
	 * Same default and float widening as getLastExtentHeight, for the width key written by
	 * saveExtent.
	 */
	public static double getLastExtentWidth(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getFloat("LAST_EXTENT_WIDTH", 10000);
	}
	
	/**
	 * Sets both the old and current coordinates and the current accuracy to -1, the value the
	 * readers treat as unset. Afterwards getSavedLocation returns null and getOldLocation returns
	 * {-1, -1}. The oldacc key written by saveOldLocation is left as it was.
	 */
	public static void resetLocation(Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putFloat("oldlat", -1);
		prefEdit.putFloat("oldlon", -1);
		prefEdit.putFloat("latitude", -1);
		prefEdit.putFloat("longitude", -1);
		prefEdit.putFloat("accuracy", -1);
		prefEdit.commit();
	}
	
	/**
	 * Returns {lat, lon}; each element is -1 when never saved or after resetLocation.
	 */
	public static double[] getOldLocation(Context context) {
		SharedPreferences settings = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		double lat = settings.getFloat("oldlat", -1);
		double lon = settings.getFloat("oldlon", -1);
		return new double[] {lat, lon};
	}
	
	/**
	 * Casting to float keeps about seven significant digits, so a longitude of -122.4194155 comes
	 * back near -122.41942. The same loss applies to every coordinate this class stores as float.
	 */
	public static void saveOldLocation(double lat, double lon, double acc, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putFloat("oldlat", (float) lat);
		prefEdit.putFloat("oldlon", (float) lon);
		prefEdit.putFloat("oldacc", (float) acc);
		prefEdit.commit();
	}


	/**
	 * set the units in which the distance to the user is displayed 
	 * @param distanceUnits
	 * @param context
	 */
	public static void setDisplayUnits(String distanceUnits, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("display_units", distanceUnits);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to the feet string resource. toDisplayDistance and formatDistance compare against
	 * the same feet and meters resources, ignoring case, so any other stored text falls through to
	 * their fallback branches.
	 */
	public static String getDisplayUnits(Context context){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("display_units", context.getString(R.string.feet));
	}
	
	/**
	 * Kept separately from display_units, so linear and display units can differ.
	 */
	public static void setLinearUnits(String distanceUnits, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("linear_units", distanceUnits);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to the same feet resource as getDisplayUnits.
	 */
	public static String getLinearUnits(Context context){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("linear_units", context.getString(R.string.feet));
	}
	
	public static void setAreaUnits(String areaUnits, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("area_units", areaUnits);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to the acres string resource when no area unit is stored.
	 */
	public static String getAreaUnits(Context context){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("area_units", context.getString(R.string.acres));
	}

	/**
	 * Returns Guest when no user is set, so before any login the per-user methods use a file named
	 * guest. Names that differ only in case share one file, because callers lowercase the result.
	 */
	public static String getUserName(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", "Guest");
	}
	
	/**
	 * Records the name in the known-user list before making it current; once the commit runs,
	 * every per-user method addresses the new user's file.
	 */
	public static void setUserName(String userName, Context context){
		//Add to users list
		addUserName(userName, context);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("user_name", userName);
		prefEdit.commit();
	}
	
	/**
	 * On API 23 and above the stored text goes through KeystoreCipher.decrypt, matching
	 * setPassword; below that it is returned exactly as stored.
	 */
	public static String getPassword(Context context){
		String password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			password = KeystoreCipher.getInstance().decrypt(password);
		}
		return password;
	}
	
	/**
	 * On API 23 (M) and above the password is encrypted with KeystoreCipher before storing, as in
	 * savePasswordText.
	 */
	public static void setPassword(String password, Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			password = KeystoreCipher.getInstance().encrypt(password);
		}
		// Kept in the default file, not a per-user file, so only one password exists on the device
		// at a time.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("password", password);
		prefEdit.commit();
	}

	public static void setUserDomain(String userDomain, Context context){
		SharedPreferences pref = context.getSharedPreferences(userDomain.toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("user_domain", userDomain);
		prefEdit.commit();
	}
	
	/**
	 * Writes to the current user's file; getRegionName falls back to the tap_to_choose resource
	 * until this is called.
	 */
	public static void setRegionName(String regionName, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("region_name", regionName);
		prefEdit.commit();
	}

	/**
	 * Wraps the stored comma list in commas and searches for the lowercased name framed the same
	 * way, so only whole names match, never prefixes. With the list "alice,bob", adding "Al"
	 * searches ",alice,bob," for ",al,", finds nothing and appends, giving "alice,bob,al". Adding
	 * "BOB" finds ",bob," and writes nothing. An empty list is replaced by the name alone.
	 */
	public static void addUserName(String userName, Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUserNameListWithCommas = "";
		if (!settings.getString("user_name_list", "").equals("")) {
			currentUserNameListWithCommas = settings.getString("user_name_list", "");
			currentUserNameListWithCommas = "," + currentUserNameListWithCommas + ",";			
		}
		//if the new user name is not already in the list, add it
		if (!currentUserNameListWithCommas.toLowerCase().contains("," + userName.toLowerCase() + ",")) {
			SharedPreferences.Editor prefEdit = settings.edit();
			if (currentUserNameListWithCommas.equals("")) {
				prefEdit.putString("user_name_list", userName.toLowerCase());
			} else {
				// Reads the stored list again and lowercases it, so the whole list stays lowercase
				// after the append.
				prefEdit.putString("user_name_list", settings.getString("user_name_list", "").toLowerCase() + "," + userName.toLowerCase());
			}
			prefEdit.commit();
		}
	}
	
	/**
	 * Returns the comma-separated lowercase list built by addUserName, or an empty string when no
	 * user was ever added.
	 */
	public static String getUserNameList(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("user_name_list", "");
	}
	
	/**
	 * Always drops the stored list. Unless isEmptyList is true or the current name is exactly
	 * "Guest" (case-sensitive), the list is rebuilt to hold only the current user's lowercased
	 * name. The write uses apply.
	 */
	public static void setUserNameList(Context context, boolean isEmptyList) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.remove("user_name_list");
		
		if(!isEmptyList && !getUserName(context).equals("Guest"))
			prefEdit.putString("user_name_list", getUserName(context).toLowerCase());
		prefEdit.apply();
	}
	
	/**
	 * False for a user whose file has no entry.
	 */
	public static boolean isUserLogged(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getBoolean("user_logged", false);
	}
	
	public static void setUserLogged(boolean userLogged, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("user_logged", userLogged);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to true, so a user file with no entry counts as a real user rather than a demo.
	 */
	public static boolean isTrueForUserFalseForDemo(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getBoolean("true_for_user_false_for_demo", true);
	}
	
	public static void setTrueForUserFalseForDemo(boolean userOrDemo, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("true_for_user_false_for_demo", userOrDemo);
		prefEdit.commit();
	}

	/**
	 * Kept in the default file and false when unset, so it applies to all users until changed.
	 */
	public static boolean isWifiOnly(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
	}

	public static void setWifiOnly(boolean wifiOnly, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("wifi_only", wifiOnly);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean isOfflineSend(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("offline_send", true);
	}
	
	public static void setOfflineSend(boolean offlineSend, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("offline_send", offlineSend);
		prefEdit.commit();
		// ZeroConfManager is notified with the new flag only after the commit has stored it.
		ZeroConfManager.getInstance(context).onNetworkChange(offlineSend);
	}
	
	/**
	 * Falls back to the trimmed settings_server_name resource only when the key is absent; a
	 * stored value is returned untrimmed, even if it is empty.
	 */
	public static String getServerName(Context context) {
		String serverName =  PreferenceManager.getDefaultSharedPreferences(context).getString("server_name", null);
		if(serverName == null)
			serverName = context.getString(R.string.settings_server_name).trim();
		return serverName;
	}
	
	public static void setServerName(Context context, String serverName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("server_name", serverName);
		prefEdit.commit();
	}
	
	/**
	 * Trims the stored or default path and makes sure it starts with a slash. A stored "api/v2 "
	 * becomes "/api/v2", "/api" comes back unchanged, and an empty path becomes "/".
	 */
	public static String getServerPath(Context context) {
		String serverPath = PreferenceManager.getDefaultSharedPreferences(context).getString("server_path", null);
		if(serverPath == null)
			serverPath = context.getString(R.string.settings_server_path).trim();
		else
			serverPath = serverPath.trim();
		if(!serverPath.startsWith("/"))
			serverPath = "/" + serverPath;
		return serverPath;
	}
	
	/**
	 * Adds a leading slash before storing, so "api" is saved as "/api"; serverPath must be
	 * non-null because startsWith is called on it.
	 */
	public static void setServerPath(Context context, String serverPath) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		if(!serverPath.startsWith("/"))
			serverPath = "/" + serverPath;
		prefEdit.putString("server_path", serverPath);
		prefEdit.commit();
	}

	/**
	 * Writes the same three keys as saveLocationFix(double, double, double, Context), which
	 * getSavedLocation and getSavedLocationValues read.
	 */
	public static void saveLastLocation(double lat, double lon, double acc, Context context) {
	    SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefEdit = pref.edit();
	    prefEdit.putFloat("latitude", (float) lat);
	    prefEdit.putFloat("longitude", (float) lon);
	    prefEdit.putFloat("accuracy", (float) acc);
	    prefEdit.commit();
	}
	/**
	 * Each value is narrowed to float; the -1 read-back marks an unset value.
	 */
	public static void saveLocationFix(double lat, double lon, double acc, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putFloat("latitude", (float) lat);
		prefEdit.putFloat("longitude", (float) lon);
		prefEdit.putFloat("accuracy", (float) acc);
		prefEdit.commit();
	}

	/**
	 * Passes the GeoPoint's altitude as the accuracy argument, the counterpart of
	 * getSavedLocation, which puts the stored accuracy into setAltitude; location must be
	 * non-null.
	 */
	public static void saveLocationFix(GeoPoint location, Context context) {
		saveLocationFix(location.getLatitude(), location.getLongitude(), location.getAltitude(), context);
	}

	/**
	 * Returns {lat, lon, acc} with -1 for each unset value, and has no null check like the one in
	 * getSavedLocation.
	 */
	public static double[] getSavedLocationValues(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		double lat = sp.getFloat("latitude", -1);
		double lon = sp.getFloat("longitude", -1);
		double acc = sp.getFloat("accuracy", -1);
		return new double[] {lat, lon, acc};
	}
	
	/**
	 * Returns a GeoPoint location corresponding to the last recorded location fix.
	 * @return a GeoPoint with a timestamp of 0 and double equivalents of lat/long and accuracy,
	 * or null if no location is stored
	 */
	public static GeoPoint getSavedLocation(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		double lat = sp.getFloat("latitude", -1);
		double lon = sp.getFloat("longitude", -1);
		double acc = sp.getFloat("accuracy", -1);
		GeoPoint location = null;
		// Both coordinates must differ from -1, so a fix whose latitude or longitude is exactly -1
		// reads back as no location.
		if (lat != -1 && lon != -1) {
			location = new GeoPoint();
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAltitude(acc);
			// The timestamp is fixed at 0 because no fix time is stored.
			location.setTimestamp(0L);
		}
		return location;
	}
	
	/**
	 * Returns the stored float widened to double, or 4.572 when unset; setUpdateDistance narrows
	 * to float on the way in.
	 */
	public static double getUpdateDistance(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getFloat("update_distance", 4.572f);
	}
	
	public static void setUpdateDistance(double updateDistance, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putFloat("update_distance", (float) updateDistance);
		prefEdit.commit();
	}
	
	/**
	 * Kept in the default file, so one acceptance covers every user on the device.
	 */
	public static boolean isEulaAccepted(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eula_accept", false);
	}

	public static void setEulaAccepted(boolean eulaAccepted, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("eula_accept", eulaAccepted);
		prefEdit.commit();
	}
	
 	/**
 	 * Falls back to the theme_light string resource when the user has chosen nothing.
 	 */
 	public static String getTheme(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("theme", context.getString(R.string.theme_light));
	}
	
	public static void setTheme(String theme, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("theme", theme);
		prefEdit.commit();
		// Logs the theme change to analytics after the commit; the event fires even if the new
		// theme equals the old one.
		AnalyticsEvents.logThemeChange(context, theme);
	}

	public static String getImportMode(Context context) {
		// Falls back to the camera_scan string resource.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("import_mode", context.getString(R.string.camera_scan));
	}
	
	public static void setImportMode(String mode, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("import_mode", mode);
		// Written with apply, so the disk write finishes in the background after the method
		// returns.
		prefEdit.apply();
	}

	/**
	 * Converts through GeodeticUtil for feet and returns meters unchanged for meters. Any other
	 * stored unit gives -1, so a -1 result marks an unrecognized unit, not a distance.
	 */
	public static double toDisplayDistance(Context context, double meters) {
		String distUnits = getDisplayUnits(context);
		if (distUnits.equalsIgnoreCase(context.getString(R.string.feet))) {
			return GeodeticUtil.convert(meters, GeodeticUtil.unitMeter, GeodeticUtil.unitFoot);
		} else if (distUnits.equalsIgnoreCase(context.getString(R.string.meters))) {
			return meters;
		} else {
			return -1;
		}
	}

	/**
	 * Rounds to one decimal by scaling by ten. For 12.345 meters in meters mode,
	 * Math.round(123.45) = 123, which becomes 12.3 and is joined by a space to
	 * GeodeticUtil.unitMeter. In feet mode the value is converted first and then rounded the same
	 * way. With any other unit neither branch runs, so the unrounded meters are followed by the
	 * text null.
	 */
	public static String formatDistance(Context context, double meters) {
		String distUnits = getDisplayUnits(context);
		String units = null;
		double distance = meters;
		if (distUnits.equalsIgnoreCase(context.getString(R.string.feet))) {
			units = GeodeticUtil.unitFoot;
			distance = GeodeticUtil.convert(meters, GeodeticUtil.unitMeter, units);
			distance = Math.round(distance * 10.0) / 10.0;
		} else if (distUnits.equalsIgnoreCase(context.getString(R.string.meters))) {
			units = GeodeticUtil.unitMeter;
			distance = meters;
			distance = Math.round(distance * 10.0) / 10.0;
		}
		return (distance + " " + units);
	}
	
	public static void setWmsUrl(Context context, String wmsUrl) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("wms_url", wmsUrl);
		prefEdit.commit();
	}
	
	/**
	 * Same null-to-empty rule as getReportUrl, applied to wms_url.
	 */
	public static String getWmsUrl(Context context) {
		String url = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("wms_url", null);
		if(url == null) {
			return "";
		}else {
			return url;
		}
	}
	
	public static void setBasemapUrls(Context context, String url) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("basemap_urls", url);
		prefEdit.commit();
	}
	
	/**
	 * Returns the text exactly as saved by setBasemapUrls, or empty when unset; nothing is split
	 * or parsed here.
	 */
	public static String getBasemapUrls(Context context) {
		String url = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("basemap_urls", null);
		if(url == null) {
			return "";
		}else {
			return url;
		}
	}
	
	public static void setGetUrlsPending(Context context, boolean getUrlsPending) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("get_urls_pending", getUrlsPending);
		prefEdit.apply();
	}
	
	/**
	 * Defaults to true, so a fresh install, or a clearServerSettings call that removes the key,
	 * reports the links as still pending.
	 */
	public static boolean isGetUrlsPending(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_urls_pending", true);
	}
	
	/**
	 * Takes text; only "Y" in either case makes isBatchGetAllowed return true.
	 */
	public static void setBatchGetAllowed(Context context, String batchGetAllowed) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("batch_get_allowed_ind", batchGetAllowed);
		prefEdit.commit();
	}
	
	public static boolean isBatchGetAllowed(Context context) {
		// A missing key or any value other than "Y"/"y" reads as not allowed.
		String batchGet = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("batch_get_allowed_ind", null);
		if (batchGet == null) {
			return false;
		} else {
			if (batchGet.equalsIgnoreCase("Y")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static String getRegionName(Context context) {
		// Falls back to the tap_to_choose string resource until setRegionName stores a region.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("region_name", context.getString(R.string.tap_to_choose));
	}
	
	/**
	 * Stores null as an empty string, so after setRegisterUrl(null) getRegisterUrl returns ""
	 * rather than its resource default; only removing the key, as clearServerSettings does, brings
	 * the default back. The forums, tutorial, feedback, SSO, demo and authentication setters below
	 * follow the same rule.
	 */
	public static void setRegisterUrl(Context context, String registerUrl) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("register_url", registerUrl == null ? "" : registerUrl);
		prefEdit.apply();
	}
	
	/**
	 * Returns the register_url resource only while the key is absent.
	 */
	public static String getRegisterUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("register_url", context.getString(R.string.register_url));
	}
	
	public static void setForumsUrl(Context context, String forumsUrl) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("forums_url", forumsUrl == null ? "" : forumsUrl);
		prefEdit.apply();
	}
	
	public static String getForumsUrl(Context context) {
		// Returns the online_forums_url resource only while the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("forums_url", context.getString(R.string.online_forums_url));
	}
	
	public static void setTutorialUrl(Context context, String tutorialUrl) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("tutorial_url", tutorialUrl == null ? "" : tutorialUrl);
		prefEdit.apply();
	}
	
	public static String getTutorialUrl(Context context) {
		// Returns the tutorial_url resource only while the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tutorial_url", context.getString(R.string.tutorial_url));
	}
	
	public static void setFeedbackEmail(Context context, String feedbackEmail) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("feedback_email", feedbackEmail == null ? "" : feedbackEmail);
		prefEdit.apply();
	}
	
	public static String getFeedbackEmail(Context context) {
		// The resource default applies only while the key is absent; an empty stored value is
		// returned as empty.
		String email = PreferenceManager.getDefaultSharedPreferences(context).getString("feedback_email", context.getString(R.string.help_feedback_email_sendto));
		return email == null ? "" : email;
	}
	
	public static void setSsoClientId(Context context, String clientId) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("sso_client_id", clientId == null ? "" : clientId);
		prefEdit.apply();
	}
	
	public static String getSsoClientId(Context context) {
		// Defaults to empty; clearServerSettings removes this key along with the other
		// server-supplied values.
		String clientId = PreferenceManager.getDefaultSharedPreferences(context).getString("sso_client_id", "");
		return clientId == null ? "" : clientId;
	}
	
	public static void setSsoLoginUrl(Context context, String loginUrl) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("sso_login_url", loginUrl == null ? "" : loginUrl);
		prefEdit.apply();
	}
	
	public static String getSsoLoginUrl(Context context) {
		// Defaults to empty, and the value is reset by clearServerSettings.
		String loginUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("sso_login_url", "");
		return loginUrl == null ? "" : loginUrl;
	}
	
	/**
	 * Unlike the link setters above, this writes to the current user's file with commit and keeps
	 * null as null, which removes the key, so getPasswordChangeUrl then returns an empty string.
	 */
	public static void setPasswordChangeUrl(Context context, String passwordChangeUrl) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("password_change_url", passwordChangeUrl);
		prefEdit.commit();
	}
	
	public static String getPasswordChangeUrl(Context context) {
		String url = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("password_change_url", null);
		return url == null ? "" : url;
	}
	
	public static void setDemoUsername(Context context, String demoUsername) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("demo_username", demoUsername == null ? "" : demoUsername);
		prefEdit.apply();
	}
	
	public static String getDemoUsername(Context context) {
		// Returns the demo01 string resource while the key is absent.
		String demoUsername = PreferenceManager.getDefaultSharedPreferences(context).getString("demo_username", context.getString(R.string.demo01));
		return demoUsername == null ? "" : demoUsername;
	}
	
	public static void setDemoPassword(Context context, String demoPassword) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("demo_password", demoPassword == null ? "" : demoPassword);
		prefEdit.apply();
	}
	
	public static String getDemoPassword(Context context) {
		// Returns the monday01 string resource while the key is absent.
		String demoPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("demo_password", context.getString(R.string.monday01));
		return demoPassword == null ? "" : demoPassword;
	}
	
	public static void setAuthenticationMethod(Context context, String authenticationMethod) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("authentication_method", authenticationMethod == null ? "" : authenticationMethod);
		prefEdit.apply();
	}
	
	public static String getAuthenticationMethod(Context context) {
		// Defaults to empty, and the value is removed by clearServerSettings.
		String method = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_method", "");
		return method == null ? "" : method;
	}
	
	/**
	 * A null or empty value removes the key; otherwise the text is encrypted on API 23 and above
	 * before it is stored. Uses apply, while setPassword uses commit.
	 */
	public static void savePasswordText(String passwordTxt, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor spEditor = sp.edit();
	    if (passwordTxt == null || passwordTxt.isEmpty()) {
	        spEditor.remove("password_text");
	    } else {
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				passwordTxt = KeystoreCipher.getInstance().encrypt(passwordTxt);
			}
	        spEditor.putString("password_text", passwordTxt);
	    }
	    spEditor.apply();
	}
	
	/**
	 * Returns the decrypted form on API 23 and above.
	 */
	public static String getPasswordText(Context context) {
		return getPasswordTextValue(context, false);
	}
	
	/**
	 * With keepEncrypted true the stored text comes back untouched; with false it is decrypted on
	 * API 23 and above. Below API 23 both paths return the same stored text. An unset key gives ""
	 * before any decryption step.
	 */
	public static String getPasswordTextValue(Context context, boolean keepEncrypted) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    String txt = sp.getString("password_text", "");
	    if (keepEncrypted) {
	      return txt;
	    } else {
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				txt = KeystoreCipher.getInstance().decrypt(txt);
			}
	      return txt;
	    }
	}
	
	/**
	 * Serializes the map as one JSON object string under previous_values_map in the current user's
	 * file, replacing any earlier map as a whole.
	 */
	public static void savePreviousValuesMap(HashMap<String, String> previousValuesMap, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		JSONObject jsValues = new JSONObject(previousValuesMap);
		String jsonValues = jsValues.toString();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("previous_values_map", jsonValues);
		editor.commit();
	}
	
	/**
	 * Parses the stored JSON, or "{}" when unset, into a new map. A value that is not a JSON
	 * string, such as a number or a nested object, fails the cast and is stored as "". If the text
	 * cannot be parsed at all, the stack trace is printed and the map built so far is returned,
	 * which is empty when parsing fails at once.
	 */
	public static HashMap<String, String> getPreviousValuesMap(Context context){
		HashMap<String,String> previousValuesMap = new HashMap<String, String>();
		
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		if (prefs != null) {
			try {
				String jsonValues = prefs.getString("previous_values_map", new JSONObject().toString());
				JSONObject jsonObject = new JSONObject(jsonValues);
				   Iterator<String> keysIter = jsonObject.keys();
				   while (keysIter.hasNext()) {
					   String key = keysIter.next();
					   String value = "";
					   try {
						   value = (String) jsonObject.get(key);
					   }
					   catch (Exception e) {
						   value = "";
					   }
					   previousValuesMap.put(key, value);
				   }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return previousValuesMap;
	}

	/**
	 * Replaces the whole previous_new_map entry with the JSON form of the given map.
	 */
	public static void savePreviousNewMap(HashMap<String, String> previousNewMap, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		JSONObject jsValues = new JSONObject(previousNewMap);
		String jsonValues = jsValues.toString();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("previous_new_map", jsonValues);
		editor.commit();
	}

	/**
	 * Uses the same parsing rules as getPreviousValuesMap, applied to the previous_new_map key.
	 */
	public static HashMap<String, String> getPreviousNewMap(Context context){
		HashMap<String,String> previousNewMap = new HashMap<String, String>();

		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		if (prefs != null) {
			try {
				String jsonValues = prefs.getString("previous_new_map", new JSONObject().toString());
				JSONObject jsonObject = new JSONObject(jsonValues);
				Iterator<String> keysIter = jsonObject.keys();
				while (keysIter.hasNext()) {
					String key = keysIter.next();
					String value = "";
					try {
						value = (String) jsonObject.get(key);
					}
					catch (Exception e) {
						value = "";
					}
					previousNewMap.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return previousNewMap;
	}
	
	/**
	 * Reads any string key from the current user's file with "" as the fallback, for example a key
	 * stored by saveCustomIdKey.
	 */
	public static String getStringValue(String key, Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString(key, "");
	}
	
	public static void setMoveTreeId(Context context, long id) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putLong("move_tree_id", id);
		prefEdit.commit();
	}
	
	public static long getMoveTreeId(Context context) {
		// Returns -1 when no id has been stored.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getLong("move_tree_id", -1);
	}
	
	/**
	 * Stores under dataset + "_client", for example trees_client. clearUserData removes these
	 * entries only for names listed in custom_id_keys.
	 */
	public static void setClientId(String dataset, int clientId, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt(dataset + "_client", clientId);
		prefEdit.commit();
	}
	
	public static int getClientId(String dataset, Context context) {
		// Returns 1 for a dataset with no stored value.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getInt(dataset + "_client", 1);
	}
	
	/**
	 * Stores value under key and adds key to the semicolon-separated custom_id_keys list, which
	 * clearUserData walks to remove key, key_client and key_queued. Framing with semicolons blocks
	 * partial matches: with "a;b", key "c" gives "a;b;c" and key "b" leaves the list unchanged.
	 * The check is case-sensitive, and both writes go out in one commit.
	 */
	public static void saveCustomIdKey(String key, String value, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString(key, value);
		String existing = getCustomIdKeys(context);
		if(existing == null || existing.equals(""))
			existing = key;
		else if(!(";" + existing + ";").contains(";" + key + ";")) {
			existing = existing + ";" + key;
		}
		prefEdit.putString("custom_id_keys", existing);
		prefEdit.commit();
	}
	
	public static String getCustomIdKeys(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("custom_id_keys", "");
	}
	
	public static void setClientGlobalId(int clientId,Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("client_global_id", clientId);
		prefEdit.commit();
		
	}
	
	public static int getClientGlobalId(Context context) {
		// Returns 0 when no global id has been stored for the current user.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getInt("client_global_id", 0);
	}
	
	public static void setNextServerGlobalId(String nextServerGlobalId,Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("next_server_global_id", nextServerGlobalId);
		prefEdit.commit();
	}
	
	public static String getNextServerGlobalId(Context context) {
		// Empty when unset; clearUserData removes this key.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("next_server_global_id", "");
	}
	
	public static void setQueuedServerGlobalId(String queuedServerGlobalId,Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("queued_server_global_id", queuedServerGlobalId);
		prefEdit.commit();
	}
	
	public static String getQueuedServerGlobalId(Context context) {
		// Empty when unset; clearUserData removes this key along with next_server_global_id.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("queued_server_global_id", "");
	}
	
	public static int getDefaultServerConfigNumber(Context context) {
		// Returns 0 when no configuration has been chosen.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("default_server_config_number", 0);
	}
	
	public static void setDefaultServerConfigNumber(Context context, int number) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("default_server_config_number", number);
		prefEdit.apply();
	}

	
	/**
	 * Passes the stored JSON list, or "" when none is saved, to ServerConfig.listFromJson.
	 */
	public static ArrayList<ServerConfig> getServerConfigurations(Context context) {
		return ServerConfig.listFromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("server_configurations", ""));
	}

	/**
	 * Replaces the whole stored list with the text from ServerConfig.toJsonList, written with
	 * apply.
	 */
	public static void saveServerConfigurations(Context context, ArrayList<ServerConfig> configs) {
		String json = ServerConfig.toJsonList(configs);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("server_configurations", json);
		prefEdit.apply();
	}
	
	/**
	 * Stores under key + "_queued", the suffix clearUserData removes for every listed custom id
	 * key.
	 */
	public static void setQueuedValue(String key, String value, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString(key + "_queued", value);
		prefEdit.commit();
	}
	
	public static String getQueuedValue(String key, Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString(key + "_queued", "");
	}

	public static void setClientLockSettings(Context context, String lockSettings) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("client_lock_settings", lockSettings);
		prefEdit.commit();
	}
	
	/**
	 * Uses the same "Y"-only rule as isSendDeviceLogFile; a missing key means not locked.
	 */
	public static boolean isClientLocked(Context context) {
		String clientLock = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("client_lock_settings", null);
		if (clientLock == null) {
			return false;
		} else {
			if (clientLock.equalsIgnoreCase("Y")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Empty when no license JSON is stored for the current user.
	 */
	public static String getEsriLicenseJson(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("esri_license_json", "");
	}
	
	public static void setEsriLicenseJson(String json, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("esri_license_json", json);
		prefEdit.commit();
	}
	
	public static String getEsriUsername(Context context) {
		// Returns null, not empty, when no credentials are stored.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("esri_username", null);
	}
	
	/**
	 * Decrypts on API 23 and above, matching saveEsriCredentials; the stored value is null when no
	 * credentials are saved.
	 */
	public static String getEsriPassword(Context context) {
		String password = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("esri_password", null);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			password = KeystoreCipher.getInstance().decrypt(password);
		}
		return password;
	}
	
	/**
	 * A null or empty username clears both keys instead of saving, whatever the password.
	 * Otherwise the password is encrypted on API 23 and above, and both keys are written together
	 * with apply.
	 */
	public static void saveEsriCredentials(Context context, String username, String password) {
		if(username == null || username.equals("")) {
			clearEsriCredentials(context);
			return;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			password = KeystoreCipher.getInstance().encrypt(password);
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).edit();
		editor.putString("esri_username", username);
		editor.putString("esri_password", password);
		editor.apply();
	}

	/**
	 * Removes the user name and password in the same apply, so the two are never left
	 * half-cleared.
	 */
	public static void clearEsriCredentials(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).edit();
		editor.remove("esri_username");
		editor.remove("esri_password");
		editor.apply();
	}
	
	/**
	 * Returns null when no feature credentials are stored.
	 */
	public static String getEsriFeatureUsername(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("esri_feature_username", null);
	}
	
	/**
	 * Decrypts on API 23 and above, matching saveFeatureCredentials.
	 */
	public static String getEsriFeaturePassword(Context context) {
		String password = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("esri_feature_password", null);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			password = KeystoreCipher.getInstance().decrypt(password);
		}
		return password;
	}

	/**
	 * Same rule as saveEsriCredentials but on the esri_feature keys, so this pair can be saved or
	 * cleared without touching the other.
	 */
	public static void saveFeatureCredentials(Context context, String username, String password) {
		if(username == null || username.equals("")) {
			clearEsriFeatureCredentials(context);
			return;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			password = KeystoreCipher.getInstance().encrypt(password);
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).edit();
		editor.putString("esri_feature_username", username);
		editor.putString("esri_feature_password", password);
		editor.apply();
	}

	public static void clearEsriFeatureCredentials(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).edit();
		editor.remove("esri_feature_username");
		editor.remove("esri_feature_password");
		editor.apply();
	}
	
	/**
	 * Stores tempPoint's spatial reference WKID along with its x and y and the height and width,
	 * all narrowed to float; tempPoint must carry a spatial reference. getLastExtentEnvelope
	 * rebuilds an envelope from these keys.
	 */
	public static void saveExtent(Point tempPoint, double height, double width, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("WKID", tempPoint.getSpatialReference().getWkid());
		prefEdit.putFloat("LAST_EXTENT_X", (float) tempPoint.getX());
		prefEdit.putFloat("LAST_EXTENT_Y", (float) tempPoint.getY());
		prefEdit.putFloat("LAST_EXTENT_HEIGHT", (float) height);
		prefEdit.putFloat("LAST_EXTENT_WIDTH", (float) width);
		prefEdit.commit();
	}

	/**
	 * Returns null only when both x and y equal the -1 fallback, so an extent centred exactly at
	 * (-1, -1) reads back as absent. Without a saved WKID, 3857 is used. The Envelope is built
	 * around the saved point with width before height, the reverse of saveExtent's parameter
	 * order.
	 */
	public static Envelope getLastExtentEnvelope(Context context) {
		Envelope pe;
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		int wkid = pref.getInt("WKID", 3857);
		double x = pref.getFloat("LAST_EXTENT_X", -1);
		double y = pref.getFloat("LAST_EXTENT_Y", -1);
		double height = pref.getFloat("LAST_EXTENT_HEIGHT", -1);
		double width = pref.getFloat("LAST_EXTENT_WIDTH", -1);
		if(x == -1 && y == -1) {
			return null;
		}else {
			SpatialReference sr = SpatialReference.create(wkid);
			Point p = new Point(x, y, sr);
			pe = new Envelope(p, width, height);
		}
		return pe;
	}
	
	/**
	 * Keys are prefixed with the dataset, so each dataset keeps its own four corner values.
	 */
	public static void saveCheckoutExtent(String dataset, double xmin, double ymin, double xmax, double ymax, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putFloat(dataset + "_CHECKOUT_EXTENT_XMIN", (float) xmin);
		prefEdit.putFloat(dataset + "_CHECKOUT_EXTENT_YMIN", (float) ymin);
		prefEdit.putFloat(dataset + "_CHECKOUT_EXTENT_XMAX", (float) xmax);
		prefEdit.putFloat(dataset + "_CHECKOUT_EXTENT_YMAX", (float) ymax);
		prefEdit.commit();
	}

	/**
	 * Always builds an Envelope and never returns null. With nothing saved for the dataset, all
	 * four corners are -1. The spatial reference comes from the caller, not from the store.
	 */
	public static Envelope getCheckoutExtent(String dataset, SpatialReference sr, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		double xmin = pref.getFloat(dataset + "_CHECKOUT_EXTENT_XMIN", -1);
		double ymin = pref.getFloat(dataset + "_CHECKOUT_EXTENT_YMIN", -1);
		double xmax = pref.getFloat(dataset + "_CHECKOUT_EXTENT_XMAX", -1);
		double ymax = pref.getFloat(dataset + "_CHECKOUT_EXTENT_YMAX", -1);
		return new Envelope(xmin, ymin, xmax, ymax, sr);
	}

	/**
	 * The key combines the dataset and the current user id in the default file: dataset "parks"
	 * and user id "42" give clear_search_filter_parks_42, and with no user id the key ends in an
	 * underscore. Defaults to false.
	 */
	public static boolean isSearchFilterCleared(String dataset, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clear_search_filter_" + dataset + "_" + getUserId(context), false);
	}
	
	public static void setClearSearchFilter(boolean clearSearch, String dataset, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("clear_search_filter_" + dataset + "_" + getUserId(context), clearSearch);
		prefEdit.commit();
	}
	
	/**
	 * Uses the same dataset-and-user-id key scheme with the show_quick_tips_ prefix, and defaults
	 * to true, so tips show until turned off.
	 */
	public static boolean isQuickTipShown(String dataset, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_quick_tips_" + dataset + "_" + getUserId(context), true);
	}
	
	public static void setQuickTipShown(boolean display, String dataset, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("show_quick_tips_" + dataset + "_" + getUserId(context), display);
		prefEdit.commit();
	}

	/**
	 * Takes the user explicitly and defaults to true for a user file with no entry.
	 */
	public static boolean isUserDataCleared(String user, Context context) {
		return context.getSharedPreferences(user.toLowerCase(), Context.MODE_PRIVATE).getBoolean("is_user_data_cleared", true);
	}
	public static void setUserDataCleared(String user, boolean isUserDataCleared, Context context) {
		SharedPreferences pref = context.getSharedPreferences(user.toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("is_user_data_cleared", isUserDataCleared);
		prefEdit.commit();
	}

	/**
	 * Uses the same dataset-and-user-id key scheme with the esri_map_offline_ prefix, and defaults
	 * to false.
	 */
	public static boolean isOfflineMapEnabled(String dataset, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("esri_map_offline_" + dataset + "_" + getUserId(context), false);
	}
	
	public static void setEsriOfflineMap(boolean offlineMapEnabled, String dataset, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("esri_map_offline_" + dataset + "_" + getUserId(context), offlineMapEnabled);
		prefEdit.commit();
	}
	
	/**
	 * Stored in the current user's file; isLocationChanged reads false until this is set.
	 */
	public static void setLocationChanged(boolean locationChanged, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("location_changed", locationChanged);
		prefEdit.commit();		
	}
	
	public static boolean isLocationChanged(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getBoolean("location_changed", false);
	}
	
	/**
	 * Written to the default file, so the locked dataset is the same for every user.
	 */
	public static void setLockedDatasetId(String datasetId, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("locked_dataset_id", datasetId);
		prefEdit.commit();
		
	}

	/**
	 * Empties only the current user's file; the default file, with the user name, passwords and
	 * user list, is left as it is.
	 */
	public static void clearAllSettings(Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.clear();
		prefEdit.commit();
	}
	
	/**
	 * Removes the stored maps, the global id keys and every custom id entry from the named user's
	 * file in one commit. The custom_id_keys list is read so each listed key and its companions go
	 * too: "a;b" removes a, a_client, a_queued, b, b_client and b_queued.
	 */
	public static void clearUserData(String user, Context context) {
		SharedPreferences pref = context.getSharedPreferences(user.toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.remove("previous_values_map");
		prefEdit.remove("previous_new_map");
		prefEdit.remove("previous_inst_map");
		prefEdit.remove("unique_values_map");
		prefEdit.remove("next_server_global_id");
		prefEdit.remove("queued_server_global_id");
		prefEdit.remove("client_global_id");
		String customIdKeys = pref.getString("custom_id_keys", "");
		if(customIdKeys != null && !customIdKeys.equals("")) {
			String[] idKeys = customIdKeys.split(";");
			for(String key : idKeys) {
				prefEdit.remove(key);
				prefEdit.remove(key + "_client");
				prefEdit.remove(key + "_queued");
			}
		}
		prefEdit.remove("custom_id_keys");
		prefEdit.commit();
	}
	
	/**
	 * Runs four steps, each with its own commit. clearUserData, setLastRefDataDownloadTime and
	 * setUserDataCleared act on userName's file, while setLastOpenedLayout acts on whichever user
	 * getUserName returns, so all four touch the same file only when userName is the current user.
	 */
	public static void resetUser(String userName, Context context) {
		clearUserData(userName, context);
		setLastOpenedLayout(null, context);
		setLastRefDataDownloadTime(userName, 0, context);
		setUserDataCleared(userName, true, context);
	}
	
	/**
	 * Removes the server-supplied links and login settings from the default file, so each getter
	 * falls back to its resource or empty default and isGetUrlsPending returns true again.
	 * server_name, server_path and the server configuration list are kept.
	 */
	public static void clearServerSettings(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.remove("get_urls_pending");
		prefEdit.remove("register_url");
		prefEdit.remove("forums_url");
		prefEdit.remove("tutorial_url");
		prefEdit.remove("feedback_email");
		prefEdit.remove("demo_username");
		prefEdit.remove("demo_password");
		prefEdit.remove("authentication_method");
		prefEdit.remove("sso_login_url");
		prefEdit.remove("sso_client_id");
		prefEdit.apply();
	}
	
	/**
	 * An empty map removes the dataset's filter key; otherwise the map is stored as JSON. After
	 * the commit, the filter count and the display text are sent to analytics. filters must be
	 * non-null.
	 */
	public static void saveFilters(Context context, String dataset, HashMap<String, String> filters, String display) {
		String prefKey = "filter_" + dataset;
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		if(filters.size() == 0) {
			prefEdit.remove(prefKey);
		}else {
			prefEdit.putString(prefKey, new JSONObject(filters).toString());
		}
		prefEdit.commit();
		AnalyticsEvents.logFilter(context, filters.size(), display);
	}
	
	/**
	 * Uses the same parsing rules as getPreviousValuesMap under filter_ plus the dataset; a
	 * dataset with no saved filters gives an empty map.
	 */
	public static HashMap<String,String> getFilters(Context context, String dataset){
		String prefKey = "filter_" + dataset;
		HashMap<String,String> filters = new HashMap<String, String>();
		
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		if (prefs != null) {
			try {
				String jsonValues = prefs.getString(prefKey, new JSONObject().toString());
				JSONObject jsonObject = new JSONObject(jsonValues);
				   Iterator<String> keysIter = jsonObject.keys();
				   while (keysIter.hasNext()) {
					   String key = keysIter.next();
					   String value = "";
					   try {
						   value = (String) jsonObject.get(key);
					   }
					   catch (Exception e) {
						   value = "";
					   }
					   filters.put(key, value);
				   }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return filters;
	}
	
	public static void setDefaultFilterId(Context context, String dataset, String filterId) {
		String prefKey = "default_filter_id_" + dataset;
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString(prefKey, filterId);
		prefEdit.commit();
	}
	
	/**
	 * Empty when no default filter is stored for the dataset.
	 */
	public static String getDefaultFilterId(Context context, String dataset) {
		String prefKey = "default_filter_id_" + dataset;
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString(prefKey, "");
	}
	
	/**
	 * Null removes the dataset's overlay entry; any other text is stored as given, without
	 * checking that it is JSON.
	 */
	public static void saveSectionOverlays(Context context, String dataset, String jsonData) {
		String prefKey = "section_overlays_" + dataset;
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		if(jsonData == null) {
			prefEdit.remove(prefKey);
		}else {
			prefEdit.putString(prefKey, jsonData);
		}
		prefEdit.apply();
	}
	
	/**
	 * Returns null rather than an empty string when nothing is stored.
	 */
	public static String getSectionOverlays(Context context, String dataset){
		String prefKey = "section_overlays_" + dataset;
		
		String overlayTag = null;
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		if (prefs != null) {
			try {
				overlayTag = prefs.getString(prefKey, null);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return overlayTag;
	}
	
	/**
	 * Written to the default file, so the interval is shared by all users.
	 */
	public static void setSyncInterval(int interval, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("sync_every", interval);
		prefEdit.commit();
	}
	
	/**
	 * Defaults to 240. Only a stored 14400 is rewritten: that value returns 240, while values such
	 * as 60 or 240 come back unchanged.
	 */
	public static int getSyncInterval(Context context) {
		int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("sync_every", 240);
		if(interval != 4 * 60 * 60)
			return interval;
		else
			return 4 * 60; //4hrs are stored in minutes
	}
	
	public static boolean isSyncOnSaveOnly(Context context) {
		// Defaults to true when never set.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_on_save_only", true);
	}
	
	public static void setSyncOnSaveOnly(boolean syncOnSaveOnly, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putBoolean("sync_on_save_only", syncOnSaveOnly);
		prefEdit.commit();
	}
	
	public static void setDatasetKeepDays(int keepDays, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putInt("dataset_keep_days", keepDays);
		prefEdit.commit();
	}
	
	public static int getDatasetKeepDays(Context context) {
		// Returns 1 when no keep period is stored.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getInt("dataset_keep_days", 1);
	}
	
	/**
	 * The key geodb_path_ plus the dataset is the same key buildGeodbPath reads when dataset and
	 * dbName match.
	 */
	public static void setGeodbPathKey(Context context, String dataset, String geodbPathKey){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("geodb_path_" + dataset, geodbPathKey);
		prefEdit.commit();
	}
	
	/**
	 * Builds a candidate path from uId, dbName and the current time in milliseconds: uId "7",
	 * dbName "trees" and time 1234 give the file name 7_trees_1234.geodatabase, which goes to
	 * FileUtils.getGeoDbPath. The candidate is only the fallback; a stored geodb_path_ plus dbName
	 * wins. The candidate is not saved, so until setGeodbPathKey stores one, every call yields a
	 * new timestamped path.
	 */
	public static String buildGeodbPath(Context context, String uId, String dbName){
		String geodbPath = FileUtils.getGeoDbPath(context, uId + "_" + dbName + "_" + Calendar.getInstance().getTimeInMillis() + ".geodatabase");
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("geodb_path_" + dbName, geodbPath);
	}
	
	/**
	 * Uses the current user's id, which is empty when unset, giving a file name that starts with
	 * an underscore.
	 */
	public static String getGeodbPath(Context context, String dbName){
		return buildGeodbPath(context, getUserId(context), dbName);
	}
	
	public static String getLoginTokenForUser(Context context){
		return getLoginToken(getUserName(context), context);
	}
	
	/**
	 * Reads the named user's file and returns an empty string when no token is stored.
	 */
	public static String getLoginToken(String userName, Context context){
		return context.getSharedPreferences(userName.toLowerCase(), Context.MODE_PRIVATE).getString("login_token", "");
	}
	
	/**
	 * Takes the user explicitly, so a token can be stored before that user becomes current.
	 */
	public static void setLoginToken(String userName, String loginToken, Context context){
		SharedPreferences pref = context.getSharedPreferences(userName.toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("login_token", loginToken);
		prefEdit.commit();
	}
	
	public static void setLayoutOrgUnitId(String layoutOrgUnitId, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("layout_org_unit_id", layoutOrgUnitId);
		prefEdit.commit();
	}
	
	public static String getLayoutOrgUnitId(Context context) {
		// Empty when no org unit id is stored for the current user.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("layout_org_unit_id", "");
	}
	
	/**
	 * Writes to the named user's file while the getter reads the current user's; resetUser stores
	 * 0, the same value as the unset default.
	 */
	public static void setLastRefDataDownloadTime(String userName, long time, Context context){
		SharedPreferences pref = context.getSharedPreferences(userName.toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putLong("last_ref_data_download_time", time);
		prefEdit.commit();
	}
	
	public static long getLastRefDataDownloadTime(Context context){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getLong("last_ref_data_download_time", 0);
	}
	
	/**
	 * Null removes the key, so getLastOpenedLayout then returns null.
	 */
	public static void setLastOpenedLayout(String layout, Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		if(layout == null) {
			editor.remove("last_opened_layout");
		}else {
			editor.putString("last_opened_layout", layout);
		}
		editor.commit();
	}
	
	public static String getLastOpenedLayout(Context context) {
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("last_opened_layout", null);
	}
	
	/*
	 * Stores the photo source; choosing "always ask" removes the stored value
	 */
	public static void setPhotoSource(String source, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// source must be non-null, and the match against the always_ask resource is exact and
		// case-sensitive.
		if (source.equals(context.getString(R.string.always_ask))) {
			editor.remove("photo_source");
		}
		else {
			editor.putString("photo_source", source);
		}
		editor.apply();
	}

	/*
	 * Returns the photo source
	 * Default is no value (always ask)
	 */
	public static String getPhotoSource(Context context) {
		// Falls back to the always_ask resource, so after setPhotoSource removes the key this
		// returns that same text.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getString("photo_source", context.getString(R.string.always_ask));
	}

	public static void setPrintNewDatasets(boolean toPrint, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("print_new_datasets", toPrint);
		editor.apply();
	}

	public static boolean isPrintNewDatasets(Context context) {
		// Defaults to false when never set for the current user.
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getBoolean("print_new_datasets", false);
	}
	
	/*
	 * camera quality for capturing pictures, default 2
	 */
	public static int getCamQuality(Context context){
		return context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE).getInt("cam_quality", 2);
	}
	
	/*
	 * set cam quality
	 */
	public static void setCamQuality(int quality, Context context){
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("cam_quality", quality);
		editor.commit();
	}

	/**
	 * Uses the same parsing rules as getPreviousValuesMap, applied to the global_values_map key.
	 */
	public static HashMap<String, String> getGlobalValuesMap(Context context){
		HashMap<String,String> globVal = new HashMap<String, String>();
		
		SharedPreferences prefs = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		if (prefs != null) {
			try {
				String jsonValues = prefs.getString("global_values_map", new JSONObject().toString());
				JSONObject jsonObject = new JSONObject(jsonValues);
				   Iterator<String> keysIter = jsonObject.keys();
				   while (keysIter.hasNext()) {
					   String key = keysIter.next();
					   String value = "";
					   try {
						   value = (String) jsonObject.get(key);
					   }
					   catch (Exception e) {
						   value = "";
					   }
					   globVal.put(key, value);
				   }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return globVal;
	}

	/**
	 * Replaces the whole stored map; any key missing from globalValuesMap is gone after the
	 * commit.
	 */
	public static void setGlobalValuesMap(HashMap<String, String> globalValuesMap, Context context){
		SharedPreferences pref = context.getSharedPreferences(getUserName(context).toLowerCase(), Context.MODE_PRIVATE);
		JSONObject jsValues = new JSONObject(globalValuesMap);
		String jsonValues = jsValues.toString();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("global_values_map", jsonValues);
		editor.commit();
	}

	public static void setSslCertificateAlias(Context context, String alias) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("SSL_CERTIFICATE_ALIAS", alias);
		prefEdit.apply();
	}

	/**
	 * Returns null when no alias is stored; clearSslCertificateAlias brings back that state by
	 * removing the key.
	 */
	public static String getSslCertificateAlias(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("SSL_CERTIFICATE_ALIAS", null);
	}

	public static void clearSslCertificateAlias(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.remove("SSL_CERTIFICATE_ALIAS");
		prefEdit.apply();
	}
}
