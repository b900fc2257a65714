/*
 * Maps rows of the APPLICATION SQLite table to Site objects for greenDAO and back. createTable and
 * dropTable manage the table, the two bindValues methods copy a Site's fields into an insert or
 * update statement, and the readEntity methods copy a cursor row into a new or an existing Site.
 * One fixed column order links them all: Properties ordinal n, column n of the CREATE statement,
 * bind index n + 1 and cursor offset + n name the same column, so changing one place means
 * changing all four.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Site;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "APPLICATION" (applications).
*/
public class ApplicationDao extends AbstractDao<Site, Long> {

    public static final String TABLENAME = "APPLICATION";

    /**
     * Properties of entity Site.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, the Site property name, whether it is the key,
         * and the column; the property names differ from the columns, e.g. APPLICATION_ID is held
         * in Site's name and USER_ID in its status.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ApplicationId = new Property(1, String.class, "name", false, "APPLICATION_ID");
        public final static Property IsEnabled = new Property(2, String.class, "latitude", false, "IS_ENABLED");
        public final static Property ModuleId = new Property(3, String.class, "longitude", false, "MODULE_ID");
        public final static Property SecuritySource = new Property(4, String.class, "notes", false, "SECURITY_SOURCE");
        public final static Property Name = new Property(5, String.class, "code", false, "NAME");
        public final static Property Description = new Property(6, String.class, "description", false, "DESCRIPTION");
        public final static Property UserId = new Property(7, String.class, "status", false, "USER_ID");
    }


    public ApplicationDao(DaoConfig config) {
        super(config);
    }
    
    public ApplicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement gets IF NOT EXISTS, so running it on a database that
        // already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns one when NULL is
        // inserted; every other column is nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"APPLICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"APPLICATION_ID\" TEXT," + // 1: name
                "\"IS_ENABLED\" TEXT," + // 2: latitude
                "\"MODULE_ID\" TEXT," + // 3: longitude
                "\"SECURITY_SOURCE\" TEXT," + // 4: notes
                "\"NAME\" TEXT," + // 5: code
                "\"DESCRIPTION\" TEXT," + // 6: description
                "\"USER_ID\" TEXT);"); // 7: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPLICATION\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Site entity) {
        // Bindings are cleared first so a field that is null on this entity stays SQL NULL instead
        // of keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so on insert SQLite picks the next row id, which
            // updateKeyAfterInsert then copies back into the entity.
            stmt.bindLong(1, id);
        }
 
        String applicationId = entity.getName();
        if (applicationId != null) {
            stmt.bindString(2, applicationId);
        }
 
        String isEnabled = entity.getLatitude();
        if (isEnabled != null) {
            stmt.bindString(3, isEnabled);
        }
 
        String moduleId = entity.getLongitude();
        if (moduleId != null) {
            stmt.bindString(4, moduleId);
        }
 
        String securitySource = entity.getNotes();
        if (securitySource != null) {
            stmt.bindString(5, securitySource);
        }
 
        String name = entity.getCode();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String userId = entity.getStatus();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
    }

    /**
     * Same binding as the DatabaseStatement version, for a plain Android SQLiteStatement; the two
     * must be kept in step field by field.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Site entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String applicationId = entity.getName();
        if (applicationId != null) {
            stmt.bindString(2, applicationId);
        }
 
        String isEnabled = entity.getLatitude();
        if (isEnabled != null) {
            stmt.bindString(3, isEnabled);
        }
 
        String moduleId = entity.getLongitude();
        if (moduleId != null) {
            stmt.bindString(4, moduleId);
        }
 
        String securitySource = entity.getNotes();
        if (securitySource != null) {
            stmt.bindString(5, securitySource);
        }
 
        String name = entity.getCode();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String userId = entity.getStatus();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor; e.g. with offset 3 the id
        // comes from cursor column 3 and NAME from column 8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Site readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first, so SQL NULL becomes a Java null instead of 0
        // or an empty string.
        Site entity = new Site( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // latitude
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // longitude
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // notes
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // code
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // description
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // status
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Site entity, int offset) {
        // Refills an existing Site in place from the same columns, in the same order as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLatitude(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLongitude(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNotes(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Site entity, long rowId) {
        // Because _id is the SQLite row id, the insert's row id is the new key; writing it into
        // the entity means a Site inserted with a null id comes back with its id set.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Site entity) {
        // Returns null for a null entity; hasKey below requires a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Site entity) {
        // An entity has a key only once its id is set, either by the caller or by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Returning true permits update calls for Site rows, which match the row by its _id.
        return true;
    }
    
}
