/*
 * Maps AppSettings objects to rows of the LAYOUT table through greenDAO's AbstractDao, with a Long
 * key in _id. Twelve string fields are stored in nullable TEXT columns. readOnly and active are
 * stored as 1 or 0 in the NOT NULL INTEGER columns CAN_IMPORT and IS_DOMAIN_LAYOUT. Writes go
 * through either bindValues overload, which fill parameters 1 to 15 in createTable's column order,
 * and reads go through readEntity, which takes the same fifteen columns starting at a cursor
 * offset. updateKeyAfterInsert, getKey and hasKey tie the entity id to the SQLite row id, so
 * repeated saves update a row rather than duplicate it.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.AppSettings;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "LAYOUT" (form layouts).
*/
public class LayoutDao extends AbstractDao<AppSettings, Long> {

    public static final String TABLENAME = "LAYOUT";

    /**
     * Properties of entity AppSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 maps to _id and cursor offset+0. Every bind index is the ordinal plus one, so
         * CAN_IMPORT at ordinal 7 is bound at index 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * LAYOUT_ID holds the entity's title and APPLICATION_ID holds name. The Property's third
         * argument is the entity field and the last is the column.
         */
        public final static Property LayoutId = new Property(1, String.class, "title", false, "LAYOUT_ID");
        public final static Property ApplicationId = new Property(2, String.class, "name", false, "APPLICATION_ID");
        /**
         * IS_ENABLED, CAN_CREATE, CAN_PRINT and CAN_DELETE are typed String and declared TEXT.
         * This differs from CAN_IMPORT and IS_DOMAIN_LAYOUT below, which hold 1 or 0.
         */
        public final static Property IsEnabled = new Property(3, String.class, "mode", false, "IS_ENABLED");
        public final static Property CanCreate = new Property(4, String.class, "units", false, "CAN_CREATE");
        public final static Property CanPrint = new Property(5, String.class, "timezone", false, "CAN_PRINT");
        public final static Property CanDelete = new Property(6, String.class, "projection", false, "CAN_DELETE");
        /**
         * These are primitive boolean properties. The entity fields cannot be null, and bindValues
         * always writes 1 or 0 into their NOT NULL columns.
         */
        public final static Property CanImport = new Property(7, boolean.class, "readOnly", false, "CAN_IMPORT");
        public final static Property IsDomainLayout = new Property(8, boolean.class, "active", false, "IS_DOMAIN_LAYOUT");
        public final static Property OrgUnitId = new Property(9, String.class, "locale", false, "ORG_UNIT_ID");
        public final static Property Name = new Property(10, String.class, "owner", false, "NAME");
        public final static Property Descr = new Property(11, String.class, "region", false, "DESCR");
        public final static Property Updated = new Property(12, String.class, "version", false, "UPDATED");
        /**
         * The PROPERTIES column holds rawSettings. From outside, this constant is reached as
         * LayoutDao.Properties.Properties.
         */
        public final static Property Properties = new Property(13, String.class, "rawSettings", false, "PROPERTIES");
        public final static Property UserId = new Property(14, String.class, "description", false, "USER_ID");
    }


    public LayoutDao(DaoConfig config) {
        super(config);
    }
    
    public LayoutDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS, running creation again on an existing schema succeeds without
        // changing the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here fixes the positional contract: fifteen columns with _id first, so
        // bindValues uses indexes 1 to 15 and readEntity uses offsets 0 to 14. The two NOT NULL
        // INTEGER columns reject a row that leaves them unbound, and bindValues avoids that by
        // always binding both flags.
        db.execSQL("CREATE TABLE " + constraint + "\"LAYOUT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LAYOUT_ID\" TEXT," + // 1: title
                "\"APPLICATION_ID\" TEXT," + // 2: name
                "\"IS_ENABLED\" TEXT," + // 3: mode
                "\"CAN_CREATE\" TEXT," + // 4: units
                "\"CAN_PRINT\" TEXT," + // 5: timezone
                "\"CAN_DELETE\" TEXT," + // 6: projection
                "\"CAN_IMPORT\" INTEGER NOT NULL," + // 7: readOnly
                "\"IS_DOMAIN_LAYOUT\" INTEGER NOT NULL," + // 8: active
                "\"ORG_UNIT_ID\" TEXT," + // 9: locale
                "\"NAME\" TEXT," + // 10: owner
                "\"DESCR\" TEXT," + // 11: region
                "\"UPDATED\" TEXT," + // 12: version
                "\"PROPERTIES\" TEXT," + // 13: rawSettings
                "\"USER_ID\" TEXT);"); // 14: description
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true yields DROP TABLE IF EXISTS "LAYOUT", so dropping a missing table is not
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LAYOUT\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, AppSettings entity) {
        // Statements are reused between entities, so old bindings are cleared first. Any string
        // field skipped below because it is null is then written as NULL, not as the previous
        // entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound so SQLite assigns a row id; an id of, e.g., 5
        // writes to row 5.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Local variable names follow the columns and getters follow the entity: getTitle feeds
        // LAYOUT_ID and getName feeds APPLICATION_ID.
        String layoutId = entity.getTitle();
        if (layoutId != null) {
            stmt.bindString(2, layoutId);
        }
 
        String applicationId = entity.getName();
        if (applicationId != null) {
            stmt.bindString(3, applicationId);
        }
 
        String isEnabled = entity.getMode();
        if (isEnabled != null) {
            stmt.bindString(4, isEnabled);
        }
 
        String canCreate = entity.getUnits();
        if (canCreate != null) {
            stmt.bindString(5, canCreate);
        }
 
        String canPrint = entity.getTimezone();
        if (canPrint != null) {
            stmt.bindString(6, canPrint);
        }
 
        String canDelete = entity.getProjection();
        if (canDelete != null) {
            stmt.bindString(7, canDelete);
        }
 
        // The booleans are bound without a null check: true becomes 1 and false becomes 0, which
        // meets the NOT NULL constraint on CAN_IMPORT.
        stmt.bindLong(8, entity.isReadOnly() ? 1L: 0L);
 
        // active fills IS_DOMAIN_LAYOUT the same way, at index 9.
        stmt.bindLong(9, entity.isActive() ? 1L: 0L);
 
        // Indexes resume at 10 for the string columns after the two flags. Shifting any one index
        // would move every later field into the wrong column.
        String orgUnitId = entity.getLocale();
        if (orgUnitId != null) {
            stmt.bindString(10, orgUnitId);
        }
 
        String name = entity.getOwner();
        if (name != null) {
            stmt.bindString(11, name);
        }
 
        String descr = entity.getRegion();
        if (descr != null) {
            stmt.bindString(12, descr);
        }
 
        String updated = entity.getVersion();
        if (updated != null) {
            stmt.bindString(13, updated);
        }
 
        String properties = entity.getRawSettings();
        if (properties != null) {
            stmt.bindString(14, properties);
        }
 
        String userId = entity.getDescription();
        if (userId != null) {
            stmt.bindString(15, userId);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, AppSettings entity) {
        // Mirrors the DatabaseStatement overload index for index. Both overloads must stay
        // identical so that each write path produces the same row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String layoutId = entity.getTitle();
        if (layoutId != null) {
            stmt.bindString(2, layoutId);
        }
 
        String applicationId = entity.getName();
        if (applicationId != null) {
            stmt.bindString(3, applicationId);
        }
 
        String isEnabled = entity.getMode();
        if (isEnabled != null) {
            stmt.bindString(4, isEnabled);
        }
 
        String canCreate = entity.getUnits();
        if (canCreate != null) {
            stmt.bindString(5, canCreate);
        }
 
        String canPrint = entity.getTimezone();
        if (canPrint != null) {
            stmt.bindString(6, canPrint);
        }
 
        String canDelete = entity.getProjection();
        if (canDelete != null) {
            stmt.bindString(7, canDelete);
        }
 
        // Same 1/0 encoding as the other overload, so reads through getShort give the same
        // booleans whichever path wrote the row.
        stmt.bindLong(8, entity.isReadOnly() ? 1L: 0L);
 
        stmt.bindLong(9, entity.isActive() ? 1L: 0L);
 
        String orgUnitId = entity.getLocale();
        if (orgUnitId != null) {
            stmt.bindString(10, orgUnitId);
        }
 
        String name = entity.getOwner();
        if (name != null) {
            stmt.bindString(11, name);
        }
 
        String descr = entity.getRegion();
        if (descr != null) {
            stmt.bindString(12, descr);
        }
 
        String updated = entity.getVersion();
        if (updated != null) {
            stmt.bindString(13, updated);
        }
 
        String properties = entity.getRawSettings();
        if (properties != null) {
            stmt.bindString(14, properties);
        }
 
        String userId = entity.getDescription();
        if (userId != null) {
            stmt.bindString(15, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AppSettings readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order, which matches the column order. With offset 0
        // the two flags come from columns 7 and 8, and description comes from column 14.
        AppSettings entity = new AppSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // units
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // timezone
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // projection
            cursor.getShort(offset + 7) != 0, // readOnly
            cursor.getShort(offset + 8) != 0, // active
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // locale
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // owner
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // region
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // version
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // rawSettings
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // description
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AppSettings entity, int offset) {
        // Refreshes an existing instance in place by overwriting all fifteen fields, with NULL
        // string columns becoming null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUnits(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTimezone(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setProjection(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Any non-zero stored value reads as true, so 1 or, e.g., 5 both give true and only 0
        // gives false.
        entity.setReadOnly(cursor.getShort(offset + 7) != 0);
        entity.setActive(cursor.getShort(offset + 8) != 0);
        entity.setLocale(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setOwner(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setRegion(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setVersion(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setRawSettings(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDescription(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    @Override
    public final Long updateKeyAfterInsert(AppSettings entity, long rowId) {
        // Writes the insert's row id into the entity, so after inserting, e.g., row 9 the entity's
        // id is 9 and the next save updates that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AppSettings entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppSettings entity) {
        // Requires a non-null entity. A null id means the entity has not been stored yet.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // true lets greenDAO reload an existing AppSettings through the three-argument readEntity.
        return true;
    }
    
}
