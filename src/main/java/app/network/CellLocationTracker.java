/*
 * Tracks the GSM cell the phone is using and turns it into cell records for a dispatcher that
 * gathers location sources. A phone-state listener registered by startListening drives
 * onSignalStrength, onCellLocation and onServiceStateChanged. Together they keep the current cell,
 * its signal level, time and context, and neighbouring cells fetched through a method found by
 * reflection, if one is found. When the cell changes or is lost, flushPending moves the current
 * record and its neighbours into cellQueue, first removing earlier entries with the same cell ids.
 * dispatch hands out the current cell, its neighbours and the queued history, then empties the
 * queue; field updates happen inside methods synchronized on the instance.
 */
package app.network;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.SourceUnavailableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public final class CellLocationTracker extends Dispatcher {
    /**
     * Decoded text looked up by index throughout the class: the system service name, the
     * permission that is checked, the method names used by reflection, the source name and the log
     * messages.
     */
    public static final String[] strings;

    static {
        strings = new String[]{
                unscramble(scrambleChars("")),  //0
                unscramble(scrambleChars("")),  //1
                unscramble(scrambleChars("")),  //2
                unscramble(scrambleChars("")),  //3
                unscramble(scrambleChars("")),  //4
                unscramble(scrambleChars("")),  //5
                unscramble(scrambleChars("")),  //6
                unscramble(scrambleChars("")),  //7
                unscramble(scrambleChars("")),  //8
                unscramble(scrambleChars("")),  //9
                unscramble(scrambleChars("")),  //10
                unscramble(scrambleChars("")),  //11
                unscramble(scrambleChars("")),  //12
                unscramble(scrambleChars("")),  //13
                unscramble(scrambleChars("")),  //14
                unscramble(scrambleChars("")),  //15
                unscramble(scrambleChars("")),  //16
                unscramble(scrambleChars("")),  //17
                unscramble(scrambleChars("")),  //18
                unscramble(scrambleChars("")),  //19
                unscramble(scrambleChars("")),  //20
                unscramble(scrambleChars("")),  //21
                unscramble(scrambleChars("")),  //22
                unscramble(scrambleChars("")),  //23
                unscramble(scrambleChars("")),  //24
                unscramble(scrambleChars("")),  //25
                unscramble(scrambleChars("")),  //26
                unscramble(scrambleChars("")),  //27
                unscramble(scrambleChars("")),  //28
                unscramble(scrambleChars("")),  //29
                unscramble(scrambleChars("")),  //30
                unscramble(scrambleChars("")),  //31
                unscramble(scrambleChars("")),  //32
        };
    }

    /**
     * Static method taking a TelephonyManager, Logger and CellId that returns neighbour records;
     * it stays null when neither candidate class declares it, and queryCells then yields an empty
     * list.
     */
    public static Method locationMethod;

    // Looks up the optional neighbouring-cell query method, trying a second class if the first fails.
    static {
        CellLocationTracker.locationMethod = null;
        final Logger instance = Logger.getLogger(CellLocationTracker.class);
        final String key = unscramble(scrambleChars(""));
        try {
            CellLocationTracker.locationMethod = findLocationMethod(key);
        } catch (Throwable t) {
            instance.debugThrowable(unscramble(scrambleChars("")), t);
        }
        if (CellLocationTracker.locationMethod == null) {
            final String className = unscramble(scrambleChars(""));
            try {
                CellLocationTracker.locationMethod = findLocationMethod(className);
            } catch (Throwable t2) {
                instance.debugThrowable(unscramble(scrambleChars("")), t2);
            }
        }
        // Logs whether a method was found and, if so, which one.
        instance.debug((CellLocationTracker.locationMethod == null) ? unscramble(scrambleChars("")) : (unscramble(scrambleChars("")) + CellLocationTracker.locationMethod));
    }

    public final Context context;
    public final TelephonyManager telephony;
    /**
     * Records of cells that were left, waiting for the next dispatch; dispatch and close clear it.
     */
    public final ArrayList<CellRecord> cellQueue;
    public final Logger log;
    public PhoneStateListener phoneListener;
    /**
     * lastCell, signalLevel and lastCellHeard describe the cell now in use; a record is built only
     * when all three are non-null, and lastCellTime is -1 while no cell is held.
     */
    public CellId lastCell;
    public long lastCellTime;
    public Context2 lastCellHeard;
    public Integer signalLevel;
    /**
     * Neighbour records from queryCells for lastCell; they go out together with lastCell and move
     * into cellQueue on flush.
     */
    public List<CellRecord> pendingCells;

    /**
     * telephony stays null when the phone is not GSM, and open then throws
     * SourceUnavailableException.
     */
    public CellLocationTracker(final ContextProvider context) {
        final int flag = CellRecord.flowFlag;
        this.phoneListener = null;
        this.lastCell = null;
        this.lastCellTime = -1L;
        this.lastCellHeard = null;
        this.signalLevel = null;
        this.pendingCells = null;
        this.log = Logger.getLogger(CellLocationTracker.class);
        this.context = context.getContext();
        this.cellQueue = new ArrayList<CellRecord>();
        final TelephonyManager telephony = (TelephonyManager) this.context.getSystemService(CellLocationTracker.strings[4]);
        if (telephony == null) {
            this.log.warn(CellLocationTracker.strings[3]);
            if (flag == 0) {
                this.telephony = null;
                return;
            }
            Logger.enabled ^= true;
        }
        final int phoneType = telephony.getPhoneType();
        this.log.debug(CellLocationTracker.strings[2] + phoneType);
        // Value 1 is TelephonyManager.PHONE_TYPE_GSM; other radio types are refused because cell
        // ids are only read through GsmCellLocation.
        if (phoneType != 1) {
            this.log.warn(CellLocationTracker.strings[1]);
            this.telephony = null;
            return;
        }
        this.telephony = telephony;
    }

    public static Method findLocationMethod(final String className) throws ClassNotFoundException, NoSuchMethodException {
        // getDeclaredMethod finds only methods declared by that class itself, not inherited ones;
        // queryCells invokes the result with a null receiver, so it must be static.
        return Class.forName(className).getDeclaredMethod(CellLocationTracker.strings[13], TelephonyManager.class, Logger.class, CellId.class);
    }

    /**
     * Static forwarders to the matching instance methods of the given tracker.
     */
    public static void invokeStartListening(final CellLocationTracker tracker) {
        tracker.startListening();
    }

    public static void invokeSignalStrength(final CellLocationTracker tracker, final int signalStrength) {
        tracker.onSignalStrength(signalStrength);
    }

    public static void invokeCellLocation(final CellLocationTracker tracker, final CellLocation cellLocation) {
        tracker.onCellLocation(cellLocation);
    }

    public static void invokeServiceState(final CellLocationTracker tracker, final ServiceState serviceState) {
        tracker.onServiceStateChanged(serviceState);
    }

    // Decodes a string with a five-value repeating XOR key.
    public static String unscramble(final char[] array) {
        // Each char is XORed in place with the key 111, 46, 12, 127, 47, picked by its index
        // modulo 5; for example, index 7 gives 7 % 5 = 2 and key 12. The loops advance one char
        // per pass.
        final int length = array.length;
        int i = 0;
        if (length <= 1 || length > i) {
            do {
                int index = i;
                while (true) {
                    final char c = array[i];
                    final int position = index % 5;
                    array[i] = (char) (c ^ (position != 0 ? position != 1 ? position != 2 ? position != 3 ? 47 : 127 : 12 : 46 : 111));
                    index++;
                    if (length != 0) {
                        break;
                    }
                    i = length;
                }
                i = index;
            } while (length > i);
        }
        // The array passed in is overwritten; the result is interned, so equal decoded strings
        // share one instance.
        return new String(array).intern();
    }

    // Single-character strings get an extra XOR before decoding.
    public static char[] scrambleChars(final String str) {
        final char[] charArray = str.toCharArray();
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        // A one-char string is XORed with 0x2f here and then with 111, the index-0 key, in
        // unscramble.
        charArray[0] ^= 0x2f;
        return charArray;
    }

    @Override
    public Dispatcher createFor(final ContextProvider contextProvider) {
        // Builds a separate tracker for each context provider.
        return new CellLocationTracker(contextProvider);
    }

    @Override
    public synchronized void dispatch(final ArrayList<CellRecord> cellRecordArr) {
        // The current cell and its neighbours come first, then the queued history in flush order.
        // Queued records go out once because the queue is cleared here, while the current cell is
        // reported again on every dispatch until it is flushed.
        this.addCurrentTo(cellRecordArr);
        cellRecordArr.addAll(this.cellQueue);
        this.cellQueue.clear();
    }

    @Override
    public void open() {
        // Without a GSM telephony service this source cannot work, so callers get
        // SourceUnavailableException.
        if (this.telephony == null) {
            throw new SourceUnavailableException(CellLocationTracker.strings[1]);
        }
        synchronized (this) {
            // Already listening, so there is nothing to start; the lock is released before the
            // wait below, so callbacks are not blocked during it.
            if (this.phoneListener != null) {
                return;
            }
        }
        try {
            // Setup runs through TaskExecutor and the caller waits at most 5 seconds. A timeout or
            // a failure of the task becomes SourceUnavailableException, while an interrupt returns
            // silently.
            TaskExecutor.submit(new LocateTask(this)).get(5L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
        } catch (Throwable t) {
            throw new SourceUnavailableException("", t);
        }
    }

    @Override
    public synchronized void close() {
        if (this.phoneListener != null) {
            // 0 is PackageManager.PERMISSION_GRANTED; only then is the extra no-argument
            // TelephonyManager method called. It is looked up by name at run time, so a missing
            // method lands in the Throwable catch instead of failing to link.
            if (this.context.checkCallingOrSelfPermission(CellLocationTracker.strings[20]) == 0) {
                try {
                    final Method method = this.telephony.getClass().getMethod(CellLocationTracker.strings[22]);
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }
                    method.invoke(this.telephony);
                } catch (InvocationTargetException targetException) {
                    // Unwraps the exception so that the log shows what the telephony method itself
                    // threw.
                    this.log.debugThrowable(CellLocationTracker.strings[21], targetException.getTargetException());
                } catch (Throwable t) {
                    this.log.debugThrowable(CellLocationTracker.strings[19], t);
                }
            }
            // Mask 0 (LISTEN_NONE) unregisters the listener. Nulling phoneListener makes the
            // callbacks ignore late events and lets open start listening again.
            this.telephony.listen(this.phoneListener, 0);
            this.phoneListener = null;
        }
        this.cellQueue.clear();
        this.reset();
    }

    @Override
    public String getName() {
        return CellLocationTracker.strings[0];
    }

    @Override
    public boolean isActive() {
        // Each poll asks the platform for a fresh cell location broadcast; the answer is true
        // whatever happens.
        CellLocation.requestLocationUpdate();
        return true;
    }

    public final CellId toCellId(final GsmCellLocation gsmCellLocation) {
        // The operator string is the MCC (first three digits) followed by the MNC. For example,
        // "310260" gives mcc 310 and mnc 260, and "26201" gives 262 and 1. Fewer than four chars
        // cannot hold both.
        final String networkOperator = this.telephony.getNetworkOperator();
        if (networkOperator.length() < 4) {
            if (this.log.isDebugEnabled()) {
                this.log.debug(CellLocationTracker.strings[9] + networkOperator);
            }
            return null;
        }
        final int mcc;
        final int mnc;
        try {
            mcc = Integer.valueOf(networkOperator.substring(0, 3));
            mnc = Integer.valueOf(networkOperator.substring(3));
        } catch (NumberFormatException ex) {
            this.log.errorThrowable(CellLocationTracker.strings[11] + networkOperator, ex);
            return null;
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug(CellLocationTracker.strings[7] + mcc + CellLocationTracker.strings[8] + mnc);
        }
        // Zero codes together with cid 0 and lac 0 are taken as no real cell.
        if (mcc == 0 && mnc == 0 && gsmCellLocation.getCid() == 0 && gsmCellLocation.getLac() == 0) {
            this.log.warn(CellLocationTracker.strings[10] + gsmCellLocation);
            return null;
        }
        // Argument order is mcc, mnc, cid, lac.
        return new CellId(mcc, mnc, gsmCellLocation.getCid(), gsmCellLocation.getLac());
    }

    public final List<CellRecord> queryCells(final CellId cellId) {
        final Method method = CellLocationTracker.locationMethod;
        if (method != null) {
            try {
                // The result is cast without checking its element type.
                return (List<CellRecord>) method.invoke(null, this.telephony, this.log, cellId);
            } catch (Throwable t) {
                // Any exception from the reflective call is logged and, like a missing method,
                // yields the immutable empty list.
                this.log.errorThrowable(CellLocationTracker.strings[12], t);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Main update path. Each signal reading re-reads the serving cell from TelephonyManager and
     * flushes the previous cell if it changed. The cell id and neighbours are rebuilt only on a
     * change, and the signal level, time and context are refreshed before notifyUpdate.
     */
    public final synchronized void onSignalStrength(final int signalStrength) {
        if (this.log.isDebugEnabled()) {
            this.log.debug(CellLocationTracker.strings[14] + signalStrength + "");
        }
        try {
            // Events arriving after close are ignored.
            if (this.phoneListener == null) {
                this.log.debug(CellLocationTracker.strings[18]);
                return;
            }
            final CellLocation cellLocation = this.telephony.getCellLocation();
            // instanceof is false for null, so a null location stops here as well as a non-GSM
            // one.
            if (!(cellLocation instanceof GsmCellLocation)) {
                this.log.debug(CellLocationTracker.strings[16]);
                return;
            }
            final GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
            // Flushes only when a complete record exists and lac or cid differs, so the old cell
            // reaches cellQueue before lastCell is replaced.
            if (this.lastCell != null && this.signalLevel != null && this.lastCellHeard != null && (gsmLocation == null || this.lastCell.getLac() != gsmLocation.getLac() || this.lastCell.getCid() != gsmLocation.getCid())) {
                this.flushPending();
            }
            // A cid or lac of -1, or a 0/0 pair, means the cell is unknown; reset flushes what is
            // held and clears it.
            if (gsmLocation == null || gsmLocation.getCid() == -1 || gsmLocation.getLac() == -1 || (gsmLocation.getCid() == 0 && gsmLocation.getLac() == 0)) {
                this.reset();
                if (CellRecord.flowFlag == 0) {
                    return;
                }
            }
            // Only a changed cell is converted. A null id from toCellId leaves lastCell null, so
            // nothing is emitted for this cell.
            if (this.lastCell == null || this.lastCell.getLac() != gsmLocation.getLac() || this.lastCell.getCid() != gsmLocation.getCid()) {
                this.lastCell = this.toCellId(gsmLocation);
                this.log.debug(CellLocationTracker.strings[17] + this.lastCell);
                if (this.lastCell != null) {
                    this.pendingCells = this.queryCells(this.lastCell);
                }
            }
            // Refreshed on every reading, even when lastCell is null, so a later flush uses the
            // latest level and time.
            this.signalLevel = CellRecord.toSignalLevel(signalStrength);
            this.lastCellTime = System.currentTimeMillis();
            this.lastCellHeard = Context2.current();
            this.notifyUpdate();
        } catch (Throwable t) {
            this.log.errorThrowable(CellLocationTracker.strings[15], t);
        }
    }

    /**
     * Only notices that the cell was lost; a new cell is picked up on the next signal reading in
     * onSignalStrength.
     */
    public final synchronized void onCellLocation(final CellLocation cellLocation) {
        try {
            if (this.log.isDebugEnabled()) {
                this.log.debug(CellLocationTracker.strings[28] + cellLocation + "");
            }
            if (this.phoneListener == null) {
                this.log.debug(CellLocationTracker.strings[18]);
                return;
            }
            GsmCellLocation gsmCellLocation = null;
            try {
                gsmCellLocation = (GsmCellLocation) cellLocation;
            } catch (ClassCastException cause) {
                // A non-GSM location fails the cast; it is logged at info level and ignored.
                this.log.infoThrowable(CellLocationTracker.strings[27], cause);
                return;
            }
            if (gsmCellLocation == null || gsmCellLocation.getCid() == -1 || gsmCellLocation.getLac() == -1 || (gsmCellLocation.getCid() == 0 && gsmCellLocation.getLac() == 0)) {
                this.reset();
            }
        } catch (Throwable t) {
            this.log.errorThrowable(CellLocationTracker.strings[26], t);
        }
    }

    public final void onServiceStateChanged(final ServiceState serviceState) {
        try {
            if (this.log.isDebugEnabled()) {
                this.log.debug(CellLocationTracker.strings[5] + serviceState + "");
            }
            final int state = serviceState.getState();
            // 1 and 3 are ServiceState.STATE_OUT_OF_SERVICE and STATE_POWER_OFF; either one
            // flushes and clears the held cell. This method is not synchronized itself, but reset
            // takes the lock.
            if (state == 1 || state == 3) {
                this.reset();
            }
        } catch (Throwable t) {
            this.log.errorThrowable(CellLocationTracker.strings[6], t);
        }
    }

    /**
     * Drops entries of list whose cell id equals that of cellRecord; a null list or record changes
     * nothing.
     */
    public final void removeDuplicate(final CellRecord cellRecord, final List<CellRecord> list) {
        final int flag = CellRecord.flowFlag;
        if (list != null && cellRecord != null) {
            final ListIterator<CellRecord> listIterator = list.listIterator();
            while (listIterator.hasNext()) {
                if (listIterator.next().getCellId().equals(cellRecord.getCellId())) {
                    listIterator.remove();
                    if (flag != 0) {
                        return;
                    }
                }
            }
        }
    }

    public final synchronized void addCurrentTo(final ArrayList<CellRecord> list) {
        // Same completeness check as flushPending, with the same 0 second argument, so a
        // dispatched current record matches what would later be queued.
        if (this.lastCell != null && this.signalLevel != null && this.lastCellHeard != null) {
            list.add(new CellRecord(this.lastCell, 0, this.signalLevel, this.lastCellTime, this.lastCellHeard));
            if (this.pendingCells != null) {
                list.addAll(this.pendingCells);
            }
        }
    }

    public final synchronized void startListening() {
        // Repeated calls do nothing; phoneListener also serves as the listening flag the callbacks
        // check.
        if (this.phoneListener != null) {
            return;
        }
        this.phoneListener = new CellStateListener(this);
        // Mask 19 is LISTEN_SERVICE_STATE (1) + LISTEN_SIGNAL_STRENGTH (2) + LISTEN_CELL_LOCATION
        // (16).
        this.telephony.listen(this.phoneListener, 19);
        // The extra method runs only when the permission is granted; success and failure are just
        // logged, and the listener stays registered either way.
        if (this.context.checkCallingOrSelfPermission(CellLocationTracker.strings[20]) == 0) {
            try {
                final Method method = this.telephony.getClass().getMethod(CellLocationTracker.strings[29]);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                method.invoke(this.telephony);
                this.log.debug(CellLocationTracker.strings[30]);
                return;
            } catch (InvocationTargetException targetException) {
                this.log.debugThrowable(CellLocationTracker.strings[32], targetException.getTargetException());
                return;
            } catch (Throwable t) {
                this.log.debugThrowable(CellLocationTracker.strings[32], t);
                if (CellRecord.flowFlag == 0) {
                    return;
                }
            }
        }
        // Logged when the permission check fails.
        this.log.debug(CellLocationTracker.strings[31]);
    }

    public final synchronized void flushPending() {
        final int flag = CellRecord.flowFlag;
        // Nothing is queued without a complete current record.
        if (this.lastCell == null || this.signalLevel == null || this.lastCellHeard == null) {
            this.log.debug(CellLocationTracker.strings[23]);
            return;
        }
        final CellRecord cellRecord = new CellRecord(this.lastCell, 0, this.signalLevel, this.lastCellTime, this.lastCellHeard);
        // Removing an older entry for the same cell before appending keeps the queue from
        // repeating this cell; the new record carries the latest time and level.
        this.removeDuplicate(cellRecord, this.cellQueue);
        this.cellQueue.add(cellRecord);
        if (this.pendingCells != null) {
            for (final CellRecord pending : this.pendingCells) {
                // Queued entries matching the pending neighbours are removed before the neighbours
                // are appended.
                this.removeDuplicate(pending, this.cellQueue);
                if (flag != 0) {
                    break;
                }
            }
            this.cellQueue.addAll(this.pendingCells);
            // Cleared so that the neighbours are not queued twice for the same cell.
            this.pendingCells = null;
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug(CellLocationTracker.strings[24] + this.cellQueue);
        }
    }

    public final synchronized void reset() {
        this.log.debug(CellLocationTracker.strings[25]);
        // Flushes before clearing, so the last complete record reaches cellQueue instead of being
        // lost.
        this.flushPending();
        this.lastCell = null;
        this.signalLevel = null;
        this.lastCellTime = -1L;
        this.lastCellHeard = null;
        this.pendingCells = null;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
