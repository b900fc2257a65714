/*
 * Moves and rewrites app data during an app upgrade: client id counters kept in settings, the
 * stored password value, ticket-sequence labels, and files kept in an app-named folder on shared
 * external storage. AppDataMigration.migrate is the file-moving entry point, and it runs the log,
 * attachment, user-file and map-cache steps in that order. The attachment, basemap and geodatabase
 * steps copy each matched file into a directory that FileUtils returns, point the matching
 * database record or setting at the new path, and then rename the old file with a DELETED_ prefix.
 * The user-file step relies on that prefix to skip files an earlier step already handled. An I/O
 * or null-pointer failure in any step stops the steps after it and is rethrown as an
 * UpgradeException.
 */
package com.welvavex.mobile.android.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.Inspection;
import app.entity.Option;
import app.entity.Setting;
import app.store2.DatabaseManager;
import app.core2.FileUtils;
import app.core2.SettingsManager;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A utility class with methods to help with upgrading the app version.
 */
public class UpgradeHelper {

	/**
	 * Log tag, which the inner migration class also reads through getTag.
	 */
	public static final String TAG = UpgradeHelper.class.getSimpleName();
	/**
	 * Used for settings, database access, string resources and directory lookups, so it must be
	 * non-null when the upgrade methods run.
	 */
	public Context context = null;

	public UpgradeHelper(Context context) {
		this.context = context;
	}

	/**
	 * Helper method to decrement the client ids before submitting to the server.
	 */
	public void decrementCounts() {
		// The global counter and each custom counter are lowered by one only when above zero, so
		// none goes negative: a stored 5 becomes 4, and a stored 0 stays 0.
		int clientGlobalId = SettingsManager.getClientGlobalId(context);
		if (clientGlobalId > 0) {
			clientGlobalId--;
			SettingsManager.setClientGlobalId(clientGlobalId, context);
		}
		// Custom counter keys are stored as one semicolon-separated string, so "a;b" visits keys a
		// and b; a null or empty string skips the loop.
		String customIdKeys = SettingsManager.getCustomIdKeys(context);
		if (customIdKeys != null && !customIdKeys.equals("")) {
			String[] idKeys = customIdKeys.split(";");
			for (String idKey : idKeys) {
				int clientId = SettingsManager.getClientId(idKey, context);
				if (clientId > 0) {
					clientId--;
					SettingsManager.setClientId(idKey, clientId, context);
				}
			}
		}
	}

	/**
	 * Deletes external app folders in old format.
	 */
	public void deleteExternalAppFolders() {
		Log.i(TAG, "Started external app folders deletion.");
		// Old-layout root: the shared external storage path, then the app_name string resource,
		// then a trailing separator.
		String appFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + context.getString(R.string.app_name) + File.separator;
		// Each folder is deleted only if it exists, so a second call finds nothing to delete.
		if (new File(appFolder).exists()) {
			FileUtils.deleteRecursive(appFolder);
		}
		// The osmdroid tile cache sat directly under external storage, outside the app folder.
		String mapCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + "osmdroid" + File.separator;
		if (new File(mapCacheDir).exists()) {
			FileUtils.deleteRecursive(mapCacheDir);
		}
		Log.i(TAG, "Exiting external app folders deletion.");
	}

	/**
	 * Encrypts local password.
	 */
	public void encryptPassword() {
		Log.i(TAG, "Started password encryption.");
		// Reads the stored password with getPasswordTextValue (passing true) and writes it
		// straight back through savePasswordText; nothing else is changed.
		SettingsManager.savePasswordText(SettingsManager.getPasswordTextValue(context, true), context);
		Log.i(TAG, "Completed password encryption.");
	}

    /**
     * Delegates to a new AppDataMigration, which reaches this helper's context through the
     * enclosing instance.
     */
    public void migrateAppData() throws UpgradeException {
        new AppDataMigration().migrate();
    }

