/*
 * Maps GroupRecord objects to rows of the ML_USX table through greenDAO's AbstractDao. createTable
 * and dropTable manage the table, and bindValues writes eight entity fields into statement
 * parameters 1 to 8. readEntity reads columns offset+0 to offset+7 back into a new or existing
 * entity. getKey, hasKey and updateKeyAfterInsert link the _id column to the entity's group id.
 * Properties, the DDL, the bind indexes and the read offsets are matched by position, so they must
 * keep one column order.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.GroupRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_USX".
*/
public class MlUsxDao extends AbstractDao<GroupRecord, Long> {

    /**
     * The DDL strings in createTable and dropTable repeat this name as their own literals.
     */
    public static final String TABLENAME = "ML_USX";

    /**
     * Properties of entity GroupRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, the primary key, backed by the _id column and read at cursor offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * USXID is bound at parameter 2 from getMaxMembers and read back at offset+1; each
         * column's bind index is its ordinal plus one.
         */
        public final static Property Usxid = new Property(1, Integer.class, "usxid", false, "USXID");
        /**
         * ELINK_USER_ID is filled from getMemberCount.
         */
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property FieldName = new Property(3, String.class, "fieldName", false, "FIELD_NAME");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Value = new Property(5, String.class, "value", false, "VALUE");
        public final static Property Value2 = new Property(6, String.class, "value2", false, "VALUE2");
        /**
         * Boolean held as INTEGER 1 or 0, or NULL when the entity value is null.
         */
        public final static Property Enabled = new Property(7, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlUsxDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is handed to AbstractDao together with the config.
     */
    public MlUsxDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // "IF NOT EXISTS " makes repeated table creation a no-op rather than an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY is SQLite's rowid alias, so leaving it unbound on insert
        // makes SQLite assign it.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_USX\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USXID\" INTEGER," + // 1: usxid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"FIELD_NAME\" TEXT," + // 3: fieldName
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"VALUE\" TEXT," + // 5: value
                "\"VALUE2\" TEXT," + // 6: value2
                "\"ENABLED\" INTEGER);"); // 7: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without "IF EXISTS ", dropping a table that does not exist fails in SQLite.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_USX\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, GroupRecord entity) {
        // Clearing first resets every parameter to NULL, so a field skipped below for being null
        // does not keep the value from a previous entity bound to the same statement.
        stmt.clearBindings();
 
        // A null group id keeps parameter 1 NULL, letting the insert take a fresh row id.
        Long id = entity.getGroupId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer usxid = entity.getMaxMembers();
        if (usxid != null) {
            stmt.bindLong(2, usxid);
        }
 
        Integer elinkUserId = entity.getMemberCount();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        // FIELD_NAME takes getName, and VALUE and VALUE2 further down take getOwner and getRegion;
        // each column follows the getter beside it, not a name match.
        String fieldName = entity.getName();
        if (fieldName != null) {
            stmt.bindString(4, fieldName);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String value = entity.getOwner();
        if (value != null) {
            stmt.bindString(6, value);
        }
 
        String value2 = entity.getRegion();
        if (value2 != null) {
            stmt.bindString(7, value2);
        }
 
        // Maps true to 1 and false to 0, and leaves null unbound so it is stored as NULL.
        Boolean enabled = entity.getOpen();
        if (enabled != null) {
            stmt.bindLong(8, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, GroupRecord entity) {
        // Mirrors the DatabaseStatement overload for Android's SQLiteStatement; both must bind the
        // same columns at the same indexes.
        stmt.clearBindings();
 
        Long id = entity.getGroupId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer usxid = entity.getMaxMembers();
        if (usxid != null) {
            stmt.bindLong(2, usxid);
        }
 
        Integer elinkUserId = entity.getMemberCount();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String fieldName = entity.getName();
        if (fieldName != null) {
            stmt.bindString(4, fieldName);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String value = entity.getOwner();
        if (value != null) {
            stmt.bindString(6, value);
        }
 
        String value2 = entity.getRegion();
        if (value2 != null) {
            stmt.bindString(7, value2);
        }
 
        Boolean enabled = entity.getOpen();
        if (enabled != null) {
            stmt.bindLong(8, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the key is read at
        // offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupRecord readEntity(Cursor cursor, int offset) {
        // Arguments are in column order; the ENABLED value at offset+7 becomes null for NULL,
        // false for 0 and true for any other number.
        GroupRecord entity = new GroupRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // usxid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fieldName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // value
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // value2
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupRecord entity, int offset) {
        // Overwrites every field of the given entity, including ones whose column is NULL, which
        // become null.
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMaxMembers(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setMemberCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwner(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRegion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOpen(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(GroupRecord entity, long rowId) {
        // Copies SQLite's new row id into the entity so that hasKey is true from then on.
        entity.setGroupId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupRecord entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(GroupRecord entity) {
        // Calls getGroupId on entity without a null check, so entity must not be null.
        return entity.getGroupId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Always true here, matching the setters used by updateKeyAfterInsert and the refill
        // overload of readEntity.
        return true;
    }
    
}
