/*
 * Opens the app's greenDAO database file and upgrades older schemas in place. onUpgrade enters a
 * switch at the stored version and falls through every later step, each adding tables or columns
 * named from the generated DAO Properties, then creates MOBILE_BASEMAP. The version 33 step calls
 * migrateLatLongTable. That method reads every LAT_LONG row and rewrites matching DATA_SET_ITEM
 * values as GeoLocation display text, using loadLayoutItem and the stored Context, before LAT_LONG
 * is dropped. Anything else is handed to the superclass.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.dao.DaoMaster;
import app.dataset.GeoLocation;
import app.entity.AttributeDefinition;

import com.welvavex.urbanforestry.dao.DataSetDao;
import com.welvavex.urbanforestry.dao.DefaultValueDao;
import com.welvavex.urbanforestry.dao.DomainDao;
import com.welvavex.urbanforestry.dao.DomainValueDao;
import com.welvavex.urbanforestry.dao.FilterItemDao;
import com.welvavex.urbanforestry.dao.ImportTypeDao;
import com.welvavex.urbanforestry.dao.LayoutDao;
import com.welvavex.urbanforestry.dao.LayoutFilterDao;
import com.welvavex.urbanforestry.dao.LayoutItemDao;
import com.welvavex.urbanforestry.dao.MobileBasemapDao;
import com.welvavex.urbanforestry.dao.PrintLayoutDao;
import com.welvavex.urbanforestry.dao.PrintLayoutItemDao;
import com.welvavex.urbanforestry.dao.SectionDao;
import com.welvavex.urbanforestry.dao.TicketSequenceIssuedDao;
import com.welvavex.urbanforestry.dao.UserDao;

import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Database helper that migrates older schema versions step by step.
 */
public class DatabaseHelper extends DaoMaster.DevOpenHelper {

    /**
     * Needed by GeoLocation.toDisplayText during the LAT_LONG migration.
     */
    public Context context;

    public DatabaseHelper(Context context) {
        // A null CursorFactory gives the platform's default cursors.
        super(context, "UrbanForestry.db", null);
        this.context = context;
    }

