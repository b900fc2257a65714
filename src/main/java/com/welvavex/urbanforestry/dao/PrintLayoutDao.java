/*
 * Maps Profile entities to rows of the PRINT_LAYOUT table through greenDAO's AbstractDao.
 * Properties assigns ordinals 0 to 10, and each ordinal fixes the column's place in CREATE TABLE,
 * its bind slot (ordinal + 1) and its cursor index (offset + ordinal). bindValues copies the
 * eleven fields into a reused statement for inserts and updates. readEntity either builds a new
 * Profile or refreshes an existing one from a row, and updateKeyAfterInsert copies the rowid into
 * recordId. Every column except _id is TEXT, so values move as strings with no conversion.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Profile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "PRINT_LAYOUT" (print layouts).
*/
public class PrintLayoutDao extends AbstractDao<Profile, Long> {

    /**
     * Also spelled out in the SQL of createTable and dropTable; a rename must change all three.
     */
    public static final String TABLENAME = "PRINT_LAYOUT";

    /**
     * Properties of entity Profile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 primary key: recordId maps to _id, cursor offset + 0, bind slot 1.
         */
        public final static Property Id = new Property(0, Long.class, "recordId", true, "_id");
        /**
         * Each Property gives ordinal, Java type, entity field name, primary-key flag and column
         * name; here title is stored in PRINT_LAYOUT_ID.
         */
        public final static Property PrintLayoutId = new Property(1, String.class, "title", false, "PRINT_LAYOUT_ID");
        public final static Property LayoutId = new Property(2, String.class, "code", false, "LAYOUT_ID");
        public final static Property DisplayName = new Property(3, String.class, "label", false, "DISPLAY_NAME");
        /**
         * Declared as String and stored as TEXT; whatever string the entity holds is written
         * unchanged.
         */
        public final static Property IsEnabled = new Property(4, String.class, "summary", false, "IS_ENABLED");
        public final static Property PrintWidth = new Property(5, String.class, "detail", false, "PRINT_WIDTH");
        public final static Property IsSummary = new Property(6, String.class, "notes", false, "IS_SUMMARY");
        public final static Property PageHeight = new Property(7, String.class, "url", false, "PAGE_HEIGHT");
        public final static Property DefaultFontSize = new Property(8, String.class, "path", false, "DEFAULT_FONT_SIZE");
        public final static Property ShowBlankRows = new Property(9, String.class, "alias", false, "SHOW_BLANK_ROWS");
        /**
         * Highest ordinal, 10, so it is read at offset + 10 and bound to slot 11.
         */
        public final static Property RenderLanguage = new Property(10, String.class, "region", false, "RENDER_LANGUAGE");
    }


    /**
     * Constructs the DAO without a DaoSession.
     */
    public PrintLayoutDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Constructs the DAO attached to the given DaoSession.
     */
    public PrintLayoutDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes repeated creation a no-op rather than an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order; inserting or reordering one requires renumbering
        // the Properties and every bind and cursor index.
        db.execSQL("CREATE TABLE " + constraint + "\"PRINT_LAYOUT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: recordId
                "\"PRINT_LAYOUT_ID\" TEXT," + // 1: title
                "\"LAYOUT_ID\" TEXT," + // 2: code
                "\"DISPLAY_NAME\" TEXT," + // 3: label
                "\"IS_ENABLED\" TEXT," + // 4: summary
                "\"PRINT_WIDTH\" TEXT," + // 5: detail
                "\"IS_SUMMARY\" TEXT," + // 6: notes
                "\"PAGE_HEIGHT\" TEXT," + // 7: url
                "\"DEFAULT_FONT_SIZE\" TEXT," + // 8: path
                "\"SHOW_BLANK_ROWS\" TEXT," + // 9: alias
                "\"RENDER_LANGUAGE\" TEXT);"); // 10: region
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // If ifExists is false and the table is missing, execSQL fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRINT_LAYOUT\"";
        db.execSQL(sql);
    }

    /**
     * Binds the eleven fields to slots 1 to 11, one slot above each ordinal; for example, region
     * (ordinal 10) goes to slot 11.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Profile entity) {
        // The statement is reused, so bindings from the previous row are cleared before new ones
        // are set.
        stmt.clearBindings();
 
        // Leaving slot 1 unbound when recordId is null makes SQLite assign a new rowid on insert.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String printLayoutId = entity.getTitle();
        if (printLayoutId != null) {
            stmt.bindString(2, printLayoutId);
        }
 
        String layoutId = entity.getCode();
        if (layoutId != null) {
            stmt.bindString(3, layoutId);
        }
 
        String displayName = entity.getLabel();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }
 
        // Null fields are skipped, so after clearBindings their columns receive SQL NULL.
        String isEnabled = entity.getSummary();
        if (isEnabled != null) {
            stmt.bindString(5, isEnabled);
        }
 
        String printWidth = entity.getDetail();
        if (printWidth != null) {
            stmt.bindString(6, printWidth);
        }
 
        String isSummary = entity.getNotes();
        if (isSummary != null) {
            stmt.bindString(7, isSummary);
        }
 
        String pageHeight = entity.getUrl();
        if (pageHeight != null) {
            stmt.bindString(8, pageHeight);
        }
 
        String defaultFontSize = entity.getPath();
        if (defaultFontSize != null) {
            stmt.bindString(9, defaultFontSize);
        }
 
        String showBlankRows = entity.getAlias();
        if (showBlankRows != null) {
            stmt.bindString(10, showBlankRows);
        }
 
        // The last slot, 11, must stay equal to the number of columns in createTable.
        String renderLanguage = entity.getRegion();
        if (renderLanguage != null) {
            stmt.bindString(11, renderLanguage);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement; a change to one must
     * be made in the other.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Profile entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String printLayoutId = entity.getTitle();
        if (printLayoutId != null) {
            stmt.bindString(2, printLayoutId);
        }
 
        String layoutId = entity.getCode();
        if (layoutId != null) {
            stmt.bindString(3, layoutId);
        }
 
        String displayName = entity.getLabel();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }
 
        String isEnabled = entity.getSummary();
        if (isEnabled != null) {
            stmt.bindString(5, isEnabled);
        }
 
        String printWidth = entity.getDetail();
        if (printWidth != null) {
            stmt.bindString(6, printWidth);
        }
 
        String isSummary = entity.getNotes();
        if (isSummary != null) {
            stmt.bindString(7, isSummary);
        }
 
        String pageHeight = entity.getUrl();
        if (pageHeight != null) {
            stmt.bindString(8, pageHeight);
        }
 
        String defaultFontSize = entity.getPath();
        if (defaultFontSize != null) {
            stmt.bindString(9, defaultFontSize);
        }
 
        String showBlankRows = entity.getAlias();
        if (showBlankRows != null) {
            stmt.bindString(10, showBlankRows);
        }
 
        String renderLanguage = entity.getRegion();
        if (renderLanguage != null) {
            stmt.bindString(11, renderLanguage);
        }
    }

    /**
     * Reads the key alone; offset lets this entity's columns follow others in a joined row.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new Profile from columns offset + 0 to offset + 10 in constructor order; NULL
     * columns become null fields.
     */
    @Override
    public Profile readEntity(Cursor cursor, int offset) {
        Profile entity = new Profile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // label
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // summary
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // detail
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // notes
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // url
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // path
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // alias
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // region
        );
        return entity;
    }
     
    /**
     * Refreshes an existing Profile in place, overwriting all eleven fields, including the key and
     * null columns.
     */
    @Override
    public void readEntity(Cursor cursor, Profile entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSummary(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDetail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNotes(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAlias(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setRegion(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /**
     * _id is an INTEGER PRIMARY KEY and thus the rowid, so the rowId from the insert becomes
     * recordId.
     */
    @Override
    public final Long updateKeyAfterInsert(Profile entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity instead of throwing.
     */
    @Override
    public Long getKey(Profile entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; a null recordId marks an entity that has not been inserted.
     */
    @Override
    public boolean hasKey(Profile entity) {
        return entity.getRecordId() != null;
    }

    /**
     * True allows AbstractDao to update and refresh Profile entities.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
