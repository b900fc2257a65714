/*
 * Entry point to a greenDAO schema at version 1 covering fourteen DAO classes. The constructor
 * registers each DAO class so its config enters daoConfigMap, and newSession hands that map to
 * LimsDaoSession. createAllTables and dropAllTables call each DAO's static table method in the
 * same fixed order. BaseHelper creates every table when a database is first created.
 * UpgradeHelper2 handles any version change by dropping and recreating every table, which discards
 * all stored rows.
 */
package app.lims.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvavex.urbanforestry.lims.dao.MlConditionDao;
import com.welvavex.urbanforestry.lims.dao.MlCountyDao;
import com.welvavex.urbanforestry.lims.dao.MlDestinationDao;
import com.welvavex.urbanforestry.lims.dao.MlFormDao;
import com.welvavex.urbanforestry.lims.dao.MlProductDao;
import com.welvavex.urbanforestry.lims.dao.MlSortCodeDao;
import com.welvavex.urbanforestry.lims.dao.MlSourceDao;
import com.welvavex.urbanforestry.lims.dao.MlSourceDestinationDao;
import com.welvavex.urbanforestry.lims.dao.MlSourceDetailDao;
import com.welvavex.urbanforestry.lims.dao.MlSpeciesDao;
import com.welvavex.urbanforestry.lims.dao.MlSpeciesGroupDao;
import com.welvavex.urbanforestry.lims.dao.MlStateDao;
import com.welvavex.urbanforestry.lims.dao.MlTransportDao;
import com.welvavex.urbanforestry.lims.dao.MlUsxDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class LimsDaoMaster extends AbstractDaoMaster {

	public LimsDaoMaster(SQLiteDatabase database) {
		// Wraps the platform SQLiteDatabase in greenDAO's StandardDatabase and delegates to the
		// Database constructor.
		this(new StandardDatabase(database));
	}

	public static abstract class BaseHelper extends DatabaseOpenHelper {
		public BaseHelper(Context context, String name) {
			// Passes schema version 1 to the open helper. It must agree with the version given to
			// AbstractDaoMaster in the constructor below.
			super(context, name, 1);
		}

		@Override
		public void onCreate(Database database) {
			Log.i("greenDAO", "Creating tables for schema version 1");
			// With ifNotExists false, creation fails if a table already exists. It runs only when
			// the open helper creates a new database.
			createAllTables(database, false);
		}
	}

	public static class UpgradeHelper2 extends BaseHelper {
		public UpgradeHelper2(Context context, String name) {
			super(context, name);
		}

		@Override
		public void onUpgrade(Database database, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// With ifExists true, a table that was never created does not stop the drop. Every row
			// in the fourteen tables is lost.
			dropAllTables(database, true);
			// Recreates the tables through BaseHelper.onCreate, which gives the version 1 layout.
			onCreate(database);
		}
	}

	public LimsDaoMaster(Database db) {
		// Each registerDaoClass call adds that DAO's config to daoConfigMap. Any DAO left out here
		// would be absent from the map LimsDaoSession reads.
		super(db, 1);
		registerDaoClass(MlSourceDao.class);
		registerDaoClass(MlSourceDestinationDao.class);
		registerDaoClass(MlDestinationDao.class);
		registerDaoClass(MlSourceDetailDao.class);
		registerDaoClass(MlProductDao.class);
		registerDaoClass(MlSpeciesDao.class);
		registerDaoClass(MlSpeciesGroupDao.class);
		registerDaoClass(MlTransportDao.class);
		registerDaoClass(MlStateDao.class);
		registerDaoClass(MlCountyDao.class);
		registerDaoClass(MlUsxDao.class);
		registerDaoClass(MlConditionDao.class);
		registerDaoClass(MlSortCodeDao.class);
		registerDaoClass(MlFormDao.class);
	}

	/**
	 * Creates tables in the same order the DAO classes are registered.
	 */
	public static void createAllTables(Database database, boolean ifNotExists) {
		MlSourceDao.createTable(database, ifNotExists);
		MlSourceDestinationDao.createTable(database, ifNotExists);
		MlDestinationDao.createTable(database, ifNotExists);
		MlSourceDetailDao.createTable(database, ifNotExists);
		MlProductDao.createTable(database, ifNotExists);
		MlSpeciesDao.createTable(database, ifNotExists);
		MlSpeciesGroupDao.createTable(database, ifNotExists);
		MlTransportDao.createTable(database, ifNotExists);
		MlStateDao.createTable(database, ifNotExists);
		MlCountyDao.createTable(database, ifNotExists);
		MlUsxDao.createTable(database, ifNotExists);
		MlConditionDao.createTable(database, ifNotExists);
		MlSortCodeDao.createTable(database, ifNotExists);
		MlFormDao.createTable(database, ifNotExists);
	}

	public static void dropAllTables(Database database, boolean ifExists) {
		MlSourceDao.dropTable(database, ifExists);
		MlSourceDestinationDao.dropTable(database, ifExists);
		MlDestinationDao.dropTable(database, ifExists);
		MlSourceDetailDao.dropTable(database, ifExists);
		MlProductDao.dropTable(database, ifExists);
		MlSpeciesDao.dropTable(database, ifExists);
		MlSpeciesGroupDao.dropTable(database, ifExists);
		MlTransportDao.dropTable(database, ifExists);
		MlStateDao.dropTable(database, ifExists);
		MlCountyDao.dropTable(database, ifExists);
		MlUsxDao.dropTable(database, ifExists);
		MlConditionDao.dropTable(database, ifExists);
		MlSortCodeDao.dropTable(database, ifExists);
		MlFormDao.dropTable(database, ifExists);
	}

	public LimsDaoSession newSession() {
		// Session scope caches loaded entities by key, so repeated loads in one session return the
		// same object.
		return new LimsDaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	/**
	 * Lets the caller choose the scope, for example IdentityScopeType.None to skip caching.
	 */
	public LimsDaoSession newSession(IdentityScopeType type) {
		return new LimsDaoSession(db, type, daoConfigMap);
	}

}
