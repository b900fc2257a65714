/*
 * Converts between ML_DESTINATION rows and OrderRecord objects for greenDAO, with a Long id in the
 * rowid-alias column _id and twelve more columns. Writes go through the two bindValues overloads
 * at indexes 1 to 13. Reads go through readKey and the two readEntity methods at offset+0 to
 * offset+12. updateKeyAfterInsert stores the row id SQLite returns after an insert. The coordinate
 * and list columns are plain TEXT, so this class neither parses nor checks them, and every column
 * position must stay aligned across Properties, createTable, both bindValues methods and both
 * readers.
 */
package com.welvavex.urbanforestry.lims.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.lims.dao.LimsDaoSession;
import app.store.records.OrderRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ML_DESTINATION".
*/
public class MlDestinationDao extends AbstractDao<OrderRecord, Long> {

    /**
     * Must equal the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "ML_DESTINATION";

    /**
     * Properties of entity OrderRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is column n in createTable, bind index n+1 and cursor offset+n. Only Id is the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Destinationid = new Property(1, String.class, "destinationid", false, "DESTINATIONID");
        public final static Property ElinkUserId = new Property(2, Integer.class, "elinkUserId", false, "ELINK_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property DestinationType = new Property(4, String.class, "destinationType", false, "DESTINATION_TYPE");
        /**
         * Latitude and Longitude are declared as String, so they round-trip as exact text with no
         * numeric conversion or rounding.
         */
        public final static Property Latitude = new Property(5, String.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(6, String.class, "longitude", false, "LONGITUDE");
        public final static Property Stateid = new Property(7, String.class, "stateid", false, "STATEID");
        public final static Property Countyid = new Property(8, String.class, "countyid", false, "COUNTYID");
        /**
         * Each of the three list properties at ordinals 9 to 11 holds one string per row; nothing
         * here splits them.
         */
        public final static Property ProductList = new Property(9, String.class, "productList", false, "PRODUCT_LIST");
        public final static Property SpgList = new Property(10, String.class, "spgList", false, "SPG_LIST");
        public final static Property SpeciesList = new Property(11, String.class, "speciesList", false, "SPECIES_LIST");
        /**
         * Last ordinal, 12, bound at index 13. A new column would take ordinal 13, bind index 14
         * and offset+13 everywhere.
         */
        public final static Property Enabled = new Property(12, Boolean.class, "enabled", false, "ENABLED");
    }


