/*
 * Maps IconSetting objects to rows of the PRINT_LAYOUT_ITEM SQLite table for greenDAO, which calls
 * these methods from its generic insert, load, update and query code. createTable and dropTable
 * manage the schema. bindValues writes an entity into a statement's nine parameters, and readKey
 * and the two readEntity overloads read the same nine columns back from a cursor. Column position
 * is the shared contract: Properties ordinal n, cursor column offset + n and statement parameter n
 * + 1 all name the same column, so adding or reordering a column means editing all of them
 * together.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.IconSetting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "PRINT_LAYOUT_ITEM" (print layout items).
*/
public class PrintLayoutItemDao extends AbstractDao<IconSetting, Long> {

    public static final String TABLENAME = "PRINT_LAYOUT_ITEM";

    /**
     * Properties of entity IconSetting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key property is the entity's recordId, stored in column _id. The true flag marks it
         * as the key greenDAO uses for load, update and delete by key.
         */
        public final static Property Id = new Property(0, Long.class, "recordId", true, "_id");
        /**
         * The third argument is the entity property name and the last is the column, so a query
         * built from ItemId filters on ITEM_ID, while the value comes from the entity's name
         * property.
         */
        public final static Property ItemId = new Property(1, String.class, "name", false, "ITEM_ID");
        public final static Property PrintLayoutId = new Property(2, String.class, "kind", false, "PRINT_LAYOUT_ID");
        public final static Property LabelText = new Property(3, String.class, "color", false, "LABEL_TEXT");
        public final static Property ValueExpression = new Property(4, String.class, "tag", false, "VALUE_EXPRESSION");
        public final static Property DisplayType = new Property(5, String.class, "summary", false, "DISPLAY_TYPE");
        public final static Property DisplayStyle = new Property(6, String.class, "fileName", false, "DISPLAY_STYLE");
        /**
         * DISPLAY_ORDER is a String property in a TEXT column, so sorting by it in SQL compares
         * text: "10" sorts before "9".
         */
        public final static Property DisplayOrder = new Property(7, String.class, "path", false, "DISPLAY_ORDER");
        public final static Property Properties = new Property(8, String.class, "source", false, "PROPERTIES");
    }


    public PrintLayoutItemDao(DaoConfig config) {
        super(config);
    }
    
    public PrintLayoutItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS
        // "PRINT_LAYOUT_ITEM" (...), which does nothing when the table already exists; with false,
        // SQLite raises an error in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so in SQLite it is the rowid, and an insert that leaves it
        // NULL gets a newly assigned id. The other columns are TEXT with no constraints and may
        // all be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PRINT_LAYOUT_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: recordId
                "\"ITEM_ID\" TEXT," + // 1: name
                "\"PRINT_LAYOUT_ID\" TEXT," + // 2: kind
                "\"LABEL_TEXT\" TEXT," + // 3: color
                "\"VALUE_EXPRESSION\" TEXT," + // 4: tag
                "\"DISPLAY_TYPE\" TEXT," + // 5: summary
                "\"DISPLAY_STYLE\" TEXT," + // 6: fileName
                "\"DISPLAY_ORDER\" TEXT," + // 7: path
                "\"PROPERTIES\" TEXT);"); // 8: source
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false this yields DROP TABLE "PRINT_LAYOUT_ITEM", which fails if the table
        // is absent; with true the drop is a no-op in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRINT_LAYOUT_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, IconSetting entity) {
        // Resets every parameter to NULL first. Null fields below are skipped rather than bound,
        // so without this a reused statement would keep the previous entity's value for those
        // columns.
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemId = entity.getName();
        if (itemId != null) {
            stmt.bindString(2, itemId);
        }
 
        String printLayoutId = entity.getKind();
        if (printLayoutId != null) {
            stmt.bindString(3, printLayoutId);
        }
 
        String labelText = entity.getColor();
        if (labelText != null) {
            stmt.bindString(4, labelText);
        }
 
        String valueExpression = entity.getTag();
        if (valueExpression != null) {
            stmt.bindString(5, valueExpression);
        }
 
        String displayType = entity.getSummary();
        if (displayType != null) {
            stmt.bindString(6, displayType);
        }
 
        String displayStyle = entity.getFileName();
        if (displayStyle != null) {
            stmt.bindString(7, displayStyle);
        }
 
        String displayOrder = entity.getPath();
        if (displayOrder != null) {
            stmt.bindString(8, displayOrder);
        }
 
        String properties = entity.getSource();
        if (properties != null) {
            stmt.bindString(9, properties);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, but for a raw Android
     * SQLiteStatement, so the two must stay in step.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, IconSetting entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemId = entity.getName();
        if (itemId != null) {
            stmt.bindString(2, itemId);
        }
 
        String printLayoutId = entity.getKind();
        if (printLayoutId != null) {
            stmt.bindString(3, printLayoutId);
        }
 
        String labelText = entity.getColor();
        if (labelText != null) {
            stmt.bindString(4, labelText);
        }
 
        String valueExpression = entity.getTag();
        if (valueExpression != null) {
            stmt.bindString(5, valueExpression);
        }
 
        String displayType = entity.getSummary();
        if (displayType != null) {
            stmt.bindString(6, displayType);
        }
 
        String displayStyle = entity.getFileName();
        if (displayStyle != null) {
            stmt.bindString(7, displayStyle);
        }
 
        String displayOrder = entity.getPath();
        if (displayOrder != null) {
            stmt.bindString(8, displayOrder);
        }
 
        String properties = entity.getSource();
        if (properties != null) {
            stmt.bindString(9, properties);
        }
    }

    /**
     * Reads only the key column. offset is the index of this entity's first column in the cursor,
     * which is nonzero when its columns follow others in a joined query.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public IconSetting readEntity(Cursor cursor, int offset) {
        // Argument order must match both the IconSetting constructor and the table layout. For
        // example, with offset 3, name is read from cursor column 4 and source from column 11.
        IconSetting entity = new IconSetting( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // kind
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // color
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // tag
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // summary
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // path
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // source
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the cursor, as greenDAO does when
     * refreshing an object in place. A NULL column sets the field to null rather than leaving it
     * unchanged.
     */
    @Override
    public void readEntity(Cursor cursor, IconSetting entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKind(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setColor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTag(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSummary(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSource(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /**
     * Called after an insert with the rowid SQLite assigned: for rowId 42, the entity's recordId
     * becomes 42 and 42 is returned as the key.
     */
    @Override
    public final Long updateKeyAfterInsert(IconSetting entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(IconSetting entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this calls a method on the entity, so a null argument throws
     * NullPointerException.
     */
    @Override
    public boolean hasKey(IconSetting entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
