/*
 * Maps InvoiceRecord objects onto rows of the ML_SOURCE table through greenDAO's AbstractDao,
 * keyed by a Long held in the _id column. createTable and dropTable issue the table's DDL for its
 * fourteen columns. The two bindValues overloads copy entity getters into statement parameters 1
 * to 14 for writes, and the two readEntity overloads copy cursor columns offset+0 to offset+13
 * back into an entity. The Property ordinals, the column order in createTable, the bind indexes
 * and the cursor offsets are each written out by hand and must stay in step. After an insert,
 * updateKeyAfterInsert writes the new row id back into the entity's invoice id.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.store.records.InvoiceRecord;
import app.lims.dao.LimsDaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_SOURCE".
*/
public class MlSourceDao extends AbstractDao<InvoiceRecord, Long> {

    /**
     * Table name as it appears, quoted, in the SQL built by createTable and dropTable.
     */
    public static final String TABLENAME = "ML_SOURCE";

    /**
     * Properties of entity ML_SOURCE, for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, property name, primary-key flag and column
         * name; the ordinal equals the cursor offset used in readEntity, and Id is the only
         * property flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sourceid = new Property(1, String.class, "sourceid", false, "SOURCEID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property SourceType = new Property(5, String.class, "sourceType", false, "SOURCE_TYPE");
        public final static Property Latitude = new Property(6, String.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(7, String.class, "longitude", false, "LONGITUDE");
        public final static Property Stateid = new Property(8, String.class, "stateid", false, "STATEID");
        public final static Property Countyid = new Property(9, String.class, "countyid", false, "COUNTYID");
        public final static Property BusinessUnitid = new Property(10, String.class, "businessUnitid", false, "BUSINESS_UNITID");
        public final static Property Supervisorid = new Property(11, String.class, "supervisorid", false, "SUPERVISORID");
        public final static Property RmCategory = new Property(12, String.class, "rmCategory", false, "RM_CATEGORY");
        /**
         * Held as Boolean in Java but stored in an INTEGER column as 1 or 0.
         */
        public final static Property Enabled = new Property(13, Boolean.class, "enabled", false, "ENABLED");
    }


    /**
     * Builds the DAO without a session, so only the config supplies table and column metadata.
     */
    public MlSourceDao(DaoConfig config) {
        super(config);
    }
    
    public MlSourceDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "ML_SOURCE", so
        // running it on a database that already has the table is a no-op instead of an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so inserting with a null
        // id lets SQLite assign the key.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_SOURCE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SOURCEID\" TEXT," + // 1: sourceid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"SOURCE_TYPE\" TEXT," + // 5: sourceType
                "\"LATITUDE\" TEXT," + // 6: latitude
                "\"LONGITUDE\" TEXT," + // 7: longitude
                "\"STATEID\" TEXT," + // 8: stateid
                "\"COUNTYID\" TEXT," + // 9: countyid
                "\"BUSINESS_UNITID\" TEXT," + // 10: businessUnitid
                "\"SUPERVISORID\" TEXT," + // 11: supervisorid
                "\"RM_CATEGORY\" TEXT," + // 12: rmCategory
                "\"ENABLED\" INTEGER);"); // 13: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true this yields DROP TABLE IF EXISTS "ML_SOURCE", which does not fail
        // when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_SOURCE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, InvoiceRecord entity) {
        // Clearing first resets every parameter to NULL, so a field skipped below for being null
        // is written as NULL rather than keeping the value bound for a previous entity on a reused
        // statement.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one more than the matching Property ordinal: the id goes to
        // parameter 1, which feeds the _id column.
        Long id = entity.getInvoiceId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // The SOURCEID column receives the entity's payer value; each later step likewise fills
        // the next column with the getter named on its line.
        String sourceid = entity.getPayer();
        if (sourceid != null) {
            stmt.bindString(2, sourceid);
        }
 
        // The Integer is widened to long for binding, and the column is read back later with
        // getInt.
        Integer elinkUserId = entity.getLineCount();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getCurrency();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String description = entity.getMemo();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String sourceType = entity.getDueDate();
        if (sourceType != null) {
            stmt.bindString(6, sourceType);
        }
 
        String latitude = entity.getTaxCode();
        if (latitude != null) {
            stmt.bindString(7, latitude);
        }
 
        String longitude = entity.getTerms();
        if (longitude != null) {
            stmt.bindString(8, longitude);
        }
 
        String stateid = entity.getVendor();
        if (stateid != null) {
            stmt.bindString(9, stateid);
        }
 
        String countyid = entity.getRegion();
        if (countyid != null) {
            stmt.bindString(10, countyid);
        }
 
        String businessUnitid = entity.getReference();
        if (businessUnitid != null) {
            stmt.bindString(11, businessUnitid);
        }
 
        String supervisorid = entity.getNotes();
        if (supervisorid != null) {
            stmt.bindString(12, supervisorid);
        }
 
        String rmCategory = entity.getPoNumber();
        if (rmCategory != null) {
            stmt.bindString(13, rmCategory);
        }
 
        // A Boolean is stored as 1L for true or 0L for false; a null value leaves parameter 14 as
        // NULL.
        Boolean enabled = entity.getPaid();
        if (enabled != null) {
            stmt.bindLong(14, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, InvoiceRecord entity) {
        // Same mapping as the DatabaseStatement overload but for the Android SQLiteStatement type,
        // so any change to column order must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getInvoiceId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String sourceid = entity.getPayer();
        if (sourceid != null) {
            stmt.bindString(2, sourceid);
        }
 
        Integer elinkUserId = entity.getLineCount();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getCurrency();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String description = entity.getMemo();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String sourceType = entity.getDueDate();
        if (sourceType != null) {
            stmt.bindString(6, sourceType);
        }
 
        String latitude = entity.getTaxCode();
        if (latitude != null) {
            stmt.bindString(7, latitude);
        }
 
        String longitude = entity.getTerms();
        if (longitude != null) {
            stmt.bindString(8, longitude);
        }
 
        String stateid = entity.getVendor();
        if (stateid != null) {
            stmt.bindString(9, stateid);
        }
 
        String countyid = entity.getRegion();
        if (countyid != null) {
            stmt.bindString(10, countyid);
        }
 
        String businessUnitid = entity.getReference();
        if (businessUnitid != null) {
            stmt.bindString(11, businessUnitid);
        }
 
        String supervisorid = entity.getNotes();
        if (supervisorid != null) {
            stmt.bindString(12, supervisorid);
        }
 
        String rmCategory = entity.getPoNumber();
        if (rmCategory != null) {
            stmt.bindString(13, rmCategory);
        }
 
        Boolean enabled = entity.getPaid();
        if (enabled != null) {
            stmt.bindLong(14, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key comes from column offset+0; a NULL there yields a null key instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public InvoiceRecord readEntity(Cursor cursor, int offset) {
        // Arguments are passed in column order and must match the parameter order of the
        // InvoiceRecord constructor, with each NULL column mapped to a null field.
        InvoiceRecord entity = new InvoiceRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sourceid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // sourceType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // latitude
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // longitude
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // stateid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // countyid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // businessUnitid
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // supervisorid
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // rmCategory
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, InvoiceRecord entity, int offset) {
        // Refreshes an existing entity in place by setters, using the same offsets as the
        // constructor-based readEntity above.
        entity.setInvoiceId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPayer(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLineCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCurrency(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMemo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDueDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTaxCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTerms(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVendor(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRegion(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setReference(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setNotes(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPoNumber(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // Any nonzero stored value reads as true, for example 2 gives true, 0 gives false and NULL
        // gives null.
        entity.setPaid(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(InvoiceRecord entity, long rowId) {
        // Because _id aliases the rowid, the rowid SQLite returns is the new primary key and is
        // copied into the entity.
        entity.setInvoiceId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(InvoiceRecord entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getInvoiceId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(InvoiceRecord entity) {
        // Unlike getKey, this dereferences the entity directly, so the caller must pass a non-null
        // entity.
        return entity.getInvoiceId() != null;
    }

    /** @inheritdoc */
    @Override    
    public final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity, not only insert and
        // delete them.
        return true;
    }
    
}
