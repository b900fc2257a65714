/*
 * Maps DataSet entities to rows of the DATA_SET table for greenDAO's AbstractDao. It creates and
 * drops the table, binds an entity's 17 fields into insert and update statements, and rebuilds
 * entities from cursor rows. Four things share one column order: the Properties ordinals, the
 * CREATE TABLE text, the bind indices (ordinal + 1) and the cursor offsets. A column change has to
 * be made in all four. Booleans travel as 0/1 integers and Dates as epoch milliseconds. After an
 * insert, the assigned row id is written back into the entity, and attached entities get this
 * DAO's session.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.DataSet;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DATA_SET".
 */
public class DataSetDao extends AbstractDao<DataSet, Long> {

    /**
     * Must match the table name quoted in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "DATA_SET";

    /**
     * Properties of entity DataSet.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0-16 are the cursor offsets used in readEntity, and the bind index for the same
         * column is ordinal + 1, so SYNC_STATUS at ordinal 4 is bound at index 5. Only Id is the
         * primary key, and it maps to SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DataSetId = new Property(1, String.class, "DataSetId", false, "DATA_SET_ID");
        public final static Property DeviceName = new Property(2, String.class, "DeviceName", false, "DEVICE_NAME");
        public final static Property UserName = new Property(3, String.class, "userName", false, "USER_NAME");
        public final static Property SyncStatus = new Property(4, Integer.class, "SyncStatus", false, "SYNC_STATUS");
        public final static Property DataSetStatus = new Property(5, String.class, "dataSetStatus", false, "DATA_SET_STATUS");
        public final static Property Descriptor = new Property(6, String.class, "descriptor", false, "DESCRIPTOR");
        public final static Property IsServerData = new Property(7, Boolean.class, "isServerData", false, "IS_SERVER_DATA");
        public final static Property IsTreeFromServer = new Property(8, Boolean.class, "isTreeFromServer", false, "IS_TREE_FROM_SERVER");
        public final static Property IsInEditableMode = new Property(9, Boolean.class, "isInEditableMode", false, "IS_IN_EDITABLE_MODE");
        public final static Property IsValid = new Property(10, Boolean.class, "isValid", false, "IS_VALID");
        public final static Property LastUpdatedDate = new Property(11, Date.class, "lastUpdatedDate", false, "LAST_UPDATED_DATE");
        public final static Property CreatedDate = new Property(12, Date.class, "createdDate", false, "CREATED_DATE");
        public final static Property UniqueDataSetId = new Property(13, String.class, "uniqueDataSetId", false, "UNIQUE_DATA_SET_ID");
        public final static Property LayoutId = new Property(14, String.class, "layoutId", false, "LAYOUT_ID");
        public final static Property UserId = new Property(15, String.class, "UserId", false, "USER_ID");
        public final static Property ServerSyncedStatus = new Property(16, Integer.class, "ServerSyncedStatus", false, "SERVER_SYNCED_STATUS");
    }

    /**
     * Handed to each entity in attachEntity; it stays null when the single-argument constructor is
     * used.
     */
    private DaoSession daoSession;


    /**
     * A DAO built this way keeps no session, so attachEntity passes null to the entity.
     */
    public DataSetDao(DaoConfig config) {
        super(config);
    }
    
