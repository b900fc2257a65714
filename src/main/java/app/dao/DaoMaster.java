/*
 * Builds the database schema version and the table set for twenty DAO classes, and hands out
 * sessions that share one database. createAllTables and dropAllTables call each DAO's static table
 * method in the same fixed order. The constructor registers each DAO class with the base master,
 * which fills daoConfigMap, and every newSession call passes that map to DaoSession, which copies
 * each entry for its own use. OpenHelper creates the tables when the database is first made, and
 * DevOpenHelper rebuilds them from scratch when the stored version differs.
 */
package app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvavex.urbanforestry.dao.ApplicationDao;
import com.welvavex.urbanforestry.dao.AttachmentDao;
import com.welvavex.urbanforestry.dao.DataSetDao;
import com.welvavex.urbanforestry.dao.DataSetItemDao;
import com.welvavex.urbanforestry.dao.DefaultValueDao;
import com.welvavex.urbanforestry.dao.DomainDao;
import com.welvavex.urbanforestry.dao.DomainValueDao;
import com.welvavex.urbanforestry.dao.FilterItemDao;
import com.welvavex.urbanforestry.dao.ImportTypeDao;
import com.welvavex.urbanforestry.dao.LayoutDao;
import com.welvavex.urbanforestry.dao.LayoutFilterDao;
import com.welvavex.urbanforestry.dao.LayoutItemDao;
import com.welvavex.urbanforestry.dao.MobileBasemapDao;
import com.welvavex.urbanforestry.dao.OrgUnitDao;
import com.welvavex.urbanforestry.dao.PrintLayoutDao;
import com.welvavex.urbanforestry.dao.PrintLayoutItemDao;
import com.welvavex.urbanforestry.dao.RegionDao;
import com.welvavex.urbanforestry.dao.SectionDao;
import com.welvavex.urbanforestry.dao.TicketSequenceIssuedDao;
import com.welvavex.urbanforestry.dao.UserDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the open helper and the base master; when the version stored in an existing
     * database file differs from this number (for example an install at 36 opened by this code at
     * 37), the helper calls onUpgrade instead of onCreate.
     */
    public static final int SCHEMA_VERSION = 37;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Every DAO listed here must also appear in dropAllTables and in the constructor's
        // registerDaoClass calls, or a table would be created without being dropped or without a
        // config a session can look up.
        ApplicationDao.createTable(db, ifNotExists);
        LayoutDao.createTable(db, ifNotExists);
        SectionDao.createTable(db, ifNotExists);
        DomainDao.createTable(db, ifNotExists);
        LayoutItemDao.createTable(db, ifNotExists);
        DomainValueDao.createTable(db, ifNotExists);
        DataSetDao.createTable(db, ifNotExists);
        DataSetItemDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        RegionDao.createTable(db, ifNotExists);
        OrgUnitDao.createTable(db, ifNotExists);
        PrintLayoutDao.createTable(db, ifNotExists);
        PrintLayoutItemDao.createTable(db, ifNotExists);
        LayoutFilterDao.createTable(db, ifNotExists);
        FilterItemDao.createTable(db, ifNotExists);
        ImportTypeDao.createTable(db, ifNotExists);
        DefaultValueDao.createTable(db, ifNotExists);
        TicketSequenceIssuedDao.createTable(db, ifNotExists);
        MobileBasemapDao.createTable(db, ifNotExists);

    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // DevOpenHelper passes ifExists as true, so a table that a previous schema never had is
        // skipped instead of making the drop fail partway through.
        ApplicationDao.dropTable(db, ifExists);
        LayoutDao.dropTable(db, ifExists);
        SectionDao.dropTable(db, ifExists);
        DomainDao.dropTable(db, ifExists);
        LayoutItemDao.dropTable(db, ifExists);
        DomainValueDao.dropTable(db, ifExists);
        DataSetDao.dropTable(db, ifExists);
        DataSetItemDao.dropTable(db, ifExists);
        AttachmentDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        RegionDao.dropTable(db, ifExists);
        OrgUnitDao.dropTable(db, ifExists);
        PrintLayoutDao.dropTable(db, ifExists);
        PrintLayoutItemDao.dropTable(db, ifExists);
        LayoutFilterDao.dropTable(db, ifExists);
        FilterItemDao.dropTable(db, ifExists);
        ImportTypeDao.dropTable(db, ifExists);
        DefaultValueDao.dropTable(db, ifExists);
        TicketSequenceIssuedDao.dropTable(db, ifExists);
        MobileBasemapDao.dropTable(db, ifExists);

    }
    
    /**
     * Only onCreate is defined here, so what happens on a version change is left to the subclass
     * that supplies onUpgrade.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // The schema version is fixed to SCHEMA_VERSION rather than taken from the caller, so
            // every helper built from this class compares the file against the same number.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only for a database that has no tables
            // yet; an existing table at this point makes the create statement fail.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every table is dropped and recreated, so all stored rows are lost on any version
            // change, whether the old version is lower or higher.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Reuses the creation path so a rebuilt database ends up with exactly the same tables
            // as a new one.
            onCreate(db);
        }
    }

    /**
     * Wraps the Android database in greenDAO's Database interface and delegates to the other
     * constructor.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds a DaoConfig for that DAO class in daoConfigMap; DaoSession
        // later reads these by class, so a DAO left out here makes session construction fail with
        // a null lookup.
        registerDaoClass(ApplicationDao.class);
        registerDaoClass(LayoutDao.class);
        registerDaoClass(SectionDao.class);
        registerDaoClass(DomainDao.class);
        registerDaoClass(LayoutItemDao.class);
        registerDaoClass(DomainValueDao.class);
        registerDaoClass(DataSetDao.class);
        registerDaoClass(DataSetItemDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(RegionDao.class);
        registerDaoClass(OrgUnitDao.class);
        registerDaoClass(PrintLayoutDao.class);
        registerDaoClass(PrintLayoutItemDao.class);
        registerDaoClass(LayoutFilterDao.class);
        registerDaoClass(FilterItemDao.class);
        registerDaoClass(ImportTypeDao.class);
        registerDaoClass(DefaultValueDao.class);
        registerDaoClass(TicketSequenceIssuedDao.class);
        registerDaoClass(MobileBasemapDao.class);
    }
    
    public DaoSession newSession() {
        // Session identity scope keeps one cached entity object per key within the returned
        // session, so repeated loads of the same row return the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets the caller choose the identity scope, for example IdentityScopeType.None to skip entity
     * caching.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
