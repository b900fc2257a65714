/*
 * Maps Assignment entities to rows of the MOBILE_BASEMAP table through greenDAO's AbstractDao.
 * Properties fixes each column's ordinal, and that ordinal ties the CREATE TABLE column order, the
 * 1-based statement bind slots (ordinal + 1) and the cursor positions (offset + ordinal) together.
 * On writes, bindValues copies entity fields into a reused statement; on reads, readEntity turns a
 * cursor row back into an entity. Dates are stored as epoch milliseconds in INTEGER columns. The
 * entity's ownerId field holds the table's _id key, which updateKeyAfterInsert fills in after an
 * insert.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Assignment;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "MOBILE_BASEMAP" (offline basemaps).
*/
public class MobileBasemapDao extends AbstractDao<Assignment, Long> {

    /**
     * Table name that the SQL in createTable and dropTable repeats literally, so a rename must
     * touch all three.
     */
    public static final String TABLENAME = "MOBILE_BASEMAP";

    /**
     * Properties of entity Assignment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and primary-key flag true: the _id column is read at cursor offset + 0 and
         * bound to slot 1.
         */
        public final static Property Id = new Property(0, Long.class, "ownerId", true, "_id");
        public final static Property BasemapId = new Property(1, String.class, "title", false, "BASEMAP_ID");
        public final static Property OrgUnitId = new Property(2, String.class, "code", false, "ORG_UNIT_ID");
        public final static Property BasemapName = new Property(3, String.class, "category", false, "BASEMAP_NAME");
        public final static Property Comment = new Property(4, String.class, "status", false, "COMMENT");
        public final static Property LocalPath = new Property(5, String.class, "note", false, "LOCAL_PATH");
        /**
         * Both Date properties live in INTEGER columns as milliseconds; see bindValues and
         * readEntity for the conversion.
         */
        public final static Property LastUpdated = new Property(6, Date.class, "startDate", false, "LAST_UPDATED");
        public final static Property LocalLastUpdated = new Property(7, Date.class, "endDate", false, "LOCAL_LAST_UPDATED");
    }


    /**
     * Builds the DAO without a session, so it is not tied to a DaoSession.
     */
    public MobileBasemapDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Builds the DAO with the DaoSession it belongs to, which AbstractDao keeps.
     */
    public MobileBasemapDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, running this against a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals, because reads and binds address
        // columns by position, not by name.
        db.execSQL("CREATE TABLE " + constraint + "\"MOBILE_BASEMAP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: ownerId
                "\"BASEMAP_ID\" TEXT," + // 1: title
                "\"ORG_UNIT_ID\" TEXT," + // 2: code
                "\"BASEMAP_NAME\" TEXT," + // 3: category
                "\"COMMENT\" TEXT," + // 4: status
                "\"LOCAL_PATH\" TEXT," + // 5: note
                "\"LAST_UPDATED\" INTEGER," + // 6: startDate
                "\"LOCAL_LAST_UPDATED\" INTEGER);"); // 7: endDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MOBILE_BASEMAP\"";
        db.execSQL(sql);
    }

    /**
     * Statement slots are 1-based, so the field of ordinal n goes to slot n + 1.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Assignment entity) {
        // Statements are reused between rows; clearing stops a null field from silently keeping
        // the previous row's value.
        stmt.clearBindings();
 
        // A null key leaves slot 1 unbound, so _id is NULL and SQLite assigns a new rowid on
        // insert.
        Long id = entity.getOwnerId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String basemapId = entity.getTitle();
        if (basemapId != null) {
            stmt.bindString(2, basemapId);
        }
 
        String orgUnitId = entity.getCode();
        if (orgUnitId != null) {
            stmt.bindString(3, orgUnitId);
        }
 
        String basemapName = entity.getCategory();
        if (basemapName != null) {
            stmt.bindString(4, basemapName);
        }
 
        String comment = entity.getStatus();
        if (comment != null) {
            stmt.bindString(5, comment);
        }
 
        String localPath = entity.getNote();
        if (localPath != null) {
            stmt.bindString(6, localPath);
        }
 
        Date lastUpdated = entity.getStartDate();
        if (lastUpdated != null) {
            // Stored as milliseconds since the epoch; for example, a Date 1500 ms after the epoch
            // is written as 1500.
            stmt.bindLong(7, lastUpdated.getTime());
        }
 
        Date localLastUpdated = entity.getEndDate();
        if (localLastUpdated != null) {
            stmt.bindLong(8, localLastUpdated.getTime());
        }
    }

    /**
     * Same binding as the DatabaseStatement overload for a raw Android statement; the two must be
     * changed together.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Assignment entity) {
        stmt.clearBindings();
 
        Long id = entity.getOwnerId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String basemapId = entity.getTitle();
        if (basemapId != null) {
            stmt.bindString(2, basemapId);
        }
 
        String orgUnitId = entity.getCode();
        if (orgUnitId != null) {
            stmt.bindString(3, orgUnitId);
        }
 
        String basemapName = entity.getCategory();
        if (basemapName != null) {
            stmt.bindString(4, basemapName);
        }
 
        String comment = entity.getStatus();
        if (comment != null) {
            stmt.bindString(5, comment);
        }
 
        String localPath = entity.getNote();
        if (localPath != null) {
            stmt.bindString(6, localPath);
        }
 
        Date lastUpdated = entity.getStartDate();
        if (lastUpdated != null) {
            stmt.bindLong(7, lastUpdated.getTime());
        }
 
        Date localLastUpdated = entity.getEndDate();
        if (localLastUpdated != null) {
            stmt.bindLong(8, localLastUpdated.getTime());
        }
    }

    /**
     * Reads only the key column; offset lets this entity's columns start after another table's
     * columns in a joined row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity, passing each column to the constructor in ordinal order; SQL NULL
     * becomes Java null.
     */
    @Override
    public Assignment readEntity(Cursor cursor, int offset) {
        Assignment entity = new Assignment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // ownerId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // category
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // note
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // startDate
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // endDate
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the row, so fields whose column is NULL
     * are reset to null.
     */
    @Override
    public void readEntity(Cursor cursor, Assignment entity, int offset) {
        entity.setOwnerId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNote(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // new Date(ms) reverses the getTime() stored by bindValues, so a stored 1500 comes back as
        // the same instant.
        entity.setStartDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setEndDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /**
     * _id is an INTEGER PRIMARY KEY, so the insert's rowId is the key itself and is written back
     * into the entity.
     */
    @Override
    public final Long updateKeyAfterInsert(Assignment entity, long rowId) {
        entity.setOwnerId(rowId);
        return rowId;
    }
    
    /**
     * Null-safe: a null entity yields a null key.
     */
    @Override
    public Long getKey(Assignment entity) {
        if(entity != null) {
            return entity.getOwnerId();
        } else {
            return null;
        }
    }

    /**
     * Expects a non-null entity; a null key means the row has not been inserted yet.
     */
    @Override
    public boolean hasKey(Assignment entity) {
        return entity.getOwnerId() != null;
    }

    /**
     * Returning true lets AbstractDao run updates and refreshes on these entities.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
