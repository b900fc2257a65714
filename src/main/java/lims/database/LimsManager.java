package lims.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.lims.dao.LimsDaoMaster;
import app.lims.dao.LimsDaoSession;
import app.lims.query.SqlUtil;
import app.store.records.AccountRecord;
import app.store.records.ChannelRecord;
import app.store.records.EventRecord;
import app.store.records.GroupRecord;
import app.store.records.InvoiceRecord;
import app.store.records.MessageRecord;
import app.store.records.NoteRecord;
import app.store.records.OrderRecord;
import app.store.records.ProfileRecord;
import app.store.records.ReportRecord;
import app.store.records.SensorRecord;
import app.store.records.ShipmentRecord;
import app.store.records.ThreadRecord;
import app.store.records.TicketRecord;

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

import java.util.ArrayList;

/**
 * Methods that access the LIMS database.
 *
 */
public class LimsManager
{
	public static LimsManager instance;

	public Context context;

	public SQLiteDatabase database;

	public LimsDaoMaster daoSession;

	public DaoLookup lookup;

	public MlSourceDao sourceDao;

	public MlDestinationDao destinationDao;

	public MlSourceDestinationDao sourceDestinationDao;

	public MlSourceDetailDao sourceDetailDao;

	public MlProductDao productDao;

	public MlSpeciesDao speciesDao;

	public MlSpeciesGroupDao speciesGroupDao;

	public MlTransportDao transportDao;

	public MlStateDao stateDao;

	public MlCountyDao countyDao;

	public MlUsxDao usxDao;

	public MlConditionDao conditionDao;

	public MlSortCodeDao sortCodeDao;

	public MlFormDao formDao;

	public static final String TAG = "a";

	/**
	 * Singleton accessor.
	 * @param context
	 * @return
	 */
	public static synchronized LimsManager getInstance(Context context)
	{
		// Being synchronized, with this null check, guarantees a single shared instance. Once it
		// exists, the context passed on later calls is ignored.
		if (instance == null)
        {
            instance = new LimsManager(context);
        }

		return instance;
	}

	/**
	 * Constructor.
	 */
	public LimsManager(Context context)
	{
		Log.i(TAG, "Initialized");

		// always use the application context
		this.context = context.getApplicationContext();

		// Created before any sync method can run, since every sync method dereferences it.
		lookup = new DaoLookup();

		// Opening for writing may run the helper's create or upgrade steps. So the first
		// getInstance call can be slow, and it throws if the database cannot be opened.
		database = new LimsOpenHelper(context).getWritableDatabase();

		daoSession = new LimsDaoMaster(database);

		// Must come last. The DAOs come from a session built on the database opened above, and
		// every DAO field stays null until this call.
		initDaos(daoSession.newSession());
	}

	/**
	 * Deletes all data.
	 */
	public void deleteAll()
	{
		// Tables are cleared one call at a time. If one call throws, tables cleared before it stay
		// empty and the later ones keep their rows.
		sourceDao.deleteAll();

		destinationDao.deleteAll();

		sourceDestinationDao.deleteAll();

		sourceDetailDao.deleteAll();

		productDao.deleteAll();

		speciesDao.deleteAll();

		speciesGroupDao.deleteAll();

		transportDao.deleteAll();

		stateDao.deleteAll();

		countyDao.deleteAll();

		usxDao.deleteAll();

		conditionDao.deleteAll();

		sortCodeDao.deleteAll();

		formDao.deleteAll();
	}

	/**
	 * Executes the specified query and returns the result as a list of strings.
	 * @param sql
	 * @return
	 */
	public ArrayList<ArrayList<String>> query(String sql)
	{
		// Always applies the enabled clause; call executeQuery with skipEnabled true to leave it
		// out.
		return executeQuery(sql, false);
	}

