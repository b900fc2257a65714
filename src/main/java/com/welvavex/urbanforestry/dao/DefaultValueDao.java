/*
 * Maps Note objects to rows of the DEFAULT_VALUE table through greenDAO's AbstractDao, keyed by a
 * Long row id. The static createTable and dropTable manage the schema. bindValues copies entity
 * fields into statement parameters for writes, and readKey and both readEntity overloads rebuild
 * keys and entities from cursor columns. Property ordinal n, the n-th column in CREATE TABLE, bind
 * index n+1 and cursor column offset+n all name the same field, so adding or moving a column must
 * change all four together.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Note;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DEFAULT_VALUE" (stored default values).
*/
public class DefaultValueDao extends AbstractDao<Note, Long> {

    /**
     * Must stay equal to the quoted table name inside the createTable and dropTable SQL strings.
     */
    public static final String TABLENAME = "DEFAULT_VALUE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, entity property name, key flag and column name.
         * The column TYPE, for example, is read and written through the entity's timestamp
         * accessors, as bindValues and readEntity show; only Id is flagged as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "timestamp", false, "TYPE");
        public final static Property LayoutItemId = new Property(2, String.class, "body", false, "LAYOUT_ITEM_ID");
        public final static Property UserId = new Property(3, String.class, "author", false, "USER_ID");
        public final static Property Value = new Property(4, String.class, "source", false, "VALUE");
    }


    public DefaultValueDao(DaoConfig config) {
        super(config);
    }
    
    public DefaultValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space keeps the keyword apart from the quoted table name; with false,
        // SQLite rejects the statement if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so an insert with NULL
        // there gets a fresh id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"DEFAULT_VALUE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" TEXT," + // 1: timestamp
                "\"LAYOUT_ITEM_ID\" TEXT," + // 2: body
                "\"USER_ID\" TEXT," + // 3: author
                "\"VALUE\" TEXT);"); // 4: source
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists the DROP fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEFAULT_VALUE\"";
        db.execSQL(sql);
    }

    /**
     * Clearing first resets all parameters to NULL, so a null field is stored as SQL NULL rather
     * than a value left over from a previous entity on a reused statement. Example: id null and
     * timestamp "a" bind only parameter 2, parameter 1 stays NULL, and SQLite picks the row id on
     * insert.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Note entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getTimestamp();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String layoutItemId = entity.getBody();
        if (layoutItemId != null) {
            stmt.bindString(3, layoutItemId);
        }
 
        String userId = entity.getAuthor();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
 
        String value = entity.getSource();
        if (value != null) {
            stmt.bindString(5, value);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload but on Android's SQLiteStatement; the two
     * must keep the same indices and null handling.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Note entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getTimestamp();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String layoutItemId = entity.getBody();
        if (layoutItemId != null) {
            stmt.bindString(3, layoutItemId);
        }
 
        String userId = entity.getAuthor();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
 
        String value = entity.getSource();
        if (value != null) {
            stmt.bindString(5, value);
        }
    }

    /**
     * offset is the cursor column where this entity's columns begin, so a row holding other
     * columns first still yields the right key; SQL NULL becomes null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Note readEntity(Cursor cursor, int offset) {
        // Columns are read from offset through offset+4; with offset 3, id comes from column 3 and
        // VALUE from column 7. The isNull checks keep a NULL column as Java null instead of
        // leaving the conversion to the cursor.
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // timestamp
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // body
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // author
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // source
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        // Refills an existing instance with the same column layout as the constructor form,
        // overwriting all five fields including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBody(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAuthor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /**
     * Receives the row id the insert produced and writes it into the entity so later updates and
     * deletes find the row; an entity inserted with a null id that gets rowId 12 then returns 12
     * from getId().
     */
    @Override
    public final Long updateKeyAfterInsert(Note entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null both for a null entity and for one not yet inserted, whose id is still null.
     */
    @Override
    public Long getKey(Note entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, needs a non-null entity because it calls getId() without a check.
     */
    @Override
    public boolean hasKey(Note entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells AbstractDao that fields may be set on existing instances, as
     * updateKeyAfterInsert and the in-place readEntity do.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
