/*
 * Maps EventRecord objects to rows of the ML_TRANSPORT table for greenDAO's AbstractDao. The
 * static createTable and dropTable calls manage the table itself. The bindValues overloads copy
 * nine entity fields into statement parameters 1 to 9. The readEntity overloads copy cursor
 * columns offset+0 to offset+8 back into an entity, and the key methods tie the _id column to the
 * entity's event id. The column order in Properties, the CREATE TABLE text, the bind indexes and
 * the read offsets must all agree, because each step relies on position rather than name.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.EventRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_TRANSPORT".
*/
public class MlTransportDao extends AbstractDao<EventRecord, Long> {

    /**
     * The same name appears again as separate literals in createTable and dropTable, so renaming
     * the table means changing all three.
     */
    public static final String TABLENAME = "ML_TRANSPORT";

    /**
     * Properties of entity EventRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the cursor offset that readKey and readEntity use for the key, and the true
         * flag marks it as the primary key mapped to column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Each ordinal is one less than its bind parameter index: TRUCKID is ordinal 1, bound at
         * parameter 2 from getTitle and read back at offset+1.
         */
        public final static Property Truckid = new Property(1, String.class, "truckid", false, "TRUCKID");
        /**
         * Stored as INTEGER and filled from the entity's getAttendees value.
         */
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Owner = new Property(4, String.class, "owner", false, "OWNER");
        public final static Property LicenseNumber = new Property(5, String.class, "licenseNumber", false, "LICENSE_NUMBER");
        public final static Property CurrentTransportConfigId = new Property(6, String.class, "currentTransportConfigId", false, "CURRENT_TRANSPORT_CONFIG_ID");
        public final static Property BusinessUnitid = new Property(7, String.class, "businessUnitid", false, "BUSINESS_UNITID");
        /**
         * Boolean stored in an INTEGER column as 1 or 0, with null kept as SQL NULL.
         */
        public final static Property Enabled = new Property(8, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlTransportDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session on to AbstractDao, alongside the config that holds the database and
     * column metadata.
     */
    public MlTransportDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the SQL starts "CREATE TABLE IF NOT EXISTS", so a second call
        // does nothing instead of failing because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert with parameter 1 left
        // NULL gets a new row id, which updateKeyAfterInsert then copies into the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_TRANSPORT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TRUCKID\" TEXT," + // 1: truckid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"OWNER\" TEXT," + // 4: owner
                "\"LICENSE_NUMBER\" TEXT," + // 5: licenseNumber
                "\"CURRENT_TRANSPORT_CONFIG_ID\" TEXT," + // 6: currentTransportConfigId
                "\"BUSINESS_UNITID\" TEXT," + // 7: businessUnitid
                "\"ENABLED\" INTEGER);"); // 8: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes SQLite raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_TRANSPORT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, EventRecord entity) {
        // A statement can be reused across entities, and only non-null fields are bound below, so
        // without clearing, a null field would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        // A null event id leaves parameter 1 NULL, which lets SQLite pick the row id on insert.
        Long id = entity.getEventId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // The column TRUCKID is filled from getTitle; the other columns likewise take whichever
        // getter is listed beside them, not one of the same name.
        String truckid = entity.getTitle();
        if (truckid != null) {
            stmt.bindString(2, truckid);
        }
 
        Integer elinkUserId = entity.getAttendees();
        if (elinkUserId != null) {
            // The Integer is widened to long, which holds every int value unchanged.
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getLocation();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String owner = entity.getOrganizer();
        if (owner != null) {
            stmt.bindString(5, owner);
        }
 
        String licenseNumber = entity.getTimezone();
        if (licenseNumber != null) {
            stmt.bindString(6, licenseNumber);
        }
 
        String currentTransportConfigId = entity.getCategory();
        if (currentTransportConfigId != null) {
            stmt.bindString(7, currentTransportConfigId);
        }
 
        String businessUnitid = entity.getDescription();
        if (businessUnitid != null) {
            stmt.bindString(8, businessUnitid);
        }
 
        // true binds 1 and false binds 0, while null leaves NULL, so readEntity can return all
        // three states.
        Boolean enabled = entity.getCancelled();
        if (enabled != null) {
            stmt.bindLong(9, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, EventRecord entity) {
        // Same binding as the DatabaseStatement overload but for Android's SQLiteStatement, so any
        // change to one must be repeated in the other.
        stmt.clearBindings();
 
        Long id = entity.getEventId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String truckid = entity.getTitle();
        if (truckid != null) {
            stmt.bindString(2, truckid);
        }
 
        Integer elinkUserId = entity.getAttendees();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getLocation();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String owner = entity.getOrganizer();
        if (owner != null) {
            stmt.bindString(5, owner);
        }
 
        String licenseNumber = entity.getTimezone();
        if (licenseNumber != null) {
            stmt.bindString(6, licenseNumber);
        }
 
        String currentTransportConfigId = entity.getCategory();
        if (currentTransportConfigId != null) {
            stmt.bindString(7, currentTransportConfigId);
        }
 
        String businessUnitid = entity.getDescription();
        if (businessUnitid != null) {
            stmt.bindString(8, businessUnitid);
        }
 
        Boolean enabled = entity.getCancelled();
        if (enabled != null) {
            stmt.bindLong(9, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column; offset lets this entity's columns start after other columns
        // in the same cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EventRecord readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow the column order, offset+0 to offset+8. The ENABLED
        // column becomes false for 0, true for any other number (for example 2), and null for
        // NULL.
        EventRecord entity = new EventRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // truckid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // owner
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // licenseNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // currentTransportConfigId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // businessUnitid
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EventRecord entity, int offset) {
        // Refills an existing entity through its setters instead of building a new one, using the
        // same offsets as the constructor path.
        entity.setEventId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAttendees(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLocation(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOrganizer(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTimezone(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // getCancelled in bindValues reads back this value, so a row bound from true reads as true
        // again.
        entity.setCancelled(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(EventRecord entity, long rowId) {
        // rowId is the id SQLite gave the inserted row; storing it in the entity makes later
        // getKey and hasKey calls see it.
        entity.setEventId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EventRecord entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getEventId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(EventRecord entity) {
        // Unlike getKey, this dereferences entity directly, so the caller must pass a non-null
        // entity.
        return entity.getEventId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true matches the setters that updateKeyAfterInsert and the three-argument
        // readEntity call on existing entities.
        return true;
    }
    
}
