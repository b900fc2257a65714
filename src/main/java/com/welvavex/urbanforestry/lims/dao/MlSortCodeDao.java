/*
 * Maps ShipmentRecord objects to the five-column ML_SORT_CODE SQLite table through greenDAO's
 * AbstractDao. Writing goes through bindValues, which copies the entity's getters into statement
 * parameters. Reading goes through readEntity and readKey, which pull values from a cursor
 * starting at a given column offset. After an insert, updateKeyAfterInsert puts the generated row
 * id into the entity. Column positions are fixed jointly by the Properties ordinals, the CREATE
 * TABLE text, the bind indices and the cursor offsets.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.ShipmentRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_SORT_CODE".
*/
public class MlSortCodeDao extends AbstractDao<ShipmentRecord, Long> {

    public static final String TABLENAME = "ML_SORT_CODE";

    /**
     * Properties of entity ShipmentRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 are column positions. A value binds at ordinal plus one and is read at
         * offset plus ordinal, so NAME (ordinal 3) binds at 4 and is read at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SortCodeid = new Property(1, String.class, "sortCodeid", false, "SORT_CODEID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Enabled = new Property(4, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlSortCodeDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps a reference to the LimsDaoSession that builds this DAO; the single-argument
     * constructor passes no session.
     */
    public MlSortCodeDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true yields CREATE TABLE IF NOT EXISTS, which leaves an existing table untouched
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The _id INTEGER PRIMARY KEY column is SQLite's row id, so a null id on insert gets a
        // generated value. ENABLED stores a boolean as 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_SORT_CODE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SORT_CODEID\" TEXT," + // 1: sortCodeid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"ENABLED\" INTEGER);"); // 4: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS the drop errors if the table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_SORT_CODE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, ShipmentRecord entity) {
        // Parameters left unbound for null fields must read as NULL, not as a value left over from
        // an earlier entity on the same reused statement; clearing first ensures that.
        stmt.clearBindings();
 
        // getShipmentId feeds _id, getDestination feeds SORT_CODEID, getWeight feeds
        // ELINK_USER_ID, getCarrier feeds NAME and getDelivered feeds ENABLED.
        Long id = entity.getShipmentId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String sortCodeid = entity.getDestination();
        if (sortCodeid != null) {
            stmt.bindString(2, sortCodeid);
        }
 
        Integer elinkUserId = entity.getWeight();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getCarrier();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Boolean enabled = entity.getDelivered();
        if (enabled != null) {
            // true becomes 1 and false becomes 0.
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, ShipmentRecord entity) {
        // Mirrors the DatabaseStatement overload for a raw Android SQLiteStatement; keep both in
        // step.
        stmt.clearBindings();
 
        Long id = entity.getShipmentId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String sortCodeid = entity.getDestination();
        if (sortCodeid != null) {
            stmt.bindString(2, sortCodeid);
        }
 
        Integer elinkUserId = entity.getWeight();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getCarrier();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Boolean enabled = entity.getDelivered();
        if (enabled != null) {
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ShipmentRecord readEntity(Cursor cursor, int offset) {
        // offset marks where this entity's columns start in the cursor row. NULL columns become
        // null fields, and ENABLED is true for any non-zero stored value.
        ShipmentRecord entity = new ShipmentRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sortCodeid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ShipmentRecord entity, int offset) {
        // Overwrites all fields of an existing instance, setting null where a column is NULL.
        entity.setShipmentId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDestination(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setWeight(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCarrier(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDelivered(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(ShipmentRecord entity, long rowId) {
        // Puts the insert's row id into the entity, e.g. rowId 3 sets the shipment id to 3.
        entity.setShipmentId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ShipmentRecord entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getShipmentId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ShipmentRecord entity) {
        // entity is dereferenced without a null check, so it must be non-null. A null id means no
        // key has been assigned yet.
        return entity.getShipmentId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // true allows existing instances to be refreshed through the in-place readEntity overload.
        return true;
    }
    
}
