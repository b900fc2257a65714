/*
 * Maps rows of the ATTACHMENT table to Inspection objects for greenDAO and back, keyed by the text
 * column ATTACHMENT_ID rather than a numeric row id. createTable and dropTable manage the table,
 * the bindValues methods write an Inspection into a statement and the readEntity methods read a
 * cursor row into a new or existing Inspection. Properties ordinal n, CREATE column n, bind index
 * n + 1 and cursor offset + n all refer to the same column, so the order must change everywhere
 * together.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Inspection;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ATTACHMENT" (attachments).
*/
public class AttachmentDao extends AbstractDao<Inspection, String> {

    public static final String TABLENAME = "ATTACHMENT";

    /**
     * Properties of entity Inspection.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key ATTACHMENT_ID is held in Inspection's title; the other columns map to type,
         * category, comments, completed, inspectionDate and userId in that order.
         */
        public final static Property AttachmentId = new Property(0, String.class, "title", true, "ATTACHMENT_ID");
        public final static Property Comment = new Property(1, String.class, "type", false, "COMMENT");
        public final static Property ImagePath = new Property(2, String.class, "category", false, "IMAGE_PATH");
        public final static Property Properties = new Property(3, String.class, "comments", false, "PROPERTIES");
        public final static Property IsAttachmentSynced = new Property(4, Boolean.class, "completed", false, "IS_ATTACHMENT_SYNCED");
        public final static Property Updated = new Property(5, Date.class, "inspectionDate", false, "UPDATED");
        public final static Property DataSetId = new Property(6, Long.class, "userId", false, "DATA_SET_ID");
    }


    public AttachmentDao(DaoConfig config) {
        super(config);
    }
    
    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ATTACHMENT_ID is TEXT PRIMARY KEY NOT NULL, so an Inspection whose title is null leaves
        // the key unbound, i.e. NULL, and SQLite rejects the row; the Boolean and Date columns are
        // stored as INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT\" (" + //
                "\"ATTACHMENT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: title
                "\"COMMENT\" TEXT," + // 1: type
                "\"IMAGE_PATH\" TEXT," + // 2: category
                "\"PROPERTIES\" TEXT," + // 3: comments
                "\"IS_ATTACHMENT_SYNCED\" INTEGER," + // 4: completed
                "\"UPDATED\" INTEGER," + // 5: inspectionDate
                "\"DATA_SET_ID\" INTEGER);"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ATTACHMENT\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Inspection entity) {
        // Clearing first means a field that is null on this entity becomes SQL NULL instead of
        // reusing the previous entity's value.
        stmt.clearBindings();
 
        String attachmentId = entity.getTitle();
        if (attachmentId != null) {
            stmt.bindString(1, attachmentId);
        }
 
        String comment = entity.getType();
        if (comment != null) {
            stmt.bindString(2, comment);
        }
 
        String imagePath = entity.getCategory();
        if (imagePath != null) {
            stmt.bindString(3, imagePath);
        }
 
        String properties = entity.getComments();
        if (properties != null) {
            stmt.bindString(4, properties);
        }
 
        Boolean isAttachmentSynced = entity.getCompleted();
        if (isAttachmentSynced != null) {
            // The Boolean is stored as 1 or 0; readEntity turns any non-zero value back into true.
            stmt.bindLong(5, isAttachmentSynced ? 1L: 0L);
        }
 
        Date updated = entity.getInspectionDate();
        if (updated != null) {
            // Dates are stored as milliseconds since the epoch from getTime(); e.g. a Date of 1500
            // ms is stored as 1500 and read back as new Date(1500), so no time zone is involved.
            stmt.bindLong(6, updated.getTime());
        }
 
        Long dataSetId = entity.getUserId();
        if (dataSetId != null) {
            stmt.bindLong(7, dataSetId);
        }
    }

    /**
     * Mirror of the DatabaseStatement version for an Android SQLiteStatement; both must bind the
     * same fields at the same indexes.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Inspection entity) {
        stmt.clearBindings();
 
        String attachmentId = entity.getTitle();
        if (attachmentId != null) {
            stmt.bindString(1, attachmentId);
        }
 
        String comment = entity.getType();
        if (comment != null) {
            stmt.bindString(2, comment);
        }
 
        String imagePath = entity.getCategory();
        if (imagePath != null) {
            stmt.bindString(3, imagePath);
        }
 
        String properties = entity.getComments();
        if (properties != null) {
            stmt.bindString(4, properties);
        }
 
        Boolean isAttachmentSynced = entity.getCompleted();
        if (isAttachmentSynced != null) {
            stmt.bindLong(5, isAttachmentSynced ? 1L: 0L);
        }
 
        Date updated = entity.getInspectionDate();
        if (updated != null) {
            stmt.bindLong(6, updated.getTime());
        }
 
        Long dataSetId = entity.getUserId();
        if (dataSetId != null) {
            stmt.bindLong(7, dataSetId);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is text, so it is read with getString from the first column at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Inspection readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before reading, so NULL in the table comes back as a
        // null Boolean, Date or Long rather than false, the epoch or 0.
        Inspection entity = new Inspection( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // title
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // comments
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // completed
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // inspectionDate
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // userId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Inspection entity, int offset) {
        // Refills an existing Inspection in place, with the same null checks and conversions as
        // the constructor form above.
        entity.setTitle(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setComments(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCompleted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setInspectionDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    @Override
    public final String updateKeyAfterInsert(Inspection entity, long rowId) {
        // The key is the title the caller supplied, not the SQLite row id, so rowId is ignored and
        // the title is returned unchanged.
        return entity.getTitle();
    }
    
    @Override
    public String getKey(Inspection entity) {
        // Returns null for a null entity; hasKey below requires a non-null entity.
        if(entity != null) {
            return entity.getTitle();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Inspection entity) {
        // True only when the title is set, since nothing assigns it on insert.
        return entity.getTitle() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Returning true permits update calls, which find the row by its ATTACHMENT_ID.
        return true;
    }
    
}
