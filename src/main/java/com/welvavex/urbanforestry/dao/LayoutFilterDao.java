/*
 * Maps LayoutFilter objects to rows of the LAYOUT_FILTER table through greenDAO's AbstractDao,
 * keyed by a Long in _id. Every other field is a nullable String stored as TEXT, including the
 * flag-like enabled, isDefault and sortDesc values, so a null field is written as NULL and read
 * back as null. bindValues fills parameters 1 to 9 in createTable's column order, and readEntity
 * reads nine columns from a cursor offset in that same order. The entity id is set from the SQLite
 * row id after insert, and hasKey and getKey use it to tell stored rows from new ones.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.LayoutFilter;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "LAYOUT_FILTER" (layout filter presets).
*/
public class LayoutFilterDao extends AbstractDao<LayoutFilter, Long> {

    public static final String TABLENAME = "LAYOUT_FILTER";

    /**
     * Properties of entity LayoutFilter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 pairs with cursor offset+0 and bind index 1. The true flag makes _id the key
         * that getKey and readKey work with.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LayoutFilterId = new Property(1, String.class, "filterId", false, "LAYOUT_FILTER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        /**
         * LAYOUT_ID is a plain TEXT column with no REFERENCES clause in createTable, so the schema
         * does not check it against the LAYOUT table.
         */
        public final static Property LayoutId = new Property(4, String.class, "layoutId", false, "LAYOUT_ID");
        /**
         * IS_ENABLED, IS_DEFAULT and IS_SORT_DESC are String properties, so conditions built on
         * them take string values.
         */
        public final static Property IsEnabled = new Property(5, String.class, "enabled", false, "IS_ENABLED");
        public final static Property IsDefault = new Property(6, String.class, "isDefault", false, "IS_DEFAULT");
        /**
         * SORT_LAYOUT_ITEM_ID is written from getSortColumn and read back through
         * setSortLayoutItemId.
         */
        public final static Property SortLayoutItemId = new Property(7, String.class, "sortLayoutItemId", false, "SORT_LAYOUT_ITEM_ID");
        public final static Property IsSortDesc = new Property(8, String.class, "sortDesc", false, "IS_SORT_DESC");
    }


    public LayoutFilterDao(DaoConfig config) {
        super(config);
    }
    
    public LayoutFilterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creation on an existing LAYOUT_FILTER table becomes a no-op
        // instead of an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Nine columns in the order bindValues (indexes 1 to 9) and readEntity (offsets 0 to 8)
        // depend on. Every column except _id is nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"LAYOUT_FILTER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAYOUT_FILTER_ID\" TEXT," + // 1: filterId
                "\"NAME\" TEXT," + // 2: name
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"LAYOUT_ID\" TEXT," + // 4: layoutId
                "\"IS_ENABLED\" TEXT," + // 5: enabled
                "\"IS_DEFAULT\" TEXT," + // 6: isDefault
                "\"SORT_LAYOUT_ITEM_ID\" TEXT," + // 7: sortLayoutItemId
                "\"IS_SORT_DESC\" TEXT);"); // 8: sortDesc
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there succeeds.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LAYOUT_FILTER\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, LayoutFilter entity) {
        // Clears bindings left from the previous entity on the reused statement, so each null
        // field below ends up as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound so SQLite picks the row id; a set id, e.g. 3,
        // targets row 3.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String layoutFilterId = entity.getFilterId();
        if (layoutFilterId != null) {
            stmt.bindString(2, layoutFilterId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String layoutId = entity.getLayoutId();
        if (layoutId != null) {
            stmt.bindString(5, layoutId);
        }
 
        // The enabled value is read with isEnabled, which returns a String here, and goes to
        // IS_ENABLED at index 6.
        String isEnabled = entity.isEnabled();
        if (isEnabled != null) {
            stmt.bindString(6, isEnabled);
        }
 
        String isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindString(7, isDefault);
        }
 
        // Getter and setter names differ for this column: getSortColumn supplies it and
        // setSortLayoutItemId receives it in readEntity. The same holds for getDescending and
        // setSortDesc at index 9.
        String sortLayoutItemId = entity.getSortColumn();
        if (sortLayoutItemId != null) {
            stmt.bindString(8, sortLayoutItemId);
        }
 
        String isSortDesc = entity.getDescending();
        if (isSortDesc != null) {
            stmt.bindString(9, isSortDesc);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, LayoutFilter entity) {
        // Mirrors the DatabaseStatement overload index for index. Change both or neither, or rows
        // written through each path will differ.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String layoutFilterId = entity.getFilterId();
        if (layoutFilterId != null) {
            stmt.bindString(2, layoutFilterId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String layoutId = entity.getLayoutId();
        if (layoutId != null) {
            stmt.bindString(5, layoutId);
        }
 
        String isEnabled = entity.isEnabled();
        if (isEnabled != null) {
            stmt.bindString(6, isEnabled);
        }
 
        String isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindString(7, isDefault);
        }
 
        String sortLayoutItemId = entity.getSortColumn();
        if (sortLayoutItemId != null) {
            stmt.bindString(8, sortLayoutItemId);
        }
 
        String isSortDesc = entity.getDescending();
        if (isSortDesc != null) {
            stmt.bindString(9, isSortDesc);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column at offset; a NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LayoutFilter readEntity(Cursor cursor, int offset) {
        // Builds a new LayoutFilter from nine consecutive columns. With offset 2, _id is read from
        // column 2 and IS_SORT_DESC from column 10.
        LayoutFilter entity = new LayoutFilter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filterId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // layoutId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // enabled
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // isDefault
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sortLayoutItemId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // sortDesc
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LayoutFilter entity, int offset) {
        // Refreshes an existing instance by overwriting all nine fields, with NULL columns setting
        // the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilterId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLayoutId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEnabled(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // isDefault is restored through setDefault, the counterpart of getIsDefault used when
        // binding.
        entity.setDefault(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSortLayoutItemId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSortDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    public final Long updateKeyAfterInsert(LayoutFilter entity, long rowId) {
        // Stores the new row id as the entity id, so a later save of the same object updates that
        // row instead of inserting another.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LayoutFilter entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LayoutFilter entity) {
        // Needs a non-null entity. A null id marks a LayoutFilter that has not been inserted.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // true allows in-place refresh through the three-argument readEntity.
        return true;
    }
    
}