	/**
	 * Execute the query.
	 * @param sql
	 * @param skipEnabled
	 * @return
	 */
	public ArrayList<ArrayList<String>> executeQuery(String sql, boolean skipEnabled)
	{
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();

		// Null or empty SQL returns an empty list without touching the database.
		if (sql == null || sql.equals(""))
		{
			return result;
		}

		// append the extra user conditions for the tables involved
		ArrayList<String> names = SqlUtil.extractTableNames(sql, true);

		// special case of returning row count of target table
		if (!names.isEmpty() || !sql.startsWith("SELECT COUNT(*) FROM"))
		{
			// Clauses are skipped only when no table names were found and the SQL starts with the
			// exact, case-sensitive prefix "SELECT COUNT(*) FROM". Every other statement gets the
			// user clause, and also the enabled clause unless skipEnabled is set.
			sql = SqlUtil.appendClause(sql, names, SqlUtil.userClause(context));

			if (!skipEnabled)
			{
				sql = SqlUtil.appendClause(sql, names, SqlUtil.enabledClause());
			}
		}

		Log.i(TAG, "SQL query: " + sql);

		Cursor cursor = null;

		try
		{
			// Every column is read with getString, so numbers come back as text and SQL NULL comes
			// back as null.
			cursor = database.rawQuery(sql, null);
			int columnCount = cursor.getColumnCount();

			while (cursor.moveToNext())
			{
				ArrayList<String> row = new ArrayList<String>();
				for (int j = 0; j < columnCount; j++)
				{
					row.add(cursor.getString(j));
				}
				result.add(row);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown. The caller gets whatever rows were read before
			// the failure, possibly none, and cannot tell that apart from a complete result.
			Log.e(TAG, "LIMS SQL error: " + e.getMessage());
		}
		finally
		{
			// The cursor is still null if rawQuery threw, hence the check.
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Initializes the table DAOs.
	 * @param daoSession
	 */
	public final void initDaos(LimsDaoSession daoSession)
	{
		// Being final, this cannot be overridden by a subclass while the constructor is calling
		// it. Calling it again with another session replaces every DAO field.
		sourceDao = daoSession.getSourceDao();

		destinationDao = daoSession.getDestinationDao();

		sourceDestinationDao = daoSession.getSourceDestinationDao();

		sourceDetailDao = daoSession.getSourceDetailDao();

		productDao = daoSession.getProductDao();

		speciesDao = daoSession.getSpeciesDao();

		speciesGroupDao = daoSession.getSpeciesGroupDao();

		transportDao = daoSession.getTransportDao();

		stateDao = daoSession.getStateDao();

		countyDao = daoSession.getCountyDao();

		usxDao = daoSession.getUsxDao();

		conditionDao = daoSession.getConditionDao();

		sortCodeDao = daoSession.getSortCodeDao();

		formDao = daoSession.getFormDao();
	}

	/**
	 * Syncs the ml_condition table.
	 * @param records
	 */
	public void syncConditions(ArrayList<ProfileRecord> records)
	{
		// Each record is matched against the stored table by title and rank, and isActive decides
		// the outcome. If no match is found and the record is not active, it is inserted. If a
		// match is found and the record is not active, the stored row is updated. If a match is
		// found and the record is active, the stored row is deleted. If no match is found and the
		// record is active, nothing happens. A null or empty list is a no-op.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (ProfileRecord record : records)
		{
			// look up table record
			ProfileRecord mlcondition = lookup.findCondition(conditionDao, record.getTitle(), record.getRank());

			// A null title makes the lookup return null, so such a record is inserted whenever it
			// is not active.
			if (mlcondition == null)
			{
				// insert if not flagged
				if (!record.isActive())
				{
					conditionDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isActive())
				{
					// The stored row is written, not the incoming record, so the row the lookup
					// found is the one that gets updated.
					mlcondition.copyFrom(record);

					conditionDao.update(mlcondition);
				}
				else
				{
					conditionDao.delete(mlcondition);
				}
			}
		}
	}

	/**
	 * Syncs the ml_county table.
	 * @param records
	 */
	public void syncCounties(ArrayList<AccountRecord> records)
	{
		// Same rules as syncConditions, matched by name and level, with isEnabled as the deciding
		// flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (AccountRecord record : records)
		{
			// look up table record
			AccountRecord mlcounty = lookup.findCounty(countyDao, record.getName(), record.getLevel());

			if (mlcounty == null)
			{
				// insert if not flagged
				if (!record.isEnabled())
				{
					countyDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isEnabled())
				{
					mlcounty.copyFrom(record);

					countyDao.update(mlcounty);
				}
				else
				{
					countyDao.delete(mlcounty);
				}
			}
		}
	}

	/**
	 * Syncs the ml_destination table.
	 * @param records
	 */
	public void syncDestinations(ArrayList<OrderRecord> records)
	{
		// Same rules as syncConditions, matched by customer and quantity, with isShipped as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (OrderRecord record : records)
		{
			// look up table record
			OrderRecord mldestination = lookup.findDestination(destinationDao, record.getCustomer(), record.getQuantity());

			if (mldestination == null)
			{
				// insert if not flagged
				if (!record.isShipped())
				{
					destinationDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isShipped())
				{
					mldestination.copyFrom(record);

					destinationDao.update(mldestination);
				}
				else
				{
					destinationDao.delete(mldestination);
				}
			}
		}
	}

	/**
	 * Syncs the ml_form table.
	 * @param records
	 */
	public void syncForms(ArrayList<NoteRecord> records)
	{
		// Same rules as syncConditions, matched by text and priority, with isArchived as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (NoteRecord record : records)
		{
			// look up table record
			NoteRecord mlform = lookup.findForm(formDao, record.getText(), record.getPriority());

			if (mlform == null)
			{
				// insert if not flagged
				if (!record.isArchived())
				{
					formDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isArchived())
				{
					mlform.copyFrom(record);

					formDao.update(mlform);
				}
				else
				{
					formDao.delete(mlform);
				}
			}
		}
	}

	/**
	 * Syncs the ml_product table.
	 * @param records
	 */
	public void syncProducts(ArrayList<TicketRecord> records)
	{
		// Same rules as syncConditions, matched by subject and severity, with isReopened as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (TicketRecord record : records)
		{
			// look up table record
			TicketRecord mlproduct = lookup.findProduct(productDao, record.getSubject(), record.getSeverity());

			if (mlproduct == null)
			{
				// insert if not flagged
				if (!record.isReopened())
				{
					productDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isReopened())
				{
					mlproduct.copyFrom(record);

					productDao.update(mlproduct);
				}
				else
				{
					productDao.delete(mlproduct);
				}
			}
		}
	}

	/**
	 * Syncs the ml_sort_code table.
	 * @param records
	 */
	public void syncSortCodes(ArrayList<ShipmentRecord> records)
	{
		// Same rules as syncConditions, matched by destination and weight, with isExpress as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (ShipmentRecord record : records)
		{
			// look up table record
			ShipmentRecord mlsortCode = lookup.findSortCode(sortCodeDao, record.getDestination(), record.getWeight());

			if (mlsortCode == null)
			{
				// insert if not flagged
				if (!record.isExpress())
				{
					sortCodeDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isExpress())
				{
					mlsortCode.copyFrom(record);

					sortCodeDao.update(mlsortCode);
				}
				else
				{
					sortCodeDao.delete(mlsortCode);
				}
			}
		}
	}

	/**
	 * Syncs the ml_source_destination table.
	 * @param records
	 */
	public void syncSourceDestinations(ArrayList<SensorRecord> records)
	{
		// Same rules as syncConditions, matched by channel and samples, with isCalibrated as the
		// deciding flag. A channel of -1 never finds a match, so such a record is inserted
		// whenever it is not calibrated.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (SensorRecord record : records)
		{
			// look up table record
			SensorRecord mlsourceDestination = lookup.findSourceDestination(sourceDestinationDao, record.getChannel(), record.getSamples());

			if (mlsourceDestination == null)
			{
				// insert if not flagged
				if (!record.isCalibrated())
				{
					sourceDestinationDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isCalibrated())
				{
					mlsourceDestination.copyFrom(record);

					sourceDestinationDao.update(mlsourceDestination);
				}
				else
				{
					sourceDestinationDao.delete(mlsourceDestination);
				}
			}
		}
	}

	/**
	 * Syncs the ml_source_detail table.
	 * @param records
	 */
	public void syncSourceDetails(ArrayList<ReportRecord> records)
	{
		// Same rules as syncConditions, matched by pages and copies, with isDraft as the deciding
		// flag. Pages of -1 never find a match.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (ReportRecord record : records)
		{
			// look up table record
			ReportRecord mlsourceDetail = lookup.findSourceDetail(sourceDetailDao, record.getPages(), record.getCopies());

			if (mlsourceDetail == null)
			{
				// insert if not flagged
				if (!record.isDraft())
				{
					sourceDetailDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isDraft())
				{
					mlsourceDetail.copyFrom(record);

					sourceDetailDao.update(mlsourceDetail);
				}
				else
				{
					sourceDetailDao.delete(mlsourceDetail);
				}
			}
		}
	}

	/**
	 * Syncs the ml_source table.
	 * @param records
	 */
	public void syncSources(ArrayList<InvoiceRecord> records)
	{
		// Same rules as syncConditions, matched by payer and line count, with isOverdue as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (InvoiceRecord record : records)
		{
			// look up table record
			InvoiceRecord mlsource = lookup.findSource(sourceDao, record.getPayer(), record.getLineCount());

			if (mlsource == null)
			{
				// insert if not flagged
				if (!record.isOverdue())
				{
					sourceDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isOverdue())
				{
					mlsource.copyFrom(record);

					sourceDao.update(mlsource);
				}
				else
				{
					sourceDao.delete(mlsource);
				}
			}
		}
	}

	/**
	 * Syncs the ml_species_group table.
	 * @param records
	 */
	public void syncSpeciesGroups(ArrayList<ChannelRecord> records)
	{
		// Same rules as syncConditions, matched by name and capacity, with isPublic as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (ChannelRecord record : records)
		{
			// look up table record
			ChannelRecord mlspeciesGroup = lookup.findSpeciesGroup(speciesGroupDao, record.getName(), record.getCapacity());

			if (mlspeciesGroup == null)
			{
				// insert if not flagged
				if (!record.isPublic())
				{
					speciesGroupDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isPublic())
				{
					mlspeciesGroup.copyFrom(record);

					speciesGroupDao.update(mlspeciesGroup);
				}
				else
				{
					speciesGroupDao.delete(mlspeciesGroup);
				}
			}
		}
	}

	/**
	 * Syncs the ml_species table.
	 * @param records
	 */
	public void syncSpecies(ArrayList<MessageRecord> records)
	{
		// Same rules as syncConditions, matched by subject and priority, with isStarred as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (MessageRecord record : records)
		{
			// look up table record
			MessageRecord mlspecies = lookup.findSpecies(speciesDao, record.getSubject(), record.getPriority());

			if (mlspecies == null)
			{
				// insert if not flagged
				if (!record.isStarred())
				{
					speciesDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isStarred())
				{
					mlspecies.copyFrom(record);

					speciesDao.update(mlspecies);
				}
				else
				{
					speciesDao.delete(mlspecies);
				}
			}
		}
	}

	/**
	 * Syncs the ml_state table.
	 * @param records
	 */
	public void syncStates(ArrayList<ThreadRecord> records)
	{
		// Same rules as syncConditions, matched by topic and replies, with isLocked as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (ThreadRecord record : records)
		{
			// look up table record
			ThreadRecord mlstate = lookup.findState(stateDao, record.getTopic(), record.getReplies());

			if (mlstate == null)
			{
				// insert if not flagged
				if (!record.isLocked())
				{
					stateDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isLocked())
				{
					mlstate.copyFrom(record);

					stateDao.update(mlstate);
				}
				else
				{
					stateDao.delete(mlstate);
				}
			}
		}
	}

	/**
	 * Syncs the ml_transport table.
	 * @param records
	 */
	public void syncTransports(ArrayList<EventRecord> records)
	{
		// Same rules as syncConditions, matched by title and attendees, with isRecurring as the
		// deciding flag.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (EventRecord record : records)
		{
			// look up table record
			EventRecord mltransport = lookup.findTransport(transportDao, record.getTitle(), record.getAttendees());

			if (mltransport == null)
			{
				// insert if not flagged
				if (!record.isRecurring())
				{
					transportDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isRecurring())
				{
					mltransport.copyFrom(record);

					transportDao.update(mltransport);
				}
				else
				{
					transportDao.delete(mltransport);
				}
			}
		}
	}

	/**
	 * Syncs the ml_usx table.
	 * @param records
	 */
	public void syncUsx(ArrayList<GroupRecord> records)
	{
		// Same rules as syncConditions, matched by max members and member count, with isPrivate as
		// the deciding flag. A max members value of -1 never finds a match.
		if (records == null || records.size() == 0)
		{
			return;
		}

		for (GroupRecord record : records)
		{
			// look up table record
			GroupRecord mlusx = lookup.findUsx(usxDao, record.getMaxMembers(), record.getMemberCount());

			if (mlusx == null)
			{
				// insert if not flagged
				if (!record.isPrivate())
				{
					usxDao.insert(record);
				}
			}
			else
			{
				// update or delete
				if (!record.isPrivate())
				{
					mlusx.copyFrom(record);

					usxDao.update(mlusx);
				}
				else
				{
					usxDao.delete(mlusx);
				}
			}
		}
	}
}
