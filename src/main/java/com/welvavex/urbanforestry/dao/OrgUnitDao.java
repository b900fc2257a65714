/*
 * Maps Reference entities to rows of the ORG_UNIT table through greenDAO's AbstractDao. Properties
 * fixes each column's ordinal, which matches the CREATE TABLE order, the 1-based bind slots and
 * the cursor offsets. bindValues writes entity fields into reused statements, readEntity builds or
 * refreshes entities from cursor rows, and updateKeyAfterInsert stores the new rowid in recordId.
 * All four data columns are TEXT, so strings pass through unconverted.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Reference;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ORG_UNIT" (org units).
*/
public class OrgUnitDao extends AbstractDao<Reference, Long> {

    /**
     * Repeated literally in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "ORG_UNIT";

    /**
     * Properties of entity Reference.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 primary key: recordId maps to _id, read at offset + 0 and bound to slot 1.
         */
        public final static Property Id = new Property(0, Long.class, "recordId", true, "_id");
        public final static Property OrgUnitId = new Property(1, String.class, "name", false, "ORG_UNIT_ID");
        public final static Property Name = new Property(2, String.class, "value", false, "NAME");
        public final static Property ParentId = new Property(3, String.class, "kind", false, "PARENT_ID");
        public final static Property UserId = new Property(4, String.class, "extra", false, "USER_ID");
    }


    /**
     * Constructs the DAO with no DaoSession.
     */
    public OrgUnitDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Constructs the DAO tied to the given DaoSession.
     */
    public OrgUnitDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS so a second call on an existing table is harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Property ordinals because binds and reads use positions.
        db.execSQL("CREATE TABLE " + constraint + "\"ORG_UNIT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: recordId
                "\"ORG_UNIT_ID\" TEXT," + // 1: name
                "\"NAME\" TEXT," + // 2: value
                "\"PARENT_ID\" TEXT," + // 3: kind
                "\"USER_ID\" TEXT);"); // 4: extra
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a missing table fails inside execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORG_UNIT\"";
        db.execSQL(sql);
    }

    /**
     * Binds each non-null field to slot ordinal + 1; null fields stay unbound and are stored as
     * SQL NULL.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Reference entity) {
        // Clearing first keeps values from the statement's previous use out of this row.
        stmt.clearBindings();
 
        // A null recordId leaves _id NULL so SQLite picks a new rowid on insert.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String orgUnitId = entity.getName();
        if (orgUnitId != null) {
            stmt.bindString(2, orgUnitId);
        }
 
        String name = entity.getValue();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String parentId = entity.getKind();
        if (parentId != null) {
            stmt.bindString(4, parentId);
        }
 
        String userId = entity.getExtra();
        if (userId != null) {
            stmt.bindString(5, userId);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload for Android's own statement type; keep both
     * identical.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Reference entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String orgUnitId = entity.getName();
        if (orgUnitId != null) {
            stmt.bindString(2, orgUnitId);
        }
 
        String name = entity.getValue();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String parentId = entity.getKind();
        if (parentId != null) {
            stmt.bindString(4, parentId);
        }
 
        String userId = entity.getExtra();
        if (userId != null) {
            stmt.bindString(5, userId);
        }
    }

    /**
     * Returns null for a NULL key column; offset shifts all reads when this entity follows other
     * columns in a row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Creates a fresh entity from columns offset + 0 through offset + 4, mapping SQL NULL to null.
     */
    @Override
    public Reference readEntity(Cursor cursor, int offset) {
        Reference entity = new Reference( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // value
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // kind
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // extra
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity in place, overwriting every field including the key.
     */
    @Override
    public void readEntity(Cursor cursor, Reference entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setKind(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setExtra(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /**
     * _id aliases SQLite's rowid, so the insert result is the key and is copied into recordId.
     */
    @Override
    public final Long updateKeyAfterInsert(Reference entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /**
     * Returns null when given a null entity rather than failing.
     */
    @Override
    public Long getKey(Reference entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null entity; a null recordId means the row was never inserted.
     */
    @Override
    public boolean hasKey(Reference entity) {
        return entity.getRecordId() != null;
    }

    /**
     * True lets AbstractDao update and refresh these entities.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
