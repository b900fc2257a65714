/*
 * Persists ChannelRecord objects in the SQLite table ML_SPECIES_GROUP, which has five columns,
 * using the greenDAO AbstractDao contract. Fields go into statements through bindValues and come
 * back through readEntity; both work by column position, so their order must match Properties and
 * createTable exactly. The channel id doubles as the _id key: it is left NULL on insert so SQLite
 * assigns one, then stored back into the record by updateKeyAfterInsert.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.ChannelRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_SPECIES_GROUP".
*/
public class MlSpeciesGroupDao extends AbstractDao<ChannelRecord, Long> {

    public static final String TABLENAME = "ML_SPECIES_GROUP";

    /**
     * Properties of entity ChannelRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key column _id; each ordinal is the offset readEntity reads from and
         * one less than the bind position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * SPECIES_GROUPID is filled from the record's name, ELINK_USER_ID from capacity, NAME from
         * topic and ENABLED from muted, per bindValues.
         */
        public final static Property SpeciesGroupid = new Property(1, String.class, "speciesGroupid", false, "SPECIES_GROUPID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Enabled = new Property(4, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlSpeciesGroupDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Ties the DAO to a LimsDaoSession; the first constructor creates it with no session.
     */
    public MlSpeciesGroupDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets the call run against a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the SQLite rowid; ENABLED stores the muted flag as 0 or 1
        // since SQLite has no boolean column type.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_SPECIES_GROUP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SPECIES_GROUPID\" TEXT," + // 1: speciesGroupid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"ENABLED\" INTEGER);"); // 4: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_SPECIES_GROUP\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, ChannelRecord entity) {
        // Resets all five parameters to NULL so that null fields, which are skipped below, don't
        // carry values from a previous record.
        stmt.clearBindings();
 
        Long id = entity.getChannelId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String speciesGroupid = entity.getName();
        if (speciesGroupid != null) {
            stmt.bindString(2, speciesGroupid);
        }
 
        Integer elinkUserId = entity.getCapacity();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getTopic();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        // Booleans map to 1L or 0L; a null flag is not bound and stays NULL, distinct from false.
        Boolean enabled = entity.getMuted();
        if (enabled != null) {
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, ChannelRecord entity) {
        // Identical bindings for the Android SQLiteStatement path; keep both overloads in step.
        stmt.clearBindings();
 
        Long id = entity.getChannelId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String speciesGroupid = entity.getName();
        if (speciesGroupid != null) {
            stmt.bindString(2, speciesGroupid);
        }
 
        Integer elinkUserId = entity.getCapacity();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getTopic();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Boolean enabled = entity.getMuted();
        if (enabled != null) {
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ChannelRecord entity) {
        // Returns null for a null record; hasKey below has no such check and needs a non-null
        // record.
        if(entity != null) {
            return entity.getChannelId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ChannelRecord entity) {
        return entity.getChannelId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public ChannelRecord readEntity(Cursor cursor, int offset) {
        // Reads five columns from offset onward, e.g. offset 3 reads the id from column 3 and
        // enabled from column 7; any non-zero enabled value gives true.
        ChannelRecord entity = new ChannelRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // speciesGroupid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChannelRecord entity, int offset) {
        // Sets every field, nulls included, so a refreshed instance holds nothing from before.
        entity.setChannelId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCapacity(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTopic(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMuted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(ChannelRecord entity, long rowId) {
        // The record's channel id takes the row id SQLite assigned, which is also returned as the
        // key.
        entity.setChannelId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset+0; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
        
}
