/*
 * Persists Attribute objects in the DOMAIN_VALUE table via greenDAO's AbstractDao, keyed by a Long
 * row id. Column DOMAIN_TYPE_ID is INTEGER and comes from the entity's Long position, and the
 * other eight non-key columns are TEXT. createTable and dropTable manage the schema, and the
 * bindValues overloads fill statement parameters 1 to 10. readKey and readEntity read them back
 * from consecutive cursor columns starting at an offset, and updateKeyAfterInsert records the
 * generated id. Property ordinals, CREATE TABLE order, bind indices and cursor offsets must agree
 * column for column.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Attribute;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DOMAIN_VALUE" (domain values).
*/
public class DomainValueDao extends AbstractDao<Attribute, Long> {

    /**
     * Kept equal to the quoted table name inside the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "DOMAIN_VALUE";

    /**
     * Properties of entity Attribute.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 follow the CREATE TABLE order. Id and DomainTypeId are Long; the rest
         * are String. Entity names differ from columns: DOMAIN_TYPE_ID holds position, ID_VALUE
         * holds name, PARENT_ID_VALUE holds key and DISPLAY_VALUE holds title.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DomainTypeId = new Property(1, Long.class, "position", false, "DOMAIN_TYPE_ID");
        public final static Property IdValue = new Property(2, String.class, "name", false, "ID_VALUE");
        public final static Property ParentIdValue = new Property(3, String.class, "key", false, "PARENT_ID_VALUE");
        public final static Property DisplayValue = new Property(4, String.class, "title", false, "DISPLAY_VALUE");
        public final static Property Descriptor = new Property(5, String.class, "description", false, "DESCRIPTOR");
        /**
         * IS_ENABLED takes the entity's group, a String, and is stored as TEXT rather than as a
         * number.
         */
        public final static Property IsEnabled = new Property(6, String.class, "group", false, "IS_ENABLED");
        /**
         * DISPLAY_ORDER is TEXT filled from format, so ordering on it compares text: "10" comes
         * before "2".
         */
        public final static Property DisplayOrder = new Property(7, String.class, "format", false, "DISPLAY_ORDER");
        /**
         * ATTR_VALUES and ICON_PATH below are filled from the entity's values and code.
         */
        public final static Property AttrValues = new Property(8, String.class, "values", false, "ATTR_VALUES");
        public final static Property IconPath = new Property(9, String.class, "code", false, "ICON_PATH");
    }


    public DomainValueDao(DaoConfig config) {
        super(config);
    }
    
    public DomainValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space separates the clause from the quoted table name; with false, SQLite
        // fails the statement if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" as INTEGER PRIMARY KEY aliases the rowid; a NULL bound to it on insert makes
        // SQLite pick the next id.
        db.execSQL("CREATE TABLE " + constraint + "\"DOMAIN_VALUE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DOMAIN_TYPE_ID\" INTEGER," + // 1: position
                "\"ID_VALUE\" TEXT," + // 2: name
                "\"PARENT_ID_VALUE\" TEXT," + // 3: key
                "\"DISPLAY_VALUE\" TEXT," + // 4: title
                "\"DESCRIPTOR\" TEXT," + // 5: description
                "\"IS_ENABLED\" TEXT," + // 6: group
                "\"DISPLAY_ORDER\" TEXT," + // 7: format
                "\"ATTR_VALUES\" TEXT," + // 8: values
                "\"ICON_PATH\" TEXT);"); // 9: code
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOMAIN_VALUE\"";
        db.execSQL(sql);
    }

    /**
     * Clearing first leaves each parameter NULL unless its field is non-null, so no value from an
     * earlier entity leaks into this row. Parameter 2 is bound with bindLong because
     * DOMAIN_TYPE_ID is INTEGER; parameters 3 to 10 are strings. Example: position 4 and name "x"
     * bind parameters 2 and 3 only.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Attribute entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long domainTypeId = entity.getPosition();
        if (domainTypeId != null) {
            stmt.bindLong(2, domainTypeId);
        }
 
        String idValue = entity.getName();
        if (idValue != null) {
            stmt.bindString(3, idValue);
        }
 
        String parentIdValue = entity.getKey();
        if (parentIdValue != null) {
            stmt.bindString(4, parentIdValue);
        }
 
        String displayValue = entity.getTitle();
        if (displayValue != null) {
            stmt.bindString(5, displayValue);
        }
 
        String descriptor = entity.getDescription();
        if (descriptor != null) {
            stmt.bindString(6, descriptor);
        }
 
        String isEnabled = entity.getGroup();
        if (isEnabled != null) {
            stmt.bindString(7, isEnabled);
        }
 
        String displayOrder = entity.getFormat();
        if (displayOrder != null) {
            stmt.bindString(8, displayOrder);
        }
 
        String attrValues = entity.getValues();
        if (attrValues != null) {
            stmt.bindString(9, attrValues);
        }
 
        String iconPath = entity.getCode();
        if (iconPath != null) {
            stmt.bindString(10, iconPath);
        }
    }

    /**
     * Duplicate of the DatabaseStatement overload for Android's SQLiteStatement; both need the
     * same indices, types and null checks.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Attribute entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long domainTypeId = entity.getPosition();
        if (domainTypeId != null) {
            stmt.bindLong(2, domainTypeId);
        }
 
        String idValue = entity.getName();
        if (idValue != null) {
            stmt.bindString(3, idValue);
        }
 
        String parentIdValue = entity.getKey();
        if (parentIdValue != null) {
            stmt.bindString(4, parentIdValue);
        }
 
        String displayValue = entity.getTitle();
        if (displayValue != null) {
            stmt.bindString(5, displayValue);
        }
 
        String descriptor = entity.getDescription();
        if (descriptor != null) {
            stmt.bindString(6, descriptor);
        }
 
        String isEnabled = entity.getGroup();
        if (isEnabled != null) {
            stmt.bindString(7, isEnabled);
        }
 
        String displayOrder = entity.getFormat();
        if (displayOrder != null) {
            stmt.bindString(8, displayOrder);
        }
 
        String attrValues = entity.getValues();
        if (attrValues != null) {
            stmt.bindString(9, attrValues);
        }
 
        String iconPath = entity.getCode();
        if (iconPath != null) {
            stmt.bindString(10, iconPath);
        }
    }

    /**
     * Reads the id at column offset and maps SQL NULL to null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Attribute readEntity(Cursor cursor, int offset) {
        // Reads ten columns from offset through offset+9 in constructor order; column offset+1 is
        // read with getLong to match the INTEGER DOMAIN_TYPE_ID. With offset 2, id is column 2 and
        // code is column 11. NULL columns stay Java null.
        Attribute entity = new Attribute( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // position
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // key
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // group
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // format
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // values
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // code
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Attribute entity, int offset) {
        // Sets all ten fields of the existing instance from the same offsets, replacing any
        // earlier values including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGroup(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFormat(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setValues(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCode(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /**
     * Stores the row id that the insert produced into the entity and returns it; an Attribute
     * inserted with null id that gets rowId 30 afterwards reports 30.
     */
    @Override
    public final Long updateKeyAfterInsert(Attribute entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Gives null for a null entity and for an entity whose id has not been set yet.
     */
    @Override
    public Long getKey(Attribute entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null entity, since getId() is called without a check.
     */
    @Override
    public boolean hasKey(Attribute entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells AbstractDao it may set fields on existing Attribute instances, as
     * updateKeyAfterInsert and the in-place readEntity do.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