	/**
	 * Replaces usernames with userIDs in Ticket Sequences.
	 */
	public void replaceUsernamesWithUserIds() {
		// User names are stored as one comma-separated string; an empty string returns before any
		// database access.
		String userNameList = SettingsManager.getUserNameList(context);
		if (userNameList.isEmpty()) return;
		Log.i(TAG, "Started replacing username with userID in ticket sequences.");
		DatabaseManager db = DatabaseManager.getInstance(context);
		String[] usernames = userNameList.split(",");
		for (String username: usernames) {
			// A name with no matching user record is skipped, and its ticket sequences stay
			// unchanged.
			Setting user = db.getUserByName(username);
			if (user != null) {
				List<Option> ticketSequences = db.getTicketSequences(username);
				if (ticketSequences.size() != 0) {
					for (Option ts : ticketSequences) {
						// Each sequence's label is overwritten with the user's key in place of the
						// name it held; for "ann,bob", only users found in the database are
						// rewritten, with one batch update per user.
						ts.setLabel(user.getKey());
					}
					db.updateTicketSequences(ticketSequences);
					Log.i(TAG, "Updated userId field in ticket sequences for user '" + username + "'");
				}
			}
		}
		Log.i(TAG, "Completed replacing username with userID in ticket sequences.");
	}

	/**
	 * These static accessors let the inner AppDataMigration read the tag and the enclosing
	 * helper's context.
	 */
	public static String getTag() {
		return TAG;
	}

	public static Context getContext(UpgradeHelper helper) {
		return helper.context;
	}

    /**
     * A class for handling the app data migration from external app storage to internal app-specific folder.
     */
    public class AppDataMigration {

        public AppDataMigration() {
        }

        /**
         * Returns without logging completion when the old app folder does not exist, so a device
         * without the old layout does nothing.
         */
        public void migrate() throws UpgradeException {
            Log.i(getTag(), "Started app data migration.");
            String appFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + getContext(UpgradeHelper.this).getString(R.string.app_name) + File.separator;
            if (!new File(appFolder).exists()) return;

            try {
                // The order matters because migrateFiles renames what it moves to DELETED_ names,
                // and migrateUserFiles, which scans the same Attachments folder, skips those
                // names; an exception from any step stops the steps after it.
                migrateLogs(appFolder);
                migrateFiles(appFolder);
                migrateUserFiles(appFolder);
                migrateMapCache();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                // The caught exception is only printed, and the UpgradeException carries a fixed
                // user-facing message rather than the cause.
                throw new UpgradeException("Failed to migrate attachments.\nMissing attachments can be found at " +
                        "'Mobile_Builder/Attachments' on your device storage.\n\nFor any further assistance please contact your administrator.");
            }

            Log.i(getTag(), "Exiting app data migration.");
        }

