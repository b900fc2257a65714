/*
 * Converts between ML_CONDITION rows and ProfileRecord objects for greenDAO, keyed by a Long
 * stored in the rowid-alias column _id. bindValues writes the five fields by position and
 * readEntity reads them back. After an insert, updateKeyAfterInsert stores the row id SQLite
 * assigned into the entity. The Boolean field is kept as INTEGER 1 or 0.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.ProfileRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_CONDITION".
*/
public class MlConditionDao extends AbstractDao<ProfileRecord, Long> {

    /**
     * Must match the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "ML_CONDITION";

    /**
     * Properties of entity ProfileRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 follow the createTable column order, bind indexes 1 to 5 and cursor
         * offsets offset+0 to offset+4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Conditionid = new Property(1, String.class, "conditionid", false, "CONDITIONID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Enabled = new Property(4, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlConditionDao(DaoConfig config) {
        super(config);
    }
    
    public MlConditionDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY aliases the SQLite rowid, so a row inserted without an id gets
        // one assigned. The other four columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_CONDITION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CONDITIONID\" TEXT," + // 1: conditionid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"ENABLED\" INTEGER);"); // 4: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_CONDITION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, ProfileRecord entity) {
        // Cleared so that a null field of this entity cannot inherit a value bound for an earlier
        // entity on a reused statement.
        stmt.clearBindings();
 
        // A null id stays unbound, which lets SQLite choose the rowid.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String conditionid = entity.getTitle();
        if (conditionid != null) {
            stmt.bindString(2, conditionid);
        }
 
        // The Integer is widened to long for binding; readEntity narrows it back with getInt.
        Integer elinkUserId = entity.getRank();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getSummary();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        // true is stored as 1 and false as 0, while null leaves the column NULL, so all three
        // states survive a round trip.
        Boolean enabled = entity.getFlagged();
        if (enabled != null) {
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, ProfileRecord entity) {
        // Mirror of the DatabaseStatement overload for Android's SQLiteStatement; keep both in
        // step.
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String conditionid = entity.getTitle();
        if (conditionid != null) {
            stmt.bindString(2, conditionid);
        }
 
        Integer elinkUserId = entity.getRank();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getSummary();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Boolean enabled = entity.getFlagged();
        if (enabled != null) {
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ProfileRecord readEntity(Cursor cursor, int offset) {
        // Any nonzero ENABLED reads as true, so 1 gives true, 0 gives false and NULL gives null.
        // The constructor arguments must follow the column order.
        ProfileRecord entity = new ProfileRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conditionid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProfileRecord entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRank(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSummary(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFlagged(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(ProfileRecord entity, long rowId) {
        // Example: inserting a record with a null id into a table whose largest rowid is 7
        // normally yields rowId 8. That value is written into the entity and returned, so the
        // entity's key now matches its row.
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProfileRecord entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ProfileRecord entity) {
        // Needs a non-null entity, unlike getKey; returns false while the id is still null.
        return entity.getRecordId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
