/*
 * Maps Feature2 objects to rows of the IMPORT_TYPE SQLite table through greenDAO's AbstractDao,
 * keyed by a Long stored in _id. createTable and dropTable manage the schema. The two bindValues
 * overloads write the seven fields into statement parameters 1 to 7 in column order, and the
 * readEntity overloads read them back from cursor columns offset to offset+6. The column order in
 * createTable, the Properties ordinals, the bind indexes and the cursor offsets are all
 * positional, so all of them must stay aligned. After an insert, updateKeyAfterInsert copies the
 * new row id into the entity, and hasKey and getKey then use it to send later saves to that row.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Feature2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "IMPORT_TYPE" (import types).
*/
public class ImportTypeDao extends AbstractDao<Feature2, Long> {

    public static final String TABLENAME = "IMPORT_TYPE";

    /**
     * Properties of entity Feature2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the cursor offset that readKey reads and is one less than bind index 1. The
         * true flag marks _id as the primary key that getKey returns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Column IMPORT_TYPE_ID holds the entity's name field, and NAME on the next line holds
         * kind. Queries built from these constants target the column names, not the field names.
         */
        public final static Property ImportTypeId = new Property(1, String.class, "name", false, "IMPORT_TYPE_ID");
        public final static Property Name = new Property(2, String.class, "kind", false, "NAME");
        public final static Property OrgUnitId = new Property(3, String.class, "orgUnitId", false, "ORG_UNIT_ID");
        public final static Property ApplicationId = new Property(4, String.class, "appId", false, "APPLICATION_ID");
        public final static Property ImportJson = new Property(5, String.class, "owner", false, "IMPORT_JSON");
        public final static Property UserId = new Property(6, String.class, "userId", false, "USER_ID");
    }


    public ImportTypeDao(DaoConfig config) {
        super(config);
    }
    
    public ImportTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "IMPORT_TYPE"
        // (...), so running it where the table already exists changes nothing instead of raising
        // an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY is SQLite's rowid alias, so inserting with a NULL id lets SQLite
        // pick the next row id, which updateKeyAfterInsert then writes back.
        db.execSQL("CREATE TABLE " + constraint + "\"IMPORT_TYPE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"IMPORT_TYPE_ID\" TEXT," + // 1: name
                "\"NAME\" TEXT," + // 2: kind
                "\"ORG_UNIT_ID\" TEXT," + // 3: orgUnitId
                "\"APPLICATION_ID\" TEXT," + // 4: appId
                "\"IMPORT_JSON\" TEXT," + // 5: owner
                "\"USER_ID\" TEXT);"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS "IMPORT_TYPE", which also succeeds when the
        // table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMPORT_TYPE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Feature2 entity) {
        // Clearing comes first because greenDAO reuses prepared statements. Without it, a field
        // that is null now would keep the value bound for the previous entity, whereas an unbound
        // parameter is written as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL so SQLite assigns the key; an id of, e.g., 42 targets
        // row 42.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String importTypeId = entity.getName();
        if (importTypeId != null) {
            stmt.bindString(2, importTypeId);
        }
 
        String name = entity.getKind();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String orgUnitId = entity.getOrgUnitId();
        if (orgUnitId != null) {
            stmt.bindString(4, orgUnitId);
        }
 
        String applicationId = entity.getAppId();
        if (applicationId != null) {
            stmt.bindString(5, applicationId);
        }
 
        String importJson = entity.getOwner();
        if (importJson != null) {
            stmt.bindString(6, importJson);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(7, userId);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Feature2 entity) {
        // Same positional binding as the DatabaseStatement overload, for the platform
        // SQLiteStatement. The two must change together or rows written through each path will
        // differ.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String importTypeId = entity.getName();
        if (importTypeId != null) {
            stmt.bindString(2, importTypeId);
        }
 
        String name = entity.getKind();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String orgUnitId = entity.getOrgUnitId();
        if (orgUnitId != null) {
            stmt.bindString(4, orgUnitId);
        }
 
        String applicationId = entity.getAppId();
        if (applicationId != null) {
            stmt.bindString(5, applicationId);
        }
 
        String importJson = entity.getOwner();
        if (importJson != null) {
            stmt.bindString(6, importJson);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(7, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, so a lookup by id needs no full entity. A NULL _id
        // gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Feature2 readEntity(Cursor cursor, int offset) {
        // Builds a new Feature2 from seven consecutive columns starting at offset. With offset 3,
        // as in a joined query, _id comes from column 3 and USER_ID from column 9.
        Feature2 entity = new Feature2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // kind
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // orgUnitId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // appId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // owner
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // userId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Feature2 entity, int offset) {
        // Overwrites every field of an existing instance instead of creating one, and sets a field
        // to null when its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKind(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOrgUnitId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAppId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwner(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Feature2 entity, long rowId) {
        // The row id from the insert becomes the entity id, so a later save sees hasKey true and
        // updates instead of inserting again.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Feature2 entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Feature2 entity) {
        // Unlike getKey, this needs a non-null entity. A Feature2 whose id is still null counts as
        // not yet stored.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets greenDAO refresh existing instances through the three-argument
        // readEntity.
        return true;
    }
    
}
