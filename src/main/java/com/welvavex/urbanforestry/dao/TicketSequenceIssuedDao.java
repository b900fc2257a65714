/*
 * Stores Option entities in the TICKET_SEQUENCE_ISSUED table through greenDAO, translating between
 * the entity's nine properties and nine columns. The column names describe ticket ranges, but the
 * entity properties they map to carry generic names, so Properties is where to look up which
 * property holds which column. For example, TICKET_START comes from kind and LAST_USED_TICKET from
 * group. bindValues and both readEntity overloads walk the columns in the same order, with _id as
 * the only integer column.
 */
package com.welvavex.urbanforestry.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.dao.DaoSession;
import app.entity.Option;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "TICKET_SEQUENCE_ISSUED" (issued ticket sequence ranges).
*/
public class TicketSequenceIssuedDao extends AbstractDao<Option, Long> {

    public static final String TABLENAME = "TICKET_SEQUENCE_ISSUED";

    /**
     * Properties of entity Option.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "recordId", true, "_id");
        /**
         * TICKET_SEQUENCE_ID is read from and written to the entity's name property.
         */
        public final static Property TicketSequenceId = new Property(1, String.class, "name", false, "TICKET_SEQUENCE_ID");
        public final static Property OrgUnitId = new Property(2, String.class, "code", false, "ORG_UNIT_ID");
        public final static Property UserId = new Property(3, String.class, "label", false, "USER_ID");
        /**
         * TICKET_START, TICKET_END and LAST_USED_TICKET are TEXT, so SQL comparisons on them
         * compare strings: "100" < "99" is true. A numeric range check in a query needs a CAST to
         * INTEGER.
         */
        public final static Property TicketStart = new Property(4, String.class, "kind", false, "TICKET_START");
        public final static Property TicketEnd = new Property(5, String.class, "value", false, "TICKET_END");
        public final static Property LastUsedTicket = new Property(6, String.class, "group", false, "LAST_USED_TICKET");
        /**
         * IS_ENABLED stores the entity's tag text as it is, with no boolean conversion.
         */
        public final static Property IsEnabled = new Property(7, String.class, "tag", false, "IS_ENABLED");
        /**
         * UPDATED is also TEXT, so ordering by it is lexical and gives chronological order only
         * when all values share one sortable format.
         */
        public final static Property Updated = new Property(8, String.class, "note", false, "UPDATED");
    }


    public TicketSequenceIssuedDao(DaoConfig config) {
        super(config);
    }
    
    public TicketSequenceIssuedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Apart from the key, the table has no constraints, so nothing stops two rows having the
        // same TICKET_SEQUENCE_ID, or a row with a NULL start or end.
        db.execSQL("CREATE TABLE " + constraint + "\"TICKET_SEQUENCE_ISSUED\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: recordId
                "\"TICKET_SEQUENCE_ID\" TEXT," + // 1: name
                "\"ORG_UNIT_ID\" TEXT," + // 2: code
                "\"USER_ID\" TEXT," + // 3: label
                "\"TICKET_START\" TEXT," + // 4: kind
                "\"TICKET_END\" TEXT," + // 5: value
                "\"LAST_USED_TICKET\" TEXT," + // 6: group
                "\"IS_ENABLED\" TEXT," + // 7: tag
                "\"UPDATED\" TEXT);"); // 8: note
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, the drop succeeds whether or not the table is present.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TICKET_SEQUENCE_ISSUED\"";
        db.execSQL(sql);
    }

    /**
     * Binds parameters 1 to 9 in column order; because of clearBindings, each null property is
     * stored as NULL.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, Option entity) {
        stmt.clearBindings();
 
        // With no id, parameter 1 stays NULL and SQLite allocates the next rowid for the new row.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ticketSequenceId = entity.getName();
        if (ticketSequenceId != null) {
            stmt.bindString(2, ticketSequenceId);
        }
 
        String orgUnitId = entity.getCode();
        if (orgUnitId != null) {
            stmt.bindString(3, orgUnitId);
        }
 
        String userId = entity.getLabel();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
 
        String ticketStart = entity.getKind();
        if (ticketStart != null) {
            stmt.bindString(5, ticketStart);
        }
 
        String ticketEnd = entity.getValue();
        if (ticketEnd != null) {
            stmt.bindString(6, ticketEnd);
        }
 
        // The last used ticket is held in the entity's group property and written to parameter 7,
        // LAST_USED_TICKET.
        String lastUsedTicket = entity.getGroup();
        if (lastUsedTicket != null) {
            stmt.bindString(7, lastUsedTicket);
        }
 
        String isEnabled = entity.getTag();
        if (isEnabled != null) {
            stmt.bindString(8, isEnabled);
        }
 
        String updated = entity.getNote();
        if (updated != null) {
            stmt.bindString(9, updated);
        }
    }

    /**
     * Applies the identical mapping to an Android SQLiteStatement, so a change to the column list
     * must be made in both overloads.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Option entity) {
        stmt.clearBindings();
 
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ticketSequenceId = entity.getName();
        if (ticketSequenceId != null) {
            stmt.bindString(2, ticketSequenceId);
        }
 
        String orgUnitId = entity.getCode();
        if (orgUnitId != null) {
            stmt.bindString(3, orgUnitId);
        }
 
        String userId = entity.getLabel();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
 
        String ticketStart = entity.getKind();
        if (ticketStart != null) {
            stmt.bindString(5, ticketStart);
        }
 
        String ticketEnd = entity.getValue();
        if (ticketEnd != null) {
            stmt.bindString(6, ticketEnd);
        }
 
        String lastUsedTicket = entity.getGroup();
        if (lastUsedTicket != null) {
            stmt.bindString(7, lastUsedTicket);
        }
 
        String isEnabled = entity.getTag();
        if (isEnabled != null) {
            stmt.bindString(8, isEnabled);
        }
 
        String updated = entity.getNote();
        if (updated != null) {
            stmt.bindString(9, updated);
        }
    }

    /**
     * Reads _id at the column offset; a NULL there yields a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Option readEntity(Cursor cursor, int offset) {
        // With offset 0, cursor columns 4, 5 and 6 become the entity's kind, value and group,
        // which hold TICKET_START, TICKET_END and LAST_USED_TICKET.
        Option entity = new Option( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // label
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // kind
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // value
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // group
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // tag
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // note
        );
        return entity;
    }
     
    /**
     * Rewrites all nine fields of an existing Option from the cursor, overwriting any local
     * changes, as happens when greenDAO refreshes an object in place.
     */
    @Override
    public void readEntity(Cursor cursor, Option entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setKind(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGroup(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTag(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNote(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /**
     * After insert, rowId 17 becomes recordId 17, and that value is returned as the key.
     */
    @Override
    public final Long updateKeyAfterInsert(Option entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Option entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Throws NullPointerException for a null Option, since getRecordId is called on it directly.
     */
    @Override
    public boolean hasKey(Option entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
