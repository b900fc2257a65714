/*
 * Reads and writes Photo objects as rows of the FILTER_ITEM table through greenDAO's AbstractDao,
 * using a Long row id as key. LAYOUT_FILTER_ID is an INTEGER column fed from the entity's Long
 * parentId; the other five non-key columns are TEXT. createTable and dropTable manage the table.
 * bindValues fills parameters 1 to 7, readKey and readEntity read columns offset to offset+6, and
 * updateKeyAfterInsert stores the generated id. Properties ordinals, CREATE TABLE order, bind
 * indices and cursor offsets must stay aligned.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Photo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "FILTER_ITEM" (filter preset items).
*/
public class FilterItemDao extends AbstractDao<Photo, Long> {

    /**
     * Equal to the quoted name used in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "FILTER_ITEM";

    /**
     * Properties of entity Photo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 follow the CREATE TABLE order. ITEM_ID holds the entity's name,
         * LAYOUT_ITEM_ID its path, EDITABLE its remarks, ITEM_VALUE its mimeType and ITEM_VALUE2
         * its checksum.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ItemId = new Property(1, String.class, "name", false, "ITEM_ID");
        /**
         * The only non-key Long property, stored as INTEGER; its bind and read code uses bindLong
         * and getLong to match.
         */
        public final static Property LayoutFilterId = new Property(2, Long.class, "parentId", false, "LAYOUT_FILTER_ID");
        public final static Property LayoutItemId = new Property(3, String.class, "path", false, "LAYOUT_ITEM_ID");
        public final static Property Editable = new Property(4, String.class, "remarks", false, "EDITABLE");
        public final static Property ItemValue = new Property(5, String.class, "mimeType", false, "ITEM_VALUE");
        public final static Property ItemValue2 = new Property(6, String.class, "checksum", false, "ITEM_VALUE2");
    }


    public FilterItemDao(DaoConfig config) {
        super(config);
    }
    
    public FilterItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With false, SQLite rejects the statement if FILTER_ITEM exists; the trailing space keeps
        // the clause apart from the name.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" as INTEGER PRIMARY KEY is the rowid alias, so inserting with no id bound lets
        // SQLite assign one.
        db.execSQL("CREATE TABLE " + constraint + "\"FILTER_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ITEM_ID\" TEXT," + // 1: name
                "\"LAYOUT_FILTER_ID\" INTEGER," + // 2: parentId
                "\"LAYOUT_ITEM_ID\" TEXT," + // 3: path
                "\"EDITABLE\" TEXT," + // 4: remarks
                "\"ITEM_VALUE\" TEXT," + // 5: mimeType
                "\"ITEM_VALUE2\" TEXT);"); // 6: checksum
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists the DROP fails if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILTER_ITEM\"";
        db.execSQL(sql);
    }

    /**
     * After clearBindings each parameter is NULL until bound, so null fields end up as SQL NULL.
     * Parameter 3 takes parentId through bindLong, the others are strings. Example: name "a" and
     * parentId 5 with all else null bind only parameters 2 and 3.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Photo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemId = entity.getName();
        if (itemId != null) {
            stmt.bindString(2, itemId);
        }
 
        Long layoutFilterId = entity.getParentId();
        if (layoutFilterId != null) {
            stmt.bindLong(3, layoutFilterId);
        }
 
        String layoutItemId = entity.getPath();
        if (layoutItemId != null) {
            stmt.bindString(4, layoutItemId);
        }
 
        String editable = entity.getRemarks();
        if (editable != null) {
            stmt.bindString(5, editable);
        }
 
        String itemValue = entity.getMimeType();
        if (itemValue != null) {
            stmt.bindString(6, itemValue);
        }
 
        String itemValue2 = entity.getChecksum();
        if (itemValue2 != null) {
            stmt.bindString(7, itemValue2);
        }
    }

    /**
     * Same steps as the DatabaseStatement overload on Android's SQLiteStatement; keep both in
     * step.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Photo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemId = entity.getName();
        if (itemId != null) {
            stmt.bindString(2, itemId);
        }
 
        Long layoutFilterId = entity.getParentId();
        if (layoutFilterId != null) {
            stmt.bindLong(3, layoutFilterId);
        }
 
        String layoutItemId = entity.getPath();
        if (layoutItemId != null) {
            stmt.bindString(4, layoutItemId);
        }
 
        String editable = entity.getRemarks();
        if (editable != null) {
            stmt.bindString(5, editable);
        }
 
        String itemValue = entity.getMimeType();
        if (itemValue != null) {
            stmt.bindString(6, itemValue);
        }
 
        String itemValue2 = entity.getChecksum();
        if (itemValue2 != null) {
            stmt.bindString(7, itemValue2);
        }
    }

    /**
     * Reads the id at column offset; SQL NULL gives null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Photo readEntity(Cursor cursor, int offset) {
        // Reads seven columns from offset onward in constructor order, using getLong for columns
        // offset and offset+2. With offset 4, parentId comes from column 6. NULL columns stay Java
        // null.
        Photo entity = new Photo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // parentId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remarks
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mimeType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // checksum
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Photo entity, int offset) {
        // Replaces all seven fields of the existing instance from the same offsets, id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParentId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRemarks(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMimeType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setChecksum(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /**
     * Writes the inserted row's id into the entity and returns it, so a Photo inserted without an
     * id then has one.
     */
    @Override
    public final Long updateKeyAfterInsert(Photo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Null for a null entity or one whose id is unset.
     */
    @Override
    public Long getKey(Photo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * entity must be non-null, as getId() is called unchecked.
     */
    @Override
    public boolean hasKey(Photo entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets AbstractDao set fields on existing Photo instances, as
     * updateKeyAfterInsert and the in-place readEntity do.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
