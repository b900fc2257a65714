/*
 * Stores MessageRecord objects as rows of the six-column SQLite table ML_SPECIES, following the
 * greenDAO AbstractDao contract. bindValues writes a record's fields into an insert or update
 * statement, readEntity rebuilds or refreshes a record from a cursor row, and the key methods use
 * the record's message id as the _id primary key. Column order must agree across Properties,
 * createTable, both bindValues overloads and both readEntity methods, since each addresses columns
 * by position rather than by name.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.MessageRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_SPECIES".
*/
public class MlSpeciesDao extends AbstractDao<MessageRecord, Long> {

    public static final String TABLENAME = "ML_SPECIES";

    /**
     * Properties of entity MessageRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run 0 to 5 and equal the cursor offsets used in readEntity; bind positions are
         * ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * SPECIESID holds the record's subject; the columns after it take priority, sender,
         * recipient and read, in that order, per bindValues.
         */
        public final static Property Speciesid = new Property(1, String.class, "speciesid", false, "SPECIESID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property SpeciesGroupid = new Property(3, String.class, "speciesGroupid", false, "SPECIES_GROUPID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Enabled = new Property(5, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlSpeciesDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Gives the DAO access to a LimsDaoSession; the constructor above builds it without one.
     */
    public MlSpeciesDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists chooses whether an existing table is silently kept or the statement fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY is SQLite's rowid, assigned automatically when bound NULL;
        // ENABLED holds the read flag as 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_SPECIES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SPECIESID\" TEXT," + // 1: speciesid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"SPECIES_GROUPID\" TEXT," + // 3: speciesGroupid
                "\"NAME\" TEXT," + // 4: name
                "\"ENABLED\" INTEGER);"); // 5: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_SPECIES\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, MessageRecord entity) {
        // Clearing first guarantees that a field skipped below for being null is written as NULL,
        // not left over from an earlier call on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getMessageId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String speciesid = entity.getSubject();
        if (speciesid != null) {
            stmt.bindString(2, speciesid);
        }
 
        Integer elinkUserId = entity.getPriority();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String speciesGroupid = entity.getSender();
        if (speciesGroupid != null) {
            stmt.bindString(4, speciesGroupid);
        }
 
        String name = entity.getRecipient();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        // The read flag becomes 1 or 0; null is left unbound and so stored as NULL.
        Boolean enabled = entity.getRead();
        if (enabled != null) {
            stmt.bindLong(6, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, MessageRecord entity) {
        // Mirrors the DatabaseStatement overload for a plain Android SQLiteStatement; any change
        // to one must be copied to the other.
        stmt.clearBindings();
 
        Long id = entity.getMessageId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String speciesid = entity.getSubject();
        if (speciesid != null) {
            stmt.bindString(2, speciesid);
        }
 
        Integer elinkUserId = entity.getPriority();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String speciesGroupid = entity.getSender();
        if (speciesGroupid != null) {
            stmt.bindString(4, speciesGroupid);
        }
 
        String name = entity.getRecipient();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        Boolean enabled = entity.getRead();
        if (enabled != null) {
            stmt.bindLong(6, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(MessageRecord entity) {
        if(entity != null) {
            return entity.getMessageId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(MessageRecord entity) {
        // Calls the getter without a null check, so the record must not be null; true means an id
        // is already set.
        return entity.getMessageId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public MessageRecord readEntity(Cursor cursor, int offset) {
        // Six columns are read from offset onward; with offset 0, enabled is column 5. A stored 0
        // gives false, any other number true, NULL gives null.
        MessageRecord entity = new MessageRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // speciesid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // speciesGroupid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageRecord entity, int offset) {
        // Updates an existing instance in place, setting every field including nulls, so the
        // instance ends up matching the row exactly.
        entity.setMessageId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubject(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPriority(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSender(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRecipient(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRead(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(MessageRecord entity, long rowId) {
        // Writes the row id SQLite chose back into the record, e.g. 12 after inserting with no id,
        // and returns it as the key.
        entity.setMessageId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
        
}
