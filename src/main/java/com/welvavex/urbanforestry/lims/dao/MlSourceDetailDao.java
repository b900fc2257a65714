/*
 * Maps ReportRecord objects to rows of the SQLite table ML_SOURCE_DETAIL through the greenDAO
 * AbstractDao contract. The Properties ordinals, the column order in createTable, the bind
 * positions in bindValues and the cursor offsets in readEntity all follow one ten-column sequence,
 * so a column added or moved must change in all four places together. Writes go through
 * bindValues, where null fields are left as SQL NULL; reads go through readEntity, which turns
 * NULL back into null. After an insert, updateKeyAfterInsert copies the new row id into the record
 * so later updates and deletes can find the row by _id.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.ReportRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_SOURCE_DETAIL".
*/
public class MlSourceDetailDao extends AbstractDao<ReportRecord, Long> {

    public static final String TABLENAME = "ML_SOURCE_DETAIL";

    /**
     * Properties of entity ReportRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset readEntity reads the column from and is one less
         * than its bind position; for example Enabled, ordinal 9, is read at offset+9 and bound at
         * position 10. Only Id is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * SOURCE_DETAILID is filled from the record's pages value and ELINK_USER_ID from its
         * copies value, as bindValues and readEntity show, so queries on these columns must use
         * the column names here rather than the record's getter names.
         */
        public final static Property SourceDetailid = new Property(1, Integer.class, "sourceDetailid", false, "SOURCE_DETAILID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Sourceid = new Property(3, String.class, "sourceid", false, "SOURCEID");
        public final static Property SpeciesGroupid = new Property(4, String.class, "speciesGroupid", false, "SPECIES_GROUPID");
        public final static Property Speciesid = new Property(5, String.class, "speciesid", false, "SPECIESID");
        public final static Property Productid = new Property(6, String.class, "productid", false, "PRODUCTID");
        public final static Property Formid = new Property(7, String.class, "formid", false, "FORMID");
        public final static Property Destinationid = new Property(8, String.class, "destinationid", false, "DESTINATIONID");
        public final static Property Enabled = new Property(9, Boolean.class, "enabled", false, "ENABLED");
    }


    public MlSourceDetailDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Links the DAO to a LimsDaoSession; the one-argument constructor above leaves it without one.
     */
    public MlSourceDetailDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false SQLite rejects a second creation.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so a row inserted with a
        // NULL id is given the next free one. ENABLED is INTEGER because SQLite has no boolean
        // type; bindValues stores 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_SOURCE_DETAIL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SOURCE_DETAILID\" INTEGER," + // 1: sourceDetailid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"SOURCEID\" TEXT," + // 3: sourceid
                "\"SPECIES_GROUPID\" TEXT," + // 4: speciesGroupid
                "\"SPECIESID\" TEXT," + // 5: speciesid
                "\"PRODUCTID\" TEXT," + // 6: productid
                "\"FORMID\" TEXT," + // 7: formid
                "\"DESTINATIONID\" TEXT," + // 8: destinationid
                "\"ENABLED\" INTEGER);"); // 9: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true keeps the drop from failing when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_SOURCE_DETAIL\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, ReportRecord entity) {
        // Resetting every parameter to NULL first matters because each field below is bound only
        // when non-null; without it a reused statement would keep the previous record's value in
        // that slot.
        stmt.clearBindings();
 
        // Bind positions start at 1, unlike cursor offsets which start at 0. A null id leaves _id
        // NULL so SQLite assigns the row id.
        Long id = entity.getReportId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer sourceDetailid = entity.getPages();
        if (sourceDetailid != null) {
            stmt.bindLong(2, sourceDetailid);
        }
 
        Integer elinkUserId = entity.getCopies();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String sourceid = entity.getTitle();
        if (sourceid != null) {
            stmt.bindString(4, sourceid);
        }
 
        String speciesGroupid = entity.getAuthor();
        if (speciesGroupid != null) {
            stmt.bindString(5, speciesGroupid);
        }
 
        String speciesid = entity.getDepartment();
        if (speciesid != null) {
            stmt.bindString(6, speciesid);
        }
 
        String productid = entity.getFormat();
        if (productid != null) {
            stmt.bindString(7, productid);
        }
 
        String formid = entity.getPeriod();
        if (formid != null) {
            stmt.bindString(8, formid);
        }
 
        String destinationid = entity.getSummary();
        if (destinationid != null) {
            stmt.bindString(9, destinationid);
        }
 
        // true is stored as 1 and false as 0; a null flag stays NULL, so the column can hold three
        // states.
        Boolean enabled = entity.getPublished();
        if (enabled != null) {
            stmt.bindLong(10, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, ReportRecord entity) {
        // Same bindings as the DatabaseStatement overload, for a raw Android SQLiteStatement; the
        // two must stay identical or rows written through each path would differ.
        stmt.clearBindings();
 
        Long id = entity.getReportId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer sourceDetailid = entity.getPages();
        if (sourceDetailid != null) {
            stmt.bindLong(2, sourceDetailid);
        }
 
        Integer elinkUserId = entity.getCopies();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String sourceid = entity.getTitle();
        if (sourceid != null) {
            stmt.bindString(4, sourceid);
        }
 
        String speciesGroupid = entity.getAuthor();
        if (speciesGroupid != null) {
            stmt.bindString(5, speciesGroupid);
        }
 
        String speciesid = entity.getDepartment();
        if (speciesid != null) {
            stmt.bindString(6, speciesid);
        }
 
        String productid = entity.getFormat();
        if (productid != null) {
            stmt.bindString(7, productid);
        }
 
        String formid = entity.getPeriod();
        if (formid != null) {
            stmt.bindString(8, formid);
        }
 
        String destinationid = entity.getSummary();
        if (destinationid != null) {
            stmt.bindString(9, destinationid);
        }
 
        Boolean enabled = entity.getPublished();
        if (enabled != null) {
            stmt.bindLong(10, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ReportRecord entity) {
        // A null record yields a null key here, whereas hasKey below calls the getter directly and
        // so needs a non-null record.
        if(entity != null) {
            return entity.getReportId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ReportRecord entity) {
        return entity.getReportId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public ReportRecord readEntity(Cursor cursor, int offset) {
        // Reads ten consecutive columns starting at offset, so with offset 5 the id comes from
        // column 5 and enabled from column 14. For enabled any non-zero stored value becomes true,
        // for example 2 reads as true and 0 as false.
        ReportRecord entity = new ReportRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // sourceDetailid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // sourceid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // speciesGroupid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // speciesid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // productid
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // formid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // destinationid
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReportRecord entity, int offset) {
        // Every field is overwritten, NULL columns included, so no stale value from the instance
        // survives a reload.
        entity.setReportId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPages(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCopies(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAuthor(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDepartment(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFormat(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPeriod(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSummary(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPublished(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(ReportRecord entity, long rowId) {
        // Example: a record inserted with a null id gets row id 7 from SQLite; its report id
        // becomes 7 and 7 is returned as the key.
        entity.setReportId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only column offset+0 is read, the same _id column readEntity puts into the record's id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
        
}
