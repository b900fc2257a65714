/*
 * Converts between ML_COUNTY rows and AccountRecord objects for greenDAO, with the Long id in the
 * rowid-alias column _id. bindValues writes seven fields at indexes 1 to 7, and both readEntity
 * methods read them from offset+0 to offset+6. updateKeyAfterInsert copies the SQLite row id into
 * the entity after an insert. Column order is repeated in Properties, createTable, both bindValues
 * overloads and both readers, so a new or moved column must be changed in all of them.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.AccountRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_COUNTY".
*/
public class MlCountyDao extends AbstractDao<AccountRecord, Long> {

    /**
     * Has to match the quoted name used by createTable and dropTable.
     */
    public static final String TABLENAME = "ML_COUNTY";

    /**
     * Properties of entity AccountRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key; ordinal 0 maps to offset+0 and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Countyid = new Property(1, String.class, "countyid", false, "COUNTYID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Stateid = new Property(3, String.class, "stateid", false, "STATEID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        /**
         * FIPS_CODE is ordinal 5, so it is bound at index 6 and read from offset+5 into the
         * entity's address field.
         */
        public final static Property FipsCode = new Property(5, String.class, "fipsCode", false, "FIPS_CODE");
        public final static Property Enabled = new Property(6, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlCountyDao(DaoConfig config) {
        super(config);
    }
    
    public MlCountyDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Repeated calls succeed only when ifNotExists is true, because this adds IF NOT EXISTS.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases the rowid, so an insert with a null id receives a new
        // id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_COUNTY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"COUNTYID\" TEXT," + // 1: countyid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"STATEID\" TEXT," + // 3: stateid
                "\"NAME\" TEXT," + // 4: name
                "\"FIPS_CODE\" TEXT," + // 5: fipsCode
                "\"ENABLED\" INTEGER);"); // 6: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_COUNTY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, AccountRecord entity) {
        // Clears earlier bindings so that fields which are null now are written as NULL rather
        // than as leftovers from a previous entity.
        stmt.clearBindings();
 
        // Left unbound when null, which makes SQLite assign the id.
        Long id = entity.getAccountId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String countyid = entity.getName();
        if (countyid != null) {
            stmt.bindString(2, countyid);
        }
 
        Integer elinkUserId = entity.getLevel();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String stateid = entity.getEmail();
        if (stateid != null) {
            stmt.bindString(4, stateid);
        }
 
        String name = entity.getPhone();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String fipsCode = entity.getAddress();
        if (fipsCode != null) {
            stmt.bindString(6, fipsCode);
        }
 
        // true binds 1, false binds 0, and null stays NULL. readEntity maps any nonzero value back
        // to true.
        Boolean enabled = entity.getVerified();
        if (enabled != null) {
            stmt.bindLong(7, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, AccountRecord entity) {
        // Same seven bindings for Android's SQLiteStatement; changes must go into both overloads.
        stmt.clearBindings();
 
        Long id = entity.getAccountId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String countyid = entity.getName();
        if (countyid != null) {
            stmt.bindString(2, countyid);
        }
 
        Integer elinkUserId = entity.getLevel();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String stateid = entity.getEmail();
        if (stateid != null) {
            stmt.bindString(4, stateid);
        }
 
        String name = entity.getPhone();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String fipsCode = entity.getAddress();
        if (fipsCode != null) {
            stmt.bindString(6, fipsCode);
        }
 
        Boolean enabled = entity.getVerified();
        if (enabled != null) {
            stmt.bindLong(7, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id from the first column of this entity's block, giving null for SQL NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AccountRecord readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 6. A NULL in ENABLED stays null rather than becoming
        // false.
        AccountRecord entity = new AccountRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // countyid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stateid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fipsCode
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AccountRecord entity, int offset) {
        // Overwrites all seven fields, setting null wherever the row holds NULL, so nothing from
        // the entity's previous state remains.
        entity.setAccountId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLevel(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAddress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVerified(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(AccountRecord entity, long rowId) {
        // Example: if SQLite returns rowId 42 for the insert, the entity's id becomes 42 and 42 is
        // returned as the key.
        entity.setAccountId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AccountRecord entity) {
        if(entity != null) {
            return entity.getAccountId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(AccountRecord entity) {
        // Dereferences entity, so callers must pass a non-null one. Returns false only while the
        // id is null.
        return entity.getAccountId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Tells the base class these records may be changed and saved back.
        return true;
    }
    
}