    public DataSetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * After the base class's attach step, gives the entity this DAO's session.
     */
    @Override
    public final void attachEntity(DataSet entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table already exists; with false, an existing table makes SQLite raise an
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one when an
        // insert leaves it NULL. Boolean and Date fields are both stored in INTEGER columns.
        db.execSQL("CREATE TABLE " + constraint + "\"DATA_SET\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATA_SET_ID\" TEXT," + // 1: DataSetId
                "\"DEVICE_NAME\" TEXT," + // 2: DeviceName
                "\"USER_NAME\" TEXT," + // 3: userName
                "\"SYNC_STATUS\" INTEGER," + // 4: SyncStatus
                "\"DATA_SET_STATUS\" TEXT," + // 5: dataSetStatus
                "\"DESCRIPTOR\" TEXT," + // 6: descriptor
                "\"IS_SERVER_DATA\" INTEGER," + // 7: isServerData
                "\"IS_TREE_FROM_SERVER\" INTEGER," + // 8: isTreeFromServer
                "\"IS_IN_EDITABLE_MODE\" INTEGER," + // 9: isInEditableMode
                "\"IS_VALID\" INTEGER," + // 10: isValid
                "\"LAST_UPDATED_DATE\" INTEGER," + // 11: lastUpdatedDate
                "\"CREATED_DATE\" INTEGER," + // 12: createdDate
                "\"UNIQUE_DATA_SET_ID\" TEXT," + // 13: uniqueDataSetId
                "\"LAYOUT_ID\" TEXT," + // 14: layoutId
                "\"USER_ID\" TEXT," + // 15: UserId
                "\"SERVER_SYNCED_STATUS\" INTEGER);"); // 16: ServerSyncedStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DATA_SET\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, DataSet entity) {
        // The statement is reused across entities, so values from the previous entity are cleared
        // first; each null field below is then skipped and goes in as NULL rather than as a
        // leftover value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, letting SQLite pick the rowid on insert;
        // updateKeyAfterInsert then copies that value back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // DATA_SET_ID is filled from getName(), and each later column from the getter shown;
        // readEntity uses the matching setter at the same offset, so both sides must change
        // together.
        String DataSetId = entity.getName();
        if (DataSetId != null) {
            stmt.bindString(2, DataSetId);
        }
 
        String DeviceName = entity.getType();
        if (DeviceName != null) {
            stmt.bindString(3, DeviceName);
        }
 
        String userName = entity.getOwner();
        if (userName != null) {
            stmt.bindString(4, userName);
        }
 
        // The Integer widens to long for bindLong and reads back unchanged through getInt.
        Integer SyncStatus = entity.getSortOrder();
        if (SyncStatus != null) {
            stmt.bindLong(5, SyncStatus);
        }
 
        String dataSetStatus = entity.getCreatedBy();
        if (dataSetStatus != null) {
            stmt.bindString(6, dataSetStatus);
        }
 
        String descriptor = entity.getUpdatedBy();
        if (descriptor != null) {
            stmt.bindString(7, descriptor);
        }
 
        // Booleans are stored as 1 for true and 0 for false; readEntity turns any non-zero value
        // back into true.
        Boolean isServerData = entity.getVisible();
        if (isServerData != null) {
            stmt.bindLong(8, isServerData ? 1L: 0L);
        }
 
        Boolean isTreeFromServer = entity.getLocked();
        if (isTreeFromServer != null) {
            stmt.bindLong(9, isTreeFromServer ? 1L: 0L);
        }
 
        Boolean isInEditableMode = entity.getArchived();
        if (isInEditableMode != null) {
            stmt.bindLong(10, isInEditableMode ? 1L: 0L);
        }
 
        Boolean isValid = entity.getEditable();
        if (isValid != null) {
            stmt.bindLong(11, isValid ? 1L: 0L);
        }
 
        // Dates are stored as epoch milliseconds from getTime. For example, 1000 is one second
        // after the epoch, and readEntity rebuilds the value with new Date(long).
        // LAST_UPDATED_DATE receives getCreatedDate() and CREATED_DATE receives getModifiedDate().
        Date lastUpdatedDate = entity.getCreatedDate();
        if (lastUpdatedDate != null) {
            stmt.bindLong(12, lastUpdatedDate.getTime());
        }
 
        Date createdDate = entity.getModifiedDate();
        if (createdDate != null) {
            stmt.bindLong(13, createdDate.getTime());
        }
 
        String uniqueDataSetId = entity.getNotes();
        if (uniqueDataSetId != null) {
            stmt.bindString(14, uniqueDataSetId);
        }
 
        String layoutId = entity.getTag();
        if (layoutId != null) {
            stmt.bindString(15, layoutId);
        }
 
        String UserId = entity.getCode();
        if (UserId != null) {
            stmt.bindString(16, UserId);
        }
 
        // Index 17 is the last parameter; it matches ordinal 16, the last of the 17 columns.
        Integer ServerSyncedStatus = entity.getRank();
        if (ServerSyncedStatus != null) {
            stmt.bindLong(17, ServerSyncedStatus);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for Android's SQLiteStatement. The two
     * must stay identical so both paths write the same row.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, DataSet entity) {
        // Cleared for the same reason as in the other overload.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String DataSetId = entity.getName();
        if (DataSetId != null) {
            stmt.bindString(2, DataSetId);
        }
 
        String DeviceName = entity.getType();
        if (DeviceName != null) {
            stmt.bindString(3, DeviceName);
        }
 
        String userName = entity.getOwner();
        if (userName != null) {
            stmt.bindString(4, userName);
        }
 
        Integer SyncStatus = entity.getSortOrder();
        if (SyncStatus != null) {
            stmt.bindLong(5, SyncStatus);
        }
 
        String dataSetStatus = entity.getCreatedBy();
        if (dataSetStatus != null) {
            stmt.bindString(6, dataSetStatus);
        }
 
        String descriptor = entity.getUpdatedBy();
        if (descriptor != null) {
            stmt.bindString(7, descriptor);
        }
 
        Boolean isServerData = entity.getVisible();
        if (isServerData != null) {
            stmt.bindLong(8, isServerData ? 1L: 0L);
        }
 
        Boolean isTreeFromServer = entity.getLocked();
        if (isTreeFromServer != null) {
            stmt.bindLong(9, isTreeFromServer ? 1L: 0L);
        }
 
        Boolean isInEditableMode = entity.getArchived();
        if (isInEditableMode != null) {
            stmt.bindLong(10, isInEditableMode ? 1L: 0L);
        }
 
        Boolean isValid = entity.getEditable();
        if (isValid != null) {
            stmt.bindLong(11, isValid ? 1L: 0L);
        }
 
        Date lastUpdatedDate = entity.getCreatedDate();
        if (lastUpdatedDate != null) {
            stmt.bindLong(12, lastUpdatedDate.getTime());
        }
 
        Date createdDate = entity.getModifiedDate();
        if (createdDate != null) {
            stmt.bindLong(13, createdDate.getTime());
        }
 
        String uniqueDataSetId = entity.getNotes();
        if (uniqueDataSetId != null) {
            stmt.bindString(14, uniqueDataSetId);
        }
 
        String layoutId = entity.getTag();
        if (layoutId != null) {
            stmt.bindString(15, layoutId);
        }
 
        String UserId = entity.getCode();
        if (UserId != null) {
            stmt.bindString(16, UserId);
        }
 
        Integer ServerSyncedStatus = entity.getRank();
        if (ServerSyncedStatus != null) {
            stmt.bindLong(17, ServerSyncedStatus);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, returning null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DataSet readEntity(Cursor cursor, int offset) {
        // Every column index is shifted by offset. With offset 0, id comes from column 0 and
        // ServerSyncedStatus from column 16; a larger offset reads the same layout further along a
        // wider row. The argument order must match the DataSet constructor's parameter order.
        DataSet entity = new DataSet( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // DataSetId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // DeviceName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userName
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // SyncStatus
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dataSetStatus
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // descriptor
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isServerData
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isTreeFromServer
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isInEditableMode
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isValid
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // lastUpdatedDate
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // createdDate
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // uniqueDataSetId
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // layoutId
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // UserId
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16) // ServerSyncedStatus
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DataSet entity, int offset) {
        // Overwrites every field of an existing entity. A NULL column sets the field to null, so
        // no value from before the reload survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOwner(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSortOrder(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCreatedBy(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUpdatedBy(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setVisible(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setLocked(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setArchived(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setEditable(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setCreatedDate(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setModifiedDate(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setNotes(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setTag(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCode(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRank(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DataSet entity) {
        // A null entity yields null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public final Long updateKeyAfterInsert(DataSet entity, long rowId) {
        // rowId is the value SQLite assigned to _id on insert; once it is stored, hasKey returns
        // true for this entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(DataSet entity) {
        // A null id means the entity has no key yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Reports that entities of this type can be changed in place, as the setter-based
        // readEntity does.
        return true;
    }
    
}
