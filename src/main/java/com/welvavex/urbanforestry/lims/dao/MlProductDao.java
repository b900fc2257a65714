/*
 * Maps TicketRecord objects to the seven-column ML_PRODUCT SQLite table through greenDAO's
 * AbstractDao. bindValues fills insert and update statements from the entity's getters. The two
 * readEntity methods turn a cursor row back into a TicketRecord, either as a new object or by
 * overwriting an existing one. After an insert, updateKeyAfterInsert copies the generated row id
 * into the entity. The Properties ordinals, CREATE TABLE column list, bind indices and cursor
 * offsets all follow the same order, and editing one without the others shifts every later column.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.TicketRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_PRODUCT".
*/
public class MlProductDao extends AbstractDao<TicketRecord, Long> {

    public static final String TABLENAME = "ML_PRODUCT";

    /**
     * Properties of entity TicketRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 fix each column's position. Bind indices are the ordinal plus one, and
         * cursor reads use offset plus the ordinal: PRODUCT_CATEGORY (ordinal 5) binds at index 6
         * and is read at offset + 5. Id is the only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Productid = new Property(1, String.class, "productid", false, "PRODUCTID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property ProductType = new Property(4, String.class, "productType", false, "PRODUCT_TYPE");
        public final static Property ProductCategory = new Property(5, String.class, "productCategory", false, "PRODUCT_CATEGORY");
        public final static Property Enabled = new Property(6, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlProductDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps a reference to the LimsDaoSession that builds this DAO; the one-argument constructor
     * passes no session.
     */
    public MlProductDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An ifNotExists of true adds IF NOT EXISTS, so repeating the call on an existing table is
        // harmless rather than an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id declared INTEGER PRIMARY KEY aliases SQLite's row id, which lets an insert with a
        // null id receive a generated key. ENABLED holds 0 or 1 as an INTEGER since SQLite has no
        // boolean type.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_PRODUCT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PRODUCTID\" TEXT," + // 1: productid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"PRODUCT_TYPE\" TEXT," + // 4: productType
                "\"PRODUCT_CATEGORY\" TEXT," + // 5: productCategory
                "\"ENABLED\" INTEGER);"); // 6: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Omitting IF EXISTS makes the drop fail when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_PRODUCT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, TicketRecord entity) {
        // Clearing old bindings matters because a null field is simply not bound. Without the
        // clear, a reused statement would keep the previous entity's value for that column; with
        // it, the column is written as NULL.
        stmt.clearBindings();
 
        // Column sources are getTicketId for _id, getSubject for PRODUCTID, getSeverity for
        // ELINK_USER_ID, getAssignee for NAME, getResolution for PRODUCT_TYPE, getComponent for
        // PRODUCT_CATEGORY and getClosed for ENABLED.
        Long id = entity.getTicketId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String productid = entity.getSubject();
        if (productid != null) {
            stmt.bindString(2, productid);
        }
 
        Integer elinkUserId = entity.getSeverity();
        if (elinkUserId != null) {
            // The Integer is widened to long for binding; SQLite stores it as an integer either
            // way.
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getAssignee();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String productType = entity.getResolution();
        if (productType != null) {
            stmt.bindString(5, productType);
        }
 
        String productCategory = entity.getComponent();
        if (productCategory != null) {
            stmt.bindString(6, productCategory);
        }
 
        Boolean enabled = entity.getClosed();
        if (enabled != null) {
            // Booleans are stored as 1 for true and 0 for false.
            stmt.bindLong(7, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, TicketRecord entity) {
        // Same binding as the DatabaseStatement overload, on a plain Android SQLiteStatement; both
        // must use identical indices.
        stmt.clearBindings();
 
        Long id = entity.getTicketId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String productid = entity.getSubject();
        if (productid != null) {
            stmt.bindString(2, productid);
        }
 
        Integer elinkUserId = entity.getSeverity();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getAssignee();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String productType = entity.getResolution();
        if (productType != null) {
            stmt.bindString(5, productType);
        }
 
        String productCategory = entity.getComponent();
        if (productCategory != null) {
            stmt.bindString(6, productCategory);
        }
 
        Boolean enabled = entity.getClosed();
        if (enabled != null) {
            stmt.bindLong(7, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column; a NULL _id returns null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TicketRecord readEntity(Cursor cursor, int offset) {
        // Columns are read starting at offset, so this row's fields need not begin at column 0.
        // NULL columns give null fields. ENABLED maps any non-zero value to true, so a stored 1
        // reads as true and 0 as false.
        TicketRecord entity = new TicketRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // productid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // productType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // productCategory
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TicketRecord entity, int offset) {
        // Refreshes an existing instance field by field, writing null wherever the column is NULL.
        entity.setTicketId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubject(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSeverity(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setAssignee(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setResolution(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setComponent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setClosed(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(TicketRecord entity, long rowId) {
        // Writes the row id produced by the insert into the entity's key; for example, rowId 12
        // leaves getTicketId() returning 12.
        entity.setTicketId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TicketRecord entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getTicketId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(TicketRecord entity) {
        // entity is dereferenced without a null check, so callers must pass a non-null record. A
        // null ticket id means the record has no key yet.
        return entity.getTicketId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // true permits the in-place readEntity overload to reload existing objects.
        return true;
    }
    
}
