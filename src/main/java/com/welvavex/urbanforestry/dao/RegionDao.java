/*
 * Maps Link objects to the three-column REGION table for greenDAO: the key _id plus the NAME and
 * VALUE text columns. bindValues writes an entity into statement parameters 1 to 3, and readEntity
 * reads cursor columns offset to offset + 2. The Properties ordinals, the createTable column order
 * and both methods must therefore change together. After an insert, the assigned rowid is stored
 * back as the entity's recordId.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Link;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "REGION" (regions).
*/
public class RegionDao extends AbstractDao<Link, Long> {

    public static final String TABLENAME = "REGION";

    /**
     * Properties of entity Link.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "recordId", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * Ordinal 2 is the third column: it equals the offset added in readEntity and is one less
         * than the parameter index used in bindValues.
         */
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
    }


    public RegionDao(DaoConfig config) {
        super(config);
    }
    
    public RegionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME and VALUE have no NOT NULL or UNIQUE constraint, so the table accepts duplicate
        // names and missing values.
        db.execSQL("CREATE TABLE " + constraint + "\"REGION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: recordId
                "\"NAME\" TEXT," + // 1: name
                "\"VALUE\" TEXT);"); // 2: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, the drop raises an SQLite error on a database where REGION was never
        // created.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REGION\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Link entity) {
        // Clearing first matters because a null name or value is skipped below; the cleared NULL
        // is what gets stored instead of a previous row's text.
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for an Android SQLiteStatement; both bind the same
     * three parameters.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Link entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Link readEntity(Cursor cursor, int offset) {
        // With offset 0, a row (5, "North", NULL) becomes a Link with recordId 5, name "North" and
        // value null.
        Link entity = new Link( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Link entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /**
     * Sets the entity's key from the inserted rowid so that a later update or delete by key finds
     * the same row.
     */
    @Override
    public final Long updateKeyAfterInsert(Link entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Link entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * A Link whose recordId is null counts as having no key, while a null Link itself throws here.
     */
    @Override
    public boolean hasKey(Link entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
