package lims.database;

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

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Looks up records in LIMS table daos.
 *
 */
public class DaoLookup
{
	/**
	 * Looks up an existing conditions row by conditionid.
	 * @param ProfileRecord
	 * @param title
	 * @param status
	 * @return
	 */
	public ProfileRecord findCondition(MlConditionDao ProfileRecord, String title, int status)
	{
		// Returns the first stored row matching both title and status, or null. A null title
		// returns null without querying, so callers treat it as not found.
		if (title == null)
		{
			return null;
		}

		QueryBuilder<ProfileRecord> qb = ProfileRecord.queryBuilder();

		qb.where(
				MlConditionDao.Properties.Conditionid.eq(title),
				MlConditionDao.Properties.ElinkUserId.eq(status));

		List<ProfileRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		// When several rows match, only the first in the list is returned and the others are left
		// untouched.
		return rows.get(0);
	}

	/**
	 * Looks up an existing counties row by countyid.
	 * @param AccountRecord
	 * @param name
	 * @param status
	 * @return
	 */
	public AccountRecord findCounty(MlCountyDao AccountRecord, String name, int status)
	{
		// Same contract as findCondition, keyed by name; a null name returns null without
		// querying.
		if (name == null)
		{
			return null;
		}

		QueryBuilder<AccountRecord> qb = AccountRecord.queryBuilder();

		qb.where(
				MlCountyDao.Properties.Countyid.eq(name),
				MlCountyDao.Properties.ElinkUserId.eq(status));

		List<AccountRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing destinations row by destinationid.
	 * @param OrderRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public OrderRecord findDestination(MlDestinationDao OrderRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<OrderRecord> qb = OrderRecord.queryBuilder();

		qb.where(
				MlDestinationDao.Properties.Destinationid.eq(tag),
				MlDestinationDao.Properties.ElinkUserId.eq(status));

		List<OrderRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing form row by formid.
	 * @param NoteRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public NoteRecord findForm(MlFormDao NoteRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<NoteRecord> qb = NoteRecord.queryBuilder();

		qb.where(
				MlFormDao.Properties.Formid.eq(tag),
				MlFormDao.Properties.ElinkUserId.eq(status));

		List<NoteRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing products row by productid.
	 * @param TicketRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public TicketRecord findProduct(MlProductDao TicketRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<TicketRecord> qb = TicketRecord.queryBuilder();

		qb.where(
				MlProductDao.Properties.Productid.eq(tag),
				MlProductDao.Properties.ElinkUserId.eq(status));

		List<TicketRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing sort_code row by sortcodeid.
	 * @param ShipmentRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public ShipmentRecord findSortCode(MlSortCodeDao ShipmentRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<ShipmentRecord> qb = ShipmentRecord.queryBuilder();

		qb.where(
				MlSortCodeDao.Properties.SortCodeid.eq(tag),
				MlSortCodeDao.Properties.ElinkUserId.eq(status));

		List<ShipmentRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing source row by sourceid.
	 * @param InvoiceRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public InvoiceRecord findSource(MlSourceDao InvoiceRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<InvoiceRecord> qb = InvoiceRecord.queryBuilder();

		qb.where(
				MlSourceDao.Properties.Sourceid.eq(tag),
				MlSourceDao.Properties.ElinkUserId.eq(status));

		List<InvoiceRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing source_destination row by source_destinationid.
	 * @param SensorRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public SensorRecord findSourceDestination(MlSourceDestinationDao SensorRecord, int tag, int status)
	{
		// The key is an int here, so -1 plays the role of null and returns null without querying.
		// Every other value, including 0, is queried.
		if (tag == -1)
		{
			return null;
		}

		QueryBuilder<SensorRecord> qb = SensorRecord.queryBuilder();

		qb.where(
				MlSourceDestinationDao.Properties.SourceDestinationid.eq(tag),
				MlSourceDestinationDao.Properties.ElinkUserId.eq(status));

		List<SensorRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing source_detail row by source_detailid.
	 * @param ReportRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public ReportRecord findSourceDetail(MlSourceDetailDao ReportRecord, int tag, int status)
	{
		// As with findSourceDestination, a tag of -1 returns null without querying, and any other
		// value is looked up.
		if (tag == -1)
		{
			return null;
		}

		QueryBuilder<ReportRecord> qb = ReportRecord.queryBuilder();

		qb.where(
				MlSourceDetailDao.Properties.SourceDetailid.eq(tag),
				MlSourceDetailDao.Properties.ElinkUserId.eq(status));

		List<ReportRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing species row by speciesid.
	 * @param MessageRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public MessageRecord findSpecies(MlSpeciesDao MessageRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<MessageRecord> qb = MessageRecord.queryBuilder();

		qb.where(
				MlSpeciesDao.Properties.Speciesid.eq(tag),
				MlSpeciesDao.Properties.ElinkUserId.eq(status));

		List<MessageRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing species_group row by species_groupid.
	 * @param ChannelRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public ChannelRecord findSpeciesGroup(MlSpeciesGroupDao ChannelRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<ChannelRecord> qb = ChannelRecord.queryBuilder();

		qb.where(
				MlSpeciesGroupDao.Properties.SpeciesGroupid.eq(tag),
				MlSpeciesGroupDao.Properties.ElinkUserId.eq(status));

		List<ChannelRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing state row by stateid.
	 * @param ThreadRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public ThreadRecord findState(MlStateDao ThreadRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<ThreadRecord> qb = ThreadRecord.queryBuilder();

		qb.where(
				MlStateDao.Properties.Stateid.eq(tag),
				MlStateDao.Properties.ElinkUserId.eq(status));

		List<ThreadRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing transport row by truckid.
	 * @param EventRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public EventRecord findTransport(MlTransportDao EventRecord, String tag, int status)
	{
		// Same contract as findCondition, keyed by tag; a null tag returns null.
		if (tag == null)
		{
			return null;
		}

		QueryBuilder<EventRecord> qb = EventRecord.queryBuilder();

		qb.where(
				MlTransportDao.Properties.Truckid.eq(tag),
				MlTransportDao.Properties.ElinkUserId.eq(status));

		List<EventRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}

	/**
	 * Looks up an existing usx row by usxid.
	 * @param GroupRecord
	 * @param tag
	 * @param status
	 * @return
	 */
	public GroupRecord findUsx(MlUsxDao GroupRecord, int tag, int status)
	{
		// As with findSourceDestination, a tag of -1 returns null without querying, and any other
		// value is looked up.
		if (tag == -1)
		{
			return null;
		}

		QueryBuilder<GroupRecord> qb = GroupRecord.queryBuilder();

		qb.where(
				MlUsxDao.Properties.Usxid.eq(tag),
				MlUsxDao.Properties.ElinkUserId.eq(status));

		List<GroupRecord> rows = qb.list();

		if (rows.isEmpty())
		{
			return null;
		}

		return rows.get(0);
	}
}