        /**
         * Migrates all non-custom attachments.
         *
         * @throws IOException          file not found.
         * @throws NullPointerException no records could be found.
         */
        public final void migrateFiles(String appFolder) throws IOException {
            // Each record is updated through these DatabaseManager calls as its file is moved, not
            // in one batch at the end.
            DatabaseManager db = DatabaseManager.getInstance(getContext(UpgradeHelper.this));
            // All inspections are loaded once and then matched by file name for every print image.
            List<Inspection> allAttachments = db.getAllAttachments();

            // Attachment names without a dot are sorted by shape: names with ^ are domain icons
            // and all-digit names are print images, while names containing a dot are left for
            // migrateUserFiles.
            String oldIconsFolder = appFolder + "Attachments" + File.separator;
            File iconsFolder = new File(oldIconsFolder);
            if (iconsFolder.exists()) {
                String domainIconDir = FileUtils.getDomainIconDir(getContext(UpgradeHelper.this));
                String printDir = FileUtils.getPrintDir(getContext(UpgradeHelper.this));
                File[] icons = iconsFolder.listFiles();
                if (icons != null) {
                    for (File icon : icons) {
                        String iconName = icon.getName();
                        // Directories and names that already carry the DELETED_ prefix are
                        // skipped.
                        if (icon.isDirectory() || iconName.startsWith("DELETED_") || iconName.contains(".")) {
                            continue;
                        }
                        if (iconName.contains("^")) {
                            // For "12^7", the lookup is domain value "7" of domain 12; a null
                            // result leaves the file where it is, unrenamed.
                            Attribute dv = findRecordByKey(db, iconName);
                            if (dv == null) continue;
                            Log.i(getTag(), "Moving domain icon file " + icon.getName());
                            FileUtils.copyFileToDir(icon, domainIconDir);
                            // The record's code field now holds the copied file's full path under
                            // the domain icon directory.
                            dv.setCode(domainIconDir + File.separator + iconName);
                            db.updateDomainValue(dv);
                        } else {
                            try {
                                // Only names that parse as a long, such as "4521", go on; they
                                // also need a data set with that reference and an inspection whose
                                // path ends in that name.
                                Long.parseLong(iconName);
                            } catch (Exception e) {
                                continue;
                            }
                            if (db.getDataSetByRef(iconName) == null) continue;
                            Inspection parent = findItemByFileName(allAttachments, iconName);
                            if (parent == null) continue;
                            Log.i(getTag(), "Moving print image file " + icon.getName());
                            FileUtils.copyFileToDir(icon, printDir);
                            // The inspection's category field is set to the new print-directory
                            // path and saved, while its file path is left as it was.
                            parent.setCategory(printDir + File.separator + iconName);
                            db.saveAttachment(parent);
                        }
                        // Reached only after a successful copy and record update; the original is
                        // renamed rather than deleted, and a failed rename is only logged, so the
                        // same file would be copied again on a later run.
                        String newFilePath = new File(icon.getParent(), "DELETED_" + iconName).getAbsolutePath();
                        if (!icon.renameTo(new File(newFilePath))) {
                            Log.e(getTag(), "Failed to rename file at " + icon.getAbsolutePath());
                        }
                    }
                }
            }

            // Basemap packages sit in an MMPK subfolder and are matched by the part of the name
            // before the first dot, so "city.v2.mmpk" looks up basemap "city".
            String basemapsFolder = appFolder + "MMPK" + File.separator;
            File basemapsDir = new File(basemapsFolder);
            if (basemapsDir.exists()) {
                String basemapDir = FileUtils.getBasemapDir(getContext(UpgradeHelper.this));
                File[] basemapFiles = basemapsDir.listFiles();
                if (basemapFiles != null) {
                    for (File basemap : basemapFiles) {
                        String basemapName = basemap.getName();
                        if (basemapName.endsWith(".mmpk")) {
                            Assignment basemapRecord = db.getMobileBasemap(basemapName.split("\\.")[0]);
                            if (basemapRecord == null) continue;
                            Log.i(getTag(), "Moving basemap file " + basemap.getName());
                            FileUtils.copyFileToDir(basemap, basemapDir);
                            // The basemap record's note field takes the new path.
                            basemapRecord.setNote(basemapDir + File.separator + basemapName);
                            db.updateMobileBasemap(basemapRecord);
                            String newFilePath = new File(basemap.getParent(), "DELETED_" + basemapName).getAbsolutePath();
                            if (!basemap.renameTo(new File(newFilePath))) {
                                Log.e(getTag(), "Failed to rename file at " + basemap.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            // Geodatabases are loose files in the app folder root, split on underscores:
            // "42_parcels.geodatabase" gives user id "42" and second part "parcels.geodatabase".
            String geoDbsDir = FileUtils.getGeoDbDir(getContext(UpgradeHelper.this));
            File[] geodatabases = new File(appFolder).listFiles();
            if (geodatabases != null) {
                for (File geoDb : geodatabases) {
                    String geoDbName = geoDb.getName();
                    if (geoDb.isDirectory() || !geoDbName.endsWith(".geodatabase")) {
                        continue;
                    }
                    String[] nameParts = geoDbName.split("_");
                    Setting dbUser = db.getUserById(nameParts[0]);
                    if (dbUser != null) {
                        // The path built from the user's key and the second part must end in the
                        // same file name as the file found; only then is the file copied and the
                        // geodatabase path setting for that second part pointed at the new
                        // location.
                        String legacyGeodbFilename = SettingsManager.buildGeodbPath(getContext(UpgradeHelper.this),
                                dbUser.getKey(), nameParts[1]);
                        File oldGeoDb = new File(legacyGeodbFilename);
                        if (geoDb.getName().equals(oldGeoDb.getName())) {
                            Log.i(getTag(), "Moving geodatabase file " + geoDb.getName());
                            FileUtils.copyFileToDir(geoDb, geoDbsDir);
                            SettingsManager.setGeodbPathKey(getContext(UpgradeHelper.this),
                                    nameParts[1], geoDbsDir + File.separator + geoDbName);
                            String newFilePath = new File(geoDb.getParent(), "DELETED_" + geoDbName).getAbsolutePath();
                            if (!geoDb.renameTo(new File(newFilePath))) {
                                Log.e(getTag(), "Failed to rename file at " + geoDb.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }

        /**
         * Migrates log files and deletes the old logs folder.
         */
        public final void migrateLogs(String appFolder) throws IOException {
            // Only log.txt and syncLog.txt are copied; deleteRecursive then removes the whole Log
            // folder, including anything else in it.
            String oldLogsFolder = appFolder + "Log" + File.separator;
            if (!new File(oldLogsFolder).exists()) return;
            String logsDir = FileUtils.getLogsDir(getContext(UpgradeHelper.this));
            File logFile = new File(oldLogsFolder + "log.txt");
            if (logFile.exists()) {
                Log.i(getTag(), "Moving log file " + logFile.getName());
                FileUtils.copyFileToDir(logFile, logsDir);
            }
            File syncLogFile = new File(oldLogsFolder + "syncLog.txt");
            if (syncLogFile.exists()) {
                Log.i(getTag(), "Moving sync log file " + syncLogFile.getName());
                FileUtils.copyFileToDir(syncLogFile, logsDir);
            }
            FileUtils.deleteRecursive(oldLogsFolder);
        }

        /**
         * Find a database record matching the file name.
         */
        public final Attribute findRecordByKey(DatabaseManager db, String key) {
            // Extract domain and value key
            String[] keys = key.split("\\^");
            // Exactly one ^ is accepted, so "1^2^3" and "12^" give a part count other than two and
            // return null.
            if (keys.length != 2) return null;
            try {
                // The domain part must be numeric, so "abc^7" returns null before any database
                // query.
                Long.parseLong(keys[0]);
            } catch (Exception e) {
                return null;
            }
            return db.getDomainValue(keys[0], keys[1]);
        }

        /**
         * Migrate user files to the internal app folder.
         */
        public final void migrateUserFiles(String appFolder) throws IOException {
            // Attachments are reloaded here, after migrateFiles has saved its changes.
            DatabaseManager db = DatabaseManager.getInstance(getContext(UpgradeHelper.this));
            List<Inspection> allAttachments = db.getAllAttachments();

            String oldUserFilesFolder = appFolder + "Attachments" + File.separator;
            File uFolder = new File(oldUserFilesFolder);
            // Returns early when the Attachments folder does not exist.
            if (!uFolder.exists()) return;

            String userFilesDir = FileUtils.getAttachmentsPath(getContext(UpgradeHelper.this));
            File[] uFiles = uFolder.listFiles();
            if (uFiles != null) {
                for (File uFile : uFiles) {
                    String uFileName = uFile.getName();
                    // Unlike migrateFiles, this step accepts names with dots, and the DELETED_
                    // check skips the files migrateFiles already moved.
                    if (uFile.isDirectory() || uFileName.startsWith("DELETED_")) {
                        continue;
                    }
                    Inspection parent = findItemByFileName(allAttachments, uFileName);
                    if (parent == null) continue;
                    Log.i(getTag(), "Moving user file " + uFile.getName());
                    FileUtils.copyFileToDir(uFile, userFilesDir);
                    // The same category update as for print images, but pointing into the
                    // attachments path.
                    parent.setCategory(userFilesDir + File.separator + uFileName);
                    db.saveAttachment(parent);
                    String newFilePath = new File(uFile.getParent(), "DELETED_" + uFileName).getAbsolutePath();
                    if (!uFile.renameTo(new File(newFilePath))) {
                        Log.e(getTag(), "Failed to rename file at " + uFile.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * Moves existing maps to new location in app-specific folder.
         */
        public final void migrateMapCache() {
            // This is the same osmdroid location that deleteExternalAppFolders removes.
            String mapCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "osmdroid" + File.separator;
            File oldMapCache = new File(mapCacheDir);
            if (!oldMapCache.exists()) return;
            File mapCache = new File(FileUtils.getOsmdroidDir(getContext(UpgradeHelper.this)));
            Log.i(getTag(), "Moving map cache folder " + oldMapCache.getName());
            // The whole cache folder is moved in one call rather than file by file, and this step
            // declares no IOException.
            FileUtils.moveFile(oldMapCache, mapCache);
        }

        /**
         * Find an {@link Inspection} item by the file name that ends its path.
         */
        public final Inspection findItemByFileName(List<Inspection> allAttachments, String fileName) {
            for (Inspection attachment : allAttachments) {
                // Inspections with no file path never match.
                if (attachment.getFilePath() == null || attachment.getFilePath().isEmpty()) continue;
                // Matching is by the whole last path segment and the first one in list order wins,
                // so "1.jpg" does not match a path ending in "11.jpg".
                String path = attachment.getFilePath();
                if (path.equals(fileName) || path.endsWith(File.separator + fileName)) {
                    return attachment;
                }
            }
            return null;
        }

    }

    /**
     * An inner class, so creating one needs an UpgradeHelper instance.
     */
    public class UpgradeException extends Exception {
		public String message;

		/**
		 * The superclass is built without the message, so the getMessage override below returns
		 * this field instead.
		 */
		public UpgradeException(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return this.message;
		}
	}
}
