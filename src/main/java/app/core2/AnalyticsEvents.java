package app.core2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * This class provides a simple interface to log analytics
 * events from anywhere in the app.
 */
public class AnalyticsEvents {

	/**
	 * Log a Login event.
	 * 
	 * @param context
	 * @param user
	 * @param status
	 */
	public static void logLogin (Context context, String user, boolean status) {
		Bundle data = new Bundle();
		data.putString("User", user);
		// Every event that reports a result stores it as the string "Success" or "Fail".
		data.putString("Status", (status) ? "Success" : "Fail");

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Login", data);
	}

	/**
	 * Log an Offline Update event.
	 * 
	 * @param context
	 * @param status
	 */
	public static void logOfflineUpdate (Context context, boolean status, long timeInMillis) {
		Bundle data = new Bundle();
		data.putString("Status", (status) ? "Success" : "Fail");
		// Milliseconds become seconds as a float, e.g. 1500 ms gives 1.5.
		data.putFloat("Time_Taken", timeInMillis / 1000.0f);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Offline_Update", data);
	}

	/**
	 * Log a DatasetSync event.
	 * 
	 * @param context
	 * @param status
	 */
	public static void logDatasetSync (Context context, boolean status, long timeInMillis) {
		Bundle data = new Bundle();
		// Failed dataset syncs carry only Status.
		data.putString("Status", (status) ? "Success" : "Fail");
		//pass loadTime only if successful syncup
		if(status)
		data.putFloat("Time_Taken", timeInMillis / 1000.0f);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("SendDataset_Sync", data);
	}

	/**
	 * Log a DomainSync event.
	 * 
	 * @param context
	 * @param status
	 */
	public static void logDomainSync (Context context, boolean status, long timeInMillis) {
		Bundle data = new Bundle();
		// As with dataset sync, a failure sends no Time_Taken.
		data.putString("Status", (status) ? "Success" : "Fail");
		//pass loadTime only if successful syncup
		if(status)
		data.putFloat("Time_Taken", timeInMillis / 1000.0f);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("GetDomain_Sync", data);
	}

	/**
	 * Log a SendToDevice event.
	 * 
	 * @param context
	 * @param status
	 * @param recordCount
	 */
	public static void logSendToDevice (Context context, boolean status, int recordCount, long timeInMillis) {
		Bundle data = new Bundle();
		data.putString("Status", (status) ? "Success" : "Fail");
		data.putInt("Record_Count", recordCount);
		// Unlike the two sync events, this time is sent on failure as well.
		data.putFloat("Time_Taken", timeInMillis / 1000.0f);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Send_to_Device", data);
	}

	/**
	 * Log a Print event.
	 * 
	 * @param context
	 * @param summary
	 * @param recordCount
	 * @param loadedFrom
	 */
	public static void logPrint (Context context, boolean summary, int recordCount, String loadedFrom, long timeInMillis) {
		Bundle data = new Bundle();
		// Type is "Summary" when summary is true and "Detail" otherwise.
		data.putString("Type", (summary) ? "Summary" : "Detail");
		data.putInt("Record_Count", recordCount);
		data.putString("Created_From", loadedFrom);
		data.putFloat("Time_Taken", timeInMillis / 1000.0f);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Print", data);
	}

	/**
	 * Log an Export event.
	 * 
	 * @param context
	 * @param format
	 * @param exportedFrom
	 * @param processingTime
	 */
	public static void logExport (Context context, String format, String exportedFrom, long processingTime) {
		Bundle data = new Bundle();
		data.putString("Format", format);
		data.putString("Exported_From", exportedFrom);
		// Sent as seconds under Processing_Time, not Time_Taken, e.g. 2500 ms gives 2.5.
		data.putFloat("Processing_Time", processingTime / 1000.0f);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Export", data);
	}

	/**
	 * Log a Filter event.
	 * 
	 * @param context
	 * @param count
	 * @param appliedFrom
	 */
	public static void logFilter (Context context, int count, String appliedFrom) {
		//return if value not supplied
		if (null == appliedFrom)
			return;

		Bundle data = new Bundle();
		data.putInt("Filter_Count", count);
		// Reached only with a non-null appliedFrom; a null value sends no event at all.
		data.putString("Applied_From", appliedFrom);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Filter", data);
	}

	/**
	 * Log a Record Create event.
	 * 
	 * @param context
	 * @param createdFrom
	 */
	public static void logRecordCreate (Context context, String createdFrom) {
		//return if value not supplied
		if (null == createdFrom)
			return;

		Bundle data = new Bundle();
		data.putString("Created_From", createdFrom);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Record_Create", data);
	}

	/**
	 * Log a Bulk Action event.
	 * 
	 * @param context
	 * @param action
	 * @param quantity
	 */
	public static void logBulkAction (Context context, String action, int quantity) {
		Bundle data = new Bundle();
		data.putString("Action", action);
		// Action is stored unchecked, so a null action still logs an event.
		data.putInt("Quantity", quantity);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Bulk_Actions", data);
	}

	/**
	 * Log a Theme Change event.
	 * 
	 * @param context
	 * @param theme
	 */
	public static void logThemeChange (Context context, String theme) {
		Bundle data = new Bundle();
		data.putString("Theme", theme);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Theme_Change", data);
	}

	/**
	 * Log a Map Type Change event.
	 * 
	 * @param context
	 * @param mapType
	 */
	public static void logMapTypeChange (Context context, int mapType) {
		String type;

		// Only codes 0, 1, 2 and 5 have names; 3, 4 and every other value are reported as "Other".
		switch (mapType) {
			case 0:
				type = "Street";
				break;
			case 1:
				type = "Satellite w/o Street";
				break;
			case 2:
				type = "Satellite";
				break;
			case 5:
				type = "Topographic";
				break;
			default:
				type = "Other";
				break;
		}

		Bundle data = new Bundle();
		// Event and parameter names are the keys the reported data is grouped by, so renaming one
		// splits new data from old.
		data.putString("Map_Type", type);

		// Log the FirebaseAnalytics event
		FirebaseAnalytics.getInstance(context).logEvent("Map_Type_Change", data);
	}
}
