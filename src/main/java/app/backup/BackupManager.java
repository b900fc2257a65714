/*
 * Queues in-memory changes to dataset items and attachments and writes them to the store's backup
 * dataset, id -1. Callers record changes through the synchronized record methods. A Timer started
 * by start() runs BackupTask, which calls runBackup. That pass clears the old backup once, then
 * flushes both pending maps through DatabaseManager. The isSyncing flag keeps passes from
 * overlapping. The restore methods read dataset -1 back.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import app.entity.DataSetItem;
import app.entity.Inspection;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BackupManager {

    public static final String TAG = "b";

    public Timer timer = null;
    /**
     * Set while runBackup is writing. BackupTask skips a tick and runBackup waits while it is
     * true.
     */
    public boolean isSyncing = false;
    /**
     * Stays true until the first deleteBackup, so the first pass clears whatever dataset -1 holds.
     * Restore must run before that pass.
     */
    public boolean backupPending = true;

    //milliseconds in between each sleep loop
    public int stepMillis = 300;
    /**
     * With stepMillis 300 and this limit, a waiting runBackup sleeps four times (300, 600, 900,
     * 1200) and then gives up.
     */
    public int timeoutMillis = 1000;
    public static long DEFAULT_PERIOD = 10 * 1000L;

    /**
     * Read only when start() schedules the task, so a change takes effect at the next start.
     */
    public long period = DEFAULT_PERIOD;

    public HashMap<DataSetItem, ChangeType> pendingDatasetItemChanges = new HashMap<DataSetItem, ChangeType>();
    public HashMap<Inspection, ChangeType> pendingAttachmentChanges = new HashMap<Inspection, ChangeType>();

    public enum ChangeType {NEW, UPDATED, DELETED}

    public DatabaseManager store = null;
    public BackupManager(Context context) {
        store = DatabaseManager.getInstance(context);
    }

    /**
     * Deleting an attachment still pending as NEW cancels the entry, so one created and deleted
     * between flushes never reaches the store. Otherwise the new type replaces any earlier one.
     */
    public synchronized void recordAttachmentChange(Inspection insp, ChangeType type) {

        //only attachments with a user id of -1 are backed up
        if (insp.getUserId() != -1)
            return;

        if ((type == ChangeType.DELETED) && pendingAttachmentChanges.get(insp) == ChangeType.NEW) {
            //deleting a new attachment so no need to add it to pending changes
            pendingAttachmentChanges.remove(insp);
        } else {
            pendingAttachmentChanges.put(insp, type);
        }
    }
    public void recordAttachmentChanges(ArrayList<Inspection> attachments, ChangeType type) {
        for (Inspection attachment : attachments){
            //only attachments with a user id of -1 are backed up
            if (attachment.getUserId() != -1)
                continue;

            recordAttachmentChange(attachment, type);
        }
    }

    /**
     * Merges changes so each item gets at most one store call per flush. NEW then UPDATED stays
     * NEW; NEW then DELETED drops the entry; UPDATED then DELETED becomes DELETED; DELETED then
     * NEW becomes NEW.
     */
    public synchronized void recordDatasetItemChange(DataSetItem dsi, ChangeType type) {

        if (type == ChangeType.UPDATED && pendingDatasetItemChanges.get(dsi) == ChangeType.NEW) {
            //update to a new DataSetItem does not change type
        } else if ((type == ChangeType.DELETED) && pendingDatasetItemChanges.get(dsi) == ChangeType.NEW) {
            //deleting a new DataSetItem so no need to add it to pending changes
            pendingDatasetItemChanges.remove(dsi);
        } else {
            pendingDatasetItemChanges.put(dsi, type);
        }
    }
    public void recordDatasetItemChanges(ArrayList<DataSetItem> datasetItems, ChangeType type) {
        for (DataSetItem dsi : datasetItems){
            recordDatasetItemChange(dsi, type);
        }
    }

    /**
     * If another pass holds isSyncing, this one returns without writing once timeoutMillis is
     * reached. Pending changes stay queued for the next tick.
     */
    public void runBackup() {
        //in case we are currently syncing then wait
        int millis = 0;
        while (isSyncing) {
            try {
                Thread.sleep(stepMillis);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            millis += stepMillis;
            if (millis >= timeoutMillis) {
                return;
            }
        }

        isSyncing = true;

        // The first pass after construction empties dataset -1, so the backup then holds only
        // changes recorded since.
        if (backupPending) {
            deleteBackup(false);
        }

        flushDatasetItemChanges();
        flushAttachmentChanges();
        isSyncing = false;
    }

    /**
     * Only NEW and DELETED entries cause store calls. Entries of other types are still removed
     * from the map.
     */
    public final void flushAttachmentChanges() {

        ArrayList<Inspection> inserts = new ArrayList<Inspection>();
        ArrayList<Inspection> deletes = new ArrayList<Inspection>();

        HashMap<Inspection, ChangeType> pendingListCopy;
        // Copying and clearing under the record methods' lock sends a change recorded during the
        // store calls to the next pass, without blocking recorders on slow writes.
        synchronized (this) {
            pendingListCopy = new HashMap<>(pendingAttachmentChanges);
            pendingAttachmentChanges.clear();
        }
        for (Map.Entry<Inspection, ChangeType> changes : pendingListCopy.entrySet()) {

            if (changes.getValue() == ChangeType.NEW)
                inserts.add(changes.getKey());
            else if (changes.getValue() == ChangeType.DELETED) {
                deletes.add(changes.getKey());
            }
        }

        if (inserts.size() > 0) {
            store.saveAttachments(inserts);
        }

        if (deletes.size() > 0) {
            store.deleteAttachments(deletes);
        }
    }

    public final void flushDatasetItemChanges() {

        ArrayList<DataSetItem> inserts = new ArrayList<DataSetItem>();
        ArrayList<DataSetItem> updates = new ArrayList<DataSetItem>();
        ArrayList<DataSetItem> deletes = new ArrayList<DataSetItem>();

        HashMap<DataSetItem, BackupManager.ChangeType> pendingListCopy;
        synchronized (this) {
            pendingListCopy = new HashMap<>(pendingDatasetItemChanges);
            pendingDatasetItemChanges.clear();
        }
        for (Map.Entry<DataSetItem, ChangeType> changes : pendingListCopy.entrySet()) {

            if (changes.getValue() == ChangeType.NEW)
                inserts.add(changes.getKey());
            else if (changes.getValue() == ChangeType.UPDATED)
                updates.add(changes.getKey());
            else if (changes.getValue() == ChangeType.DELETED) {
                deletes.add(changes.getKey());
            }
        }

        // Store calls run in insert, update, delete order and are skipped for empty lists.
        if (inserts.size() > 0) {
            store.saveDataSetItems(inserts);
        }
        if (updates.size() > 0) {
            store.updateDataSetItems(updates);
        }
        if (deletes.size() > 0) {
            store.deleteDataSetItems(deletes);
        }
    }

    public void deleteBackup(boolean stopTimer) {

        //the backup dataset always has an id of -1
        store.deleteDataSetContents(-1L);
        backupPending = false;
        Log.i(TAG, "Backup deleted");

        if (stopTimer)
            stop();
    }

    /**
     * Returns an empty list rather than null when the store has nothing for dataset -1.
     */
    public ArrayList<Inspection> restoreAttachments() {
        ArrayList<Inspection> results = null;
        Log.i(TAG, "Restoring Attachments");
        results = (ArrayList<Inspection>) store.getAttachments(-1L);
        if (results == null)
            results = new ArrayList<>();

        return results;
    }

    public List<DataSetItem> restoreDatasetItems() {
        List<DataSetItem> results = null;
        Log.i(TAG, "Restoring DatasetItems");
        results = store.getDataSetItems(-1L);
        if (results == null)
            results = new ArrayList<>();

        return results;
    }

    /**
     * A zero delay runs the first pass at once, then every period ms. A second call while a timer
     * exists does nothing.
     */
    public void start() {
        if (timer != null) {
            //backup task is already running
            return;
        }

        TimerTask backupService = new BackupTask();
        //set a new Timer
        timer = new Timer();
        timer.schedule(backupService, 0, period);
    }

    /**
     * Nulling the field lets a later start() create a fresh Timer, since a cancelled Timer cannot
     * schedule again.
     */
    public void stop() {
        if (timer == null) {
            //backup task is not running
            return;
        }

        timer.cancel();
        timer = null;
    }

    /**
     * Runs on the Timer's thread and drops the tick when a pass is already running, instead of
     * waiting inside runBackup.
     */
    public class BackupTask extends TimerTask {

        @Override
        public void run() {
            if (isSyncing == true)
                return;

            Log.i(TAG, "Backup timer started");
            runBackup();
        }
    }
}
