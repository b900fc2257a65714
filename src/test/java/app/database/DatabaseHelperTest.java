/*
 * Opens the database two ways and inspects it through sqlite_master and greenDAO sessions. The
 * fresh-install test goes through DatabaseManager and matches each DAO's table name against the
 * tables that exist. The upgrade test builds a version-32 file by creating the current tables,
 * then dropping or recreating the ones that differ, and seeds rows that refer to one another
 * across tables. It then opens that file with DatabaseHelper and checks the schema version, the
 * migrated data, and that the added columns accept writes.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.dao.DaoMaster;
import app.dao.DaoSession;
import app.entity.LayoutFilter;
import app.entity.Picklist;
import app.store2.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opening UrbanForestry.db the way DatabaseManager does: a new install gets every table, and a
 * database left by an older app version is migrated in place with its rows kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same user id is written into the DOMAIN and DATA_SET rows seeded below.
        SettingsManager.setUserId("7", context);
        HostFixture.reset();
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        DatabaseManager db = DatabaseManager.getInstance(context);
        List<String> tables = tables(db.database);
        // Twenty DAOs are expected, so adding an entity to the schema means changing this count.
        assertEquals(20, db.daoSession.getAllDaos().size());
        for (AbstractDao<?, ?> dao : db.daoSession.getAllDaos()) {
            // The table name is the failure message, so a missing table is named in the report.
            assertTrue(dao.getTablename(), tables.contains(dao.getTablename()));
        }
    }

    @Test
    public void upgradeFromVersion32KeepsRowsAndMovesLatLongValues() {
        File file = context.getDatabasePath("UrbanForestry.db");
        // openOrCreateDatabase needs the databases directory, which may not exist yet in a fresh
        // test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 32 had neither DOMAIN.PARENT_ITEMS, the LAYOUT_FILTER sort columns, nor the
        // TICKET_SEQUENCE_ISSUED and MOBILE_BASEMAP tables, but still had LAT_LONG.
        DaoMaster.createAllTables(new StandardDatabase(old), false);
        // Takes the current schema back to version 32: these three tables did not exist yet, and
        // DOMAIN and LAYOUT_FILTER are rebuilt with only their older columns.
        old.execSQL("DROP TABLE \"TICKET_SEQUENCE_ISSUED\"");
        old.execSQL("DROP TABLE \"MOBILE_BASEMAP\"");
        old.execSQL("DROP TABLE \"DOMAIN\"");
        old.execSQL("CREATE TABLE \"DOMAIN\" (\"_id\" INTEGER PRIMARY KEY ,\"DOMAIN_TYPE_ID\" TEXT,\"NAME\" TEXT,\"DESCR\" TEXT,"
                + "\"PARENT_ID\" TEXT,\"ORG_UNIT_ID\" TEXT,\"SHOW_ICON\" TEXT,\"UPDATED\" TEXT,\"ATTR_NAMES\" TEXT,\"USER_ID\" TEXT)");
        old.execSQL("DROP TABLE \"LAYOUT_FILTER\"");
        old.execSQL("CREATE TABLE \"LAYOUT_FILTER\" (\"_id\" INTEGER PRIMARY KEY ,\"LAYOUT_FILTER_ID\" TEXT,\"NAME\" TEXT,"
                + "\"DESCRIPTION\" TEXT,\"LAYOUT_ID\" TEXT,\"IS_ENABLED\" TEXT,\"IS_DEFAULT\" TEXT)");
        old.execSQL("CREATE TABLE \"LAT_LONG\" (\"DATA_SET_ID\" INTEGER,\"LAT_LONG_ID\" TEXT,\"LAYOUT_ITEM_ID\" TEXT,\"LATITUDE\" TEXT,"
                + "\"LONGITUDE\" TEXT,\"GML_COORDS\" TEXT,\"ALTITUDE\" REAL,\"ACCURACY\" REAL,\"UOM\" TEXT,\"AREA\" REAL,\"LENGTH\" REAL)");
        old.execSQL("INSERT INTO \"DOMAIN\" (\"DOMAIN_TYPE_ID\",\"NAME\",\"USER_ID\") VALUES ('50','Species','7')");
        // Layout item 301 is a map control. The data-set item below stores 5001 for it, which is
        // the LAT_LONG_ID of the point row, so the upgrade has a reference to resolve.
        old.execSQL("INSERT INTO \"LAYOUT_ITEM\" (\"ITEM_ID\",\"CODE\",\"TYPE\",\"DEFAULT_VALUE\",\"SECTION_ID\",\"IS_UNIQUE_VALUE\") "
                + "VALUES ('301','LOCATION','MapControl','Point',1,'false')");
        old.execSQL("INSERT INTO \"DATA_SET\" (\"_id\",\"UNIQUE_DATA_SET_ID\",\"LAYOUT_ID\",\"USER_ID\") VALUES (1,'R-1','12','7')");
        old.execSQL("INSERT INTO \"DATA_SET_ITEM\" (\"LAYOUT_ITEM_ID\",\"DATA_SETITEM_VALUE\",\"DATA_SET_ID\") VALUES ('301','5001',1)");
        // Data set 1, point id 5001 for layout item 301, latitude 45.5 and longitude -122.6, with
        // the remaining measurement columns filled in.
        old.execSQL("INSERT INTO \"LAT_LONG\" VALUES (1,'5001','301','45.5','-122.6',NULL,0,5,'meters',0,0)");
        // The stored version of 32 is what makes the helper migrate from there instead of creating
        // a new database.
        old.setVersion(32);
        old.close();

        // Opening for writing runs the migration, and afterwards the file's version must equal the
        // DAO schema version.
        SQLiteDatabase upgraded = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, upgraded.getVersion());
        List<String> tables = tables(upgraded);
        assertFalse(tables.contains("LAT_LONG"));
        DaoSession session = new DaoMaster(upgraded).newSession();
        // The two tables that version 32 lacked now exist and start empty.
        assertEquals(0, session.getTicketSequenceIssuedDao().count());
        assertEquals(0, session.getMobileBasemapDao().count());
        // The R-1 written to UNIQUE_DATA_SET_ID is read back through getNotes, which shows the row
        // and that column mapping survived.
        assertEquals("R-1", session.getDataSetDao().load(1L).getNotes());
        String location = session.getDataSetItemDao().loadAll().get(0).getValue();
        // The item no longer holds the 5001 reference; its value now contains the point's
        // latitude, taken from the LAT_LONG table that was dropped.
        assertNotEquals("5001", location);
        assertTrue(location, location.contains("45.5"));

        Picklist domain = session.getDomainDao().loadAll().get(0);
        assertEquals("Species", domain.getLabel());
        // Writes to columns that the migration added. A new session then rereads them, so the
        // values come from the database and not from entities cached in the first session.
        domain.setSuffix("PARENT");
        session.getDomainDao().update(domain);
        LayoutFilter filter = new LayoutFilter();
        filter.setFilterId("88");
        filter.setSortLayoutItemId("301");
        session.getLayoutFilterDao().insert(filter);
        DaoSession reread = new DaoMaster(upgraded).newSession();
        assertEquals("PARENT", reread.getDomainDao().loadAll().get(0).getSuffix());
        assertEquals("301", reread.getLayoutFilterDao().loadAll().get(0).getSortColumn());
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every schema object; the type filter keeps only tables and leaves
        // out indexes, views and triggers.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        return tables;
    }
}