    /**
     * Example: old 30 runs steps 30 through 35, leaves the switch at the break and creates
     * MOBILE_BASEMAP. Old 13 matches no case and takes default. newVersion is only compared with
     * oldVersion, never consulted by the steps.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("CustomDevOpenHelper", "Upgrading schema from version " + oldVersion + " to " + newVersion);

        // Equal or lower versions are passed to the inherited DevOpenHelper handling
        // instead.
        if (newVersion > oldVersion) {

            //each step falls through to the following ones
            switch(oldVersion) {
                // Tables created here are altered by later steps: PRINT_LAYOUT at 18, 25 and 26,
                // and PRINT_LAYOUT_ITEM at 31. The steps must therefore keep this order.
                case 14:{
                    //add new tables PRINT_LAYOUT and PRINT_LAYOUT_ITEM
                    PrintLayoutDao.createTable(db, false);
                    PrintLayoutItemDao.createTable(db, false);
                }
                case 15:{
                    // Column names come from the DAO Properties, so each added column matches the
                    // name the generated mapping reads and writes.
                    db.execSQL("ALTER TABLE " + "SECTION" + " ADD COLUMN " + " \"" + SectionDao.Properties.MaxInstances.columnName + "\" TEXT;");
                }
                case 16:{
                    db.execSQL("ALTER TABLE " + "LAYOUT_ITEM" + " ADD COLUMN " + " \"" + LayoutItemDao.Properties.IsAutoPopulate.columnName + "\" TEXT;");
                }
                case 17:{
                    db.execSQL("ALTER TABLE " + "DATA_SET" + " ADD COLUMN " + " \"" + DataSetDao.Properties.IsValid.columnName + "\" INTEGER;");
                }
                case 18:{
                    db.execSQL("ALTER TABLE " + "PRINT_LAYOUT" + " ADD COLUMN " + " \"" + PrintLayoutDao.Properties.IsSummary.columnName + "\" TEXT;");
                }
                // These tables must exist before steps 22, 27 and 32 alter them.
                case 19:{
                    //adds LAYOUT_FILTER and FILTER_ITEM tables
                    LayoutFilterDao.createTable(db, false);
                    FilterItemDao.createTable(db, false);
                }
                case 20:{
                    db.execSQL("ALTER TABLE " + "DATA_SET" + " ADD COLUMN " + " \"" + DataSetDao.Properties.DataSetId.columnName + "\" TEXT;");
                }
                case 21:{
                    // SQLite adds a NOT NULL column only with a non-null DEFAULT, so existing
                    // LAYOUT rows receive 0.
                    db.execSQL("ALTER TABLE " + "LAYOUT" + " ADD COLUMN " + " \"" + LayoutDao.Properties.IsDomainLayout.columnName + "\" INTEGER DEFAULT 0 NOT NULL;");
                    db.execSQL("ALTER TABLE " + "LAYOUT_ITEM" + " ADD COLUMN " + " \"" + LayoutItemDao.Properties.DomainLayoutId.columnName + "\" TEXT;");
                }
                case 22:{
                    db.execSQL("ALTER TABLE " + "FILTER_ITEM" + " ADD COLUMN " + " \"" + FilterItemDao.Properties.ItemValue2.columnName + "\" TEXT;");
                }
                case 23:{
                    //adds CAN_IMPORT column, IMPORT_TYPE table
                    db.execSQL("ALTER TABLE " + "LAYOUT" + " ADD COLUMN " + " \"" + LayoutDao.Properties.CanImport.columnName + "\" INTEGER DEFAULT 0 NOT NULL;");
                    ImportTypeDao.createTable(db, false);
                }
                case 24:{
                    db.execSQL("ALTER TABLE " + "LAYOUT_ITEM" + " ADD COLUMN " + " \"" + LayoutItemDao.Properties.IsUniqueValue.columnName + "\" INTEGER DEFAULT 0 NOT NULL;");
                }
                case 25:{
                    // Three statements, because SQLite's ALTER TABLE adds one column per
                    // statement.
                    db.execSQL("ALTER TABLE " + "PRINT_LAYOUT" + " ADD COLUMN " + " \"" + PrintLayoutDao.Properties.PageHeight.columnName + "\" TEXT;");
                    db.execSQL("ALTER TABLE " + "PRINT_LAYOUT" + " ADD COLUMN " + " \"" + PrintLayoutDao.Properties.DefaultFontSize.columnName + "\" TEXT;");
                    db.execSQL("ALTER TABLE " + "PRINT_LAYOUT" + " ADD COLUMN " + " \"" + PrintLayoutDao.Properties.ShowBlankRows.columnName + "\" TEXT;");
                }
                case 26:{
                    db.execSQL("ALTER TABLE " + "PRINT_LAYOUT" + " ADD COLUMN " + " \"" + PrintLayoutDao.Properties.RenderLanguage.columnName + "\" TEXT;");
                }
                case 27:{
                    db.execSQL("ALTER TABLE " + "LAYOUT_FILTER" + " ADD COLUMN " + " \"" + LayoutFilterDao.Properties.IsDefault.columnName + "\" TEXT;");
                }
                case 28:{
                    db.execSQL("ALTER TABLE " + "USER" + " ADD COLUMN " + " \"" + UserDao.Properties.ClearDeviceData.columnName + "\" TEXT;");
                }
                case 29:{
                    db.execSQL("ALTER TABLE " + "DOMAIN" + " ADD COLUMN " + " \"" + DomainDao.Properties.ShowIcon.columnName + "\" TEXT;");
                    db.execSQL("ALTER TABLE " + "DOMAIN_VALUE" + " ADD COLUMN " + " \"" + DomainValueDao.Properties.IconPath.columnName + "\" TEXT;");
                }
                case 30:{
                    DefaultValueDao.createTable(db, false);
                }
                case 31:{
                    db.execSQL("ALTER TABLE " + "PRINT_LAYOUT_ITEM" + " ADD COLUMN " + " \"" + PrintLayoutItemDao.Properties.Properties.columnName + "\" TEXT;");
                }
                case 32:{
                    db.execSQL("ALTER TABLE " + "LAYOUT_FILTER" + " ADD COLUMN " + " \"" + LayoutFilterDao.Properties.SortLayoutItemId.columnName + "\" TEXT;");
                    db.execSQL("ALTER TABLE " + "LAYOUT_FILTER" + " ADD COLUMN " + " \"" + LayoutFilterDao.Properties.IsSortDesc.columnName + "\" TEXT;");
                }
                // The migration reads LAT_LONG, so it must run before the drop. The drop uses IF
                // EXISTS because the migration returns early when the table is absent.
                case 33:{
                    //migrate LAT_LONG to DATA_SET_ITEM
                    migrateLatLongTable(db);
                    db.execSQL("DROP TABLE IF EXISTS \"LAT_LONG\"");
                }
                case 34:{
                    db.execSQL("ALTER TABLE " + "DOMAIN" + " ADD COLUMN " + " \"" + DomainDao.Properties.ParentItems.columnName + "\" TEXT;");
                }
                case 35:{
                    // Last incremental step. The break skips case 36 and reaches the
                    // MOBILE_BASEMAP creation below.
                    TicketSequenceIssuedDao.createTable(db, false);
                    break;
                }
                // A database already at 36 runs no step and only gets MOBILE_BASEMAP.
                case 36:{
                    break;
                }
                default:
                    // Versions outside 14 to 36 are passed to the inherited DevOpenHelper handling,
                    // which recreates every table, MOBILE_BASEMAP included.
                    super.onUpgrade(db, oldVersion, newVersion);
                    return;
            }

            //add MOBILE_BASEMAP table
            MobileBasemapDao.createTable(db, false);

        } else {
            super.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Reads the first LAYOUT_ITEM row whose ITEM_ID equals the given id into a new
     * AttributeDefinition. Returns null when no row matches. The cursor is closed on both return
     * paths.
     */
    public final AttributeDefinition loadLayoutItem(Database db, String layoutItemId){
        String query = "SELECT * FROM 'LAYOUT_ITEM'" + " WHERE " + "ITEM_ID" + " = " + layoutItemId;
        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();

        if(c.getCount() == 0){
            c.close();
            return null;
        }

        String itemCode = c.getString(c.getColumnIndex("CODE"));
        String itemType = c.getString(c.getColumnIndex("TYPE"));
        String itemParentItemId = c.getString(c.getColumnIndex("PARENT_ITEM_ID"));
        String itemDefaultValue = c.getString(c.getColumnIndex("DEFAULT_VALUE"));
        String itemProperties = c.getString(c.getColumnIndex("PROPERTIES"));
        long itemSectionId = c.getLong(c.getColumnIndex("SECTION_ID"));

        // Columns map to fields as in LayoutItemDao: CODE to defaultValue, DEFAULT_VALUE to
        // description.
        AttributeDefinition ad = new AttributeDefinition();
        ad.setDefaultValue(itemCode);
        // The remaining columns map TYPE to type, PARENT_ITEM_ID to group, PROPERTIES to
        // configuration and SECTION_ID to page index.
        ad.setType(itemType);
        ad.setGroup(itemParentItemId);
        ad.setDescription(itemDefaultValue);
        ad.setConfiguration(itemProperties);
        ad.setPageIndex(itemSectionId);

        c.close();
        return ad;
    }

