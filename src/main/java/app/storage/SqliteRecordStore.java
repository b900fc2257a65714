/*
 * Implements the record store on one SQLite database with three tables: recordStore names each
 * store, rsRecord gives each record an id tied to its store, and rsData holds the record bytes in
 * one or more chunk rows of at most CHUNK_SIZE bytes. openDatabase must run first, since it
 * creates the static database handle, the tables and the openStores cache that openStore reads.
 * openStore returns a cached instance per name, or builds one from an existing or newly inserted
 * recordStore row. Records are read back by joining their chunks in ascending _id order, and
 * writes that touch several rows run inside a transaction.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.logging.AppLog;
import app.store.RecordCursor;
import app.store.RecordStore;

import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;

import java.util.HashMap;

public class SqliteRecordStore implements RecordStore {

    // rms Record store mappings
    public static HashMap<String, SqliteRecordStore> openStores;

    /**
     * One database handle shared by all stores, set once by openDatabase.
     */
    public static SQLiteDatabase database;
    public static Context context;

    /**
     * The _id of this store's row in recordStore; each of its records carries it in
     * rsRecord.rs_id_fk.
     */
    public Integer recordStoreId;
    /**
     * Largest number of bytes kept in one rsData row; writeChunked splits longer data into rows of
     * this size.
     */
    public static final int CHUNK_SIZE = 548000;

    /**
     * Cursor from the latest enumerateRecords call, closed by closeStore.
     */
    public Cursor enumerationCursor = null;

    public SqliteRecordStore(String recordName, int recordId) {
        recordStoreId = Integer.valueOf(recordId);
    }

    /**
     * Registers the new instance under its name, replacing any earlier entry; returns null, after
     * logging, only when construction or the put throws.
     */
    public static RecordStore createInstance(String recordStoreName, int recordId) {
        try {
            SqliteRecordStore ret = new SqliteRecordStore(recordStoreName, recordId);
            openStores.put(recordStoreName, ret);
            return ret;
        } catch (Exception e) {
            AppLog.v("createRecordStoreInstance ex " + e.toString() + " for RS: " + recordStoreName);
        }

        return null;
    }

    /**
     * Counts the record's rsData rows, which is zero when the record does not exist; getRecord and
     * setRecord branch on this count.
     */
    public int countChunks(int recordId) {
        SQLiteStatement smt = database.compileStatement("select count(*) from rsData WHERE record_id_fk = " + recordId);
        int pieces = (int) smt.simpleQueryForLong();
        smt.close();
        return pieces;
    }

    /**
     * Reads one chunk by its rsData _id and returns null when no row has that id.
     */
    public byte[] readChunk(int id) {
        Cursor dataCursor = database.rawQuery("SELECT data FROM rsData WHERE _id = ?", new String[]{Integer.toString(id)});
        byte[] result = null;
        if (dataCursor.moveToNext()) {
            result = dataCursor.getBlob(0);
            dataCursor.close();
        } else {
            dataCursor.close();
        }
        return result;
    }

    /**
     * Only the first call does any work; later calls ignore ctx and return the same handle.
     */
    public static SQLiteDatabase openDatabase(Context ctx) throws RecordStoreException {
        if (database == null) {
            context = ctx;
            try {
                database = context.openOrCreateDatabase("rmsImitatorDb", Context.MODE_PRIVATE, null);

                // Cache of open store instances by name, created here, so openStore works only
                // after this method has run.
                openStores = new HashMap<String, SqliteRecordStore>(300);
                // IF NOT EXISTS lets this run on every start without touching tables that already
                // exist.
                SQLiteStatement smt = database.compileStatement("create table IF NOT EXISTS recordStore (_id integer primary key autoincrement, rsname String not null);");
                smt.execute();
                smt.close();

                smt = database.compileStatement("create table IF NOT EXISTS rsRecord (_id integer primary key autoincrement, rs_id_fk integer not null REFERENCES recordStore (_id) );");
                smt.execute();
                smt.close();

                // Each rsData row is one chunk, and size holds its byte count.
                smt = database.compileStatement("create table IF NOT EXISTS rsData (_id integer primary key autoincrement, record_id_fk integer not null REFERENCES rsRecord (_id) , data blob not null, size integer not null);");
                smt.execute();
                smt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null here means openOrCreateDatabase failed; an exception from a later create statement
        // is only printed and leaves database set, so no exception follows.
        if (database == null) {
            throw new RecordStoreException(new Exception());
        }
        return database;
    }

    /**
     * Looks in the openStores cache, then in recordStore by name, then inserts a new name row when
     * allowed; through the cache, repeated opens of one name return the same instance.
     */
    public static RecordStore openStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreException {
        RecordStore recordStore = openStores.get(recordStoreName);
        if (recordStore != null) {
            return recordStore;
        }
        String[] columns = new String[]{"_id"};
        Cursor cursor = database.query("recordStore", columns, "rsname = ?", new String[]{recordStoreName}, null, null, null);
        try {
            // If several rows share the name, the first row returned supplies the id.
            if (cursor.moveToFirst()) {
                recordStore = createInstance(recordStoreName, cursor.getInt(0));
                cursor.close();
                return recordStore;
            }
            cursor.close();
            if (!createIfNecessary) {
                throw new RecordStoreNotFoundException(new Exception());
            } else {
                ContentValues values = new ContentValues();
                values.put("rsname", recordStoreName);

                int rsId;
                try {
                    rsId = (int) database.insertOrThrow("recordStore", "", values);
                } catch (SQLException e1) {
                    AppLog.v("error createRS " + recordStoreName);
                    throw new RecordStoreException(e1);
                }

                // insertOrThrow returns the new row id; -1 is treated as a failed insert.
                if (rsId == -1) {
                    AppLog.v("ERROR openRecordStore can't insert row rsname: " + recordStoreName);
                    throw new RecordStoreException(new Exception());
                }
                // store record store in open DB
                recordStore = createInstance(recordStoreName, rsId);

                return recordStore;
            }

        } catch (RecordStoreNotFoundException e) {
            throw new RecordStoreNotFoundException(e);
        } finally {
            // The branches above close the cursor themselves, so this acts only when something
            // threw before they did.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Picks the read path by chunk count: zero means no such record, a single chunk is returned
     * directly, and several chunks are joined in _id order.
     */
    @Override
    public byte[] getRecord(int recordId) throws InvalidRecordIDException {

        int size = countChunks(recordId);

        if (size == 0) {
            // record not found
            throw new InvalidRecordIDException(new Exception());

        } else if (size == 1) {
            Cursor dataCursor = database.rawQuery("SELECT data FROM rsData WHERE record_id_fk = ? ORDER BY rsData._id",
                    new String[]{Integer.toString(recordId)});
            byte[] result = null;
            if (dataCursor.getCount() > 0 && dataCursor.moveToNext()) {
                result = dataCursor.getBlob(0);
                dataCursor.close();
                return result;
            } else {
                dataCursor.close();
                // record not found
                throw new InvalidRecordIDException(new Exception());
            }
        } else {
            // record found, but is chunked, reconstruct it.
            try {
                int id[] = new int[size];

                // load the identifiers of the record chunks
                loadRecordIds(recordId, id);

                // read them in & reconstruct
                int ptr = 0;
                int amount = 0;

                // Sized for full chunks and trimmed afterwards: a 1,200,000-byte record stored as
                // 548,000 + 548,000 + 104,000 gives size 3, a 1,644,000-byte buffer and amount
                // 1,200,000. CHUNK_SIZE * size stays within int range only up to 3918 chunks.
                byte[] data = new byte[CHUNK_SIZE * size];

                for (int i = 0; i < size; i++) {
                    // A missing chunk comes back as null, and the exception that follows lands in
                    // the catch below.
                    byte[] chunk = readChunk(id[i]);
                    System.arraycopy(chunk, 0, data, ptr, chunk.length);
                    ptr += chunk.length;
                    amount += chunk.length;
                }

                byte[] dataToReturn = new byte[amount];
                System.arraycopy(data, 0, dataToReturn, 0, amount);

                return dataToReturn;
            } catch (Exception e) {
                AppLog.v("getRecord exception: " + e.toString());
            }

        }

        // This is reached only when reassembly throws; the error is logged and the record is
        // reported as unreadable.
        throw new InvalidRecordIDException(new Exception());
    }

    /**
     * Fills id in ascending _id order, which is the order in which writeChunked inserted the
     * chunks; the array needs one slot per chunk, as counted by countChunks.
     */
    public void loadRecordIds(int recordId, int[] id) {
        Cursor dataCursor = database.rawQuery("SELECT _id FROM rsData WHERE record_id_fk = ? ORDER BY _id",
                new String[]{Integer.toString(recordId)});
        int index = 0;
        while (dataCursor.moveToNext()) {
            id[index] = dataCursor.getInt(0); // the '_id' field from DB
            index++;
        }
        dataCursor.close();
        dataCursor = null;
    }

    /**
     * Inserts the rsRecord row and all its chunks in one transaction, so a failed chunk insert
     * leaves neither behind; returns the new rsRecord _id.
     */
    @Override
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreFullException {
        int recordId = -1;

        try {
            ContentValues initialValues = new ContentValues(2);

            // A null _id lets SQLite assign the next autoincrement value.
            initialValues.putNull("_id");
            initialValues.put("rs_id_fk", recordStoreId);

            database.beginTransaction();
            try {
                recordId = (int) database.insertOrThrow("rsRecord", "", initialValues);
                if (!writeChunked(recordId, data, offset, numBytes)) {
                    // This exception is not an SQLException, so it passes the inner catch; the
                    // finally ends the transaction without setTransactionSuccessful, which rolls
                    // it back, and the outer catch rethrows it.
                    throw new RecordStoreFullException(new Exception());
                }

                database.setTransactionSuccessful();
            } catch (SQLException e) {
                throw new RecordStoreFullException(e);
            } finally {
                database.endTransaction();
            }
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (SQLException e) {
            throw new RecordStoreFullException(e);
        } catch (Exception ex) {
        }

        // When some other exception was caught above, this still returns recordId as last
        // assigned.
        return recordId;
    }


    /**
     * Deletes the chunks and then the rsRecord row in one transaction; a record without chunks is
     * reported as invalid.
     */
    @Override
    public void deleteRecord(int recordId) throws InvalidRecordIDException {

        database.beginTransaction();
        try {
            int num = deleteRecordChunks(recordId);
            if (num <= 0) {
                throw new InvalidRecordIDException(new Exception());
            }

            num = database.delete("rsRecord", "_id=?", new String[]{Integer.toString(recordId)});
            // Commits only when the rsRecord row was removed; otherwise endTransaction rolls back
            // the chunk deletion too.
            if (num != 0) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Closes only the enumeration cursor; the instance stays in openStores and the shared database
     * stays open.
     */
    @Override
    public void closeStore() {
        try {
            if (enumerationCursor != null) {
                if (!enumerationCursor.isClosed()) {
                    enumerationCursor.close();
                }
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    public RecordCursor enumerateRecords(boolean decrypt) {
        // Ids come in ascending order; the cursor is kept in enumerationCursor so closeStore can
        // close it, and each call replaces that field.
        enumerationCursor = database.rawQuery("SELECT _id FROM rsRecord WHERE rs_id_fk = ? ORDER BY _id",
                new String[]{Integer.toString(recordStoreId)});

        return new CursorRecordEnumeration(enumerationCursor, this);
    }

    @Override
    public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws InvalidRecordIDException, RecordStoreFullException {

        try {
            int size = countChunks(recordId);
            // A one-chunk record whose new data fits one chunk is updated in place; a missing
            // record throws, and anything else is rewritten by replaceRecord.
            if (size == 1 && numBytes <= CHUNK_SIZE) {
                ContentValues values = new ContentValues(3);
                try {
                    // The whole array is stored as it is, while a slice is first copied out by
                    // copyChunk.
                    if (offset == 0 && numBytes == newData.length) {
                        values.put("data", newData);
                        values.put("size", newData.length);
                    } else {
                        copyChunk(offset, numBytes, newData, values);
                        values.put("size", numBytes);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A bad offset or length makes arraycopy throw; it becomes a
                    // RecordStoreException, which the catch below turns into
                    // RecordStoreFullException.
                    throw new RecordStoreException(e);
                }
                // The update matches on record_id_fk, which selects the record's single chunk row.
                if (database.update("rsData", values, "record_id_fk=?", new String[]{Integer.toString(recordId)}) == 0) {
                    throw new InvalidRecordIDException(new Exception());
                }

            } else if (size == 0) {
                throw new InvalidRecordIDException(new Exception());
            } else {
                replaceRecord(recordId, newData, offset, numBytes);
            }
        } catch (InvalidRecordIDException e) {
            // Invalid ids are rethrown, SQL and store errors become RecordStoreFullException, and
            // any other exception is only logged.
            throw new InvalidRecordIDException(e);
        } catch (SQLException e) {
            throw new RecordStoreFullException(e);
        } catch (RecordStoreException e) {
            throw new RecordStoreFullException(e);
        } catch (Exception ex) {
            AppLog.v("setRecord ex " + ex.toString());
        }
    }

    /**
     * Returns the number of chunk rows removed; callers treat zero as no such record.
     */
    public final int deleteRecordChunks(int recordId) {
        return database.delete("rsData", "record_id_fk =?", new String[]{Integer.toString(recordId)});
    }

    public final void copyChunk(int offset, int numBytes, byte[] newData, ContentValues values) {
        byte[] chunk = new byte[numBytes];
        System.arraycopy(newData, offset, chunk, 0, numBytes);
        values.put("data", chunk);
    }

    /**
     * A length up to CHUNK_SIZE, zero included, makes one row; longer data is cut into CHUNK_SIZE
     * pieces, so 1,200,000 bytes from offset 0 become rows from offsets 0, 548,000 and 1,096,000
     * holding 548,000, 548,000 and 104,000 bytes. It stops at the first failed insert and returns
     * false, and rows already inserted stay unless the caller's transaction rolls back.
     */
    public final boolean writeChunked(int recordId, byte[] buf, int offs, int len) {
        int total = len;
        if (total <= CHUNK_SIZE) {
            return insertChunk(recordId, buf, offs, len);
        }

        // handle multiple chunks
        int remain = total;
        int ptr = offs;
        while (remain > 0) {
            int sz = Math.min(CHUNK_SIZE, remain);
            boolean inserted = insertChunk(recordId, buf, ptr, sz);
            if (!inserted) {
                return false;
            }
            remain -= sz;
            ptr += sz;
        }

        return true;
    }

    /**
     * Uses insert rather than insertOrThrow, so a failure shows up as -1 and is returned as false.
     */
    public final boolean insertChunk(int recordId, byte[] buf, int offs, int len) {
        ContentValues initialValues = new ContentValues(4);
        initialValues.putNull("_id");
        initialValues.put("record_id_fk", recordId);

        // The caller's array is stored directly when it is used whole; otherwise the slice is
        // copied into a new array.
        if (offs == 0 && len == buf.length) {
            initialValues.put("data", buf);
            initialValues.put("size", buf.length);
        } else {
            byte[] newdata = new byte[len];
            System.arraycopy(buf, offs, newdata, 0, len);
            initialValues.put("data", newdata);
            initialValues.put("size", len);
        }

        int newrecordid = (int) database.insert("rsData", "", initialValues);
        final int NOTFOUND = -1;
        return newrecordid != NOTFOUND;
    }

    /**
     * Rewrites a record's chunks in one transaction while keeping its rsRecord row and id;
     * setRecord calls it for records with several chunks and for one-chunk records whose new data
     * exceeds CHUNK_SIZE.
     */
    public final void replaceRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws RecordStoreException {
        try {
            database.beginTransaction();
            int delCount = deleteRecordChunks(recordId);

            // If no chunks were deleted, nothing is written and the transaction ends uncommitted
            // without an exception.
            if (delCount > 0) {
                // delete success, then rewrite
                try {
                    if (writeChunked(recordId, newData, offset, numBytes)) {
                        database.setTransactionSuccessful();
                    } else {
                        throw new RecordStoreException(new Exception());
                    }

                } catch (IndexOutOfBoundsException ex) {
                    AppLog.vf(" ex", ex.toString());

                    throw new RecordStoreException(ex);
                }
            }
        } finally {
            database.endTransaction();
        }
    }

}
