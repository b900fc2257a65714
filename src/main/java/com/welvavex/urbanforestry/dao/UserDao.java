/*
 * Maps rows of the USER table to Setting objects and back for greenDAO, keyed by a text primary
 * key held in the entity's key field. Column order is repeated in the Properties ordinals, the
 * CREATE TABLE list, the 1-based bind indexes of both bindValues overloads and the 0-based cursor
 * offsets of both readEntity methods, and all of them must agree. Writes go through bindValues and
 * reads through readKey and readEntity. The key comes from the entity rather than from SQLite, so
 * updateKeyAfterInsert leaves it as it is.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Setting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "USER" (users).
*/
public class UserDao extends AbstractDao<Setting, String> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity Setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds its ordinal, Java type, entity property name, primary-key flag and
         * column name. The ordinal is the column's position, so UserId at 0 is read at offset+0
         * and bound at index 1. Only this entry is flagged as the key.
         */
        public final static Property UserId = new Property(0, String.class, "key", true, "USER_ID");
        public final static Property UserName = new Property(1, String.class, "value", false, "USER_NAME");
        /**
         * Example of the index rule: ordinal 2 means the entity's code is bound at index 3 and
         * read back from offset+2.
         */
        public final static Property Password = new Property(2, String.class, "code", false, "PASSWORD");
        public final static Property FirstName = new Property(3, String.class, "label", false, "FIRST_NAME");
        public final static Property LastName = new Property(4, String.class, "kind", false, "LAST_NAME");
        public final static Property FullName = new Property(5, String.class, "tag", false, "FULL_NAME");
        public final static Property Description = new Property(6, String.class, "group", false, "DESCRIPTION");
        public final static Property OrgUnitId = new Property(7, String.class, "note", false, "ORG_UNIT_ID");
        public final static Property Roles = new Property(8, String.class, "category", false, "ROLES");
        /**
         * Last ordinal, 9; a new column after it would need ordinal 10, bind index 11 and
         * offset+10 in every method below.
         */
        public final static Property ClearDeviceData = new Property(9, String.class, "extra", false, "CLEAR_DEVICE_DATA");
    }


    /**
     * Builds the DAO from the config alone, with no session.
     */
    public UserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant that also hands the DaoSession to the base class.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so it
        // succeeds even if the table is already there. When it is false, SQLite raises an error in
        // that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID is TEXT PRIMARY KEY NOT NULL, so inserting an entity with a null key violates
        // the constraint, because bindValues leaves index 1 unbound. Every other column is
        // nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"USER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"USER_NAME\" TEXT," + // 1: value
                "\"PASSWORD\" TEXT," + // 2: code
                "\"FIRST_NAME\" TEXT," + // 3: label
                "\"LAST_NAME\" TEXT," + // 4: kind
                "\"FULL_NAME\" TEXT," + // 5: tag
                "\"DESCRIPTION\" TEXT," + // 6: group
                "\"ORG_UNIT_ID\" TEXT," + // 7: note
                "\"ROLES\" TEXT," + // 8: category
                "\"CLEAR_DEVICE_DATA\" TEXT);"); // 9: extra
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    /**
     * Copies the entity's ten string fields into a statement at indexes 1 to 10 in column order. A
     * null field is skipped, so that parameter stays NULL. The SQLiteStatement overload below must
     * bind the same fields at the same indexes.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Setting entity) {
        // Needed when a statement is reused: otherwise a field that is null for this entity would
        // keep the value bound for the previous one.
        stmt.clearBindings();
 
        String userId = entity.getKey();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
 
        String userName = entity.getValue();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String password = entity.getCode();
        if (password != null) {
            stmt.bindString(3, password);
        }
 
        String firstName = entity.getLabel();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getKind();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String fullName = entity.getTag();
        if (fullName != null) {
            stmt.bindString(6, fullName);
        }
 
        String description = entity.getGroup();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String orgUnitId = entity.getNote();
        if (orgUnitId != null) {
            stmt.bindString(8, orgUnitId);
        }
 
        String roles = entity.getCategory();
        if (roles != null) {
            stmt.bindString(9, roles);
        }
 
        String clearDeviceData = entity.getExtra();
        if (clearDeviceData != null) {
            stmt.bindString(10, clearDeviceData);
        }
    }

    /**
     * Same binding as the overload above, for Android's SQLiteStatement; change both together.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Setting entity) {
        stmt.clearBindings();
 
        String userId = entity.getKey();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
 
        String userName = entity.getValue();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String password = entity.getCode();
        if (password != null) {
            stmt.bindString(3, password);
        }
 
        String firstName = entity.getLabel();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getKind();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String fullName = entity.getTag();
        if (fullName != null) {
            stmt.bindString(6, fullName);
        }
 
        String description = entity.getGroup();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String orgUnitId = entity.getNote();
        if (orgUnitId != null) {
            stmt.bindString(8, orgUnitId);
        }
 
        String roles = entity.getCategory();
        if (roles != null) {
            stmt.bindString(9, roles);
        }
 
        String clearDeviceData = entity.getExtra();
        if (clearDeviceData != null) {
            stmt.bindString(10, clearDeviceData);
        }
    }

    /**
     * Returns the text key from the first column of this entity's block, or null for SQL NULL. The
     * offset marks where those columns begin in the cursor row.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order offset+0 to offset+9, and each SQL NULL becomes a null
        // field.
        Setting entity = new Setting( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // label
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // kind
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // tag
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // group
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // note
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // category
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // extra
        );
        return entity;
    }
     
    /**
     * Overwrites all ten fields in the same order as above, including setting null where the row
     * holds NULL, so no earlier value survives.
     */
    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setKind(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTag(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGroup(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNote(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCategory(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExtra(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /**
     * Ignores rowId and returns the entity's own key, because a TEXT primary key is not the SQLite
     * rowid.
     */
    @Override
    public final String updateKeyAfterInsert(Setting entity, long rowId) {
        return entity.getKey();
    }
    
    @Override
    public String getKey(Setting entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Setting entity) {
        // Unlike getKey, this dereferences entity directly, so the entity must be non-null. Only a
        // null key counts as missing.
        return entity.getKey() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Tells the base class that loaded Setting objects may be changed and written back.
        return true;
    }
    
}
