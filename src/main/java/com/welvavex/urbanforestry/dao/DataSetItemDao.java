/*
 * Maps DataSetItem entities to the DATA_SET_ITEM table through greenDAO's AbstractDao. It covers
 * table creation and removal, statement binding, cursor reading and key handling, in the same
 * pattern as the DataSet DAO. Each item stores a DataSet's id in its DATA_SET_ID column, and
 * _queryDataSet_DataSetItemList filters on that column to fetch one DataSet's items. That query is
 * built lazily once, then copied per thread before its parameter is set. Property ordinals, CREATE
 * TABLE column order, bind indices (ordinal + 1) and cursor offsets must stay in step.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.DataSetItem;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "DATA_SET_ITEM".
 */
public class DataSetItemDao extends AbstractDao<DataSetItem, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "DATA_SET_ITEM";

    /**
     * Properties of entity DataSetItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0-7 are the cursor offsets in readEntity and one less than the bind index, so
         * DATA_SET_ID at ordinal 7 is bound as parameter 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupInstanceNumber = new Property(1, Integer.class, "groupInstanceNumber", false, "GROUP_INSTANCE_NUMBER");
        public final static Property ItemInstanceNumber = new Property(2, Integer.class, "itemInstanceNumber", false, "ITEM_INSTANCE_NUMBER");
        public final static Property LayoutItemId = new Property(3, String.class, "LayoutItemId", false, "LAYOUT_ITEM_ID");
        public final static Property DataSetitemValue = new Property(4, String.class, "dataSetitemValue", false, "DATA_SETITEM_VALUE");
        public final static Property ParentItemInstanceNumber = new Property(5, Integer.class, "parentItemInstanceNumber", false, "PARENT_ITEM_INSTANCE_NUMBER");
        public final static Property ParentLayouItemtId = new Property(6, String.class, "parentLayouItemtId", false, "PARENT_LAYOU_ITEMT_ID");
        /**
         * Holds the _id of the owning DataSet row and is the filter column of the relationship
         * query below.
         */
        public final static Property DataSetId = new Property(7, Long.class, "dataSetId", false, "DATA_SET_ID");
    }

    /**
     * Built on the first call to the relationship query and reused afterwards; creation is guarded
     * by this DAO's lock.
     */
    private Query<DataSetItem> dataSet_DataSetItemListQuery;

    public DataSetItemDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * No session is stored and attachEntity is not overridden, so items receive no session
     * reference.
     */
    public DataSetItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone instead of causing an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DATA_SET_ID is a plain INTEGER with no REFERENCES clause, so the database does not check
        // that the referenced DataSet row exists.
        db.execSQL("CREATE TABLE " + constraint + "\"DATA_SET_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GROUP_INSTANCE_NUMBER\" INTEGER," + // 1: groupInstanceNumber
                "\"ITEM_INSTANCE_NUMBER\" INTEGER," + // 2: itemInstanceNumber
                "\"LAYOUT_ITEM_ID\" TEXT," + // 3: LayoutItemId
                "\"DATA_SETITEM_VALUE\" TEXT," + // 4: dataSetitemValue
                "\"PARENT_ITEM_INSTANCE_NUMBER\" INTEGER," + // 5: parentItemInstanceNumber
                "\"PARENT_LAYOU_ITEMT_ID\" TEXT," + // 6: parentLayouItemtId
                "\"DATA_SET_ID\" INTEGER);"); // 7: dataSetId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS so a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DATA_SET_ITEM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, DataSetItem entity) {
        // Clears the previous entity's values from this reused statement, so each null field below
        // is stored as NULL rather than a leftover.
        stmt.clearBindings();
 
        // A null id leaves _id NULL so SQLite assigns the rowid, which updateKeyAfterInsert then
        // copies back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // GROUP_INSTANCE_NUMBER is filled from getPosition(), and each later column from the
        // getter shown; readEntity's matching setters at the same offsets must change with them.
        Integer groupInstanceNumber = entity.getPosition();
        if (groupInstanceNumber != null) {
            stmt.bindLong(2, groupInstanceNumber);
        }
 
        Integer itemInstanceNumber = entity.getLevel();
        if (itemInstanceNumber != null) {
            stmt.bindLong(3, itemInstanceNumber);
        }
 
        String LayoutItemId = entity.getKey();
        if (LayoutItemId != null) {
            stmt.bindString(4, LayoutItemId);
        }
 
        String dataSetitemValue = entity.getValue();
        if (dataSetitemValue != null) {
            stmt.bindString(5, dataSetitemValue);
        }
 
        Integer parentItemInstanceNumber = entity.getCount();
        if (parentItemInstanceNumber != null) {
            stmt.bindLong(6, parentItemInstanceNumber);
        }
 
        String parentLayouItemtId = entity.getDescription();
        if (parentLayouItemtId != null) {
            stmt.bindString(7, parentLayouItemtId);
        }
 
        // A null dataSetId stores NULL, and a NULL column never equals a given id, so the
        // relationship query will not return that item.
        Long dataSetId = entity.getDataSetId();
        if (dataSetId != null) {
            stmt.bindLong(8, dataSetId);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload; the two must stay identical.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, DataSetItem entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer groupInstanceNumber = entity.getPosition();
        if (groupInstanceNumber != null) {
            stmt.bindLong(2, groupInstanceNumber);
        }
 
        Integer itemInstanceNumber = entity.getLevel();
        if (itemInstanceNumber != null) {
            stmt.bindLong(3, itemInstanceNumber);
        }
 
        String LayoutItemId = entity.getKey();
        if (LayoutItemId != null) {
            stmt.bindString(4, LayoutItemId);
        }
 
        String dataSetitemValue = entity.getValue();
        if (dataSetitemValue != null) {
            stmt.bindString(5, dataSetitemValue);
        }
 
        Integer parentItemInstanceNumber = entity.getCount();
        if (parentItemInstanceNumber != null) {
            stmt.bindLong(6, parentItemInstanceNumber);
        }
 
        String parentLayouItemtId = entity.getDescription();
        if (parentLayouItemtId != null) {
            stmt.bindString(7, parentLayouItemtId);
        }
 
        Long dataSetId = entity.getDataSetId();
        if (dataSetId != null) {
            stmt.bindLong(8, dataSetId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, returning null for a NULL _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DataSetItem readEntity(Cursor cursor, int offset) {
        // Every column index is shifted by offset; with offset 0, dataSetId is column 7. Argument
        // order must match the DataSetItem constructor.
        DataSetItem entity = new DataSetItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // groupInstanceNumber
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // itemInstanceNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // LayoutItemId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dataSetitemValue
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // parentItemInstanceNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // parentLayouItemtId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // dataSetId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DataSetItem entity, int offset) {
        // Overwrites all eight fields, setting null wherever the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLevel(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCount(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDataSetId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DataSetItem entity) {
        // A null entity yields null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public final Long updateKeyAfterInsert(DataSetItem entity, long rowId) {
        // rowId is the _id SQLite assigned on insert; storing it makes hasKey true from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(DataSetItem entity) {
        // A null id means the item has not been given a key yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Items can be refreshed in place through the setter-based readEntity.
        return true;
    }
    
    /** Internal query to resolve the "dataSetItemList" to-many relationship of DataSet. */
    public List<DataSetItem> _queryDataSet_DataSetItemList(Long dataSetId) {
        // Locking only the build step means the first caller creates the query and every later
        // caller reuses it, with no second build.
        synchronized (this) {
            if (dataSet_DataSetItemListQuery == null) {
                QueryBuilder<DataSetItem> queryBuilder = queryBuilder();
                // eq(null) gives the query a single placeholder parameter at index 0, which each
                // call fills in below.
                queryBuilder.where(Properties.DataSetId.eq(null));
                dataSet_DataSetItemListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy of the query, so setting the parameter
        // here does not change the value another thread is using.
        Query<DataSetItem> query = dataSet_DataSetItemListQuery.forCurrentThread();
        query.setParameter(0, dataSetId);
        // Returns every item whose DATA_SET_ID equals dataSetId; a call with 5 returns all items
        // stored with dataSetId 5.
        return query.list();
    }

}
