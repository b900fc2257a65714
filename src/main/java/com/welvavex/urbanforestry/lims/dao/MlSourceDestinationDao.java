/*
 * Maps SensorRecord objects onto rows of the ML_SOURCE_DESTINATION table through greenDAO's
 * AbstractDao, keyed by a Long in the _id column. createTable and dropTable issue the DDL for nine
 * columns, including one REAL column for distance. Both bindValues overloads write entity getters
 * into parameters 1 to 9, and the readEntity overloads read columns offset+0 to offset+8 back
 * through the constructor or setters. Property ordinals, DDL column order, bind indexes and cursor
 * offsets must all change together. updateKeyAfterInsert copies the new row id into the entity's
 * sensor id.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.store.records.SensorRecord;
import app.lims.dao.LimsDaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_SOURCE_DESTINATION".
*/
public class MlSourceDestinationDao extends AbstractDao<SensorRecord, Long> {

    /**
     * Table name used, quoted, by createTable and dropTable.
     */
    public static final String TABLENAME = "ML_SOURCE_DESTINATION";

    /**
     * Properties of entity ML_SOURCE_DESTINATION, for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 is the cursor offset of SOURCE_DESTINATIONID, an INTEGER column distinct from
         * the _id key at ordinal 0.
         */
        public final static Property SourceDestinationid = new Property(1, Integer.class, "sourceDestinationid", false, "SOURCE_DESTINATIONID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Sourceid = new Property(3, String.class, "sourceid", false, "SOURCEID");
        public final static Property Destinationid = new Property(4, String.class, "destinationid", false, "DESTINATIONID");
        /**
         * Distance is the only Double property and maps to a REAL column.
         */
        public final static Property Distance = new Property(5, Double.class, "distance", false, "DISTANCE");
        public final static Property Zone = new Property(6, String.class, "zone", false, "ZONE");
        public final static Property Authorization = new Property(7, String.class, "authorization", false, "AUTHORIZATION");
        public final static Property Enabled = new Property(8, Boolean.class, "enabled", false, "ENABLED");
    }


    /**
     * Builds the DAO without a session.
     */
    public MlSourceDestinationDao(DaoConfig config) {
        super(config);
    }
    
    public MlSourceDestinationDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS, so an existing
        // table is left untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY and so aliases the SQLite rowid, letting inserts with a null
        // id receive a generated key.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_SOURCE_DESTINATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SOURCE_DESTINATIONID\" INTEGER," + // 1: sourceDestinationid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"SOURCEID\" TEXT," + // 3: sourceid
                "\"DESTINATIONID\" TEXT," + // 4: destinationid
                "\"DISTANCE\" REAL," + // 5: distance
                "\"ZONE\" TEXT," + // 6: zone
                "\"AUTHORIZATION\" TEXT," + // 7: authorization
                "\"ENABLED\" INTEGER);"); // 8: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_SOURCE_DESTINATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, SensorRecord entity) {
        // Resetting bindings to NULL keeps null fields, skipped below, from inheriting values
        // bound for an earlier entity.
        stmt.clearBindings();
 
        // Bind index 1 feeds _id; each later index is the Property ordinal plus one.
        Long id = entity.getSensorId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer sourceDestinationid = entity.getChannel();
        if (sourceDestinationid != null) {
            stmt.bindLong(2, sourceDestinationid);
        }
 
        Integer elinkUserId = entity.getSamples();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String sourceid = entity.getUnit();
        if (sourceid != null) {
            stmt.bindString(4, sourceid);
        }
 
        String destinationid = entity.getLabel();
        if (destinationid != null) {
            stmt.bindString(5, destinationid);
        }
 
        // The Double is bound with bindDouble to match the REAL column and is read back with
        // getDouble.
        Double distance = entity.getReading();
        if (distance != null) {
            stmt.bindDouble(6, distance);
        }
 
        String zone = entity.getLocation();
        if (zone != null) {
            stmt.bindString(7, zone);
        }
 
        String authorization = entity.getStatus();
        if (authorization != null) {
            stmt.bindString(8, authorization);
        }
 
        // True binds 1L, false binds 0L, null leaves parameter 9 as NULL.
        Boolean enabled = entity.getValid();
        if (enabled != null) {
            stmt.bindLong(9, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, SensorRecord entity) {
        // Mirrors the DatabaseStatement overload for the Android SQLiteStatement type; both must
        // keep the same indexes.
        stmt.clearBindings();
 
        Long id = entity.getSensorId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer sourceDestinationid = entity.getChannel();
        if (sourceDestinationid != null) {
            stmt.bindLong(2, sourceDestinationid);
        }
 
        Integer elinkUserId = entity.getSamples();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String sourceid = entity.getUnit();
        if (sourceid != null) {
            stmt.bindString(4, sourceid);
        }
 
        String destinationid = entity.getLabel();
        if (destinationid != null) {
            stmt.bindString(5, destinationid);
        }
 
        Double distance = entity.getReading();
        if (distance != null) {
            stmt.bindDouble(6, distance);
        }
 
        String zone = entity.getLocation();
        if (zone != null) {
            stmt.bindString(7, zone);
        }
 
        String authorization = entity.getStatus();
        if (authorization != null) {
            stmt.bindString(8, authorization);
        }
 
        Boolean enabled = entity.getValid();
        if (enabled != null) {
            stmt.bindLong(9, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from offset+0, returning null for a NULL column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SensorRecord readEntity(Cursor cursor, int offset) {
        // Argument order must match the SensorRecord constructor, one per column from offset+0 to
        // offset+8.
        SensorRecord entity = new SensorRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // sourceDestinationid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // sourceid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // destinationid
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // distance
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // zone
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // authorization
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SensorRecord entity, int offset) {
        // Overwrites every field of an existing entity from the cursor, with the same offsets as
        // the constructor path.
        entity.setSensorId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChannel(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSamples(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUnit(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLabel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setReading(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setLocation(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // Any nonzero stored value reads as true, so 1 or 5 give true, 0 gives false and NULL
        // gives null.
        entity.setValid(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(SensorRecord entity, long rowId) {
        // The returned rowId is the new _id, stored into the entity so later updates and deletes
        // can find the row.
        entity.setSensorId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SensorRecord entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getSensorId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(SensorRecord entity) {
        // Requires a non-null entity, since it calls the getter without a check.
        return entity.getSensorId() != null;
    }

    /** @inheritdoc */
    @Override    
    public final boolean isEntityUpdateable() {
        // True allows greenDAO to update existing rows of this entity.
        return true;
    }
    
}
