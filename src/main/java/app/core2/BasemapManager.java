/*
 * Keeps one shared manager that holds the database handle and the currently chosen basemap name.
 * downloadBasemaps hands a list of basemap names to DownloadBasemapService, and countRecords
 * counts the mobile basemaps stored for the org units in the database.
 */
package app.core2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.store2.DatabaseManager;

import com.welvavex.mobile.android.util.DownloadBasemapService;

import java.util.ArrayList;

public class BasemapManager {

	public static BasemapManager	instance	= null;

	public DatabaseManager			database	= null;
	public String					basemap		= null;

	public static synchronized BasemapManager getInstance (Context context)
	{
		// Only the first caller's context builds the instance; contexts passed on later calls are
		// ignored.
		if (null == instance)
			instance = new BasemapManager (context);

		return (instance);
	}

	public void downloadBasemaps (Context context, ArrayList<String> basemaps)
	{
		// An empty list returns without starting the service.
		if (basemaps.size() == 0)
			return;

		// Build the extras Bundle
		Bundle extrasBundle = new Bundle();
		extrasBundle.putStringArrayList("BASEMAP_ARRAYLIST", basemaps);

		// Build and start the IntentService
		Intent downloadBasemaps = new Intent(context, DownloadBasemapService.class);
		// The service receives the list nested two levels deep: under BASEMAP_ARRAYLIST inside the
		// Bundle stored as BASEMAP_BUNDLE.
		downloadBasemaps.putExtra("BASEMAP_BUNDLE", extrasBundle);
		context.startService(downloadBasemaps);
	}

	public BasemapManager (Context context) {
		database = DatabaseManager.getInstance(context);
	}

	public String getBasemap ()
	{
		return (basemap);
	}

	public int countRecords ()
	{
		ArrayList<String> orgUnitNames = database.getOrgUnitNames();
		java.util.List<app.entity.Assignment> basemaps = database.getMobileBasemapsByOrgUnits(orgUnitNames);
		return (basemaps.size());
	}

	public void setBasemap (String base)
	{
		// An empty string becomes null, so getBasemap returns null for both "" and null
		// (setBasemap("") then getBasemap() gives null).
		if (null != base && base.equals("")) base = null;
		
		basemap = base;
	}
}