    /**
     * Builds the DAO from the config alone.
     */
    public MlDestinationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also passes the LimsDaoSession to the base class.
     */
    public MlDestinationDao(DaoConfig config, LimsDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, the CREATE is skipped if the table already exists. When it is
        // false, an existing table causes an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY aliases the rowid, so SQLite supplies an id for rows inserted
        // without one. Every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ML_DESTINATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DESTINATIONID\" TEXT," + // 1: destinationid
                "\"ELINK_USER_ID\" INTEGER," + // 2: elinkUserId
                "\"NAME\" TEXT," + // 3: name
                "\"DESTINATION_TYPE\" TEXT," + // 4: destinationType
                "\"LATITUDE\" TEXT," + // 5: latitude
                "\"LONGITUDE\" TEXT," + // 6: longitude
                "\"STATEID\" TEXT," + // 7: stateid
                "\"COUNTYID\" TEXT," + // 8: countyid
                "\"PRODUCT_LIST\" TEXT," + // 9: productList
                "\"SPG_LIST\" TEXT," + // 10: spgList
                "\"SPECIES_LIST\" TEXT," + // 11: speciesList
                "\"ENABLED\" INTEGER);"); // 12: enabled
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping an absent table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ML_DESTINATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, OrderRecord entity) {
        // Clearing first stops values bound for a previous entity from staying on indexes that
        // this entity leaves null.
        stmt.clearBindings();
 
        // A null id is left unbound so SQLite assigns the rowid.
        Long id = entity.getOrderId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String destinationid = entity.getCustomer();
        if (destinationid != null) {
            stmt.bindString(2, destinationid);
        }
 
        // The Integer is bound as a long; readEntity reads it back with getInt.
        Integer elinkUserId = entity.getQuantity();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getSku();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String destinationType = entity.getCarrier();
        if (destinationType != null) {
            stmt.bindString(5, destinationType);
        }
 
        // The entity's city text goes to LATITUDE at index 6 and is read back into city from
        // offset+5. The same pairing holds in both overloads and both readers.
        String latitude = entity.getCity();
        if (latitude != null) {
            stmt.bindString(6, latitude);
        }
 
        String longitude = entity.getRegion();
        if (longitude != null) {
            stmt.bindString(7, longitude);
        }
 
        String stateid = entity.getPostal();
        if (stateid != null) {
            stmt.bindString(8, stateid);
        }
 
        String countyid = entity.getStreet();
        if (countyid != null) {
            stmt.bindString(9, countyid);
        }
 
        String productList = entity.getProduct();
        if (productList != null) {
            stmt.bindString(10, productList);
        }
 
        String spgList = entity.getColor();
        if (spgList != null) {
            stmt.bindString(11, spgList);
        }
 
        String speciesList = entity.getSize();
        if (speciesList != null) {
            stmt.bindString(12, speciesList);
        }
 
        // true is bound as 1 and false as 0. A null leaves ENABLED as NULL, so it reads back as
        // null, not false.
        Boolean enabled = entity.getGiftWrapped();
        if (enabled != null) {
            stmt.bindLong(13, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(SQLiteStatement stmt, OrderRecord entity) {
        // Same thirteen bindings for Android's SQLiteStatement; keep this identical to the
        // overload above.
        stmt.clearBindings();
 
        Long id = entity.getOrderId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String destinationid = entity.getCustomer();
        if (destinationid != null) {
            stmt.bindString(2, destinationid);
        }
 
        Integer elinkUserId = entity.getQuantity();
        if (elinkUserId != null) {
            stmt.bindLong(3, elinkUserId);
        }
 
        String name = entity.getSku();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String destinationType = entity.getCarrier();
        if (destinationType != null) {
            stmt.bindString(5, destinationType);
        }
 
        String latitude = entity.getCity();
        if (latitude != null) {
            stmt.bindString(6, latitude);
        }
 
        String longitude = entity.getRegion();
        if (longitude != null) {
            stmt.bindString(7, longitude);
        }
 
        String stateid = entity.getPostal();
        if (stateid != null) {
            stmt.bindString(8, stateid);
        }
 
        String countyid = entity.getStreet();
        if (countyid != null) {
            stmt.bindString(9, countyid);
        }
 
        String productList = entity.getProduct();
        if (productList != null) {
            stmt.bindString(10, productList);
        }
 
        String spgList = entity.getColor();
        if (spgList != null) {
            stmt.bindString(11, spgList);
        }
 
        String speciesList = entity.getSize();
        if (speciesList != null) {
            stmt.bindString(12, speciesList);
        }
 
        Boolean enabled = entity.getGiftWrapped();
        if (enabled != null) {
            stmt.bindLong(13, enabled ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the _id at offset+0, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OrderRecord readEntity(Cursor cursor, int offset) {
        // Arguments run in column order from offset+0 to offset+12. For example, a stored ENABLED
        // of 1 gives true, 0 gives false and NULL gives null, because any nonzero short counts as
        // true.
        OrderRecord entity = new OrderRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // destinationid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // elinkUserId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // destinationType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // latitude
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // longitude
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // stateid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // countyid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // productList
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // spgList
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // speciesList
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // enabled
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OrderRecord entity, int offset) {
        // Sets all thirteen fields from the row, nulls included, in the same order as the
        // constructor call above. The offset lets the columns start anywhere in a wider row.
        entity.setOrderId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCustomer(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQuantity(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSku(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCarrier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRegion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPostal(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStreet(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setProduct(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setColor(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSize(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setGiftWrapped(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(OrderRecord entity, long rowId) {
        // Example: an insert that SQLite stores as rowId 15 sets the entity's id to 15 and returns
        // 15, so the entity's key then matches its row.
        entity.setOrderId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OrderRecord entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getOrderId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(OrderRecord entity) {
        // Calls a getter on entity without a null check, so the entity must be non-null. Returns
        // false while the id is still null.
        return entity.getOrderId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Tells the base class that loaded records may be modified and written back.
        return true;
    }
    
}
