/*
 * Maps the entity class app.entity.Property to the fourteen-column SECTION table for greenDAO.
 * Because that entity shares its simple name with greenDAO's column descriptor, the descriptor
 * type is written fully qualified throughout Properties. Twelve columns hold text, while _id and
 * LAYOUT_ID hold integers. bindValues therefore uses bindLong for parameters 1 and 12 and
 * bindString for the rest, and both readEntity overloads use getLong for offsets 0 and 11. The
 * Properties ordinals, the createTable column list, the entity constructor's argument order and
 * the cursor offsets all share one numbering and must be edited together.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Property;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "SECTION" (layout sections).
*/
public class SectionDao extends AbstractDao<Property, Long> {

    public static final String TABLENAME = "SECTION";

    /**
     * Properties of entity Property.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fully qualified name is needed because the imported app.entity.Property would
         * otherwise hide greenDAO's Property class inside this file.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, Long.class, "recordId", true, "_id");
        /**
         * SECTION_ID is a TEXT column filled from the entity's title property, so a query on
         * SectionId compares it as a string.
         */
        public final static org.greenrobot.greendao.Property SectionId = new org.greenrobot.greendao.Property(1, String.class, "title", false, "SECTION_ID");
        public final static org.greenrobot.greendao.Property Descr = new org.greenrobot.greendao.Property(2, String.class, "code", false, "DESCR");
        public final static org.greenrobot.greendao.Property Label = new org.greenrobot.greendao.Property(3, String.class, "category", false, "LABEL");
        public final static org.greenrobot.greendao.Property Code = new org.greenrobot.greendao.Property(4, String.class, "subtitle", false, "CODE");
        /**
         * DISPLAY_ORDER is TEXT, so ordering by it in SQL is lexical: "2" sorts after "10".
         */
        public final static org.greenrobot.greendao.Property DisplayOrder = new org.greenrobot.greendao.Property(5, String.class, "caption", false, "DISPLAY_ORDER");
        /**
         * HAS_INST, ALLOW_NULL, IS_ENABLED and DEFAULT_TO_GRID_VIEW are String properties in TEXT
         * columns. Whatever text the entity holds is stored and read back unchanged, with no
         * conversion to boolean.
         */
        public final static org.greenrobot.greendao.Property HasInst = new org.greenrobot.greendao.Property(6, String.class, "group", false, "HAS_INST");
        /**
         * MAX_INSTANCES is also text, so comparing it numerically in SQL needs an explicit CAST.
         */
        public final static org.greenrobot.greendao.Property MaxInstances = new org.greenrobot.greendao.Property(7, String.class, "parentId", false, "MAX_INSTANCES");
        public final static org.greenrobot.greendao.Property AllowNull = new org.greenrobot.greendao.Property(8, String.class, "status", false, "ALLOW_NULL");
        public final static org.greenrobot.greendao.Property IsEnabled = new org.greenrobot.greendao.Property(9, String.class, "owner", false, "IS_ENABLED");
        public final static org.greenrobot.greendao.Property DefaultToGridView = new org.greenrobot.greendao.Property(10, String.class, "scope", false, "DEFAULT_TO_GRID_VIEW");
        /**
         * The only non-key integer column: LayoutId is a Long taken from the entity's ordinal
         * property and stored in LAYOUT_ID INTEGER.
         */
        public final static org.greenrobot.greendao.Property LayoutId = new org.greenrobot.greendao.Property(11, Long.class, "ordinal", false, "LAYOUT_ID");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(12, String.class, "note", false, "USER_ID");
        public final static org.greenrobot.greendao.Property EditCondition = new org.greenrobot.greendao.Property(13, String.class, "detail", false, "EDIT_CONDITION");
    }


    public SectionDao(DaoConfig config) {
        super(config);
    }
    
    public SectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id is a primary key. LAYOUT_ID carries no foreign key or NOT NULL constraint, so a
        // section row can exist with no layout id.
        db.execSQL("CREATE TABLE " + constraint + "\"SECTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: recordId
                "\"SECTION_ID\" TEXT," + // 1: title
                "\"DESCR\" TEXT," + // 2: code
                "\"LABEL\" TEXT," + // 3: category
                "\"CODE\" TEXT," + // 4: subtitle
                "\"DISPLAY_ORDER\" TEXT," + // 5: caption
                "\"HAS_INST\" TEXT," + // 6: group
                "\"MAX_INSTANCES\" TEXT," + // 7: parentId
                "\"ALLOW_NULL\" TEXT," + // 8: status
                "\"IS_ENABLED\" TEXT," + // 9: owner
                "\"DEFAULT_TO_GRID_VIEW\" TEXT," + // 10: scope
                "\"LAYOUT_ID\" INTEGER," + // 11: ordinal
                "\"USER_ID\" TEXT," + // 12: note
                "\"EDIT_CONDITION\" TEXT);"); // 13: detail
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // The quoted table name must match TABLENAME and the name used in createTable.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SECTION\"";
        db.execSQL(sql);
    }

    /**
     * Binds fourteen parameters in column order, with parameter n + 1 holding Properties ordinal
     * n.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Property entity) {
        // Every parameter is reset to NULL here, so fields skipped below because they are null end
        // up as NULL columns, not as the previous row's values. For example, a null title leaves
        // SECTION_ID NULL.
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String sectionId = entity.getTitle();
        if (sectionId != null) {
            stmt.bindString(2, sectionId);
        }
 
        String descr = entity.getCode();
        if (descr != null) {
            stmt.bindString(3, descr);
        }
 
        String label = entity.getCategory();
        if (label != null) {
            stmt.bindString(4, label);
        }
 
        String code = entity.getSubtitle();
        if (code != null) {
            stmt.bindString(5, code);
        }
 
        String displayOrder = entity.getCaption();
        if (displayOrder != null) {
            stmt.bindString(6, displayOrder);
        }
 
        String hasInst = entity.getGroup();
        if (hasInst != null) {
            stmt.bindString(7, hasInst);
        }
 
        String maxInstances = entity.getParentId();
        if (maxInstances != null) {
            stmt.bindString(8, maxInstances);
        }
 
        String allowNull = entity.getStatus();
        if (allowNull != null) {
            stmt.bindString(9, allowNull);
        }
 
        String isEnabled = entity.getOwner();
        if (isEnabled != null) {
            stmt.bindString(10, isEnabled);
        }
 
        String defaultToGridView = entity.getScope();
        if (defaultToGridView != null) {
            stmt.bindString(11, defaultToGridView);
        }
 
        // A null ordinal is skipped, leaving LAYOUT_ID NULL; a value such as 7 is bound with
        // bindLong and stored as the integer 7.
        Long layoutId = entity.getOrdinal();
        if (layoutId != null) {
            stmt.bindLong(12, layoutId);
        }
 
        String userId = entity.getNote();
        if (userId != null) {
            stmt.bindString(13, userId);
        }
 
        String editCondition = entity.getDetail();
        if (editCondition != null) {
            stmt.bindString(14, editCondition);
        }
    }

    /**
     * Makes the same fourteen bindings as the DatabaseStatement overload, against the Android
     * SQLiteStatement type, so a column added to one must be added to the other.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Property entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String sectionId = entity.getTitle();
        if (sectionId != null) {
            stmt.bindString(2, sectionId);
        }
 
        String descr = entity.getCode();
        if (descr != null) {
            stmt.bindString(3, descr);
        }
 
        String label = entity.getCategory();
        if (label != null) {
            stmt.bindString(4, label);
        }
 
        String code = entity.getSubtitle();
        if (code != null) {
            stmt.bindString(5, code);
        }
 
        String displayOrder = entity.getCaption();
        if (displayOrder != null) {
            stmt.bindString(6, displayOrder);
        }
 
        String hasInst = entity.getGroup();
        if (hasInst != null) {
            stmt.bindString(7, hasInst);
        }
 
        String maxInstances = entity.getParentId();
        if (maxInstances != null) {
            stmt.bindString(8, maxInstances);
        }
 
        String allowNull = entity.getStatus();
        if (allowNull != null) {
            stmt.bindString(9, allowNull);
        }
 
        String isEnabled = entity.getOwner();
        if (isEnabled != null) {
            stmt.bindString(10, isEnabled);
        }
 
        String defaultToGridView = entity.getScope();
        if (defaultToGridView != null) {
            stmt.bindString(11, defaultToGridView);
        }
 
        Long layoutId = entity.getOrdinal();
        if (layoutId != null) {
            stmt.bindLong(12, layoutId);
        }
 
        String userId = entity.getNote();
        if (userId != null) {
            stmt.bindString(13, userId);
        }
 
        String editCondition = entity.getDetail();
        if (editCondition != null) {
            stmt.bindString(14, editCondition);
        }
    }

    /**
     * offset is where this entity's columns start in the cursor; only the _id column at that
     * position is read.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Property readEntity(Cursor cursor, int offset) {
        // Argument order follows the table: with offset 2, the title comes from cursor column 3
        // and the ordinal from column 13 via getLong.
        Property entity = new Property( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // category
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // subtitle
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // caption
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // group
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // parentId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // status
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // owner
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // scope
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // ordinal
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // note
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // detail
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity field by field. A NULL column clears the matching field; for
     * example, a NULL LAYOUT_ID sets ordinal to null.
     */
    @Override
    public void readEntity(Cursor cursor, Property entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSubtitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCaption(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGroup(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParentId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setOwner(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setScope(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // getLong is used here because LAYOUT_ID is the integer column; the other non-key columns
        // use getString.
        entity.setOrdinal(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setNote(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDetail(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /**
     * The rowid returned by the insert becomes the entity's recordId, so from then on the object
     * and its row share that key.
     */
    @Override
    public final Long updateKeyAfterInsert(Property entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /**
     * Accepts a null entity and returns null for it; hasKey below does not accept null.
     */
    @Override
    public Long getKey(Property entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * A null recordId means the entity has no key yet, and an insert leaves _id for SQLite to
     * assign.
     */
    @Override
    public boolean hasKey(Property entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