    /**
     * A DATA_SET_ITEM whose value holds a LAT_LONG id, and whose layout item matches that row's,
     * gets its value replaced by the GeoLocation display text. Items without such a match, or
     * whose layout item has no definition, keep their value.
     */
    public final void migrateLatLongTable(Database db){

        //Step 1: Check if lat long table exists in the database
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='LAT_LONG'";
        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();

        if(c.getCount() == 0){
            c.close();
            return;
        } else
            c.close();

        //Step 2: Load all records
        query = "SELECT * FROM 'LAT_LONG'";
        c = db.rawQuery(query, null);
        c.moveToFirst();

        if(c.getCount() == 0){
            c.close();
            return;
        }

        // Parallel lists: index i in each describes the same LAT_LONG row, so the id lookup below
        // recovers that row's geometry and layout item.
        List<Integer> dataSetIds = new ArrayList<>();
        List<String> layoutItemIds = new ArrayList<>();
        List<String> latlongIds = new ArrayList<>();
        List<GeoLocation> geoLocations = new ArrayList<>();

        do {

            int dataSetId = c.getInt(c.getColumnIndex("DATA_SET_ID"));
            String latLongId = c.getString(c.getColumnIndex("LAT_LONG_ID"));
            String layoutItemId = c.getString(c.getColumnIndex("LAYOUT_ITEM_ID"));
            String latitude = c.getString(c.getColumnIndex("LATITUDE"));
            String longitude = c.getString(c.getColumnIndex("LONGITUDE"));
            String gmlCoordinates = c.getString(c.getColumnIndex("GML_COORDS"));
            double altitude = c.getDouble(c.getColumnIndex("ALTITUDE"));
            double accuracy = c.getDouble(c.getColumnIndex("ACCURACY"));
            String UOM = c.getString(c.getColumnIndex("UOM"));
            double area = c.getDouble(c.getColumnIndex("AREA"));
            double length = c.getDouble(c.getColumnIndex("LENGTH"));
            GeoLocation geoLocation = new GeoLocation(latitude, longitude, gmlCoordinates, altitude, accuracy, UOM, length, area);
            latlongIds.add(latLongId);
            geoLocations.add(geoLocation);
            dataSetIds.add(dataSetId);
            layoutItemIds.add(layoutItemId);
        }while (c.moveToNext());

        c.close();

        //Step 3: Save geometry to DataSetItems
        if(geoLocations.size() == 0)
            return;

        // Example: LAT_LONG ids 5 and 9 produce IN (5, 9), selecting items whose stored value
        // equals either id.
        query = "SELECT * FROM 'DATA_SET_ITEM'" + " WHERE " + "DATA_SETITEM_VALUE" + " IN (" + TextUtils.join(", ", latlongIds) + ")";
        c = db.rawQuery(query, null);
        c.moveToFirst();

        if(c.getCount() == 0){
            c.close();
            return;
        }

        do {

            long dataSetItemId = c.getLong(c.getColumnIndex("_id"));
            String layoutItemId = c.getString(c.getColumnIndex("LAYOUT_ITEM_ID"));

            String oldValue = c.getString(c.getColumnIndex("DATA_SETITEM_VALUE"));
            // indexOf finds the first LAT_LONG row with this id. For example, value 9 gives index
            // 1, and that row's layout item id must equal this item's before the rewrite.
            int index = latlongIds.indexOf(oldValue);
            if(layoutItemIds.get(index).equals(layoutItemId)){
                //build display text for the GeoLocation
                AttributeDefinition ad = loadLayoutItem(db, layoutItemId);
                if(ad != null) {
                    String displayText = geoLocations.get(index).toDisplayText(context, ad);
                    // The display text is bound as a parameter; the numeric row id goes into the
                    // SQL directly.
                    query = "UPDATE 'DATA_SET_ITEM'" + " SET " + "DATA_SETITEM_VALUE" + " = ? WHERE " + "_id" + " = " + dataSetItemId;
                    db.execSQL(query, new Object[]{displayText});
                }
            }

        }while (c.moveToNext());

        c.close();

    }

    /**
     * Fresh installs use the inherited table creation and never run the migration steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        super.onCreate(db);

    }
}
