/*
 * Keeps process-wide sync bookkeeping: flags for an active or pending sync, plus lists of record
 * ids that are queued, stale, ignored, deferred or blocked. setSyncing(false) broadcasts a
 * sync-complete action. The receiver registered in the constructor answers it by clearing the
 * ignored list and purging datasets flagged as deleted once their keep period has passed or their
 * layout is active. blockedIds and deferredIds are synchronized lists; the flags and other lists
 * are plain fields. Callers share one instance through getInstance.
 */
package app.core2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.entity.AppSettings;
import app.entity.DataSet;
import app.store2.DatabaseManager;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncManager2 {

	public BroadcastReceiver syncReceiver = null;

	public boolean syncing = false;
	public boolean pendingSync = false;

	/**
	 * Ignored, deferred and blocked ids all count in isIgnored, but only ignoredIds is cleared on
	 * each sync-complete broadcast.
	 */
	public List<String> ignoredIds = new ArrayList<String>();
	public List<String> queuedIds = new ArrayList<String>();
	public List<String> staleIds = new ArrayList<String>();
	public List<String> blockedIds = Collections.synchronizedList(new ArrayList<String>());
	public List<String> deferredIds = Collections.synchronizedList(new ArrayList<String>());

	public Context context = null;
	public DatabaseManager database = null;

	/**
	 * Stores the application Context, which outlives any Activity, and registers the sync receiver
	 * straight away, so each constructed instance adds its own registration.
	 */
	public SyncManager2(Context mContext) {
		context = mContext.getApplicationContext();
		database = DatabaseManager.getInstance(mContext);
		registerSyncReceiver();
	}
	
	public static SyncManager2 instance = null;

	/**
	 * Instance accessor
	 * 
	 * @return instance
	 */
	public static SyncManager2 getInstance(Context mContext) {
		// The application Context of the first call is kept for the life of the instance; later
		// arguments are ignored.
		if(instance == null)
		{
			instance = new SyncManager2(mContext);
		}
		return instance;
	}

	public void addQueuedId(String id) {
		if (!queuedIds.contains(id)) {
			queuedIds.add(id);
		}
	}

	public void clearStaleIds() {
		staleIds.clear();
	}

	public void removeStaleId(String id) {
		if (staleIds.contains(id)) {
			staleIds.remove(id);
		}
	}

	public void removeQueuedId(String id) {
		if (queuedIds.contains(id)) {
			queuedIds.remove(id);
		}
	}

	/**
	 * Returns a snapshot copy; changes to the returned list do not affect queuedIds.
	 */
	public ArrayList<String> getQueuedIds() {
		ArrayList<String> ids = new ArrayList<String>();

		for (String id : queuedIds) {
			ids.add(id);
		}
		return ids;
	}

	/**
	 * True if the id sits in any of the three exclusion lists, e.g. an id only in blockedIds stays
	 * ignored even after clearIgnoredIds.
	 */
	public boolean isIgnored(String id) {
		return ignoredIds.contains(id)
				|| deferredIds.contains(id)
				|| blockedIds.contains(id);
	}

	public boolean isStaleId(String id) {
		return (staleIds.contains(id));
	}

	public boolean isPendingSync() {
		return pendingSync;
	}

	public boolean isSyncing() {
		return syncing;
	}

	public void setPendingSync(boolean state) {
		pendingSync = state;
	}

	/**
	 * Turning syncing off sends the sync-complete broadcast that triggers the cleanup in
	 * registerSyncReceiver; setting it to true sends nothing.
	 */
	public void setSyncing(boolean state) {
		syncing = state;
		if (!syncing) {
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.SYNCCOMPLETE");
			context.sendBroadcast(intent);
		}
	}

	public void addIgnoredId(String id) {
		if (!ignoredIds.contains(id)) {
			ignoredIds.add(id);
		}
	}

	public void clearIgnoredIds() {
		ignoredIds.clear();
	}

	public void addStaleId(String id) {
		if (!staleIds.contains(id)) {
			staleIds.add(id);
		}
	}

	/**
	 * Un-ignoring an id also drops it from the queue; an id not in ignoredIds stays queued.
	 */
	public void removeIgnoredId(String id) {
		if (ignoredIds.contains(id)) {
			ignoredIds.remove(id);
			queuedIds.remove(id);
		}
	}

	public final void registerSyncReceiver() {
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Find any ignored ID's from previous sync and remove (to be re-considered)
				clearIgnoredIds();
				if (database == null) return;

				for (DataSet ds : database.getDataSetsForUser()) {
					// Remove all datasets that are marked for deletion and whose lifespan has ended
					if (ds != null && ds.getCreatedBy() != null &&
							ds.getCreatedBy().equals(DatabaseManager.getDataSetStatusDeleted())) {

						// Age runs from the dataset's created date. With a keep setting of 7 days,
						// keepLife is 604,800,000 ms, so a dataset created 8 days ago qualifies.
						long age = Calendar.getInstance().getTimeInMillis() - ds.getCreatedDate().getTime();
						long keepLife = TimeUnit.MILLISECONDS.convert(SettingsManager.getDatasetKeepDays(c), TimeUnit.DAYS);
						AppSettings layout = database.getLayoutByName(ds.getTag());
				
						// An active layout for the dataset's tag makes it eligible at any age.
						// Deletion also requires a dataset to be found by the reference held in
						// its notes.
						if (age >= keepLife || (layout != null && layout.isActive())){
							if (database.getDataSetByRef(ds.getNotes()) != null) {
								database.deleteDataSet(ds.getId());
								Logger.log(1, "ViewListItemActivity", 
										"Dataset with id " + ds.getNotes() + " removed from DB");
							}
						}
					}
				}
			}
		};

		// Listens for the same action that setSyncing(false) sends.
		IntentFilter filterSync = new IntentFilter("com.welvavex.urbanforestry.SYNCCOMPLETE");
		context.registerReceiver(syncReceiver, filterSync);
	}

}
