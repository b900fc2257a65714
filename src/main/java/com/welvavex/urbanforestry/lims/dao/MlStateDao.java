/*
 * Maps ThreadRecord objects to the seven-column ML_STATE SQLite table through greenDAO's
 * AbstractDao. The static createTable and dropTable methods handle the schema. bindValues copies
 * entity fields into statement parameters for writes, and readEntity and readKey decode cursor
 * rows for reads. updateKeyAfterInsert stores the generated row id in the entity after an insert.
 * Because the Properties ordinals, the CREATE TABLE column list, the bind indices and the cursor
 * offsets all assume one column order, they must be edited together.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.ThreadRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_STATE".
*/
public class MlStateDao extends AbstractDao<ThreadRecord, Long> {

    public static final String TABLENAME = "ML_STATE";

    /**
     * Properties of entity ThreadRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 are the column positions. Each value binds at ordinal plus one and is
         * read at offset plus ordinal: FIPS_CODE (ordinal 4) binds at index 5 and is read from
         * offset + 4. Id is the only key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Stateid = new Property(1, String.class, "stateid", false, "STATEID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Country = new Property(3, String.class, "country", false, "COUNTRY");
        public final static Property FipsCode = new Property(4, String.class, "fipsCode", false, "FIPS_CODE");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Enabled = new Property(6, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlStateDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps a reference to the LimsDaoSession that builds this DAO; the one-argument constructor
     * passes no session.
     */
    public MlStateDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS, so calling it when the
        // table exists is harmless rather than an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases SQLite's row id, so an insert with a null id gets a
        // generated key. ENABLED is an INTEGER holding 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_STATE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STATEID\" TEXT," + // 1: stateid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"COUNTRY\" TEXT," + // 3: country
                "\"FIPS_CODE\" TEXT," + // 4: fipsCode
                "\"NAME\" TEXT," + // 5: name
                "\"ENABLED\" INTEGER);"); // 6: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Leaving out IF EXISTS makes the drop throw when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_STATE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, ThreadRecord entity) {
        // Null fields are skipped below rather than bound. Clearing first means those parameters
        // go in as NULL instead of carrying a value from an earlier entity bound to the same
        // reused statement.
        stmt.clearBindings();
 
        // getThreadId feeds _id, getTopic feeds STATEID, getReplies feeds ELINK_USER_ID,
        // getLastPoster feeds COUNTRY, getForum feeds FIPS_CODE, getCategory feeds NAME and
        // getPinned feeds ENABLED.
        Long id = entity.getThreadId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stateid = entity.getTopic();
        if (stateid != null) {
            stmt.bindString(2, stateid);
        }
 
        Integer elinkUserId = entity.getReplies();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String country = entity.getLastPoster();
        if (country != null) {
            stmt.bindString(4, country);
        }
 
        String fipsCode = entity.getForum();
        if (fipsCode != null) {
            stmt.bindString(5, fipsCode);
        }
 
        String name = entity.getCategory();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        Boolean enabled = entity.getPinned();
        if (enabled != null) {
            // The boolean is stored as 1 for true and 0 for false; null leaves the column NULL.
            stmt.bindLong(7, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, ThreadRecord entity) {
        // Duplicates the DatabaseStatement binding for a raw Android SQLiteStatement, so any
        // column change must be made in both overloads.
        stmt.clearBindings();
 
        Long id = entity.getThreadId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stateid = entity.getTopic();
        if (stateid != null) {
            stmt.bindString(2, stateid);
        }
 
        Integer elinkUserId = entity.getReplies();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String country = entity.getLastPoster();
        if (country != null) {
            stmt.bindString(4, country);
        }
 
        String fipsCode = entity.getForum();
        if (fipsCode != null) {
            stmt.bindString(5, fipsCode);
        }
 
        String name = entity.getCategory();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        Boolean enabled = entity.getPinned();
        if (enabled != null) {
            stmt.bindLong(7, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset; NULL yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ThreadRecord readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin within the cursor row. Each NULL column maps
        // to a null field. ENABLED is true for any non-zero value, so a stored 1 gives true and 0
        // gives false.
        ThreadRecord entity = new ThreadRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stateid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // country
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fipsCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ThreadRecord entity, int offset) {
        // Updates an existing instance in place, overwriting every field and setting null for NULL
        // columns.
        entity.setThreadId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTopic(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReplies(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLastPoster(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setForum(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCategory(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPinned(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(ThreadRecord entity, long rowId) {
        // Stores the row id from the insert as the entity's key; rowId 5, for example, makes
        // getThreadId() return 5.
        entity.setThreadId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ThreadRecord entity) {
        // A null entity returns a null key rather than raising an exception.
        if(entity != null) {
            return entity.getThreadId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ThreadRecord entity) {
        // entity is dereferenced without a null check, so it must not be null. A null thread id
        // means the record has not been given a key.
        return entity.getThreadId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // true allows the in-place readEntity overload to reload existing instances.
        return true;
    }
    
}
