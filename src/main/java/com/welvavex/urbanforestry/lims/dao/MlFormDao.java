/*
 * Maps NoteRecord objects to rows of the ML_FORM SQLite table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues writes an entity's five fields into a
 * compiled insert or update statement, while readEntity and readKey rebuild values from a query
 * cursor. updateKeyAfterInsert stores the row id that SQLite assigned back into the entity. Column
 * order is shared by the Properties ordinals, the CREATE TABLE text, the bind indices and the
 * cursor offsets, so all four must change together.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.NoteRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_FORM".
*/
public class MlFormDao extends AbstractDao<NoteRecord, Long> {

    public static final String TABLENAME = "ML_FORM";

    /**
     * Properties of entity NoteRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 give each column's position. A statement binds the column at ordinal
         * plus one, and readEntity reads it at offset plus ordinal: ENABLED (ordinal 4) binds at
         * index 5 and is read from offset + 4. Only Id is flagged as the primary key, and it maps
         * to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Formid = new Property(1, String.class, "formid", false, "FORMID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Enabled = new Property(4, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlFormDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps a reference to the LimsDaoSession that builds this DAO; the single-argument
     * constructor passes no session.
     */
    public MlFormDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's row id, so inserting a null id
        // lets SQLite choose the key. ENABLED is INTEGER because SQLite has no boolean column
        // type.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_FORM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FORMID\" TEXT," + // 1: formid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"ENABLED\" INTEGER);"); // 4: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_FORM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, NoteRecord entity) {
        // The statement may be reused for many entities. Clearing first makes each parameter
        // skipped below for a null field bind as SQL NULL, instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        // The columns come from the entity's accessors: getNoteId feeds _id, getText feeds FORMID,
        // getPriority feeds ELINK_USER_ID, getTitle feeds NAME and getPinned feeds ENABLED.
        Long id = entity.getNoteId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String formid = entity.getText();
        if (formid != null) {
            stmt.bindString(2, formid);
        }
 
        Integer elinkUserId = entity.getPriority();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getTitle();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Boolean enabled = entity.getPinned();
        if (enabled != null) {
            // true is stored as 1 and false as 0; a null value leaves the column NULL.
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, NoteRecord entity) {
        // Repeats the DatabaseStatement overload for a raw Android SQLiteStatement, so the two
        // overloads must bind the same indices.
        stmt.clearBindings();
 
        Long id = entity.getNoteId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String formid = entity.getText();
        if (formid != null) {
            stmt.bindString(2, formid);
        }
 
        Integer elinkUserId = entity.getPriority();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getTitle();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Boolean enabled = entity.getPinned();
        if (enabled != null) {
            stmt.bindLong(5, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the cursor's starting offset; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NoteRecord readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so other columns may
        // come before it in the row. Each NULL column becomes a null field. ENABLED is true for
        // any non-zero value: 1 gives true and 0 gives false.
        NoteRecord entity = new NoteRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // formid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NoteRecord entity, int offset) {
        // Overwrites every field of an existing instance in place, and sets a field to null where
        // its column is NULL.
        entity.setNoteId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPriority(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPinned(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(NoteRecord entity, long rowId) {
        // Copies the row id returned by the insert into the entity, so an entity inserted with a
        // null id holds its key afterward; for example, rowId 7 sets noteId to 7.
        entity.setNoteId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NoteRecord entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getNoteId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(NoteRecord entity) {
        // Calls a method on entity without a null check, so it expects a non-null argument. An
        // entity whose id is still null reports that it has no key.
        return entity.getNoteId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true allows the in-place readEntity overload to refresh existing instances.
        return true;
    }
    
}
