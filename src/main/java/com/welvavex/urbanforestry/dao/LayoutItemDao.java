/*
 * Maps AttributeDefinition objects to rows of the LAYOUT_ITEM table through greenDAO's
 * AbstractDao. The key is the entity's sortOrder field, stored in _id, so assigning a row id on
 * insert also sets sortOrder. Twenty-four columns are handled by position: createTable declares
 * them, the two bindValues overloads fill parameters 1 to 24, and the readEntity overloads read
 * offsets 0 to 23 into the constructor or the setters. Most fields are nullable Strings; pageIndex
 * is a nullable Long kept in the INTEGER column SECTION_ID. Changing one position means the same
 * change in createTable, Properties, both bind methods and both read methods.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.AttributeDefinition;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "LAYOUT_ITEM" (layout items).
*/
public class LayoutItemDao extends AbstractDao<AttributeDefinition, Long> {

    public static final String TABLENAME = "LAYOUT_ITEM";

    /**
     * Properties of entity AttributeDefinition.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary-key property is the entity's sortOrder, not a field named id. Key lookups
         * therefore use sortOrder values, and ordinal 0 pairs with bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "sortOrder", true, "_id");
        /**
         * From here column names and field names differ position by position: CODE holds
         * defaultValue, while DEFAULT_VALUE at ordinal 8 holds description. Queries must use these
         * constants to reach the intended column.
         */
        public final static Property ItemId = new Property(1, String.class, "name", false, "ITEM_ID");
        public final static Property Code = new Property(2, String.class, "defaultValue", false, "CODE");
        public final static Property Label = new Property(3, String.class, "dataType", false, "LABEL");
        public final static Property Descr = new Property(4, String.class, "label", false, "DESCR");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property ParentItemId = new Property(6, String.class, "group", false, "PARENT_ITEM_ID");
        public final static Property ParentDataId = new Property(7, String.class, "parentKey", false, "PARENT_DATA_ID");
        public final static Property DefaultValue = new Property(8, String.class, "description", false, "DEFAULT_VALUE");
        /**
         * This constant is for the PROPERTIES column, which holds the configuration field. From
         * outside it is reached as LayoutItemDao.Properties.Properties.
         */
        public final static Property Properties = new Property(9, String.class, "configuration", false, "PROPERTIES");
        public final static Property DisplayOrder = new Property(10, String.class, "tooltip", false, "DISPLAY_ORDER");
        public final static Property Required = new Property(11, String.class, "caption", false, "REQUIRED");
        public final static Property FullWidth = new Property(12, String.class, "placeholder", false, "FULL_WIDTH");
        public final static Property IsAutoPopulate = new Property(13, String.class, "helpText", false, "IS_AUTO_POPULATE");
        /**
         * HAS_INST holds the entity's key field, which is a String and separate from the sortOrder
         * primary key.
         */
        public final static Property HasInst = new Property(14, String.class, "key", false, "HAS_INST");
        public final static Property CanEdit = new Property(15, String.class, "nameAlias", false, "CAN_EDIT");
        public final static Property IsDescriptor = new Property(16, String.class, "subtitle", false, "IS_DESCRIPTOR");
        public final static Property IsEnabled = new Property(17, String.class, "footer", false, "IS_ENABLED");
        public final static Property DisplayInGridViewInd = new Property(18, String.class, "hint", false, "DISPLAY_IN_GRID_VIEW_IND");
        public final static Property DisplayInDetailViewInd = new Property(19, String.class, "prompt", false, "DISPLAY_IN_DETAIL_VIEW_IND");
        /**
         * The only Long property besides the key: SECTION_ID is an INTEGER column, and pageIndex
         * is written with bindLong and read with getLong.
         */
        public final static Property SectionId = new Property(20, Long.class, "pageIndex", false, "SECTION_ID");
        public final static Property DomainTypeId = new Property(21, String.class, "iconName", false, "DOMAIN_TYPE_ID");
        public final static Property DomainLayoutId = new Property(22, String.class, "styleClass", false, "DOMAIN_LAYOUT_ID");
        public final static Property IsUniqueValue = new Property(23, String.class, "extraInfo", false, "IS_UNIQUE_VALUE");
    }


    public LayoutItemDao(DaoConfig config) {
        super(config);
    }
    
    public LayoutItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating LAYOUT_ITEM where it already exists leaves it unchanged
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declares 24 columns in the order that every bind index and cursor offset depends on. _id
        // INTEGER PRIMARY KEY lets SQLite assign a row id when sortOrder is null. IS_UNIQUE_VALUE
        // is the only column declared NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"LAYOUT_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: sortOrder
                "\"ITEM_ID\" TEXT," + // 1: name
                "\"CODE\" TEXT," + // 2: defaultValue
                "\"LABEL\" TEXT," + // 3: dataType
                "\"DESCR\" TEXT," + // 4: label
                "\"TYPE\" TEXT," + // 5: type
                "\"PARENT_ITEM_ID\" TEXT," + // 6: group
                "\"PARENT_DATA_ID\" TEXT," + // 7: parentKey
                "\"DEFAULT_VALUE\" TEXT," + // 8: description
                "\"PROPERTIES\" TEXT," + // 9: configuration
                "\"DISPLAY_ORDER\" TEXT," + // 10: tooltip
                "\"REQUIRED\" TEXT," + // 11: caption
                "\"FULL_WIDTH\" TEXT," + // 12: placeholder
                "\"IS_AUTO_POPULATE\" TEXT," + // 13: helpText
                "\"HAS_INST\" TEXT," + // 14: key
                "\"CAN_EDIT\" TEXT," + // 15: nameAlias
                "\"IS_DESCRIPTOR\" TEXT," + // 16: subtitle
                "\"IS_ENABLED\" TEXT," + // 17: footer
                "\"DISPLAY_IN_GRID_VIEW_IND\" TEXT," + // 18: hint
                "\"DISPLAY_IN_DETAIL_VIEW_IND\" TEXT," + // 19: prompt
                "\"SECTION_ID\" INTEGER," + // 20: pageIndex
                "\"DOMAIN_TYPE_ID\" TEXT," + // 21: iconName
                "\"DOMAIN_LAYOUT_ID\" TEXT," + // 22: styleClass
                "\"IS_UNIQUE_VALUE\" INTEGER NOT NULL);"); // 23: extraInfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing LAYOUT_ITEM table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LAYOUT_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, AttributeDefinition entity) {
        // Prepared statements are reused across entities, so bindings are cleared first. Each
        // field skipped below because it is null then lands as NULL rather than as the previous
        // entity's value.
        stmt.clearBindings();
 
        // The key comes from getSortOrder. A null leaves parameter 1 NULL so SQLite chooses the
        // row id, while, e.g., 7 targets row 7.
        Long id = entity.getSortOrder();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Local names follow the columns and getters follow the entity: ITEM_ID gets name, CODE
        // gets defaultValue, LABEL gets dataType and DESCR gets label.
        String itemId = entity.getName();
        if (itemId != null) {
            stmt.bindString(2, itemId);
        }
 
        String code = entity.getDefaultValue();
        if (code != null) {
            stmt.bindString(3, code);
        }
 
        String label = entity.getDataType();
        if (label != null) {
            stmt.bindString(4, label);
        }
 
        String descr = entity.getLabel();
        if (descr != null) {
            stmt.bindString(5, descr);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        // PARENT_ITEM_ID and PARENT_DATA_ID take group and parentKey. Both are free TEXT with no
        // schema-level link to another row.
        String parentItemId = entity.getGroup();
        if (parentItemId != null) {
            stmt.bindString(7, parentItemId);
        }
 
        String parentDataId = entity.getParentKey();
        if (parentDataId != null) {
            stmt.bindString(8, parentDataId);
        }
 
        // DEFAULT_VALUE at index 9 receives description, while the entity's defaultValue already
        // went to CODE at index 3.
        String defaultValue = entity.getDescription();
        if (defaultValue != null) {
            stmt.bindString(9, defaultValue);
        }
 
        // Index 10 carries configuration into the PROPERTIES column.
        String properties = entity.getConfiguration();
        if (properties != null) {
            stmt.bindString(10, properties);
        }
 
        String displayOrder = entity.getTooltip();
        if (displayOrder != null) {
            stmt.bindString(11, displayOrder);
        }
 
        String required = entity.getCaption();
        if (required != null) {
            stmt.bindString(12, required);
        }
 
        String fullWidth = entity.getPlaceholder();
        if (fullWidth != null) {
            stmt.bindString(13, fullWidth);
        }
 
        String isAutoPopulate = entity.getHelpText();
        if (isAutoPopulate != null) {
            stmt.bindString(14, isAutoPopulate);
        }
 
        // Index 15 carries the entity's key field into HAS_INST; this is unrelated to parameter 1,
        // which holds the row key.
        String hasInst = entity.getKey();
        if (hasInst != null) {
            stmt.bindString(15, hasInst);
        }
 
        String canEdit = entity.getNameAlias();
        if (canEdit != null) {
            stmt.bindString(16, canEdit);
        }
 
        String isDescriptor = entity.getSubtitle();
        if (isDescriptor != null) {
            stmt.bindString(17, isDescriptor);
        }
 
        String isEnabled = entity.getFooter();
        if (isEnabled != null) {
            stmt.bindString(18, isEnabled);
        }
 
        String displayInGridViewInd = entity.getHint();
        if (displayInGridViewInd != null) {
            stmt.bindString(19, displayInGridViewInd);
        }
 
        String displayInDetailViewInd = entity.getPrompt();
        if (displayInDetailViewInd != null) {
            stmt.bindString(20, displayInDetailViewInd);
        }
 
        // pageIndex is the only field besides the key bound with bindLong. A null leaves
        // SECTION_ID NULL, and, e.g., 3 stores the integer 3.
        Long sectionId = entity.getPageIndex();
        if (sectionId != null) {
            stmt.bindLong(21, sectionId);
        }
 
        String domainTypeId = entity.getIconName();
        if (domainTypeId != null) {
            stmt.bindString(22, domainTypeId);
        }
 
        String domainLayoutId = entity.getStyleClass();
        if (domainLayoutId != null) {
            stmt.bindString(23, domainLayoutId);
        }
 
        // The last parameter, 24, carries extraInfo into IS_UNIQUE_VALUE, closing the 24-column
        // row.
        String isUniqueValue = entity.getExtraInfo();
        if (isUniqueValue != null) {
            stmt.bindString(24, isUniqueValue);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, AttributeDefinition entity) {
        // Mirrors the DatabaseStatement overload index for index. greenDAO may write through
        // either statement type, so an edit made in only one overload would make rows differ by
        // path.
        stmt.clearBindings();
 
        // Same key rule as the other overload: a null sortOrder lets SQLite assign the row id.
        Long id = entity.getSortOrder();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemId = entity.getName();
        if (itemId != null) {
            stmt.bindString(2, itemId);
        }
 
        String code = entity.getDefaultValue();
        if (code != null) {
            stmt.bindString(3, code);
        }
 
        String label = entity.getDataType();
        if (label != null) {
            stmt.bindString(4, label);
        }
 
        String descr = entity.getLabel();
        if (descr != null) {
            stmt.bindString(5, descr);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String parentItemId = entity.getGroup();
        if (parentItemId != null) {
            stmt.bindString(7, parentItemId);
        }
 
        String parentDataId = entity.getParentKey();
        if (parentDataId != null) {
            stmt.bindString(8, parentDataId);
        }
 
        String defaultValue = entity.getDescription();
        if (defaultValue != null) {
            stmt.bindString(9, defaultValue);
        }
 
        String properties = entity.getConfiguration();
        if (properties != null) {
            stmt.bindString(10, properties);
        }
 
        String displayOrder = entity.getTooltip();
        if (displayOrder != null) {
            stmt.bindString(11, displayOrder);
        }
 
        String required = entity.getCaption();
        if (required != null) {
            stmt.bindString(12, required);
        }
 
        String fullWidth = entity.getPlaceholder();
        if (fullWidth != null) {
            stmt.bindString(13, fullWidth);
        }
 
        String isAutoPopulate = entity.getHelpText();
        if (isAutoPopulate != null) {
            stmt.bindString(14, isAutoPopulate);
        }
 
        String hasInst = entity.getKey();
        if (hasInst != null) {
            stmt.bindString(15, hasInst);
        }
 
        String canEdit = entity.getNameAlias();
        if (canEdit != null) {
            stmt.bindString(16, canEdit);
        }
 
        String isDescriptor = entity.getSubtitle();
        if (isDescriptor != null) {
            stmt.bindString(17, isDescriptor);
        }
 
        String isEnabled = entity.getFooter();
        if (isEnabled != null) {
            stmt.bindString(18, isEnabled);
        }
 
        String displayInGridViewInd = entity.getHint();
        if (displayInGridViewInd != null) {
            stmt.bindString(19, displayInGridViewInd);
        }
 
        String displayInDetailViewInd = entity.getPrompt();
        if (displayInDetailViewInd != null) {
            stmt.bindString(20, displayInDetailViewInd);
        }
 
        // Same Long handling for pageIndex as the other overload: bindLong at index 21, skipped
        // when null.
        Long sectionId = entity.getPageIndex();
        if (sectionId != null) {
            stmt.bindLong(21, sectionId);
        }
 
        String domainTypeId = entity.getIconName();
        if (domainTypeId != null) {
            stmt.bindString(22, domainTypeId);
        }
 
        String domainLayoutId = entity.getStyleClass();
        if (domainLayoutId != null) {
            stmt.bindString(23, domainLayoutId);
        }
 
        String isUniqueValue = entity.getExtraInfo();
        if (isUniqueValue != null) {
            stmt.bindString(24, isUniqueValue);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the sortOrder key at offset. greenDAO can use it to find an already loaded
        // instance before reading the other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AttributeDefinition readEntity(Cursor cursor, int offset) {
        // Constructs the entity with 24 arguments in column order. With offset 5 in a join, the
        // key comes from column 5, SECTION_ID from column 25 and IS_UNIQUE_VALUE from column 28.
        AttributeDefinition entity = new AttributeDefinition( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // sortOrder
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // defaultValue
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // dataType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // label
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // group
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // parentKey
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // description
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // configuration
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // tooltip
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // caption
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // placeholder
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // helpText
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // key
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // nameAlias
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // subtitle
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // footer
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // hint
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // prompt
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // pageIndex
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // iconName
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // styleClass
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23) // extraInfo
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AttributeDefinition entity, int offset) {
        // Overwrites all 24 fields on an existing instance, including the key through
        // setSortOrder. Columns that are NULL set the field to null.
        entity.setSortOrder(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDefaultValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDataType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLabel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // group and parentKey come back from offsets 6 and 7, the same positions bindValues fills
        // at indexes 7 and 8.
        entity.setGroup(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParentKey(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDescription(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setConfiguration(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTooltip(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCaption(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPlaceholder(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setHelpText(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        // The key field is restored from HAS_INST at offset 14; this is separate from setSortOrder
        // above.
        entity.setKey(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setNameAlias(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSubtitle(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFooter(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setHint(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setPrompt(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        // SECTION_ID is read with getLong, matching bindLong at write time. A NULL gives null, not
        // 0.
        entity.setPageIndex(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setIconName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setStyleClass(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setExtraInfo(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
     }
    
    @Override
    public final Long updateKeyAfterInsert(AttributeDefinition entity, long rowId) {
        // The new row id becomes sortOrder, so after inserting, e.g., row 12 the entity's
        // sortOrder is 12 and later saves update that row.
        entity.setSortOrder(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AttributeDefinition entity) {
        // A null entity gives a null key; otherwise the key is sortOrder.
        if(entity != null) {
            return entity.getSortOrder();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AttributeDefinition entity) {
        // Requires a non-null entity. A null sortOrder marks an AttributeDefinition that has not
        // been inserted.
        return entity.getSortOrder() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // true lets greenDAO refresh an existing AttributeDefinition in place through the
        // three-argument readEntity.
        return true;
    }
    
}
