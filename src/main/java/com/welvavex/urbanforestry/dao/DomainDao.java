/*
 * Stores Picklist objects as rows of the DOMAIN table through greenDAO's AbstractDao, with a Long
 * row id as key and ten TEXT columns. createTable and dropTable handle the schema, and the two
 * bindValues overloads write an entity into parameters 1 to 11 of an insert or update statement.
 * readKey and the two readEntity overloads turn a cursor row starting at a given column back into
 * a key or entity, and updateKeyAfterInsert stores the generated id. The Properties ordinals, the
 * column order in CREATE TABLE, the bind indices and the cursor offsets must agree position by
 * position.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Picklist;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DOMAIN" (domains).
*/
public class DomainDao extends AbstractDao<Picklist, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "DOMAIN";

    /**
     * Properties of entity Picklist.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run 0 to 10 and match the CREATE TABLE order. Entity names differ from column
         * names: DOMAIN_TYPE_ID is filled from the entity's name, NAME from label, DESCR from
         * hint, PARENT_ID from alias. Queries built with these constants use the column names
         * shown here.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DomainTypeId = new Property(1, String.class, "name", false, "DOMAIN_TYPE_ID");
        public final static Property Name = new Property(2, String.class, "label", false, "NAME");
        public final static Property Descr = new Property(3, String.class, "hint", false, "DESCR");
        public final static Property ParentId = new Property(4, String.class, "alias", false, "PARENT_ID");
        /**
         * The entity property named group is stored in ORG_UNIT_ID, so the SQL keyword never
         * appears as a column name.
         */
        public final static Property OrgUnitId = new Property(5, String.class, "group", false, "ORG_UNIT_ID");
        public final static Property ShowIcon = new Property(6, String.class, "prefix", false, "SHOW_ICON");
        public final static Property ParentItems = new Property(7, String.class, "suffix", false, "PARENT_ITEMS");
        /**
         * UPDATED is filled from defaultValue, ATTR_NAMES from options and USER_ID from unit.
         * Because every non-key column is TEXT, comparisons and ORDER BY on them are textual, so
         * "10" sorts before "9".
         */
        public final static Property Updated = new Property(8, String.class, "defaultValue", false, "UPDATED");
        public final static Property AttrNames = new Property(9, String.class, "options", false, "ATTR_NAMES");
        public final static Property UserId = new Property(10, String.class, "unit", false, "USER_ID");
    }


    public DomainDao(DaoConfig config) {
        super(config);
    }
    
    public DomainDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With false, creating a table that already exists makes SQLite fail the statement; the
        // trailing space separates the clause from the table name.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" as INTEGER PRIMARY KEY is the rowid alias, so a NULL bound there on insert lets
        // SQLite assign the id that updateKeyAfterInsert later writes back.
        db.execSQL("CREATE TABLE " + constraint + "\"DOMAIN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DOMAIN_TYPE_ID\" TEXT," + // 1: name
                "\"NAME\" TEXT," + // 2: label
                "\"DESCR\" TEXT," + // 3: hint
                "\"PARENT_ID\" TEXT," + // 4: alias
                "\"ORG_UNIT_ID\" TEXT," + // 5: group
                "\"SHOW_ICON\" TEXT," + // 6: prefix
                "\"PARENT_ITEMS\" TEXT," + // 7: suffix
                "\"UPDATED\" TEXT," + // 8: defaultValue
                "\"ATTR_NAMES\" TEXT," + // 9: options
                "\"USER_ID\" TEXT);"); // 10: unit
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the DROP fails if DOMAIN is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOMAIN\"";
        db.execSQL(sql);
    }

    /**
     * Clears first so fields that are null stay SQL NULL instead of keeping values bound for an
     * earlier entity. Bind index is the Property ordinal plus one: label, ordinal 2, goes to
     * parameter 3, and unit, ordinal 10, to parameter 11. A null id leaves parameter 1 NULL so the
     * insert gets a new row id.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Picklist entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String domainTypeId = entity.getName();
        if (domainTypeId != null) {
            stmt.bindString(2, domainTypeId);
        }
 
        String name = entity.getLabel();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String descr = entity.getHint();
        if (descr != null) {
            stmt.bindString(4, descr);
        }
 
        String parentId = entity.getAlias();
        if (parentId != null) {
            stmt.bindString(5, parentId);
        }
 
        String orgUnitId = entity.getGroup();
        if (orgUnitId != null) {
            stmt.bindString(6, orgUnitId);
        }
 
        String showIcon = entity.getPrefix();
        if (showIcon != null) {
            stmt.bindString(7, showIcon);
        }
 
        String parentItems = entity.getSuffix();
        if (parentItems != null) {
            stmt.bindString(8, parentItems);
        }
 
        String updated = entity.getDefaultValue();
        if (updated != null) {
            stmt.bindString(9, updated);
        }
 
        String attrNames = entity.getOptions();
        if (attrNames != null) {
            stmt.bindString(10, attrNames);
        }
 
        String userId = entity.getUnit();
        if (userId != null) {
            stmt.bindString(11, userId);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement; any change to one must
     * be made to the other with the same indices.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Picklist entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String domainTypeId = entity.getName();
        if (domainTypeId != null) {
            stmt.bindString(2, domainTypeId);
        }
 
        String name = entity.getLabel();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String descr = entity.getHint();
        if (descr != null) {
            stmt.bindString(4, descr);
        }
 
        String parentId = entity.getAlias();
        if (parentId != null) {
            stmt.bindString(5, parentId);
        }
 
        String orgUnitId = entity.getGroup();
        if (orgUnitId != null) {
            stmt.bindString(6, orgUnitId);
        }
 
        String showIcon = entity.getPrefix();
        if (showIcon != null) {
            stmt.bindString(7, showIcon);
        }
 
        String parentItems = entity.getSuffix();
        if (parentItems != null) {
            stmt.bindString(8, parentItems);
        }
 
        String updated = entity.getDefaultValue();
        if (updated != null) {
            stmt.bindString(9, updated);
        }
 
        String attrNames = entity.getOptions();
        if (attrNames != null) {
            stmt.bindString(10, attrNames);
        }
 
        String userId = entity.getUnit();
        if (userId != null) {
            stmt.bindString(11, userId);
        }
    }

    /**
     * Reads the id from column offset, giving null when that column is SQL NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Picklist readEntity(Cursor cursor, int offset) {
        // Reads eleven consecutive columns starting at offset, in the same order as the
        // constructor's parameters. With offset 0 the unit comes from column 10; with offset 5,
        // from column 15. The isNull checks keep NULL as Java null for every column.
        Picklist entity = new Picklist( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // label
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // hint
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // alias
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // group
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // prefix
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // suffix
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // defaultValue
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // options
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // unit
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Picklist entity, int offset) {
        // Overwrites all eleven fields of the given instance, id included, using the same offsets
        // as the constructor form, so the entity matches the row exactly afterwards.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHint(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAlias(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGroup(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPrefix(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSuffix(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDefaultValue(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setOptions(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUnit(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /**
     * Copies the row id returned by the insert into the entity and returns it as the key; without
     * this an entity inserted with a null id would keep a null key.
     */
    @Override
    public final Long updateKeyAfterInsert(Picklist entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity or one never inserted gives a null key.
     */
    @Override
    public Long getKey(Picklist entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Precondition: entity must not be null, because getId() is called directly.
     */
    @Override
    public boolean hasKey(Picklist entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets AbstractDao set fields on existing Picklist instances, which
     * updateKeyAfterInsert and the in-place readEntity rely on.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
