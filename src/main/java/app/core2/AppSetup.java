package app.core2;

import android.content.Context;

import app.logging3.SyncLog;
import app.store2.DatabaseManager;
import maps.storage.AppDirs;
import lims.database.LimsManager;

import com.welvavex.urbanforestry.R;

import java.io.File;

/**
 * Single shared instance; getInstance replaces its context on every call.
 */
public class AppSetup {

	public static AppSetup instance = null;

	public Context context = null;

	public static synchronized AppSetup getInstance(Context context)
	{
		// If this is the first time we have been called - a new
		// instance to work with.
		if (instance == null)
			instance = new AppSetup();

		// Pass the context to the instance on every call.
		instance.setContext(context);

		return instance;
	}

	/**
	 * Local data goes first, then files, then settings, and the sync log is cleared last.
	 */
	public void resetAll () {
		// Clear all synced data.
		clearData();

		// Clear Cache
		FileUtils.clearCache(context);

		// Delete the wmsserver directory.
		deleteWmsServerDir();

		// Reset the region name and per-user settings
		resetUserSettings();

		// Also, reset the sync log
		SyncLog.getInstance(context).clear();
	}

	public final void clearData () {
		DatabaseManager.getInstance(context).deleteAll();

		LimsManager.getInstance(context).deleteAll();
	}

	public void deleteWmsServerDir () {
		// Path of the wmsserver dir under the root directory.
		String wmsPath = AppDirs.rootDir.getAbsolutePath() + File.separator + "wmsserver";

		FileUtils.deleteFile(context, wmsPath);
	}

	public final void resetUserSettings () {
		// Reset the region name to the "tap to choose" option
		SettingsManager.setRegionName(context.getString(R.string.tap_to_choose), context);

		// Reset every user in the stored user name list if it is not empty
		String userNameList = SettingsManager.getUserNameList(context);
		// An empty list skips the loop. Otherwise "a,b" splits into "a" and "b", and split drops
		// trailing empty entries.
		if (false == userNameList.equals("")) {
			// Read once before the loop so every entry is compared with the same logged-in name.
			String loggedInUtilityName = SettingsManager.getUserName(context);

			String[] userNameArray = userNameList.split(",");
			for (String assignUserName : userNameArray) {
				SettingsManager.resetUser(assignUserName, context);
				SettingsManager.setUserDataCleared(assignUserName, true, context);
				// Keep the login token of the logged-in user
				if (!assignUserName.equals(loggedInUtilityName)) {
					// Only the logged-in user keeps a login token; every other listed user's token
					// is set to "".
					SettingsManager.setLoginToken(assignUserName, "", context);
				}
			}
		}
		// Clear the stored user name list
		SettingsManager.setUserNameList(context, false);
	}

	public final void setContext (Context context) {
		this.context = context;
	}
}
