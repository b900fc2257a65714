/*
 * Provides a single shared access layer over the app's SQLite database. The constructor opens the
 * database through DatabaseHelper, and initAll builds a DaoMaster and DaoSession and caches one
 * DAO per table in public fields. Every other method works through those DAOs or through
 * queryHelper, and most lookups are scoped to the user id that SettingsManager reports. Saves look
 * up an existing row by a natural key, insert when the lookup returns -1 and update otherwise;
 * several then delete stored rows of the same parent that the incoming batch no longer holds.
 * Layouts own sections, sections own layout items, data sets own items and attachments, and
 * domains own values, so deletes walk these chains from the children up. The static resource
 * getters read the static context, so a manager must be constructed before any of them is called.
 */
package app.store2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.dao.DaoMaster;
import app.dao.DaoSession;
import app.core2.BasemapManager;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.core2.SyncManager2;
import app.dataset.DataSetManager;
import app.dataset.FormController;
import app.dataset.GeoLocation;
import app.database.DatabaseHelper;
import app.entity.AppSettings;
import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.Inspection;
import app.entity.IconSetting;
import app.entity.LayoutFilter;
import app.entity.Note;
import app.entity.Option;
import app.entity.Photo;
import app.entity.Picklist;
import app.entity.Profile;
import app.entity.Property;
import app.entity.Reference;
import app.entity.Setting;
import app.entity.Site;
import app.formula.FormulaEvaluator;
import app.formula.Utils;

import com.welvavex.urbanforestry.R;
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

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class DatabaseManager
{
    /**
     * The shared instance that getInstance creates lazily. The public constructor does not assign
     * it, so a manager built directly is never returned by getInstance.
     */
    public static DatabaseManager instance;
    /**
     * Every constructor call rebinds this shared field, so the static getters below use whichever
     * context was passed most recently. Until a manager exists it is null, and every resource
     * getter throws a NullPointerException.
     */
    public static Context context;
    /**
     * Log tag used when a domain lookup receives a null id value.
     */
    public static final String TAG = "b";
    /**
     * Writable handle from openHelper. initAll replaces it, so after a close and reopen the old
     * handle must not be reused.
     */
    public SQLiteDatabase database;
    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public AttachmentDao attachmentDao;
    public DataSetDao dataSetDao;
    public DataSetItemDao dataSetItemDao;
    public DomainDao domainDao;
    public DomainValueDao domainValueDao;
    public ApplicationDao applicationDao;
    public LayoutDao layoutDao;
    public LayoutItemDao layoutItemDao;
    public PrintLayoutDao printLayoutDao;
    public PrintLayoutItemDao printLayoutItemDao;
    public LayoutFilterDao layoutFilterDao;
    public FilterItemDao filterItemDao;
    public ImportTypeDao importTypeDao;
    public DefaultValueDao defaultValueDao;
    public SectionDao sectionDao;
    public UserDao userDao;
    public RegionDao regionDao;
    public OrgUnitDao orgUnitDao;
    public TicketSequenceIssuedDao ticketSequenceIssuedDao;
    public MobileBasemapDao mobileBasemapDao;
    /**
     * Runs every non-trivial query. It is created once in the constructor and, unlike the DAOs, is
     * not rebuilt by initAll.
     */
    public DataQueries queryHelper = null;
    /**
     * Section titles of one layout, filled by the first getItemColorIndex call that needs them.
     * They stay until clearCachedNames runs, so callers must clear them when they move to another
     * layout. Otherwise colour indexes are computed against the previous layout's sections.
     */
    public List<String> cachedNames = null;

    // And finally, a place to create and cache the database and the Dao objects
    public DatabaseHelper openHelper = null;

    /**
     * To improve performance, create this format object once
     */
    public transient DateFormat dateFormat = null;

    /**
     * The sync-status numbers are read from integer resources on every call, not held as
     * constants. Compare them only with values from these getters: refreshDataSets, createDataSet
     * and the item updaters all store these numbers in a data set's sortOrder field.
     */
    public static final int getSyncStatusIncomplete()
    {
        return context.getResources().getInteger(R.integer.SYNC_STATUS_INCOMPLETE);
    }

    public static final int getSyncStatusToBeUploaded()
    {
        return context.getResources().getInteger(R.integer.SYNC_STATUS_TO_BE_UPLOADED);
    }

    public static final int getSyncStatusUploadCompleted()
    {
        return context.getResources().getInteger(R.integer.SYNC_STATUS_UPLOAD_COMPLETED);
    }

    public static final int getSyncStatusUploadFailed()
    {
        return context.getResources().getInteger(R.integer.SYNC_STATUS_UPLOAD_FAILED);
    }

    /** The colour state of a map item without a section colour. */
    public static final int getDefaultState()
    {
        // A fixed -1, unlike the other getters in this group, which all read resources.
        return -1;
    }

    public static final String getInventoryLayoutId()
    {
        // Layout ids and names come from string resources. isWorkOrderSection compares a layout's
        // title against the work-order id.
        return context.getString(R.string.INVENTORY_LAYOUT_ID);
    }

    public static final String getWorkOrderLayoutId()
    {
        return context.getString(R.string.WORK_ORDER_LAYOUT_ID);
    }

    public static final String getWorkOrderLayoutName()
    {
        return context.getString(R.string.WORK_ORDER_LAYOUT_NAME);
    }

    public static final int getIsInventory()
    {
        // Integer flags read from resources at call time, so they need the static context.
        return context.getResources().getInteger(R.integer.IS_INVENTORY);
    }

    public static final int getIsCompleted()
    {
        return context.getResources().getInteger(R.integer.IS_COMPLETED);
    }

    public static final String getDataSetStatusCheckedOutPending()
    {
        // Status strings for data sets, read from resources. createDataSet stores the device-new
        // status in createdBy, and updateCreatedBy overwrites it later.
        return context.getString(R.string.DATA_SET_STATUS_CHECKED_OUT_PENDING);
    }

    public static final String getDataSetStatusCheckedOut()
    {
        return context.getString(R.string.DATA_SET_STATUS_CHECKED_OUT);
    }

    public static final String getDataSetStatusUpdated()
    {
        return context.getString(R.string.DATA_SET_STATUS_UPDATED);
    }

    public static final String getDataSetStatusServerNew()
    {
        return context.getString(R.string.DATA_SET_STATUS_SERVER_NEW);
    }

    public static final String getDataSetStatusDeviceNew()
    {
        return context.getString(R.string.DATA_SET_STATUS_DEVICE_NEW);
    }

    public static final String getDataSetStatusDeleted()
    {
        return context.getString(R.string.DATA_SET_STATUS_DELETED);
    }

    // Do NOT use this constructor, use getInstance instead
    public DatabaseManager(Context context)
    {
        // The static field is assigned through the instance, so building a second manager changes
        // the context that every existing manager's static getters use.
        this.context = context;
        // Slightly faster to do this once here than for every time we format a date in a loop.
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        // The helper must exist before initAll runs, because initAll asks it for the writable
        // database.
        openHelper = new DatabaseHelper(context);
        queryHelper = new DataQueries();
        // initAll runs last, once the helper and queryHelper are both ready.
        initAll();
    }

    public static synchronized DatabaseManager getInstance(Context context)
    {
        // Synchronized, so concurrent first calls create only one manager. The context argument
        // matters only on the first call; later calls ignore it.
        if (instance == null)
        {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public final void initAll()
    {
        Log.i(TAG, "inside initAll fn");
        // Opens or creates the database. After setEnabled(false) has closed the helper, calling
        // initAll again reopens it and rebuilds the session, then reassigns every DAO field below.
        // Callers should read the DAOs from the manager rather than keep their own references.
        database = openHelper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        // The schema version is written to settings on every initialisation, so settings always
        // reflect the schema of the session just opened.
        int schemaVersion = daoMaster.getSchemaVersion();
        SettingsManager.setSchemaVersion(schemaVersion, context);
        // One DAO per table, all taken from the same session, so they share that session's entity
        // caches, which clearCaches empties.
        attachmentDao = daoSession.getAttachmentDao();
        dataSetDao = daoSession.getDataSetDao();
        dataSetItemDao = daoSession.getDataSetItemDao();
        domainDao = daoSession.getDomainDao();
        domainValueDao = daoSession.getDomainValueDao();
        applicationDao = daoSession.getApplicationDao();
        layoutDao = daoSession.getLayoutDao();
        sectionDao = daoSession.getSectionDao();
        layoutItemDao = daoSession.getLayoutItemDao();
        printLayoutDao = daoSession.getPrintLayoutDao();
        printLayoutItemDao = daoSession.getPrintLayoutItemDao();
        layoutFilterDao = daoSession.getLayoutFilterDao();
        filterItemDao = daoSession.getFilterItemDao();
        importTypeDao = daoSession.getImportTypeDao();
        defaultValueDao = daoSession.getDefaultValueDao();
        userDao = daoSession.getUserDao();
        regionDao = daoSession.getRegionDao();
        orgUnitDao = daoSession.getOrgUnitDao();
        ticketSequenceIssuedDao = daoSession.getTicketSequenceIssuedDao();
        mobileBasemapDao = daoSession.getMobileBasemapDao();
    }

    /************************* Layout and Section Methods ************************/

    public List<AppSettings> getLayouts(String region, String unit)
    {
        // Builds the list of org-unit strings used to match layouts. The list holds the given
        // unit, then the kind of its org unit when that kind is not null, "0" or "-1", then the
        // org unit's name, with no duplicates. For example, unit "North" with kind "7" and name
        // "North" gives ["North","7"]. An empty unit leaves the list empty, and findLayouts
        // decides what an empty list matches.
        String userId = SettingsManager.getUserId(context);
        List<String> unitStrings = new ArrayList<>();

        if (!unit.equals(""))
        {
            unitStrings.add(unit);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, unit, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        // The region argument and the expanded unit strings go to the query together with the
        // current user id.
        List<AppSettings> layouts = queryHelper.findLayouts(layoutDao, userId, region, unitStrings);
        List<AppSettings> sorted = new ArrayList<AppSettings>();
        for(AppSettings layout : layouts)
        {
            // Results are copied through copyLayout, so sorting or editing the returned list
            // leaves the loaded entities untouched.
            sorted.add(copyLayout(layout));
        }
        java.util.Collections.sort(sorted, new Comparator<AppSettings>()
        {
            @Override
            public int compare(AppSettings e1, AppSettings e2)
            {
                // Sorted by owner, ignoring case. A layout with a null owner makes the comparator
                // throw.
                return e1.getOwner().compareToIgnoreCase(e2.getOwner());
            }
        });
        return sorted;
    }

    public AppSettings getLayoutByName(String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        // The name goes through findLayoutId scoped to the current user. The -1 sentinel becomes
        // null instead of a load call.
        long layoutId = queryHelper.findLayoutId(layoutDao, layoutName, userId);

        if (layoutId != -1)
            return layoutDao.load(layoutId);
        else
            return null;
    }

    public List<AppSettings> getLayoutsForOrgUnit(String name, String region)
    {

        // Same unit expansion as getLayouts, applied to the name argument, but the result comes
        // from findImportableLayouts and is neither copied nor sorted here.
        String userId = SettingsManager.getUserId(context);
        List<String> unitStrings = new ArrayList<>();

        if (!name.equals(""))
        {
            unitStrings.add(name);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, name, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        return queryHelper.findImportableLayouts(layoutDao, userId, region, unitStrings);
    }

    public ArrayList<String> getLayoutDisplayNames(String name, String region)
    {
        // The org-unit expansion is applied to the region argument, and name is passed as the
        // region argument of findLayouts. The caller must pass the values in that order.
        String userId = SettingsManager.getUserId(context);
        List<String> unitStrings = new ArrayList<>();

        if (!region.equals(""))
        {
            unitStrings.add(region);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, region, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        List<AppSettings> layouts = queryHelper.findLayouts(layoutDao, userId, name, unitStrings);
        List<AppSettings> sorted = sortLayouts(layouts);
        ArrayList<String> rstrings = new ArrayList<String>(sorted.size());

        for(int i = 0; i < sorted.size(); i++)
            rstrings.add(sorted.get(i).getOwner() + "\r\n" + sorted.get(i).getRegion());

        return rstrings;
    }

    public ArrayList<String> getLayoutTitles(String name, String region)
    {
        // Same selection as getLayoutDisplayNames, but the sorted layouts are reduced to their
        // titles. Both lists come from the same query and sort, so the same index refers to the
        // same layout in each.
        String userId = SettingsManager.getUserId(context);
        List<String> unitStrings = new ArrayList<>();

        if (!region.equals(""))
        {
            unitStrings.add(region);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, region, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        List<AppSettings> sites = queryHelper.findLayouts(layoutDao, userId, name, unitStrings);
        sites = sortLayouts(sites);
        ArrayList<String> rstrings = new ArrayList<String>(sites.size());

        for(int i = 0; i < sites.size(); i++)
            rstrings.add(sites.get(i).getTitle());

        return rstrings;
    }

    public void saveLayouts(ArrayList<AppSettings> layouts, boolean exists)
    {
        // Upserts each layout for the current user. Its description is overwritten with the user
        // id before the lookup, so the title and user id together form the key. No stored layout
        // is deleted here; deleteLayouts handles that.
        String userId = SettingsManager.getUserId(context);

        if (layouts != null && layouts.size() > 0)
        {
            for (int i = 0; i < layouts.size(); i++)
            {
                AppSettings layout = layouts.get(i);
                layout.setDescription(userId);
                long existingId = queryHelper.findLayoutId(layoutDao, layout.getTitle(), layout.getDescription());

                if (-1 == existingId)
                    layoutDao.insert(layout);
                else
                {
                    AppSettings layout2 = layoutDao.load(existingId);
                    // For an existing row, updateLayoutFields merges the incoming values into the
                    // loaded row, and the exists flag is passed through to it.
                    queryHelper.updateLayoutFields(layoutDao, layout, layout2, exists);
                }
            }
        }
    }

    public void saveSections(ArrayList<Property> sections)
    {
        // Upserts sections by title for the user, then prunes stale sections of every layout the
        // batch touched. keys collects the layout keys whose stored sections are checked for
        // removal.
        ArrayList<String> keys = new ArrayList<>();
        if (sections != null && sections.size() > 0)
        {
            for (int i = 0; i < sections.size(); i++)
            {
                Property section = sections.get(i);

                String userId = SettingsManager.getUserId(context);
                // The section's note is set to the user id before it is saved, which ties the row
                // to the current user.
                section.setNote(userId);
                long existingId = queryHelper.findSectionId(sectionDao, section.getTitle(), userId);

                // Coming in, ordinal holds the owning layout's key. When that layout is found
                // locally, ordinal is replaced by the layout's row id, which is what
                // isWorkOrderSection and saveLayoutItems later load. If no layout matches, the
                // incoming value is stored unchanged.
                String key = String.valueOf(section.getOrdinal());
                long layoutId = queryHelper.findLayoutId(layoutDao, key, userId);

                if (layoutId != -1)
                {
                    section.setOrdinal(layoutId);
                    AppSettings layout = layoutDao.load(layoutId);

                    if (layout != null)
                    {
                        if (!keys.contains(key))
                            keys.add(key);
                    }
                }

                if (-1 == existingId)
                    sectionDao.insert(section);
                else
                {
                    // The incoming object takes the stored row id, so update overwrites the
                    // existing row instead of creating a new one.
                    section.setRecordId(existingId);
                    sectionDao.update(section);
                }
            }

            for (String key : keys)
            {
                // getSections(key) returns only what findEnabledSections yields, sorted. Each
                // section found there that is not in the incoming list, judged by Property.equals,
                // is deleted.
                List<Property> existingSections = getSections(key);

                for(Property existingSection : existingSections)
                {
                    if (!sections.contains(existingSection))
                    {
                        // Delete the old section
                        sectionDao.delete(existingSection);
                    }
                }
            }
        }
    }

    public final List<AppSettings> sortLayouts(List<AppSettings> layouts)
    {
        // Copies, then sorts by owner ignoring case, the same way getLayouts does. A null owner
        // makes the comparator throw.
        List<AppSettings> sorted = new ArrayList<AppSettings>();

        for (AppSettings layout : layouts)
        {
            sorted.add(copyLayout(layout));
        }

        java.util.Collections.sort(sorted, new Comparator<AppSettings>()
        {
            @Override
            public int compare(AppSettings e1, AppSettings e2)
            {
                return e1.getOwner().compareToIgnoreCase(e2.getOwner());
            }
        });

        return sorted;
    }

    public AppSettings copyLayout(AppSettings layout)
    {
        // Copies field by field. Fields not set here, such as the locale read by
        // getDomainsForLayout and the flag read by hasLimsSupportLayout, keep their defaults in
        // the copy.
        AppSettings copy = new AppSettings();
        copy.setName(layout.getName());
        copy.setUnits(layout.getUnits());
        copy.setTimezone(layout.getTimezone());
        copy.setProjection(layout.getProjection());
        copy.setReadOnly(layout.isReadOnly());
        copy.setRegion(layout.getRegion());
        copy.setId(layout.getId());
        copy.setMode(layout.getMode());
        copy.setActive(layout.isActive());
        copy.setVersion(layout.getVersion());
        copy.setTitle(layout.getTitle());
        copy.setOwner(layout.getOwner());
        copy.setRawSettings(layout.getRawSettings());
        copy.setDescription(layout.getDescription());
        return copy;
    }

    public LayoutFilter getLayoutFilterFor(long layoutId, String unit)
    {
        String userId = SettingsManager.getUserId(context);
        List<LayoutFilter> layoutFilters = new ArrayList<>();
        // The unit string is looked up as a layout title and serves only as a gate. When no such
        // layout exists, no filters are queried and the method returns null.
        long orgunitId = queryHelper.findLayoutId(layoutDao, unit, userId);

        if (orgunitId != -1)
            layoutFilters = queryHelper.findEnabledLayoutFiltersById(layoutFilterDao, layoutId, unit);

        if (layoutFilters.size() > 0)
        {
            // Only the first enabled filter is returned; the query decides the order.
            return layoutFilters.get(0);
        }
        else
        {
            return null;
        }
    }

    public void saveLayoutItemsForOrg(ArrayList<Profile> printLayoutItems, List<String> keys)
    {
        // Upserts print layouts by title for the user. The caller's keys list is appended to and
        // then used to prune print layouts of those layouts that are absent from the batch.
        if (printLayoutItems != null && printLayoutItems.size() > 0)
        {
            for (int i = 0; i < printLayoutItems.size(); i++)
            {
                Profile printLayoutItem = printLayoutItems.get(i);

                String userId = SettingsManager.getUserId(context);
                long existingIdForOrg = queryHelper.findPrintLayoutIdById(printLayoutDao, printLayoutItem.getTitle(), userId);

                // The item's code names its layout. Only codes that resolve to a local layout are
                // added to keys and so take part in pruning.
                String key = String.valueOf(printLayoutItem.getCode());
                long layoutId = queryHelper.findLayoutId(layoutDao, key, userId);

                if (layoutId != -1)
                {
                    if (!keys.contains(key))
                        keys.add(key);
                }

                if (-1 == existingIdForOrg)
                    printLayoutDao.insert(printLayoutItem);
                else
                {
                    // Takes the stored row id so update replaces that row.
                    printLayoutItem.setRecordId(existingIdForOrg);
                    printLayoutDao.update(printLayoutItem);
                }
            }
        }

        for (String key : keys)
        {
            // Called with type "all", which reaches the unfiltered branch of getPrintLayouts
            // unless a resource string equals it. Each stale print layout is removed together with
            // its items through deletePrintLayout.
            List<Profile> existingLayoutItems = getPrintLayouts(key, "all");

            for(Profile existingLayoutItem : existingLayoutItems)
            {
                if (!printLayoutItems.contains(existingLayoutItem))
                {
                    deletePrintLayout(existingLayoutItem);
                }
            }
        }
    }

    public void savePrintLayoutItems(ArrayList<IconSetting> printLayoutItems)
    {
        // Upserts print layout items under their parent print layout, then prunes stale items of
        // each parent touched. An item whose kind does not resolve to a stored print layout is
        // skipped entirely.
        ArrayList<String> names = new ArrayList<>();

        if (printLayoutItems != null && printLayoutItems.size() > 0)
        {
            for (int i = 0; i < printLayoutItems.size(); i++)
            {
                IconSetting printLayoutItem = printLayoutItems.get(i);

                String userId = SettingsManager.getUserId(context);
                // The kind is turned into a string key used both for the parent lookup and as the
                // stored kind.
                String stringKind = String.valueOf(printLayoutItem.getKind());
                long printLayoutKindId = queryHelper.findPrintLayoutIdById(printLayoutDao, stringKind, userId);

                if (printLayoutKindId != -1)
                {
                    // An existing item is matched by its name within this parent.
                    long existingId = queryHelper.findPrintLayoutItemId(printLayoutItemDao, printLayoutItem.getName(), stringKind);

                    if (printLayoutKindId != -1)
                    {
                        if (!names.contains(stringKind))
                            names.add(stringKind);
                    }

                    printLayoutItem.setKind(stringKind);

                    if (-1 == existingId)
                        printLayoutItemDao.insert(printLayoutItem);
                    else
                    {
                        IconSetting oldPrintLayoutItem = printLayoutItemDao.load(existingId);
                        printLayoutItem.setRecordId(existingId);
                        printLayoutItemDao.update(printLayoutItem);

                        // If the item is no longer an image, delete its image attachment
                        if ((oldPrintLayoutItem.getSummary().equalsIgnoreCase("IMAGE"))
                                && (!printLayoutItem.getSummary().equalsIgnoreCase("IMAGE")))
                        {
                            // Delete the image for this printLayoutItem
                            Inspection attachment = getAttachment(oldPrintLayoutItem.getName());
                            deleteAttachment(attachment);
                        }
                    }
                }
            }

            for (String name : names)
            {
                // Items of each touched parent that are not in the batch, judged by
                // IconSetting.equals, are deleted together with any image attachment.
                List<IconSetting> existingPrintLayoutItems = getPrintLayoutItems(name);

                for (IconSetting existingPrintLayoutItem : existingPrintLayoutItems)
                {
                    if (!printLayoutItems.contains(existingPrintLayoutItem))
                    {
                        deletePrintLayoutItem(existingPrintLayoutItem);
                    }
                }
            }
        }
    }

    public void saveTicketSequences(List<Option> issuedSequences, boolean existing)
    {
        // Upserts issued ticket sequences. The label is overwritten with the user id, so the name
        // and user id together form the lookup key. No rows are removed.
        if (issuedSequences != null && issuedSequences.size() > 0)
        {
            for (int i = 0; i < issuedSequences.size(); i++)
            {
                Option ticketSequence = issuedSequences.get(i);

                String userId = SettingsManager.getUserId(context);
                ticketSequence.setLabel(userId);

                long existingId = queryHelper.findTicketSequenceId(ticketSequenceIssuedDao, ticketSequence.getName(), ticketSequence.getLabel());

                if (-1 == existingId)
                    ticketSequenceIssuedDao.insert(ticketSequence);
                else
                {
                    Option oldTicketSequence = ticketSequenceIssuedDao.load(existingId);
                    // An existing row is merged through updateTicketSequenceFields instead of
                    // being overwritten wholesale.
                    queryHelper.updateTicketSequenceFields(ticketSequenceIssuedDao, ticketSequence, oldTicketSequence);
                }
            }
        }
    }

    public List<Option> getTicketSequences()
    {
        String userId = SettingsManager.getUserId(context);
        // Detaches the entities this DAO has cached before querying, so the list is built from the
        // current rows and not from instances a caller may have changed in memory.
        ticketSequenceIssuedDao.detachAll();
        return queryHelper.findTicketSequencesByUser(ticketSequenceIssuedDao, userId);
    }

    public List<Option> getTicketSequences(String userId)
    {
        // Same as the overload above, but for an explicit user id instead of the current one.
        ticketSequenceIssuedDao.detachAll();
        return queryHelper.findTicketSequencesByUser(ticketSequenceIssuedDao, userId);
    }

    public void updateTicketSequences(List<Option> issuedSequences)
    {
        // Updates the given rows in one transaction; each row must already exist.
        ticketSequenceIssuedDao.updateInTx(issuedSequences);
    }

    public List<Property> getSections(String layoutName)
    {
        // Defaults to the enabled-sections query.
        return getSections(layoutName, false);
    }

    public List<Property> getSections(String layoutName, boolean ascending)
    {
        // The flag chooses the query: true uses findSectionsByLayout, false uses
        // findEnabledSections. Both results are then sorted by caption read as an integer, so
        // captions "10" and "2" come out as 2 then 10. A non-numeric caption throws
        // NumberFormatException. An unknown layout gives an empty list.
        String userId = SettingsManager.getUserId(context);
        long layoutId = queryHelper.findLayoutId(layoutDao, layoutName, userId);
        List<Property> sections = new ArrayList<Property>();

        if (layoutId != -1)
        {
            if (ascending)
                sections = queryHelper.findSectionsByLayout(sectionDao, layoutId);
            else
                sections = queryHelper.findEnabledSections(sectionDao, layoutId);

            java.util.Collections.sort(sections, new Comparator<Property>()
            {
                @Override
                public int compare(Property element1, Property element2)
                {
                    return Integer.valueOf(element1.getCaption()).compareTo(Integer.valueOf(element2.getCaption()));
                }
            });
        }

        return sections;
    }

    public List<Property> getSectionsForLayouts(List<AppSettings> layouts)
    {
        // Uses each layout's row id directly. Sections are sorted by numeric caption within each
        // layout and appended in layout order, so the result is not sorted as a whole.
        List<Property> sections = new ArrayList<Property>();

        for (AppSettings layout : layouts)
        {
            List<Property> layoutSections = queryHelper.findEnabledSections(sectionDao, layout.getId());

            java.util.Collections.sort(layoutSections, new Comparator<Property>()
            {
                @Override
                public int compare(Property element1, Property element2)
                {
                    return Integer.valueOf(element1.getCaption()).compareTo(Integer.valueOf(element2.getCaption()));
                }
            });

            sections.addAll(layoutSections);
        }

        return sections;
    }

    public Property getSectionByName(String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        // Resolves the section by its title for the current user and loads it by row id. The local
        // is named layoutId but holds a section id.
        long layoutId = queryHelper.findSectionId(sectionDao, layoutName, userId);

        if (layoutId != -1)
            return sectionDao.load(layoutId);
        else
            return null;
    }

    public AttributeDefinition getLayoutItem(String sectionName, String itemName)
    {
        // The section must exist: a null section from getSectionByName throws here. The first item
        // with the given name in that section is returned.
        Property section = getSectionByName(sectionName);
        List<AttributeDefinition> layoutItems = queryHelper.findLayoutItemsByName(layoutItemDao, itemName, section.getRecordId());

        if (layoutItems != null && layoutItems.size() > 0)
            return layoutItems.get(0);
        else
            return null;
    }

    public AttributeDefinition getLayoutItemInSection(String itemName, long sectionId)
    {
        // Same as getLayoutItem but with a known section row id, which saves the title lookup.
        List<AttributeDefinition> layoutItems = queryHelper.findLayoutItemsByName(layoutItemDao, itemName, sectionId);

        if (layoutItems != null && layoutItems.size() > 0)
            return layoutItems.get(0);
        else
            return null;
    }

    public AttributeDefinition getLayoutItemByName(String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        // findLayoutItemSectionId is scoped to the user's sections. There is no -1 check, so the
        // result is whatever load returns for that id. Callers throughout this class use the
        // result without a null check.
        long layoutId = queryHelper.findLayoutItemSectionId(layoutItemDao, sectionDao, layoutName, userId);
        return layoutItemDao.load(layoutId);
    }

    public AttributeDefinition getLayoutItemByDomainType(String layoutName)
    {
        // Returns the first layout item the domain-type query matches, or null.
        List<AttributeDefinition> layoutItems = queryHelper.findLayoutItemsByDomainType(layoutItemDao, layoutName);

        if (layoutItems != null && layoutItems.size() > 0)
            return layoutItems.get(0);
        else
            return null;
    }

    public String getSectionTitleForItem(String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        // Goes from item to section. After saveLayoutItems, an item's pageIndex holds its
        // section's row id, so loading that id yields the section whose title is returned.
        long layoutItemId = queryHelper.findLayoutItemSectionId(layoutItemDao, sectionDao, layoutName, userId);

        if (layoutItemId != -1)
        {
            AttributeDefinition layoutItem = layoutItemDao.load(layoutItemId);
            Property page = sectionDao.load(layoutItem.getPageIndex());
            return page.getTitle();
        }
        else
            return null;
    }

    public String getSectionTitleById(long pageIndex)
    {
        // pageIndex here is a section row id, the same value saveLayoutItems stores in an item's
        // pageIndex.
        Property page = sectionDao.load(pageIndex);

        if (page != null)
            return page.getTitle();
        else
            return null;
    }

    public String getSectionTitleByName(String sectionName, String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        // Scans every section of the layout and returns the title of the first whose category
        // matches, ignoring case. Null means no such layout or no matching section.
        long layoutId = queryHelper.findLayoutId(layoutDao, layoutName, userId);

        if (layoutId != -1)
        {
            for (Property section : queryHelper.findSectionsByLayout(sectionDao, layoutId))
            {
                if (section.getCategory().equalsIgnoreCase(sectionName))
                    return section.getTitle();
            }
        }

        return null;
    }

    public IconSetting getPrintLayoutItem(String name)
    {
        // Looks the item up by name alone, without a user or parent filter.
        long itemId = queryHelper.findPrintLayoutItemIdByItem(printLayoutItemDao, name);

        if (itemId == -1)
            return null;
        else
            return printLayoutItemDao.load(itemId);
    }

    public String getLayoutOwnerByTitle(String title)
    {
        // Scans all of the user's layouts, since an empty region and unit match widely in
        // findLayouts. Returns the owner of the first layout whose title equals the argument, or
        // "" when none does.
        String owner = "";
        List<AppSettings> layouts = getLayouts("", "");

        for (int i = 0; i < layouts.size(); i++)
        {
            if ((layouts.get(i).getTitle() != null) && (layouts.get(i).getTitle().equals(title)))
            {
                owner = layouts.get(i).getOwner();
                break;
            }
        }

        return owner;
    }

    public String getDataSetIdByName(String owner)
    {
        // Scans in the opposite direction from getLayoutOwnerByTitle: returns the title of the
        // first layout with this owner, or "". getDataSetsByOwner uses that title as the layout
        // key for data sets.
        String title = "";
        List<AppSettings> layouts = getLayouts("", "");

        for (int i = 0; i < layouts.size(); i++)
        {
            if ((layouts.get(i).getOwner() != null) && (layouts.get(i).getOwner().equals(owner)))
            {
                title = layouts.get(i).getTitle();
                break;
            }
        }

        return title;
    }

    public String getLayoutNameById(long datasetId) {
        
        // Loads by row id without user scoping. Null means no such row.
        AppSettings layout = layoutDao.load(datasetId);
        if (layout != null) {
            return layout.getTitle();
        }else {
            return null;
        }
    }

    public Boolean hasDataSetWithName(String name)
    {
        // An exact, case-sensitive title match against the user's layouts. A layout with a null
        // title makes equals throw.
        List<AppSettings> layouts = getLayouts("", "");

        for (AppSettings layout : layouts)
        {
            if (layout.getTitle().equals(name))
                return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Check if a layout has a visible section that has a map control
     */
    public boolean hasMapControl(String layoutName)
    {
        // A section counts as visible unless its detail is "R" or "H", ignoring case, so a null
        // detail counts as visible. The first visible section holding a MapControl item ends the
        // scan with true.
        List<Property> sections = getSections(layoutName);

        for (Property section : sections)
        {
            List<AttributeDefinition> items = getLayoutItems(section.getTitle());

            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).getType().equalsIgnoreCase("MapControl"))
                {
                    if ((section.getDetail() == null) || ((!section.getDetail().equalsIgnoreCase("R")) && (!section.getDetail().equalsIgnoreCase("H"))))
                        return true;
                }
            }
        }

        return false;
    }

    public ArrayList<Property> getMapSections(String layoutName)
    {
        // Unlike hasMapControl, this ignores section visibility. The inner break adds each section
        // at most once, even when it holds several MapControl items.
        ArrayList<Property> mapSections = new ArrayList<>();

        for (Property section : getSections(layoutName))
        {
            List<AttributeDefinition> items = getLayoutItems(section.getTitle());

            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).getType().equalsIgnoreCase("MapControl"))
                {
                    mapSections.add(section);
                    break;
                }
            }
        }

        return mapSections;
    }

    /**
     * Check if a layout has no layout items
     */
    public boolean isLayoutEmpty(String layoutName)
    {
        // A null, empty or unknown layout name counts as empty, so this returns true in those
        // cases too. Which item types are left out of the count is decided by
        // findLayoutItemsExcludingTypes.
        if ((layoutName != null) && (!layoutName.equals("")))
        {
            String userId = SettingsManager.getUserId(context);
            long layoutId = queryHelper.findLayoutId(layoutDao, layoutName, userId);

            if (layoutId != -1)
            {
                List<AttributeDefinition> items = queryHelper.findLayoutItemsExcludingTypes(layoutItemDao, layoutId);

                if ((items != null) && (items.size() > 0))
                {
                    return false;
                }
            }
       }

        return true;
    }

    public boolean isFileItem(String layoutName)
    {
        // Sketch, QRCode, File and Signature items count as file items. The comparison is
        // case-sensitive, and an unknown name returns false.
        AttributeDefinition layoutItem = getLayoutItemByName(layoutName);

        if (((layoutItem != null) && (layoutItem.getType().equals("Sketch")))
                || ((layoutItem != null) && (layoutItem.getType().equals("QRCode")))
                || ((layoutItem != null) && (layoutItem.getType().equals("File")))
                || ((layoutItem != null) && (layoutItem.getType().equals("Signature"))))
            return true;

        return false;
    }

    public boolean isWorkOrderSection(String groupName)
    {
        // The section's ordinal holds its layout's row id, as stored by saveSections. The section
        // belongs to the work-order layout when that layout's title equals the
        // WORK_ORDER_LAYOUT_ID resource.
        Property group = getSectionByName(groupName);

        if (group == null)
            return false;

        AppSettings layoutSettings = layoutDao.load(group.getOrdinal());

        if ((layoutSettings != null) && (layoutSettings.getTitle().equals(getWorkOrderLayoutId())))
            return true;
        else
            return false;
    }

    public void deleteMobileBasemaps(ArrayList<Assignment> mapLayers)
    {
        // The note holds a local file path. Files are deleted first, and a failed delete is only
        // logged, so every given row is still removed in one transaction at the end.
        if ((mapLayers != null) && (mapLayers.size() > 0))
        {
            for (Assignment mapLayer : mapLayers)
            {
                if ((mapLayer.getNote() != null) &&
                        (!mapLayer.getNote().equals("")))
                {
                    File file = new File(mapLayer.getNote());
                    if (file.exists())
                    {
                        if (!file.delete())
                            Log.e("UFContentProvider", "Could not delete '" + mapLayer.getCode() + ": " + mapLayer.getNote() + "'");
                        else
                            Log.e("UFContentProvider", "Deleted '" + mapLayer.getCode() + ": " + mapLayer.getNote() + "'");
                    }
                }
            }

            mobileBasemapDao.deleteInTx(mapLayers);
        }
    }

    public List<String> getLayoutItemNamesByType(String layoutName, String sectionName)
    {
        // Get the section Id using the sectionName
        String userId = SettingsManager.getUserId(context);
        // Returns null both when the section is unknown and when the query returns null, so
        // callers must treat null as no names rather than expect an empty list.
        long sectionId = queryHelper.findSectionId(sectionDao, sectionName, userId);

        if (sectionId != -1)
        {
            List<AttributeDefinition> layoutItems = queryHelper.findLayoutItemsByType(layoutItemDao, layoutName, sectionId);
            List<String> layoutItemNames = new ArrayList<>();

            if (layoutItems != null)
            {
                for (AttributeDefinition item : layoutItems)
                {
                    layoutItemNames.add(item.getName());
                }

                return layoutItemNames;
            }
            else
                return null;
        }
        else
            return null;
    }

    public List<AttributeDefinition> getLayoutItems(String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        // Resolves the section by title, then sorts its items by tooltip read as an integer, so a
        // non-numeric tooltip throws. An unknown section returns null, not an empty list, and the
        // callers in this class that loop over the result assume the section exists.
        long layoutId = queryHelper.findSectionId(sectionDao, layoutName, userId);
        List<AttributeDefinition> layoutItems = null;

        if (layoutId != -1)
        {
            layoutItems = queryHelper.findLayoutItemsBySection(layoutItemDao, layoutId);

            java.util.Collections.sort(layoutItems, new Comparator<AttributeDefinition>()
            {
                @Override
                public int compare(AttributeDefinition element1, AttributeDefinition element2)
                {
                    return Integer.valueOf(element1.getTooltip()).compareTo(Integer.valueOf(element2.getTooltip()));
                }
            });
        }

        return layoutItems;
    }

    public List<IconSetting> getPrintLayoutItems(String layoutName)
    {
        List<IconSetting> printLayoutIcons = null;
        String userId = SettingsManager.getUserId(context);
        // Items are returned only when the print layout exists for the user; otherwise the result
        // is null. They are sorted by path read as an integer.
        long printLayoutId = queryHelper.findPrintLayoutIdById(printLayoutDao, layoutName, userId);

        if (printLayoutId != -1)
        {
            printLayoutIcons = queryHelper.findPrintLayoutItems(printLayoutItemDao, layoutName);

            java.util.Collections.sort(printLayoutIcons, new Comparator<IconSetting>()
            {
                @Override
                public int compare(IconSetting element1, IconSetting element2)
                {
                    return Integer.valueOf(element1.getPath()).compareTo(Integer.valueOf(element2.getPath()));
                }
            });
        }

        return printLayoutIcons;
    }

    public List<Profile> getPrintLayouts(String layoutName, String layoutType)
    {
        String userId = SettingsManager.getUserId(context);
        long layoutId = queryHelper.findLayoutId(layoutDao, layoutName, userId);
        // The query keys on the layout name and runs only when the layout exists for the user.
        List<Profile> printLayoutItems = new ArrayList<Profile>();

        if (layoutId != -1)
            printLayoutItems = queryHelper.findEnabledPrintLayouts(printLayoutDao, layoutName);

        List<Profile> finalLayout = new ArrayList<Profile>();

        // The notes field works as a flag. The editor type keeps print layouts whose notes are not
        // "true"; tabular and map keep those whose notes are "true"; any other type keeps them
        // all. A null notes value throws in the first two branches.
        if (layoutType.equalsIgnoreCase(context.getString(R.string.editor)))
        {
            for (Profile printLayoutItem : printLayoutItems)
            {
                if (!printLayoutItem.getNotes().equalsIgnoreCase("true"))
                    finalLayout.add(printLayoutItem);
            }
        }
        else if ((layoutType.equalsIgnoreCase("tabular")) || (layoutType.equalsIgnoreCase(context.getString(R.string.map))))
        {
            for (Profile printLayoutItem : printLayoutItems)
            {
                if (printLayoutItem.getNotes().equalsIgnoreCase("true"))
                    finalLayout.add(printLayoutItem);
            }
        }
        else
            finalLayout = printLayoutItems;

        return finalLayout;
    }

    public void deletePrintLayout(Profile printLayout)
    {
        // Children first: each item is deleted, together with any image attachment, before the
        // print layout row. getPrintLayoutItems returns null for an unknown title, so the print
        // layout must still be resolvable at this point.
        for (IconSetting printLayoutItem : getPrintLayoutItems(printLayout.getTitle()))
        {
            deletePrintLayoutItem(printLayoutItem);
        }

        printLayoutDao.delete(printLayout);
    }

    public void deletePrintLayoutItem(IconSetting printLayoutItem)
    {
        // Delete any images associated with this image setting
        if (printLayoutItem.getSummary().equalsIgnoreCase("IMAGE"))
        {
            // Delete the image for this printLayoutItem
            Inspection attachment = getAttachment(printLayoutItem.getName());
            deleteAttachment(attachment);
        }

        printLayoutItemDao.delete(printLayoutItem);
    }

    public void updateCreatedBy(String createdBy, String recordId)
    {
        // The record is found by its record id for the current user. An unknown id changes
        // nothing.
        DataSet ds = getDataSetByRef(recordId);

        if (ds != null)
        {
            ds.setCreatedBy(createdBy);
            dataSetDao.update(ds);
        }
    }

    public void clearCaches()
    {
        // Clears every DAO's cached entities in the session, so the next loads read fresh rows.
        daoSession.clearCaches();
    }

    public void updateUserPassword(String oldName, String newName)
    {
        // The new value goes into the user's code field, the same field saveUsers fills from
        // SettingsManager.getPassword. An unknown user name changes nothing.
        Setting existingUser = getUserByName(oldName);

        if (existingUser == null)
            return;

        existingUser.setCode(newName);
        userDao.update(existingUser);
    }

    public void deleteLayouts(ArrayList<AppSettings> layouts)
    {
        // Soft delete: for each layout found by title and user, the stored row's mode is set to
        // "false" and updateLayoutFields runs with exists=false. No layout rows are removed.
        if ((layouts != null) && (layouts.size() > 0))
        {
            for (int i = 0; i < layouts.size(); i++)
            {
                AppSettings layout = layouts.get(i);
                layout.setDescription(SettingsManager.getUserId(context));
                long existingId = queryHelper.findLayoutId(layoutDao, layout.getTitle(), layout.getDescription());

                if (-1 != existingId)
                {
                    AppSettings origLayout = layoutDao.load(existingId);
                    origLayout.setMode("false");
                    queryHelper.updateLayoutFields(layoutDao, layout, origLayout, false);
                }
            }
        }
    }

    public void deleteImports(ArrayList<Feature2> imports)
    {
        // Removes the given import types in one transaction. Nothing else references them here.
        if (imports != null && imports.size() > 0)
        {
            importTypeDao.deleteInTx(imports);
        }
    }

    public void deleteTicketSequences(ArrayList<Option> issuedSequences)
    {
        // A null list returns at once, and an empty list skips the transaction.
        if (issuedSequences == null)
        {
            return;
        }
        
        if (issuedSequences.size() > 0)
        {
            ticketSequenceIssuedDao.deleteInTx(issuedSequences);
        }
    }

    public void saveOrgUnits(ArrayList<Reference> orgUnits)
    {
        // Replaces the user's whole org-unit set: every stored unit of this user is deleted, then
        // each incoming unit is inserted with extra set to the user id.
        String userId = SettingsManager.getUserId(context);
        List<Reference> oldUnits = queryHelper.findOrgUnitsByUser(orgUnitDao, userId);

        for(Reference oldUnit : oldUnits)
        {
            orgUnitDao.delete(oldUnit);
        }

        for(Reference orgUnit : orgUnits)
        {
            orgUnit.setExtra(userId);
            orgUnitDao.insert(orgUnit);
        }
    }

    public void deleteOrgUnits()
    {
        // Unlike saveOrgUnits, this clears the org units of every user.
        orgUnitDao.deleteAll();
    }

    public Reference getOrgUnit(String name)
    {
        String userId = SettingsManager.getUserId(context);
        // Unit strings in the layout, application and basemap queries are expanded through this
        // same lookup.
        return queryHelper.findOrgUnit(orgUnitDao, name, userId);
    }

    public Boolean hasOrgUnit(String name)
    {
        String userId = SettingsManager.getUserId(context);

        for (Reference orgUnit : queryHelper.findOrgUnitsByUser(orgUnitDao, userId))
        {
            // An exact, case-sensitive name comparison over the user's units.
            if (orgUnit.getName().equals(name))
                return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public ArrayList<String> getOrgUnitNames()
    {
        String userId = SettingsManager.getUserId(context);
        List<Reference> orgUnits = queryHelper.findOrgUnitsByUser(orgUnitDao, userId);
        // Removes duplicate names while keeping the order of the first occurrence.
        ArrayList<String> names = new ArrayList<>();

        for (Reference orgUnit : orgUnits)
        {
            if (!names.contains(orgUnit.getName()))
                names.add(orgUnit.getName());
        }

        return names;
    }

    public ArrayList<String> getOrgUnitDisplayNames()
    {
        String userId = SettingsManager.getUserId(context);
        List<Reference> orgUnits = queryHelper.findOrgUnitsByUser(orgUnitDao, userId);
        ArrayList<String> names = new ArrayList<>();

        // Duplicates are judged by name but the value is what gets returned. For example, units
        // (A,"Alpha"), (A,"Alt"), (B,"Beta") yield ["Alpha","Beta"]. The indexes line up with
        // getOrgUnitNames for the same rows.
        ArrayList<String> seenNames = new ArrayList<>();

        for (Reference orgUnit : orgUnits)
        {
            if (!seenNames.contains(orgUnit.getName()))
            {
                seenNames.add(orgUnit.getName());
                names.add(orgUnit.getValue());
            }
        }

        return names;
    }

    public void updateDataSetItems(ArrayList<DataSetItem> dsItems)
    {
        // Batch update in one transaction; each item must already exist.
        dataSetItemDao.updateInTx(dsItems);
    }

    /************************* Sync data  Methods ************************/

    public void updateFilters(ArrayList<AppSettings> layouts)
    {
        // Brings each layout's saved filter settings in line with the current layout and presets,
        // then writes them back through SettingsManager. Layouts with no saved filters are
        // skipped.
        if (layouts == null || layouts.size() <= 0)
            return;

        for (AppSettings layout : layouts)
        {
            HashMap filters = SettingsManager.getFilters(context, layout.getTitle());

            if (filters != null)
            {
                // A preset that no longer exists becomes custom; otherwise its filter items replace the stored values
                String preset = (String) filters.get(context.getString(R.string.filter_preset));

                if ((preset != null) && (!preset.equals(context.getString(R.string.custom))))
                {
                    // The preset is stored as a layout filter row id in string form; a non-numeric
                    // value makes parseLong throw. If that row is gone, the value is moved under
                    // the custom key and the preset key is removed.
                    LayoutFilter filter = layoutFilterDao.load(Long.parseLong(preset));

                    if (filter == null)
                    {
                        filters.put(context.getString(R.string.custom), filters.get(context.getString(R.string.filter_preset)));
                        filters.remove(context.getString(R.string.filter_preset));
                    }
                    else
                    {
                        // When the preset still exists, its filter items overwrite the stored
                        // values. An item's path names the layout item, and its mime type carries
                        // the value.
                        List<Photo> filterItems = getFilterItems(Long.parseLong(preset));
                        List<String> filterNames = new ArrayList<>();

                        for (Photo filterItem : filterItems)
                        {
                            filterNames.add(filterItem.getPath());
                            // Every filter item's path must name an existing layout item, since
                            // its type is read without a null check.
                            AttributeDefinition attribute = getLayoutItemByName(filterItem.getPath());

                            String value;

                            // Date and DateTime filters store a range as "start,end", taken from
                            // the mime type and the checksum, with nulls turned into "". For
                            // example, start "a" with a null end becomes "a,".
                            if ((attribute.getType().equalsIgnoreCase("Date") || (attribute.getType().equalsIgnoreCase("DateTime"))))
                                value = (filterItem.getMimeType() == null ? "" : filterItem.getMimeType()) + "," + (filterItem.getChecksum() == null ? "" : filterItem.getChecksum());
                            else
                                value = filterItem.getMimeType();

                            filters.put(filterItem.getPath(), value);
                        }

                        // Now remove any value that is not part of the filter
                        Iterator<Map.Entry<String, String>> it = filters.entrySet().iterator();

                        while (it.hasNext())
                        {
                            Map.Entry<String,String> entry = it.next();

                            if (!entry.getKey().equals(context.getString(R.string.sort)))
                            {
                                if (!entry.getKey().equals(context.getString(R.string.record_status)))
                                {
                                    if (!entry.getKey().equals(context.getString(R.string.filter_preset)))
                                    {
                                        if (!filterNames.contains(entry.getKey()))
                                            it.remove();
                                    }
                                }
                            }
                        }
                    }
                }

                // Remove values for items that are no longer part of the layout
                List<Property> layoutSections = getSections(layout.getTitle());
                // Names of every item in every section of this layout, used to drop saved values
                // for items the layout no longer has.
                List<String> layoutItemNames = new ArrayList<String>();
                for (Property layoutSection : layoutSections)
                {
                    List<AttributeDefinition> layoutItems = getLayoutItems(layoutSection.getTitle());
                    for (AttributeDefinition layoutItem : layoutItems)
                    {
                        layoutItemNames.add(layoutItem.getName());
                    }
                }

                Iterator<Map.Entry<String, String>> it = filters.entrySet().iterator();

                while (it.hasNext())
                {
                    Map.Entry<String, String> entry = it.next();

                    if (!entry.getKey().equals(context.getString(R.string.record_status)))
                    {
                        if (!entry.getKey().equals(context.getString(R.string.filter_preset)))
                        {
                            if (entry.getKey().equals(context.getString(R.string.sort)))
                            {
                                // The sort value has the form "item,direction", so only the item
                                // part before the first comma is checked. For example, "dbh,asc"
                                // survives only while the layout still has an item named "dbh".
                                String sort = (String) filters.get(entry.getKey());
                                String[] sorts = sort.split(",");

                                if (!layoutItemNames.contains(sorts[0]))
                                {
                                    it.remove();
                                }
                            }
                            else if (!layoutItemNames.contains(entry.getKey()))
                            {
                                it.remove();
                            }
                        }
                    }
                }

                // The first of the layout's enabled filters marked as default becomes the preset,
                // replacing any preset chosen earlier in this method. When no filter is marked,
                // the preset key is left as processed above.
                String defaultPreset = "";
                List<LayoutFilter> layoutFilters = getLayoutFilters(layout.getTitle());

                if (layoutFilters != null)
                {
                    for (LayoutFilter layoutFilter : layoutFilters)
                    {
                        if (layoutFilter.getIsDefault() != null && layoutFilter.getIsDefault().equalsIgnoreCase("true"))
                        {
                            defaultPreset = String.valueOf(layoutFilter.getId());
                            break;
                        }
                    }
                }

                if (!(defaultPreset == null) && !defaultPreset.equals(""))
                {
                    filters.put(context.getString(R.string.filter_preset), defaultPreset);
                }

                // Written back under the layout's title. The last argument is null.
                SettingsManager.saveFilters(context, layout.getTitle(), filters, null);
            }
        }
    }

    public void refreshDataSets(ArrayList<AppSettings> layouts)
    {
        // Recomputes display text, completeness and sync status for every stored record of each
        // given layout.
        if ((layouts != null) && (layouts.size() > 0))
        {
            for (AppSettings layout : layouts)
            {
                List<String> records = getRecordIdsForLayout(layout.getTitle());

                for (String name : records)
                {
                    DataSet ds = getDataSetByRef(name);

                    if (ds != null)
                    {
                        // updatedBy holds the record's display name across this class; the name is
                        // rebuilt from the layout's display items.
                        ds.setUpdatedBy(Utils.buildRecordDisplayText(context, layout.getTitle(), name));
                        boolean isEditable = Utils.isRecordComplete(context, ds, false);
                        ds.setEditable(isEditable);
                        // sortOrder holds the sync status. An incomplete record is marked
                        // incomplete. A complete record with rank 1 counts as uploaded; any other
                        // rank means it is waiting to be uploaded. For example, a complete record
                        // with rank 0 gets SYNC_STATUS_TO_BE_UPLOADED.
                        if (!isEditable)
                            ds.setSortOrder(getSyncStatusIncomplete());
                        else
                        {
                            Integer rank = ds.getRank();
                            if (rank != null && rank.intValue() == 1)
                                ds.setSortOrder(getSyncStatusUploadCompleted());
                            else
                                ds.setSortOrder(getSyncStatusToBeUploaded());
                        }
                        dataSetDao.update(ds);
                    }
                }
            }
        }
    }

    public void saveDefaultValues(ArrayList<Note> defaultValues)
    {
        // Upserts default values for the current user. The author is overwritten with the user id,
        // so timestamp, body and user id together form the lookup key.
        if (defaultValues != null)
        {
            if (defaultValues.size() > 0)
            {
                for (int i = 0; i < defaultValues.size(); i++)
                {
                    Note defaultValue = defaultValues.get(i);
                    defaultValue.setAuthor(SettingsManager.getUserId(context));
                    long existingId = queryHelper.findDefaultValueId(defaultValueDao, defaultValue.getTimestamp(), defaultValue.getBody(), defaultValue.getAuthor());

                    if (-1 == existingId)
                        defaultValueDao.insert(defaultValue);
                    else
                    {
                        Note oldDefaultValue = defaultValueDao.load(existingId);
                        queryHelper.updateDefaultValueFields(defaultValueDao, defaultValue, oldDefaultValue);
                    }
                }
            }
        }
    }

    public List<Note> getDefaultValues(String layoutName, ArrayList<String> names)
    {
        String userId = SettingsManager.getUserId(context);
        // The query receives the layout name, the user id and the list of item names.
        return queryHelper.findDefaultValues(defaultValueDao, layoutName, userId, names);
    }

    public void saveUsers(ArrayList<Setting> users)
    {
        // Keeps the stored password on the current user's row. With no user id saved yet, the row
        // whose value equals the saved user name, ignoring case, receives it; otherwise the row
        // whose key equals the user id does. Every other row is stored as received.
        for (Setting user : users)
        {
            if ("".equals(SettingsManager.getUserId(context)))
            {
                if (user.getValue().equalsIgnoreCase(SettingsManager.getUserName(context)))
                {
                    user.setCode(SettingsManager.getPassword(context));
                }
            }
            else if (user.getKey().equals(SettingsManager.getUserId(context)))
            {
                user.setCode(SettingsManager.getPassword(context));
            }

            // Users are keyed by their string key, so loading by key decides between insert and
            // update.
            Setting existingUser = userDao.load(user.getKey());

            if (existingUser == null)
            {
                userDao.insertInTx(user);
            }
            else
                userDao.update(user);
        }
    }

    public void saveApplications(ArrayList<Site> locations)
    {
        // Delete all existing ones first
        String userId = SettingsManager.getUserId(context);
        List<Site> oldLocations = queryHelper.findApplications(applicationDao, userId);

        for (Site oldLocation : oldLocations)
        {
            applicationDao.delete(oldLocation);
        }

        // Add all new ones
        if (locations != null && locations.size() > 0)
        {
            for (int i = 0; i < locations.size(); i++)
            {
                Site location = locations.get(i);
                location.setStatus(userId);
                applicationDao.insert(location);
            }
        }
    }

    public Site getApplicationByName(String name)
    {
        String userId = SettingsManager.getUserId(context);
        // Resolves by name for the user, returning null when not found.
        long locationId = queryHelper.findApplicationId(applicationDao, name, userId);

        if (locationId != -1)
            return applicationDao.load(locationId);
        else
            return null;
    }

    public Boolean hasApplication(String applicationId)
    {
        String userId = SettingsManager.getUserId(context);

        // A case-sensitive name comparison over the user's applications.
        for (Site application : queryHelper.findApplications(applicationDao, userId))
        {
            if (application.getName().equals(applicationId))
                return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public ArrayList<String> getApplicationIds(String unit)
    {
        // Expands the unit the same way getLayouts does. An application is listed only when at
        // least one layout in those units has a name equal to the application's name. This runs
        // one layout query per application.
        String userId = SettingsManager.getUserId(context);
        List<String> unitStrings = new ArrayList<>();

        if (!unit.equals(""))
        {
            unitStrings.add(unit);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, unit, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        List<Site> applications = queryHelper.findApplications(applicationDao, userId);
        ArrayList<String> ids = new ArrayList<>();

        for (Site application : applications)
        {
            for (AppSettings layout : queryHelper.findLayouts(layoutDao, userId, application.getName(), unitStrings))
            {
                if (layout.getName().equals(application.getName()) && !ids.contains(application.getName()))
                {
                    ids.add(application.getName());
                    break;
                }
            }
        }

        return ids;
    }

    public ArrayList<String> getApplicationDisplayNames(String unit)
    {
        // Same selection as getApplicationIds, but each entry is the code and the description
        // joined by CRLF, for example "APP1\r\nStreet trees".
        String userId = SettingsManager.getUserId(context);
        List<String> unitStrings = new ArrayList<>();

        if (!unit.equals(""))
        {
            unitStrings.add(unit);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, unit, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        List<Site> applications = queryHelper.findApplications(applicationDao, userId);
        ArrayList<String> names = new ArrayList<>();

        for (Site application : applications)
        {
            for (AppSettings layout : queryHelper.findLayouts(layoutDao, userId, application.getName(), unitStrings))
            {
                if (layout.getName().equals(application.getName()) && !names.contains(application.getName()))
                {
                    names.add(application.getCode() + "\r\n" + application.getDescription());
                    break;
                }
            }
        }

        return names;
    }

    public List<Feature2> getImportTypes(String unit, String name)
    {
        // Same org-unit expansion as getLayouts. Import types are filtered by user, name and the
        // expanded unit strings.
        String userId = SettingsManager.getUserId(context);
        ArrayList<String> unitStrings = new ArrayList<>();

        if (!unit.equals(""))
        {
            unitStrings.add(unit);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, unit, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!unitStrings.contains(orgUnit.getKind()))
                    unitStrings.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!unitStrings.contains(orgUnit.getName()))
                    unitStrings.add(orgUnit.getName());
            }
        }

        return queryHelper.findImportTypes(importTypeDao, userId, name, unitStrings);
    }

    public void saveImportTypes(ArrayList<Feature2> importTypes, boolean replace)
    {
        // Upserts import types by name for the user. The user id is stamped on each before the
        // lookup, and the replace flag is passed to updateImportTypeFields for existing rows. No
        // rows are removed.
        if (importTypes != null && importTypes.size() > 0)
        {
            for (int i = 0; i < importTypes.size(); i++)
            {
                Feature2 importType = importTypes.get(i);
                importType.setUserId(SettingsManager.getUserId(context));
                long existingId = queryHelper.findImportTypeId(importTypeDao, importType.getName(), importType.getUserId());

                if (-1 == existingId)
                    importTypeDao.insert(importType);
                else
                {
                    Feature2 oldImportType = importTypeDao.load(existingId);
                    queryHelper.updateImportTypeFields(importTypeDao, importType, oldImportType, replace);
                }
            }
        }
    }

    public Feature2 getImportType(String name)
    {
        String userId = SettingsManager.getUserId(context);
        // Resolves by name for the current user; -1 becomes null.
        long importTypeId = queryHelper.findImportTypeId(importTypeDao, name, userId);

        if (importTypeId != -1)
            return importTypeDao.load(importTypeId);
        else
            return null;
    }

    public void updateLayoutVersion(String owner, String version)
    {
        // The owner argument is used as the name passed to getLayoutByName. An unknown layout is
        // left unchanged.
        AppSettings existingLayout = getLayoutByName(owner);

        if (existingLayout != null)
        {
            existingLayout.setVersion(version);
            layoutDao.update(existingLayout);
        }
    }

    public void updateDisplayName(DataSet dataSet, DataSetItem item)
    {
        // An item whose subtitle is "true" is part of the record's display name, so changing it
        // rebuilds updatedBy from the record's tag and notes. Only the object changes here; the
        // caller saves it. The item's key must resolve to a layout item.
        AttributeDefinition layoutItem = getLayoutItemByName(item.getKey());

        if (layoutItem.getSubtitle().equalsIgnoreCase("true"))
            dataSet.setUpdatedBy(Utils.buildRecordDisplayText(context, dataSet.getTag(), dataSet.getNotes()));
    }

    public void clearMapItem(String attributeName)
    {
        // Finds the item holding this value and blanks it. It then blanks the MapControl item that
        // shares the same section and row position, and recomputes the record's state through
        // DataSetManager.
        DataSetItem selectedItem = queryHelper.findDataSetItemByValue(dataSetItemDao, attributeName);

        if (selectedItem != null)
        {
            AttributeDefinition layoutItem = getLayoutItemByName(selectedItem.getKey());
            long dataSetId = selectedItem.getDataSetId();
            DataSet ds = dataSetDao.load(dataSetId);

            if (ds != null)
            {
                selectedItem.setValue("");
                dataSetItemDao.update(selectedItem);

                // Reset the item in the map control
                for (DataSetItem item : ds.getItems())
                {
                    AttributeDefinition layoutItem2 = getLayoutItemByName(item.getKey());

                    // Item and map control are paired when their layout items share a pageIndex,
                    // which means the same section, and the data set items share a position, which
                    // means the same row of a repeating group.
                    if (layoutItem2.getPageIndex().equals(layoutItem.getPageIndex()))
                    {
                        if (layoutItem2.getType().equalsIgnoreCase("MapControl"))
                        {
                            if (item.getPosition().equals(selectedItem.getPosition()))
                            {
                                item.setValue("");
                                dataSetItemDao.update(item);
                                break;
                            }
                        }
                    }
                }

                new DataSetManager(context).updateDataSetState(ds, false);
            }
        }
    }

    public void updateMapItemGeometry(String itemValue, String geometry, Utils.GeometryType2 geometryType)
    {
        // Finds the map control paired with the item that holds this value, as clearMapItem does,
        // and writes the new geometry to it through updateItemLocation. Only the first match is
        // updated.
        DataSetItem selectedItem = queryHelper.findDataSetItemByValue(dataSetItemDao, itemValue);

        if (selectedItem != null)
        {
            AttributeDefinition layoutItem = getLayoutItemByName(selectedItem.getKey());
            long dataSetId = selectedItem.getDataSetId();
            DataSet ds = dataSetDao.load(dataSetId);

            if (ds != null)
            {
                // Update the map control item in the same row of the same section
                for (DataSetItem item : ds.getItems())
                {
                    AttributeDefinition layoutItem2 = getLayoutItemByName(item.getKey());

                    if (layoutItem2.getPageIndex().equals(layoutItem.getPageIndex())
                            && layoutItem2.getType().equalsIgnoreCase("MapControl")
                            && item.getPosition().equals(selectedItem.getPosition()))
                    {
                        updateItemLocation(item.getId(), geometry, geometryType);
                        return;
                    }
                }
            }
        }
    }

    public List<Inspection> getAllAttachments()
    {
        // Every attachment of every user, without any filter.
        return attachmentDao.loadAll();
    }

    public List<Setting> getUsers()
    {
        // findUserList and findAllUsers are separate queries; getUserById and getUserByName use
        // the latter.
        return queryHelper.findUserList(userDao);
    }

    public Setting getUserById(String userId)
    {
        // A linear scan matching the key while ignoring case. Returns null when no user matches.
        Iterator<Setting> users = queryHelper.findAllUsers(userDao).iterator();

        while (users.hasNext())
        {
            Setting user = users.next();

            if (user.getKey().equalsIgnoreCase(userId))
                return user;
        }

        return null;
    }

    public Setting getUserByName(String userName)
    {
        // A DOMAIN\name login drops everything before the first backslash. For example,
        // "CORP\jdoe" is matched as "jdoe", and "A\b\c" as "b". The name is then trimmed and
        // compared with each user's value, ignoring case.
        if (userName.contains("\\"))
        {
            String[] userNames = userName.split("\\\\", -1);
            userName = userNames[1];
        }

        Iterator<Setting> users = queryHelper.findAllUsers(userDao).iterator();

        while (users.hasNext())
        {
            Setting user = users.next();

            if (user.getValue().equalsIgnoreCase(userName.trim()))
                return user;
        }

        return null;
    }

    /************************************************
     ************************************************
     ****************** DataSet related methods *****
     ************************************************
     ************************************************
     */

    public List<DataSet> getDataSetsByOwner(String name)
    {
        // Goes from owner to layout title, then to the user's records of that layout, returned as
        // sorted copies whose unnamed records carry generated names.
        String userId = SettingsManager.getUserId(context);
        String layoutId = getDataSetIdByName(name);
        return sortDataSetsByName(queryHelper.findDataSetsByLayout(dataSetDao, layoutId, userId));
    }

    public List<DataSet> getUserRecords()
    {
        String userId = SettingsManager.getUserId(context);
        // All of the current user's records, unsorted.
        return queryHelper.findDataSetsByUser(dataSetDao, userId);
    }

    /**
     * The current user's records waiting to be sent to the server, or whose sending failed.
     */
    public List<DataSet> getPendingDataSets()
    {
        // findSyncableDataSets is not user-scoped, so records are kept only when their code, which
        // holds the creating user's id, equals the current user id.
        List<DataSet> pending = new ArrayList<>();
        for (DataSet ds : queryHelper.findSyncableDataSets(dataSetDao))
            if (SettingsManager.getUserId(context).equals(ds.getCode()))
                pending.add(ds);
        return pending;
    }

    /**
     * A logout turns the manager off, which closes the database; initAll opens it again.
     */
    public void setEnabled(boolean enabled)
    {
        // Only disabling acts, by closing the helper. Passing true does nothing, so initAll must
        // be called to reopen the database.
        if (!enabled)
            openHelper.close();
    }

    public List<Inspection> getAttachments(long dataSetId)
    {
        // Returns all attachments of the record, while getAttachmentsByDataSet returns only those
        // from findUnsyncedAttachments.
        return queryHelper.findAttachmentsByDataSetId(attachmentDao, dataSetId);
    }

    public List<Inspection> getAttachmentsByDataSet(long dataSetId)
    {
        return queryHelper.findUnsyncedAttachments(attachmentDao, dataSetId);
    }

    public DataSet getDataSetById(long id)
    {
        String userId = SettingsManager.getUserId(context);
        // Loads by row id without user scoping.
        return dataSetDao.load(id);
    }

    public DataSet getDataSetByRef(String id)
    {
        String userId = SettingsManager.getUserId(context);
        // The string id is the record id kept in the notes field, not the row id, and the lookup
        // is scoped to the current user.
        return queryHelper.findDataSetByUniqueId(dataSetDao, id, userId);
    }

    public String createDataSet(String tag, long dataSetId)
    {
        // Creates a new device-side record for the given layout tag, saves it, and returns its
        // generated record id.
        DataSet dataSet = new DataSet();
        final SimpleDateFormat dbDateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        dbDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatting and then parsing the current time in UTC limits the stored dates to the
        // precision of the resource format. If that format has no milliseconds, they are dropped.
        // On a parse failure the modified date is set to null and the created date is left unset.
        String sNow = dbDateFormat.format(new Date());

        try
        {
            dataSet.setModifiedDate(dbDateFormat.parse(sNow));
            dataSet.setCreatedDate(dbDateFormat.parse(sNow));
        }
        catch (ParseException e)
        {
            dataSet.setModifiedDate(null);
            e.printStackTrace();
        }

        // The starting state is device-new, incomplete for sync, rank 0, not visible, not locked
        // and not editable. The code holds the creator's user id, which getPendingDataSets and
        // getUserItemsByKey filter on.
        dataSet.setCreatedBy(getDataSetStatusDeviceNew());
        dataSet.setSortOrder(getSyncStatusIncomplete());
        dataSet.setRank(0);
        dataSet.setType(Utils.getDeviceModel(context));
        dataSet.setOwner(SettingsManager.getUserName(context));
        dataSet.setVisible(false);
        dataSet.setTag(tag);
        dataSet.setLocked(false);
        dataSet.setEditable(false);
        dataSet.setCode(SettingsManager.getUserId(context));
        // The generated id goes into notes, the field every getDataSetByRef lookup uses.
        String recordId = Utils.generateRecordId("");
        dataSet.setNotes(recordId);
        dataSet.setName(Integer.toString(-1));
        // No record has this new id yet, so saveDataSet inserts.
        saveDataSet(dataSet);

        // Move the items of the given data set to the new one
        if (dataSetId > 0)
        {
            // With a positive id, every item of that record is moved to the new one by rewriting
            // its data set id. The source record is kept, now without items. The new record is
            // found again by its id so its assigned row id can be used.
            long newDataSetId = getDataSetByRef(recordId).getId();

            for (DataSetItem dataSetItem : loadDataSetItems(dataSetId))
            {
                dataSetItem.setDataSetId(newDataSetId);
                dataSetItemDao.update(dataSetItem);
            }
        }
        return recordId;
    }

    public void saveDataSet(DataSet dataSet)
    {
        // Records are keyed by the record id in notes for the current user. A record with null
        // notes that matches nothing is not inserted, and no error is raised.
        DataSet existing = getDataSetByRef(dataSet.getNotes());

        if (existing == null)
        {
            if (dataSet.getNotes() != null)
                dataSetDao.insert(dataSet);
        }
        else
        {
            // An existing record is merged through updateDataSetFields instead of being replaced.
            queryHelper.updateDataSetFields(dataSetDao, dataSet, existing);
        }
    }

    public DataSet copyDataSet(DataSet dataSet)
    {
        // Copies field by field; rank and the item list are not among the copied fields.
        DataSet copy = new DataSet();
        copy.setId(dataSet.getId());
        copy.setName(dataSet.getName());
        copy.setModifiedDate(dataSet.getModifiedDate());
        copy.setCreatedBy(dataSet.getCreatedBy());
        copy.setUpdatedBy(dataSet.getUpdatedBy());
        copy.setType(dataSet.getType());
        copy.setVisible(dataSet.getVisible());
        copy.setCreatedDate(dataSet.getCreatedDate());
        copy.setTag(dataSet.getTag());
        copy.setSortOrder(dataSet.getSortOrder());
        copy.setNotes(dataSet.getNotes());
        copy.setCode(dataSet.getCode());
        copy.setLocked(dataSet.getLocked());
        copy.setOwner(dataSet.getOwner());
        copy.setArchived(dataSet.getArchived());
        copy.setEditable(dataSet.getEditable());
        return copy;
    }

    public DataSet getDataSetByKey(String valueKey)
    {
        // Get the dataset that the item belongs to
        DataSetItem item = queryHelper.findDataSetItemByValue(dataSetItemDao, valueKey);

        if (item != null)
        {
            long dataSetId = item.getDataSetId();
            DataSet dataSet = dataSetDao.load(dataSetId);

            if (dataSet != null)
                return dataSet;
        }

        return null;
    }

    public ArrayList<String> searchRecordIds(String tag, ArrayList<String> columns, HashMap<String, String> filterValues)
    {
        String userId = SettingsManager.getUserId(context);
        // Delegates the whole filtered search to the query helper, passing every DAO it may join
        // and the user id.
        return queryHelper.filterDataSetIdsByValues(dataSetDao, dataSetItemDao, layoutDao, sectionDao, layoutItemDao, domainDao, domainValueDao, tag, userId, columns,
                filterValues, context);
    }

    public ArrayList<String> searchRecordIds(String tag, String queryString)
    {
        String userId = SettingsManager.getUserId(context);
        // Searches the layout's records for the text, sorts them by the layout's saved sort
        // setting, and returns their record ids in that order.
        List<DataSet> dataSets = queryHelper.searchDataSets(dataSetDao, dataSetItemDao, layoutDao, sectionDao, layoutItemDao, domainDao, domainValueDao, tag, userId, queryString);
        sortDataSets(dataSets, tag);
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for (int i = 0; i < dataSets.size(); i++)
            rstrings.add(dataSets.get(i).getNotes());

        return rstrings;
    }

    public ArrayList<String> searchDataSetNames(String tag, String queryString)
    {
        String userId = SettingsManager.getUserId(context);
        // Same search and sort as the overload above, but returns display names. For the same
        // input, the indexes match searchRecordIds.
        List<DataSet> dataSets = queryHelper.searchDataSets(dataSetDao, dataSetItemDao, layoutDao, sectionDao, layoutItemDao, domainDao, domainValueDao, tag, userId, queryString);
        sortDataSets(dataSets, tag);
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for (int i = 0; i < dataSets.size(); i++)
            rstrings.add(dataSets.get(i).getUpdatedBy());

        return rstrings;
    }

    public ArrayList<String> getRecordIdsByItemValue(String tag, String units)
    {
        String userId = SettingsManager.getUserId(context);
        // Returns record ids in query order, without the saved sort.
        List<DataSet> dataSets = queryHelper.findDataSetsByItemValue(dataSetDao, userId, tag, units);
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for (int i = 0; i < dataSets.size(); i++)
            rstrings.add(dataSets.get(i).getNotes());

        return rstrings;
    }

    public ArrayList<String> getDataSetNamesForLayout(String tag)
    {
        String userId = SettingsManager.getUserId(context);
        // Sorted the same way as getRecordIdsForLayout, so the names here and the ids there line
        // up by index.
        List<DataSet> dataSets = queryHelper.findDataSetsByLayout(dataSetDao, tag, userId);
        sortDataSets(dataSets, tag);
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for (int i = 0; i < dataSets.size(); i++)
            rstrings.add(dataSets.get(i).getUpdatedBy());

        return rstrings;
    }

    public ArrayList<String> getRecordIdsForLayout(String tag)
    {
        String userId = SettingsManager.getUserId(context);
        // The sort also feeds refreshDataSets, which walks records in this order.
        List<DataSet> dataSets = queryHelper.findDataSetsByLayout(dataSetDao, tag, userId);
        sortDataSets(dataSets, tag);
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for (int i = 0; i < dataSets.size(); i++)
            rstrings.add(dataSets.get(i).getNotes());

        return rstrings;
    }

    public ArrayList<DataSet> getDataSetsMatching(String tag, ArrayList<String> columns, String controlName, String controlValue)
    {
        // columns is passed to getDataSetsForLayout as its record-id filter, so null means all
        // records and an empty list means none. Each record's items are then loaded one query at a
        // time.
        List<DataSet> dataSets = getDataSetsForLayout(tag, columns);
        FormController formController = new FormController(context, tag, null);
        FormulaEvaluator evaluator = new FormulaEvaluator(context, formController);
        ArrayList<DataSet> filteredDataSets = new ArrayList<DataSet>();

        for (DataSet dataSet : dataSets)
        {
            List<DataSetItem> items = loadDataSetItems(dataSet.getId());

            for (DataSetItem item : items)
            {
                if (item.getKey().equals(controlName))
                {
                    // The first item whose key equals controlName decides. The record is kept when
                    // the evaluator's condition holds for that item.
                    if (evaluator.checkCondition(item, controlValue))
                    {
                        filteredDataSets.add(dataSet);
                        break;
                    }
                }
            }
        }

        return filteredDataSets;
    }

    public ArrayList<DataSet> getDataSetsForLayout(String myTag, ArrayList<String> recordIds)
    {
        // Get the user name
        String userName = SettingsManager.getUserId(context);
        SyncManager2 syncManager = SyncManager2.getInstance(context);
        List<DataSet> datasets = queryHelper.findDataSetsForSync(dataSetDao, myTag, userName);
        ArrayList<DataSet> newDataSets = new ArrayList<>(datasets.size());

        for(DataSet ds : datasets)
        {
            // Record filter: null keeps every record, an empty list keeps none, and otherwise only
            // the listed record ids are kept.
            if ((recordIds != null) && ((recordIds.size() <= 0) || (!recordIds.contains(ds.getNotes()))))
                continue;

            // See if it is waiting for the zip file to be sent down from the server
            if (syncManager.isIgnored(ds.getNotes()))
                continue;

            newDataSets.add(ds);
        }

        // Sort the dataSets
        sortDataSets(newDataSets, myTag);
        // The sort runs in place on newDataSets, and a fresh list is returned.
        return new ArrayList<DataSet>(newDataSets);
    }

    public int getRecordsToSyncCount()
    {
        int recordsToSync = 0;
        // Only the basemap manager's count is included in this total.
        recordsToSync = recordsToSync + BasemapManager.getInstance(context).countRecords();
        return recordsToSync;
    }

    public boolean hasLayoutsAndDomains()
    {
        // Both lists must be non-empty. getDomains(false) counts the current user's domains.
        List<AppSettings> appSettings = getLayouts("", "");
        List<Picklist> domains = getDomains(false);
        return (appSettings.size() > 0) && (domains.size() > 0) ? true : false;
    }

    public void deleteLayoutData()
    {
        // Removes every one of the user's layouts with its records, items, attachment rows,
        // sections, layout items, and the user's domains and domain values. Attachment files on
        // disk are not deleted here.
        List<AppSettings> appSettings = getLayouts("", "");

        if (appSettings != null)
        {
            // Loop through all of the settings and delete all of the data that has the appsetting id
            for (AppSettings appSetting : appSettings)
            {
                // Get the records that was loaded with the specific layout
                List<DataSet> dataSets = getDataSetsByOwner(appSetting.getOwner());

                for (DataSet dataSet : dataSets)
                {
                    // Items are found by the record's id in notes, and attachments by its row id.
                    List<DataSetItem> items = getDataSetItemsByRecordId(dataSet.getNotes());
                    List<Inspection> mapAttachments = getAttachments(dataSet.getId());
                    dataSetItemDao.deleteInTx(items);
                    attachmentDao.deleteInTx(mapAttachments);
                }

                // Records go only after their items and attachments are gone.
                dataSetDao.deleteInTx(dataSets);

                // Get all of the sections
                List<Property> sections = getSections(appSetting.getTitle());

                for (Property section : sections)
                {
                    // Get all of the items for each section
                    List<AttributeDefinition> items = getLayoutItems(section.getTitle());

                    // Delete the items from the database
                    layoutItemDao.deleteInTx(items);
                }

                sectionDao.deleteInTx(sections);

                // The domains are the user's, not the layout's. They are all removed during the
                // first layout's pass, so later passes find fewer or none.
                List<Picklist> domains = getDomains(false);

                if (domains != null)
                {
                    for (Picklist domain : domains)
                    {
                        List<Attribute> domainValues = getDomainValues(domain.getName());
                        domainValueDao.deleteInTx(domainValues);
                    }

                    domainDao.deleteInTx(domains);
                }

                getSections(appSetting.getTitle());

                for (Property section : sections)
                {
                    // Get all of the items for each section
                    List<AttributeDefinition> items = getLayoutItems(section.getTitle());

                    // Delete the items from the database
                    layoutItemDao.deleteInTx(items);
                }

                sectionDao.deleteInTx(sections);
            }
        }

        // Layout rows are removed last, once nothing depends on them.
        layoutDao.deleteInTx(appSettings);
    }

    public void deleteAll()
    {
        // Clears every table for every user, including users, org units and basemap rows.
        // Attachment and basemap files on disk are not deleted.
        orgUnitDao.deleteAll();
        applicationDao.deleteAll();
        layoutDao.deleteAll();
        layoutItemDao.deleteAll();
        sectionDao.deleteAll();
        printLayoutDao.deleteAll();
        printLayoutItemDao.deleteAll();
        domainDao.deleteAll();
        domainValueDao.deleteAll();
        dataSetDao.deleteAll();
        dataSetItemDao.deleteAll();
        layoutFilterDao.deleteAll();
        filterItemDao.deleteAll();
        importTypeDao.deleteAll();
        defaultValueDao.deleteAll();
        attachmentDao.deleteAll();
        regionDao.deleteAll();
        userDao.deleteAll();
        ticketSequenceIssuedDao.deleteAll();
        mobileBasemapDao.deleteAll();
    }

    public String getAssignedStatusItem(String layoutName)
    {
        // The item's default value works as a role marker. The first item whose marker equals the
        // ASSIGNED_STATUS resource, ignoring case, in section order and then item order, gives the
        // name. A null default value throws.
        List<Property> sections = getSections(layoutName);

        for (int i = 0; i < sections.size(); i++)
        {
            List<AttributeDefinition> items = getLayoutItems(sections.get(i).getTitle());

            for (int k = 0; k < items.size(); k++)
            {
                AttributeDefinition item = items.get(k);

                if (item.getDefaultValue().equalsIgnoreCase(context.getString(R.string.ASSIGNED_STATUS)))
                {
                    return item.getName();
                }
            }
        }

        return null;
    }

    public String getAssignedUserItem(String layoutName)
    {
        // Same scan as getAssignedStatusItem but for the assigned-user marker.
        List<Property> sections = getSections(layoutName);

        for (int i = 0; i < sections.size(); i++)
        {
            List<AttributeDefinition> items = getLayoutItems(sections.get(i).getTitle());

            for (int k = 0; k < items.size(); k++)
            {
                AttributeDefinition item = items.get(k);

                if (item.getDefaultValue().equalsIgnoreCase(context.getString(R.string.ASSIGNED_USER_NAME)))
                {
                    return item.getName();
                }
            }
        }

        return null;
    }

    public DataSetItem getDataSetItemByValue(String itemLocation)
    {
        // Items are matched by their stored value, for example a map location string.
        return queryHelper.findDataSetItemByValue(dataSetItemDao, itemLocation);
    }

    public Date getModifiedDateForItem(long id)
    {
        // Falls back to the current time when the item or its record is missing, so callers always
        // get a date.
        DataSetItem dataSetItem = dataSetItemDao.load(id);
        DataSet dataSet = null;

        if (dataSetItem != null)
            dataSet = dataSetDao.load(dataSetItem.getDataSetId());

        if (dataSet != null)
            return dataSet.getModifiedDate();
        else
            return new Date();
    }

    public String getDataSetNameForItem(long id)
    {
        // Neither lookup is checked for null, so the id must belong to an existing item whose
        // record exists.
        DataSetItem dataSetItem = dataSetItemDao.load(id);
        DataSet dataSet = dataSetDao.load(dataSetItem.getDataSetId());
        return dataSet.getUpdatedBy();
    }

    public ArrayList<String> getDataSetNames(ArrayList<DataSet> dataSets)
    {
        // Display names in the same order as the records given.
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for(DataSet ds : dataSets)
            rstrings.add(ds.getUpdatedBy());

        return rstrings;
    }

    public ArrayList<String> getRecordIds(ArrayList<DataSet> dataSets)
    {
        // Record ids in the same order as the records given.
        ArrayList<String> rstrings = new ArrayList<String>(dataSets.size());

        for(DataSet ds : dataSets)
            rstrings.add(ds.getNotes());

        return rstrings;
    }

    public void deleteDataSet(long dataSetId)
    {
        // Get all the items
        deleteDataSetContents(dataSetId);
        dataSetDao.deleteByKey(dataSetId);
    }

    public void deleteDataSetsForUser(boolean includeMapOnly)
    {
        // The flag is passed to findTreeDataSets; the matching records are then removed with their
        // items, attachments and files.
        List<DataSet> items = queryHelper.findTreeDataSets(dataSetDao, SettingsManager.getUserId(context), includeMapOnly);
        deleteDataSets(items);
    }

    public final void deleteDataSets(List<DataSet> dataSets)
    {
        // No record-id filter, so every given record is included, in chunks.
        List<List<Long>> subList = splitDataSetIds(dataSets, null);

        for(List<Long> list : subList)
        {
            List<DataSetItem> items = queryHelper.findDataSetItemsByDataSetIds(dataSetItemDao, list);
            dataSetItemDao.deleteInTx(items);

            List<Inspection> attachments = queryHelper.findAttachmentsByDataSetIds(attachmentDao, list);

            for (Inspection attachment : attachments)
            {
                // category holds the attachment's file path, so each file is deleted before its
                // row.
                FileUtils.deleteFile(context, attachment.getCategory());
            }

            attachmentDao.deleteInTx(attachments);
        }

        // Delete all the data sets
        dataSetDao.deleteInTx(dataSets);
    }

    public void deleteDataSetContents(long dataSetId)
    {
        // Delete all the data for the data set
        List<DataSetItem> items = queryHelper.findDataSetItemsByDataSet(dataSetItemDao, dataSetId);
        dataSetItemDao.deleteInTx(items);

        List<Inspection> attachments = queryHelper.findAttachmentsByDataSetId(attachmentDao, dataSetId);
        attachmentDao.deleteInTx(attachments);
    }

    public void deleteDataSetItems(ArrayList<DataSetItem> dataSetItems)
    {
        // One transaction for the batch.
        dataSetItemDao.deleteInTx(dataSetItems);
    }

    public void deleteGroupItems(long dataSetId, String columnName, int position)
    {
        // Removes the items of one row of a repeating group. A null result deletes nothing.
        List<DataSetItem> items = queryHelper.findDataSetItemsByGroup(dataSetItemDao, dataSetId, position, columnName);

        if (items != null)
            dataSetItemDao.deleteInTx(items);
    }

    /* Returns the map control items of the user's records, limited to the given record ids */
    public List<DataSetItem> getInventoryWindowData(long dataSetId, ArrayList<Property> sections, ArrayList<String> recordIds)
    {
        // Gathers the MapControl item names of the given sections. It returns the data set items
        // with those names from the user's records, limited to recordIds when that list is not
        // null.
        long start = System.currentTimeMillis();
        // Create an array of the items in the mapcontrol
        ArrayList<String> items = new ArrayList<String>();

        for (Property section : sections)
        {
            List<AttributeDefinition> layoutItems = getLayoutItems(section.getTitle());

            for (int i = 0; i < layoutItems.size(); i++)
            {
                if (layoutItems.get(i).getType().equalsIgnoreCase("MapControl"))
                    items.add(layoutItems.get(i).getName());
            }
        }

        // Get the user name
        String userName = SettingsManager.getUserId(context);

        List<DataSetItem> allItems = new ArrayList<>();
        // Record ids are chunked so that each IN query stays within the parameter limit.
        List<List<Long>> subList = splitDataSetIds(queryHelper.findDataSetsByUser(dataSetDao, userName), recordIds);

        for(List<Long> list : subList)
        {
            List<DataSetItem> dataSets = queryHelper.findDataSetItemsByDataSetIdsAndLayoutItems(dataSetItemDao, list, items);
            allItems.addAll(dataSets);
        }

        long elapsed = System.currentTimeMillis() - start;
        // Logs the query time at error level.
        Log.e("UFContentProvider", "Time taken for querying DB" + elapsed);
        return allItems;
    }

    public final List<List<Long>> splitDataSetIds(List<DataSet> dataSets, List<String> recordIds)
    {
        // Split the ids into chunks of at most 950 so each query stays under SQLite's variable limit
        List<Long> ids = new ArrayList<Long>();

        for(DataSet dataSet : dataSets)
        {
            // A null recordIds keeps every record; otherwise only records whose id in notes is
            // listed.
            if ((recordIds == null) || ((recordIds != null) && (recordIds.contains(dataSet.getNotes()))))
                ids.add(dataSet.getId());
        }

        List<List<Long>> subList = new ArrayList<List<Long>>();
        // Full chunks first, then the remainder. For example, 2000 ids give chunks of 950, 950 and
        // 100, while 1900 ids give exactly two chunks. No ids give an empty list. The chunks are
        // views backed by ids.
        int number = 950;

        for (int i = 0; i < ids.size() / number; i++)
        {
            subList.add(ids.subList(i * number, (i * number) + number));
        }

        if (ids.size() % number != 0)
        {
            subList.add(ids.subList(ids.size() - (ids.size() % number), ids.size()));
        }

        return subList;
    }

    public List<DataSetItem> loadDataSetItems(long dataSetId)
    {
        // Same query as getDataSetItems and the internal lookups here.
        return queryHelper.findDataSetItemsByDataSet(dataSetItemDao, dataSetId);
    }

    public List<DataSetItem> getDataSetItemsByRecordId(String layoutId)
    {
        List<DataSetItem> dataSetItems = new ArrayList<DataSetItem>();
        // Despite its name, the parameter is a record id kept in notes. An unknown record gives an
        // empty list, not null.
        DataSet dataSet = getDataSetByRef(layoutId);

        if (dataSet != null)
            dataSetItems = queryHelper.findDataSetItemsByDataSet(dataSetItemDao, dataSet.getId().longValue());

        return dataSetItems;
    }

    public List<DataSetItem> getDataSetItemsByKey(String tag, String columnName)
    {
        List<DataSetItem> dataSetItems = new ArrayList<DataSetItem>();
        // tag is used as a record id here. The result holds the record's items for one layout
        // item.
        DataSet dataSet = getDataSetByRef(tag);

        if (dataSet != null)
            dataSetItems = queryHelper.findDataSetItemsByLayoutItem(dataSetItemDao, dataSet.getId().longValue(), columnName);

        return dataSetItems;
    }

    public List<DataSetItem> getUserItemsByKey(String columnName, long dataSetId)
    {
        String userId = SettingsManager.getUserId(context);
        // Items of the given layout item are kept only when their record's code equals the current
        // user id. The included and excluded lists remember each record's verdict, so every record
        // is loaded at most once. For example, ten items spread over two records cause two loads.
        List<DataSetItem> dataSetWoItems = queryHelper.findDataSetItemsByLayoutItemAndDataSet(dataSetItemDao, columnName, dataSetId);

        ArrayList<Long> included = new ArrayList<Long>();
        ArrayList<Long> excluded = new ArrayList<Long>();
        List<DataSetItem> dataSetItems = new ArrayList<DataSetItem>();

        for (DataSetItem dataSetWoItem : dataSetWoItems)
        {
            if (!included.contains(dataSetWoItem.getDataSetId()) && !excluded.contains(dataSetWoItem.getDataSetId()))
            {
                DataSet dataSet = getDataSetById(dataSetWoItem.getDataSetId());

                if ((dataSet != null) && (dataSet.getCode().equalsIgnoreCase(userId)))
                    included.add(dataSetWoItem.getDataSetId());
                else
                    excluded.add(dataSetWoItem.getDataSetId());
            }

            if (included.contains(dataSetWoItem.getDataSetId()))
                dataSetItems.add(dataSetWoItem);
        }

        return dataSetItems;
    }

    public int getItemCount(String tag, long dataSetId, String columnName)
    {
        // The count comes from countFalseDataSetItems for this record, tag and column.
        return queryHelper.countFalseDataSetItems(dataSetItemDao, dataSetId, tag, columnName);
    }

    public DataSetItem getDataSetItem(long dataSetId, int rowIndex, String sectionName, String itemName)
    {
        // The layout item is looked up to get its name, so the section must exist; getLayoutItem
        // throws otherwise.
        AttributeDefinition layoutItem = getLayoutItem(sectionName, itemName);

        if (layoutItem != null)
            return queryHelper.findDataSetItem(dataSetItemDao, dataSetId, rowIndex, sectionName, layoutItem.getName());
        else
            return null;
    }

    public DataSetItem findLookupItem(String layoutName, String recordId)
    {
        DataSetItem selectedItem = null;
        // Null, "" and "0" all mean no lookup layout.
        if ((layoutName == null) || (layoutName.equals("")) || (layoutName.equals("0")))
            return selectedItem;

        HashMap<String, String> dataSetItem = getLookupProperties(layoutName);

        if (dataSetItem != null)
        {
            // The lookup table is the layout's first record. Its items are grouped into rows by
            // position.
            long dataSetId = Long.valueOf(dataSetItem.get("DATASET_ID_DB"));
            List<DataSetItem> dataSetItems = getDataSetItems(dataSetId);

            HashMap<Integer, List<DataSetItem>> lroTemp = new HashMap<Integer, List<DataSetItem>>();

            for (DataSetItem item : dataSetItems)
            {
                if (lroTemp.containsKey(item.getPosition()))
                {
                    List<DataSetItem> ds = lroTemp.get(item.getPosition());
                    ds.add(item);
                }
                else
                {
                    List<DataSetItem> ds = new ArrayList<DataSetItem>();
                    ds.add(item);
                    lroTemp.put(item.getPosition(), ds);
                }
            }

            boolean found = false;

            // The result is the first item, in any row, whose value equals recordId ignoring case.
            // HashMap iteration order is unspecified, so when several rows hold the value, which
            // one wins is not defined.
            for (Integer row : lroTemp.keySet())
            {
                List<DataSetItem> lroList = lroTemp.get(row);

                for (int i = 0; i < lroList.size(); i++)
                {
                    DataSetItem field = lroList.get(i);

                    if ((recordId != null) && (recordId.equalsIgnoreCase(field.getValue())))
                    {
                        found = true;
                        selectedItem = field;
                        break;
                    }
                }

                if (found)
                    break;
            }
        }

        return selectedItem;
    }

    public HashMap<String, String> getLookupProperties(String tag)
    {
        String userId = SettingsManager.getUserId(context);
        // Maps the upper-cased default value (role) of each item in the layout's first section to
        // the item's name. DATASET_ID_DB carries the row id of the layout's first record. Returns
        // null when the layout has no records or no sections.
        HashMap<String, String> properties = new HashMap<String, String>();
        List<DataSet> dataSets = queryHelper.findDataSetsByLayout(dataSetDao, tag, userId);

        if (dataSets.size() > 0)
        {
            properties.put("DATASET_ID_DB", Long.toString(dataSets.get(0).getId().longValue()));

            List<Property> sections = getSections(tag);

            if (sections.size() > 0) {
                List<AttributeDefinition> items = getLayoutItems(sections.get(0).getTitle());

                for (int i = 0; i < items.size(); i++) {
                    AttributeDefinition item = items.get(i);
                    properties.put(item.getDefaultValue().toUpperCase(), item.getName());
                }

                return properties;
            }
        }

        return null;
    }

    public ArrayList<Integer> filterRecords(long dataSetId, String tag, HashMap<String, String> values)
    {
        String userId = SettingsManager.getUserId(context);
        // The last row position found by getFilterPosition is passed to the group-matching query.
        int filterPosition = getFilterPosition(tag, dataSetId);
        ArrayList<Integer> filteredRecords = queryHelper.findMatchingGroupInstances(dataSetItemDao, layoutItemDao, domainDao, domainValueDao, userId, dataSetId, tag, filterPosition, values);

        return filteredRecords;
    }

    public String getDomainDisplayValues(String layoutName, String usedValues)
    {
        String values = "";
        String userId = SettingsManager.getUserId(context);
        // Get the domain id
        long domainId = queryHelper.findDomainId(domainDao, layoutName, userId);

        if (domainId != -1)
        {
            if ((usedValues != null) && (!usedValues.equalsIgnoreCase("")))
            {
                String[] uv = usedValues.split(",");

                for (int i = 0; i < uv.length; i++)
                {
                    if (i > 0)
                        values += ",";
                    String v = getDomainDisplayValue(layoutName, "", uv[i]);
                    values += v;
                }
            }
        }

        return values;
    }

    public String getDomainDisplayValue(String layoutName, String columnName, String recordKey)
    {
        return getDomainDisplayValue(layoutName, columnName, recordKey, false);
    }

    public String getDomainDisplayValue(String layoutName, String columnName, String recordKey, boolean usedItems)
    {
        String values = "";

        // A null key is logged and gives "".
        if (recordKey == null)
        {
            Log.e(TAG, "idValue is null for domainTypeId: " + layoutName);

            return "";
        }

        // With a lookup layout name, the display text comes from the lookup table, falling back to
        // the key itself when no row matches.
        if ((columnName != null) && (!columnName.equals("")) && (!columnName.equals("0")))
        {
            Attribute dsItems = findLookupValue(columnName, recordKey);

            if ((dsItems != null) && (dsItems.getTitle() != null))
                return dsItems.getTitle();
            else
                return recordKey;
        }

        String userId = SettingsManager.getUserId(context);
        long domainId = queryHelper.findDomainId(domainDao, layoutName, userId);

        // In a domain, a value matches only when its group is "true" (treated as active), unless
        // usedItems is set. Returns "" when nothing matches.
        if (-1 != domainId)
        {
            List<Attribute> domainItems = queryHelper.findDomainValues(domainValueDao, domainId, true);

            for (Attribute domainItem : domainItems)
            {
                if (((usedItems) || (domainItem.getGroup().equalsIgnoreCase("true"))) && (recordKey.equals(domainItem.getName())))
                    return domainItem.getTitle();
            }
        }

        return values;
    }

    public Attribute findLookupValue(String attributeId, String value)
    {
        Attribute selected = null;

        // Null, "" and "0" mean there is no lookup layout, so null is returned.
        if ((attributeId == null) || (attributeId.equals("")) || (attributeId.equals("0")))
            return selected;

        HashMap<String, String> dataSetItem = getLookupProperties(attributeId);

        if (dataSetItem != null)
        {
            long dataSetId = Long.valueOf(dataSetItem.get("DATASET_ID_DB"));
            List<DataSetItem> dataSetItems = getDataSetItems(dataSetId);

            HashMap<Integer, List<DataSetItem>> lroTemp = new HashMap<Integer, List<DataSetItem>>();

            for (DataSetItem item : dataSetItems)
            {
                if (lroTemp.containsKey(item.getPosition()))
                {
                    List<DataSetItem> ds = lroTemp.get(item.getPosition());
                    ds.add(item);
                }
                else
                {
                    List<DataSetItem> ds = new ArrayList<DataSetItem>();
                    ds.add(item);
                    lroTemp.put(item.getPosition(), ds);
                }
            }

            boolean found = false;

            // Each row becomes an Attribute whose name is the ID_VALUE item and whose title is the
            // DISPLAY_VALUE item. Every item's key must resolve to a layout item.
            for (Integer row : lroTemp.keySet())
            {
                List<DataSetItem> lroList = lroTemp.get(row);

                Attribute lro = new Attribute();
                boolean hasId = false;
                boolean hasDisplay = false;

                for (int i = 0; i < lroList.size(); i++)
                {
                    DataSetItem field = lroList.get(i);
                    AttributeDefinition item = getLayoutItemByName(field.getKey());

                    if (item.getDefaultValue().equalsIgnoreCase("ID_VALUE"))
                    {
                        lro.setName(field.getValue());
                        hasId = true;
                    }
                    else if (item.getDefaultValue().equalsIgnoreCase("DISPLAY_VALUE"))
                    {
                        lro.setTitle(field.getValue());
                        hasDisplay = true;
                    }

                    // The match is tested after each item, so it succeeds as soon as both the id
                    // and the display text of a row have been seen and the id equals value. The
                    // first such row ends the search.
                    if (hasId && hasDisplay && value.equals(lro.getName()))
                    {
                        selected = lro;
                        found = true;
                        break;
                    }
                }

                if (found)
                    return selected;
            }
        }

        return selected;
    }

    public DataSetItem getFileItemByValue(String recordKey)
    {
        // Only the first item containing the value is checked. It is returned only when its key
        // names a Sketch, QRCode, File or Signature item.
        List<DataSetItem> dataSetItems = queryHelper.findDataSetItemsContainingValue(dataSetItemDao, recordKey);

        if ((dataSetItems != null) && (dataSetItems.size() > 0))
        {
            if ((isFileItem(dataSetItems.get(0).getKey())))
                return dataSetItems.get(0);
        }

        return null;
    }

    public List<Attribute> getLookupList(String domainTypeId, String lookupLayout)
    {
        List<Attribute> lroList1 = new ArrayList<Attribute>();

        // With a lookup layout, the list is built from that layout's first record. Otherwise it
        // comes from the named domain's values.
        if ((lookupLayout != null) && (!lookupLayout.equals("")) && (!lookupLayout.equals("0")))
        {
            HashMap<String, String> dataSetItem = getLookupProperties(lookupLayout);

            if (dataSetItem != null)
            {
                long dataSetId = Long.valueOf(dataSetItem.get("DATASET_ID_DB"));
                List<DataSetItem> dataSetItems = getDataSetItems(dataSetId);

                HashMap<Integer, List<DataSetItem>> lroTemp = new HashMap<Integer, List<DataSetItem>>();

                for (DataSetItem item : dataSetItems)
                {
                    if (lroTemp.containsKey(item.getPosition()))
                    {
                        List<DataSetItem> ds = lroTemp.get(item.getPosition());
                        ds.add(item);
                    }
                    else
                    {
                        List<DataSetItem> ds = new ArrayList<DataSetItem>();
                        ds.add(item);
                        lroTemp.put(item.getPosition(), ds);
                    }
                }

                for (Integer row : lroTemp.keySet())
                {
                    Attribute lro = new Attribute();
                    List<DataSetItem> lroList = lroTemp.get(row);

                    String used = "";
                    boolean hasId = false;
                    boolean hasDisplay = false;

                    for (int i = 0; i < lroList.size(); i++)
                    {
                        DataSetItem field = lroList.get(i);
                        AttributeDefinition item = getLayoutItemByName(field.getKey());

                        if (item.getDefaultValue().equalsIgnoreCase("ID_VALUE"))
                        {
                            lro.setName(field.getValue());
                            hasId = true;
                        }
                        else if (item.getDefaultValue().equalsIgnoreCase("DISPLAY_VALUE"))
                        {
                            lro.setTitle(field.getValue());
                            hasDisplay = true;
                        }
                        else if (item.getDefaultValue().equalsIgnoreCase("USED"))
                            used = field.getValue();

                        // A row is taken once its id and display text are known and either USED
                        // has a non-empty value or the last item is reached. USED "true" excludes
                        // it. For example, [ID=5, DISPLAY=Oak] is added, and [ID=6, DISPLAY=Elm,
                        // USED=true] is not.
                        if (hasId && hasDisplay && (((used != null) && (!used.equals(""))) || (i == lroList.size() - 1)))
                        {
                            // Values already used are left out
                            if ((used != null) && (used.equalsIgnoreCase("true")))
                                break;

                            lroList1.add(lro);
                            break;
                        }
                    }
                }

                java.util.Collections.sort(lroList1, new Comparator<Attribute>()
                {
                    @Override
                    public int compare(final Attribute object1, final Attribute object2)
                    {
                        // Lookup entries are sorted by title, case-sensitive. A null title throws.
                        return object1.getTitle().compareTo(object2.getTitle());
                    }
                });
            }
        }
        else
        {
            String userId = SettingsManager.getUserId(context);
            long domainId = queryHelper.findDomainId(domainDao, domainTypeId, userId);

            if (-1 != domainId)
            {
                // Domain values are sorted by format read as an integer.
                lroList1 = queryHelper.findDomainValues(domainValueDao, domainId, false);
                java.util.Collections.sort(lroList1, new Comparator<Attribute>()
                {
                    @Override
                    public int compare(Attribute element1, Attribute element2)
                    {
                        return Integer.valueOf(element1.getFormat()).compareTo(Integer.valueOf(element2.getFormat()));
                    }
                });
            }
        }

        return lroList1;
    }

    public final List<Attribute> getLookupValues(String tag, String field, String filterValue)
    {
        List<Attribute> lroList1 = new ArrayList<Attribute>();

        // Null, "" and "0" give an empty list.
        if ((tag == null) || (tag.equals("")) || (tag.equals("0")))
            return lroList1;

        HashMap<String, String> hashMap = getLookupProperties(tag);

        if (hashMap != null)
        {
            // Rows are built like in getLookupList. An item whose role equals field sets the row's
            // values and the id to test, and a PARENT_ID_VALUE item sets the row's key.
            long dataSetId = Long.valueOf(hashMap.get("DATASET_ID_DB"));
            List<DataSetItem> dataSetItems = getDataSetItems(dataSetId);

            HashMap<Integer, List<DataSetItem>> lroTemp = new HashMap<Integer, List<DataSetItem>>();

            for (DataSetItem item : dataSetItems)
            {
                if (lroTemp.containsKey(item.getPosition()))
                {
                    List<DataSetItem> ds = lroTemp.get(item.getPosition());
                    ds.add(item);
                }
                else
                {
                    List<DataSetItem> ds = new ArrayList<DataSetItem>();
                    ds.add(item);
                    lroTemp.put(item.getPosition(), ds);
                }
            }

            for (Integer row : lroTemp.keySet())
            {
                Attribute lro = new Attribute();
                List<DataSetItem> lroList = lroTemp.get(row);

                String id = "";
                String used = "";
                boolean hasId = false;
                boolean hasDisplay = false;

                for (int i = 0; i < lroList.size(); i++)
                {
                    DataSetItem item = lroList.get(i);
                    AttributeDefinition item2 = getLayoutItemByName(item.getKey());

                    if (item2.getDefaultValue().equalsIgnoreCase("ID_VALUE"))
                    {
                        lro.setName(item.getValue());
                        hasId = true;
                    }
                    else if (item2.getDefaultValue().equalsIgnoreCase("DISPLAY_VALUE"))
                    {
                        lro.setTitle(item.getValue());
                        hasDisplay = true;
                    }
                    else if (item2.getDefaultValue().equalsIgnoreCase("USED"))
                        used = item.getValue();
                    else if (item2.getDefaultValue().equals("PARENT_ID_VALUE"))
                        lro.setKey(item.getValue());

                    if (item2.getDefaultValue().equals(field))
                    {
                        lro.setValues(item.getValue());
                        id = item.getValue();
                    }

                    // A row is added only when the value of its field item equals filterValue, so
                    // filterValue must not be null. As in getLookupList, USED "true" excludes the
                    // row. For example, with field PARENT_ID_VALUE and filterValue "12", only
                    // child rows whose parent id is "12" remain.
                    if (hasId && hasDisplay && filterValue.equals(id)
                            && (((used != null) && (!used.equals(""))) || (i == lroList.size() - 1)))
                    {
                        if (used != null && used.equalsIgnoreCase("true"))
                            break;

                        lroList1.add(lro);
                        break;
                    }
                }
            }

            java.util.Collections.sort(lroList1, new Comparator<Attribute>()
            {
                @Override
                public int compare(final Attribute object1, final Attribute object2)
                {
                    return object1.getTitle().compareTo(object2.getTitle());
                }
            });
        }

        return lroList1;
    }

    public List<DataSetItem> getDataSetItems(long dataSetId)
    {
        // All items of one record.
        return queryHelper.findDataSetItemsByDataSet(dataSetItemDao, dataSetId);
    }

    public DataSetItem getDataSetItemById(long itemId)
    {
        // Loads by item row id.
        return dataSetItemDao.load(itemId);
    }

    public void updateItemGeometry(Utils.GeometryType2 geometryType, String value, long itemId)
    {
        // Items that do not exist or are empty are left alone, so this never fills a blank item.
        DataSetItem item = dataSetItemDao.load(itemId);

        if ((item == null) || (item.getValue() == null) || (item.getValue().equals("")))
        {
            return;
        }

        AttributeDefinition layoutItem = getLayoutItemByName(item.getKey());
        // The coordinate text is parsed against the layout item and stored as display text. Text
        // that does not parse leaves the value null.
        GeoLocation location = GeoLocation.fromCoordinateText(layoutItem, value);
        String itemLocation = null;

        if (location != null)
            itemLocation = location.toDisplayText(context, layoutItem);

        item.setValue(itemLocation);
        dataSetItemDao.update(item);

        DataSet dataSet = dataSetDao.load(item.getDataSetId());
        updateDisplayName(dataSet, item);
        FormController formController = new FormController(context, dataSet.getTag(), null);
        FormulaEvaluator evaluator = new FormulaEvaluator(context, formController);
        // Completeness is rechecked only when the item is both required and enabled and its value
        // ended up empty.
        boolean required = evaluator.checkCondition(item, "required_condition");
        boolean enabled = required && evaluator.checkCondition(item, "enabled_condition");

        if ((required) && (enabled))
        {
            if ((item.getValue() == null) || (item.getValue().trim().equalsIgnoreCase("")))
            {
                boolean isEditable = Utils.isRecordComplete(context, dataSet, false);
                dataSet.setEditable(isEditable);
            }
        }

        // A record not marked incomplete is flagged to be uploaded again.
        if ((dataSet != null) && (dataSet.getSortOrder() != getSyncStatusIncomplete()))
        {
            updateSortOrder(getSyncStatusToBeUploaded(), dataSet.getNotes());
        }
    }

    public void updateItemLocation(long itemId, String value, Utils.GeometryType2 geometryType)
    {
        DataSetItem item = dataSetItemDao.load(itemId);

        // Only items that already hold a value are updated.
        if ((item == null) || (item.getValue() == null) || (item.getValue().equals("")))
        {
            return;
        }

        AttributeDefinition layoutItem = getLayoutItemByName(item.getKey());
        DataSet dataSet = dataSetDao.load(item.getDataSetId());
        updateDisplayName(dataSet, item);
        GeoLocation location = null;

        // For a point, the first parsed point is used. E6 coordinates are integer microdegrees, so
        // 45123456 / 1E6 gives 45.123456. Lines and polygons are parsed from the text, and any
        // other type leaves the location null, which clears the value.
        if (geometryType == Utils.GeometryType2.Point)
        {
            List<GeoPoint> geoPoint = Utils.parseGeoPoints(value);

            if (geoPoint.size() > 0)
            {
                GeoPoint point = geoPoint.get(0);

                location = GeoLocation.fromCoordinates(layoutItem, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, point.getAltitude());
            }
        }
        else if ((geometryType == Utils.GeometryType2.Line) || (geometryType == Utils.GeometryType2.Polygon))
        {
            location = GeoLocation.fromCoordinateText(layoutItem, value);
        }

        if (location != null)
        {
            String itemLocation = location.toDisplayText(context, layoutItem);
            item.setValue(itemLocation);
        }
        else
            item.setValue(null);

        dataSetItemDao.update(item);

        DataSetManager manager = new DataSetManager(context);
        // State is recomputed through DataSetManager, unlike the updaters that flag the sync
        // status themselves.
        manager.updateDataSetState(dataSet, false);
    }

    public void updateItemCoordinates(double[] latLng, long itemId)
    {
        // Empty or missing items are left alone.
        DataSetItem item = dataSetItemDao.load(itemId);

        if ((item == null) || (item.getValue() == null) || (item.getValue().equals("")))
        {
            return;
        }

        AttributeDefinition layoutItem = getLayoutItemByName(item.getKey());
        // latLng holds latitude and longitude, plus altitude when it has three entries; otherwise
        // -1.0 is passed for altitude.
        GeoLocation location = GeoLocation.fromCoordinates(layoutItem, latLng[0], latLng[1], (latLng.length == 3 ? latLng[2] : -1.0));
        String itemLocation = null;

        if (location != null)
            itemLocation = location.toDisplayText(context, layoutItem);

        item.setValue(itemLocation);
        dataSetItemDao.update(item);

        DataSet dataSet = dataSetDao.load(item.getDataSetId());
        updateDisplayName(dataSet, item);
        FormController formController = new FormController(context, dataSet.getTag(), null);
        FormulaEvaluator evaluator = new FormulaEvaluator(context, formController);
        // Same completeness and sync-status follow-up as updateItemGeometry.
        boolean required = evaluator.checkCondition(item, "required_condition");
        boolean enabled = required && evaluator.checkCondition(item, "enabled_condition");

        if ((required) && (enabled))
        {
            if ((item.getValue() == null) || (item.getValue().trim().equalsIgnoreCase("")))
            {
                boolean isEditable = Utils.isRecordComplete(context, dataSet, false);
                dataSet.setEditable(isEditable);
            }
        }

        if ((dataSet != null) && (dataSet.getSortOrder() != getSyncStatusIncomplete()))
        {
            updateSortOrder(getSyncStatusToBeUploaded(), dataSet.getNotes());
        }
    }

    public void clearItemValue(long itemId)
    {
        DataSetItem item = dataSetItemDao.load(itemId);

        // An item that is already empty is left alone, so the follow-up below runs only on a real
        // change.
        if ((item == null) || (item.getValue() == null) || (item.getValue().equals("")))
        {
            return;
        }

        item.setValue("");
        dataSetItemDao.update(item);

        DataSet dataSet = dataSetDao.load(item.getDataSetId());
        updateDisplayName(dataSet, item);
        FormController formController = new FormController(context, dataSet.getTag(), null);
        FormulaEvaluator evaluator = new FormulaEvaluator(context, formController);
        // The value is now empty, so completeness is rechecked whenever the item is required and
        // enabled.
        boolean required = evaluator.checkCondition(item, "required_condition");
        boolean enabled = required && evaluator.checkCondition(item, "enabled_condition");

        if ((required) && (enabled))
        {
            if ((item.getValue() == null) || (item.getValue().trim().equalsIgnoreCase("")))
            {
                boolean isEditable = Utils.isRecordComplete(context, dataSet, false);
                dataSet.setEditable(isEditable);
            }
        }

        if ((dataSet != null) && (dataSet.getSortOrder() != getSyncStatusIncomplete()))
        {
            updateSortOrder(getSyncStatusToBeUploaded(), dataSet.getNotes());
        }
    }

    public void updateItemValue(String recordId, String key, String value)
    {
        // Only the first item with this key is changed. The record's createdDate is set to now,
        // and the date_modified sort in sortDataSets reads that field.
        for (DataSetItem item : getDataSetItemsByRecordId(recordId))
        {
            if (!item.getKey().equals(key))
                continue;

            item.setValue(value);
            dataSetItemDao.update(item);
            DataSet dataSet = getDataSetByRef(recordId);
            dataSet.setCreatedDate(new Date());
            dataSetDao.update(dataSet);
            break;
        }
    }

    public void saveAttachments(ArrayList<Inspection> attachments)
    {
        // insertOrReplace by primary key, in one transaction.
        attachmentDao.insertOrReplaceInTx(attachments);
    }

    public void deleteAttachment(Inspection attachment)
    {
        // A null is ignored. The row goes first and the file at the path in category second.
        if (attachment != null)
        {
            attachmentDao.delete(attachment);
            FileUtils.deleteFile(context, attachment.getCategory());
        }
    }

    public void deleteAttachments(ArrayList<Inspection> attachments)
    {
        // The rows are deleted in one transaction, then each attachment's file.
        attachmentDao.deleteInTx(attachments);

        for (Inspection attachment : attachments)
        {
            FileUtils.deleteFile(context, attachment.getCategory());
        }
    }

    public void deleteAttachmentFiles(String name)
    {
        // The rest is delegated to deleteAttachmentImageFiles with the name.
        queryHelper.deleteAttachmentImageFiles(attachmentDao, name);
    }

    public Inspection getAttachment(String imageName)
    {
        // Attachments are keyed by title, which holds the file or image name.
        return attachmentDao.load(imageName);
    }

    public void saveAttachment(Inspection attachment)
    {
        // Upsert keyed by title. On update, the old file is deleted when the stored path in
        // category is non-empty and differs from the new one.
        Inspection origAttachment = attachmentDao.load(attachment.getTitle());

        if (origAttachment == null)
        {
            attachmentDao.insert(attachment);
        }
        else
        {
            if ((origAttachment.getCategory() != null) && (!origAttachment.getCategory().equals("")) && (!origAttachment.getCategory().equals(attachment.getCategory())))
            {
                FileUtils.deleteFile(context, origAttachment.getCategory());
            }

            attachmentDao.update(attachment);
        }
    }

    public Inspection copyAttachment(Inspection attachment)
    {
        // Copies the listed fields into a new object, so a change to the copy does not reach the
        // attachment passed in.
        Inspection ret = new Inspection();
        ret.setUserId(attachment.getUserId());
        ret.setTitle(attachment.getTitle());
        ret.setType(attachment.getType());
        ret.setCategory(attachment.getCategory());
        ret.setCompleted(attachment.getCompleted());
        ret.setInspectionDate(attachment.getInspectionDate());
        ret.setComments(attachment.getComments());
        return ret;
    }

    public void setAttachmentCompleted(boolean completed, String fileName)
    {
        // The attachment must exist; a null load throws.
        Inspection attachment = attachmentDao.load(fileName);
        attachment.setCompleted(completed);
        attachmentDao.update(attachment);
    }

    public void updateSortOrder(int newOffset, String layoutName)
    {
        // Despite its name, the parameter is a record id. The value stored is a sync status from
        // the getters above.
        DataSet ds = getDataSetByRef(layoutName);

        if (ds != null)
        {
            ds.setSortOrder(newOffset);
            dataSetDao.update(ds);
        }
    }

    public void updateEditable(DataSet dataSet, Boolean editable)
    {
        // A null record is ignored.
        if (dataSet != null)
        {
            dataSet.setEditable(editable);
            dataSetDao.update(dataSet);
        }
    }

    public void saveDataSetItems(ArrayList<DataSetItem> records)
    {
        // Writes the items by primary key in one transaction.
        dataSetItemDao.insertOrReplaceInTx(records);
    }

    public boolean mergeDataSetItems(long dataSetId, ArrayList<DataSetItem> fieldsToInsert)
    {
        // Merges incoming items into a record and reports whether anything changed. Stored items
        // are keyed by description + key + position. For example, description "S1", key "dbh" and
        // position 2 give "S1dbh2".
        boolean changed = true;

        List<DataSetItem> fieldsToUpdate = queryHelper.findDataSetItemsByDataSet(dataSetItemDao, dataSetId);

        if ((fieldsToUpdate != null) && (fieldsToUpdate.size() != 0))
        {
            HashMap<String, DataSetItem> dbFields = new HashMap<String, DataSetItem>();

            for (DataSetItem dsItem : fieldsToUpdate)
            {
                dbFields.put(dsItem.getDescription() + dsItem.getKey() + dsItem.getPosition(), dsItem);
            }

            ArrayList<DataSetItem> itemsToUpdate = new ArrayList<>();
            boolean anyChange = false;

            // Only fields whose value differs are updated, unknown fields are inserted
            for (DataSetItem item : fieldsToInsert)
            {
                DataSetItem dbItem = dbFields.get(item.getDescription() + item.getKey() + item.getPosition());
                if (dbItem != null)
                {
                    String iItems = dbItem.getValue();
                    String o2Items = item.getValue();

                    // An item is updated only when its value differs, with null handled. For
                    // example, stored null and incoming "" count as a change.
                    if ((iItems == null) ? (o2Items != null) : !iItems.equals(o2Items))
                    {
                        dbItem.setValue(o2Items);
                        itemsToUpdate.add(dbItem);
                    }
                }
                else
                {
                    queryHelper.insertDataSetItem(dataSetItemDao, item);
                    anyChange = true;
                }
            }

            if (itemsToUpdate.size() > 0)
            {
                queryHelper.updateDataSetItems(dataSetItemDao, itemsToUpdate);
                anyChange = true;
            }

            // Delete stored fields that are no longer present
            if (fieldsToUpdate.size() > fieldsToInsert.size())
            {
                List<DataSetItem> itemsFound = new ArrayList<>();

                for(DataSetItem itemCheck : fieldsToUpdate)
                {
                    boolean found = false;

                    for(int i = 0; i < fieldsToInsert.size(); i++)
                    {
                        if ((fieldsToInsert.get(i).getKey().equals(itemCheck.getKey())) && (fieldsToInsert.get(i).getPosition().equals(itemCheck.getPosition())))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (found == false)
                        queryHelper.deleteDataSetItem(dataSetItemDao, itemCheck);
                }
            }
            else
            {
                // Returns true only when an item was inserted or updated.
                changed = anyChange;
            }
        }
        else
        {
            // There are no items, so we need to insert all the items
            saveDataSetItems(fieldsToInsert);
        }

        return changed;
    }

    public void replaceDomainValues(String domainName, ArrayList<Attribute> domainValues)
    {
        String userId = SettingsManager.getUserId(context);
        // An unknown domain returns without deleting or inserting anything.
        long domainId = queryHelper.findDomainId(domainDao, domainName, userId);

        if (domainId == -1)
            return;

        queryHelper.deleteDomainValues(domainValueDao, domainId);

        for (Attribute domainValue : domainValues)
        {
            // A domain value's position holds its domain's row id, so every new value is attached
            // to this domain before the batch insert.
            domainValue.setPosition(domainId);
        }

        domainValueDao.insertInTx(domainValues);
    }

    public void clearDomainValues(String domainName)
    {
        String userId = SettingsManager.getUserId(context);
        // For a known domain, the work is delegated to deleteDomainValueIconFiles.
        long domainId = queryHelper.findDomainId(domainDao, domainName, userId);

        if (domainId == -1)
            return;

        queryHelper.deleteDomainValueIconFiles(domainValueDao, domainId);
    }

    public void updateDomainValue(Attribute domainValue)
    {
        // Updates only when the stored row has the same domain (position) and the same name, so
        // this cannot move a value to another domain or rename it.
        Attribute existing = domainValueDao.load(domainValue.getId());

        if (existing != null && existing.getPosition().equals(domainValue.getPosition()) && existing.getName().equals(domainValue.getName()))
        {
            domainValueDao.update(domainValue);
        }
    }

    public void saveLayoutFilters(ArrayList<LayoutFilter> queryFilters, List<String> names)
    {
        // Upserts filters by their server filter id. Each filter's layout id is resolved as a
        // layout key; the keys that resolve are added to the caller's names list and used for
        // pruning.
        if ((queryFilters != null) && (queryFilters.size() > 0))
        {
            for (int i = 0; i < queryFilters.size(); i++)
            {
                LayoutFilter queryFilter = queryFilters.get(i);
                String userId = SettingsManager.getUserId(context);
                long existingId = queryHelper.findLayoutFilterIdByFilterId(layoutFilterDao, queryFilter.getFilterId());
                String key = String.valueOf(queryFilter.getLayoutId());
                long orgunitId = queryHelper.findLayoutId(layoutDao, key, userId);

                if (orgunitId != -1)
                {
                    if (!names.contains(key))
                        names.add(key);
                }

                // New filters are inserted; existing ones take the stored row id and are updated.
                if (-1 == existingId)
                {
                    layoutFilterDao.insert(queryFilter);
                }
                else
                {
                    queryFilter.setId(existingId);
                    layoutFilterDao.update(queryFilter);
                }
            }
        }

        for (String name : names)
        {
            List<LayoutFilter> existingQueryFilters = getLayoutFilters(name);

            for (LayoutFilter existingQueryFilter : existingQueryFilters)
            {
                // Stored filters with a null filter id are kept. Any other filter missing from the
                // batch, judged by LayoutFilter.equals, is deleted along with its items.
                if ((existingQueryFilter.getFilterId() != null) && (!queryFilters.contains(existingQueryFilter)))
                {
                    deleteLayoutFilter(existingQueryFilter);
                }
            }
        }
    }

    public List<LayoutFilter> getLayoutFilters(String layoutName)
    {
        String userId = SettingsManager.getUserId(context);
        long layoutId = queryHelper.findLayoutId(layoutDao, layoutName, userId);
        List<LayoutFilter> layoutFilters = new ArrayList<>();
        // An unknown layout gives an empty list, not null.
        return layoutId != -1 ? queryHelper.findEnabledLayoutFiltersByLayout(layoutFilterDao, layoutName) : layoutFilters;
    }

    public List<Photo> getFilterItems(long layoutFilterId)
    {
        // The id is resolved through findLayoutFilterIdById first. An unknown filter gives an
        // empty list, and so does a null query result, so callers never get null.
        long filterId = queryHelper.findLayoutFilterIdById(layoutFilterDao, layoutFilterId);
        List<Photo> filterItems;

        if (filterId != -1)
            filterItems = queryHelper.findFilterItems(filterItemDao, filterId);
        else
            filterItems = null;

        return filterItems == null ? new ArrayList<Photo>() : filterItems;
    }

    public final void deleteLayoutFilter(LayoutFilter queryFilter)
    {
        // The filter's items are deleted before the filter row.
        List<Photo> imageSettings = getFilterItems(queryFilter.getId());

        for (Photo imageSetting : imageSettings)
        {
            filterItemDao.delete(imageSetting);
        }

        layoutFilterDao.delete(queryFilter);
    }

    public void deleteLayoutFilter(long layoutFilter)
    {
        // Same cascade as the overload above, starting from a row id.
        List<Photo> imageSettings = getFilterItems(layoutFilter);

        for (Photo imageSetting : imageSettings)
        {
            filterItemDao.delete(imageSetting);
        }

        layoutFilterDao.deleteByKey(layoutFilter);
    }

    public long insertLayoutFilter(LayoutFilter queryFilter)
    {
        // Returns the new row id from the DAO insert.
        return layoutFilterDao.insert(queryFilter);
    }

    public void saveFilterItems(ArrayList<Photo> imageSettings)
    {
        ArrayList<Long> ids = new ArrayList<Long>();

        if ((imageSettings != null) && (imageSettings.size() > 0))
        {
            for (int i = 0; i < imageSettings.size(); i++)
            {
                Photo imageSetting = imageSettings.get(i);
                // Coming in, parentId holds the server filter id. It is resolved to the local
                // filter row, and an item whose filter is unknown is skipped.
                String origId = String.valueOf(imageSetting.getParentId());
                long parentId = queryHelper.findLayoutFilterIdByFilterId(layoutFilterDao, origId);

                if (parentId != -1)
                {
                    long existingId = queryHelper.findFilterItemId(filterItemDao, imageSetting.getName(), origId);

                    if (parentId != -1)
                    {
                        if (!ids.contains(parentId))
                            ids.add(parentId);
                    }

                    // parentId is rewritten to the local filter row id before saving, and existing
                    // items take their stored row id.
                    imageSetting.setParentId(parentId);

                    if (-1 == existingId)
                        filterItemDao.insert(imageSetting);
                    else
                    {
                        imageSetting.setId(existingId);
                        filterItemDao.update(imageSetting);
                    }
                }
            }

            for (Long id : ids)
            {
                // Items of each touched filter that are not in the batch, judged by Photo.equals,
                // are deleted.
                List<Photo> existingSettings = getFilterItems(id);

                for (Photo existingSetting : existingSettings)
                {
                    if (!imageSettings.contains(existingSetting))
                    {
                        filterItemDao.delete(existingSetting);
                    }
                }
            }
        }
    }

    public void insertFilterItems(ArrayList<Photo> imageSettings)
    {
        // Plain batch insert, with no lookup of existing rows.
        filterItemDao.insertInTx(imageSettings);
    }

    public void updateFilterItemValue(long id, String newId)
    {
        // The mime-type field holds a filter item's value, the same field updateFilters reads. The
        // item must exist.
        Photo setting = filterItemDao.load(id);
        setting.setMimeType(newId);
        filterItemDao.update(setting);
    }

    public void saveDomains(final ArrayList<Picklist> domains, boolean replace)
    {
        // Upserts domains by name for the current user. unit is overwritten with the user id, and
        // the replace flag goes to updateDomainFields. No domains are removed.
        if (domains != null)
        {
            if (domains.size() > 0)
            {
                for (int i = 0; i < domains.size(); i++)
                {
                    Picklist domain = domains.get(i);
                    domain.setUnit(SettingsManager.getUserId(context));
                    long existingId = queryHelper.findDomainId(domainDao, domain.getName(), domain.getUnit());

                    if (-1 == existingId)
                    {
                        domainDao.insert(domain);
                    }
                    else
                    {
                        Picklist oldDomain = domainDao.load(existingId);
                        queryHelper.updateDomainFields(domainDao, domain, oldDomain, replace);
                    }
                }
            }
        }
    }

    public void saveLayoutItems(ArrayList<AttributeDefinition> layoutItems)
    {
        // Upserts layout items under their sections, then prunes stored items of every affected
        // layout.
        ArrayList<String> layoutNames = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        if ((layoutItems != null) && (layoutItems.size() > 0))
        {
            for (int i = 0; i < layoutItems.size(); i++)
            {
                AttributeDefinition layoutItem = layoutItems.get(i);
                // A name is recorded before its section is checked, so items whose section is
                // unknown still protect stored items with that name from pruning.
                names.add(layoutItem.getName());

                String userId = SettingsManager.getUserId(context);
                // Coming in, pageIndex holds the section's key (title). It is resolved to the
                // section row id, and items whose section is unknown are skipped.
                String stringPosition = String.valueOf(layoutItem.getPageIndex());
                long sectionId = queryHelper.findSectionId(sectionDao, stringPosition, userId);

                if (sectionId != -1)
                {
                    long existingId = queryHelper.findLayoutItemIdByItemAndSection(layoutItemDao, layoutItem.getName(), sectionId);

                    Property section = getSectionByName(stringPosition);

                    if (section != null)
                    {
                        AppSettings layout = layoutDao.load(section.getOrdinal());

                        if (layout != null)
                        {
                            String layoutName = layout.getTitle();

                            if (!layoutName.equals(""))
                            {
                                if (!layoutNames.contains(layoutName))
                                    layoutNames.add(layoutName);
                            }
                        }
                    }

                    layoutItem.setPageIndex(sectionId);

                    if (-1 == existingId)
                    {
                        layoutItemDao.insert(layoutItem);
                    }
                    else
                    {
                        // sortOrder receives the stored row id, so update targets the existing
                        // row.
                        layoutItem.setSortOrder(existingId);
                        layoutItemDao.update(layoutItem);
                    }
                }
            }

            for (String layoutName : layoutNames)
            {
                // Delete any attributes that are no longer in the layout
                List<String> sectionNames = getSectionTitles(layoutName);

                for (String sectionName : sectionNames)
                {
                    List<AttributeDefinition> existingLayoutItems = getLayoutItems(sectionName);

                    for (AttributeDefinition existingLayoutItem : existingLayoutItems)
                    {
                        // Pruning compares names across the whole batch, not per section. A name
                        // present anywhere in the batch keeps stored items with that name in every
                        // section of the layout.
                        if (!names.contains(existingLayoutItem.getName()))
                        {
                            layoutItemDao.delete(existingLayoutItem);
                        }
                    }
                }
            }
        }
    }

    public ArrayList<String> getSectionTitles(String layoutName)
    {
        // Titles of the layout's enabled sections, in caption order.
        List<Property> sections = getSections(layoutName);

        ArrayList<String> strings = new ArrayList<>();

        for (Property section : sections)
        {
            strings.add(section.getTitle());
        }

        return strings;
    }

    public void updateBasemap(List<Assignment> basemaps)
    {
        if ((basemaps != null) && (basemaps.size() > 0))
        {
            for (int i = 0; i < basemaps.size(); i++)
            {
                Assignment basemap = basemaps.get(i);
                // Upserts basemaps by title; existing rows are merged through updateBasemapFields.
                Assignment basemap2 = queryHelper.findBasemapById(mobileBasemapDao, basemap.getTitle());

                if (basemap2 == null)
                {
                    mobileBasemapDao.insert(basemap);
                }
                else
                {
                    queryHelper.updateBasemapFields(mobileBasemapDao, basemap2, basemap);
                }
            }
        }
    }

    public void updateMobileBasemap(Assignment basemap)
    {
        // Loads by ownerId and updates only when the stored title equals the new one.
        Assignment existing = mobileBasemapDao.load(basemap.getOwnerId());

        if (existing != null && existing.getTitle().equals(basemap.getTitle()))
        {
            mobileBasemapDao.update(basemap);
        }
    }

    public Assignment getMobileBasemap(String title)
    {
        return queryHelper.findBasemapById(mobileBasemapDao, title);
    }

    public List<Assignment> getMobileBasemaps(String myTag)
    {
        // Same org-unit expansion as getLayouts, then basemaps for those units are queried with
        // the flag false. An empty tag passes an empty list.
        String userId = SettingsManager.getUserId(context);
        ArrayList<String> userIds = new ArrayList<String>();

        if (!myTag.equals(""))
        {
            userIds.add(myTag);
            Reference orgUnit = queryHelper.findOrgUnit(orgUnitDao, myTag, userId);

            if (orgUnit != null && orgUnit.getKind() != null && !orgUnit.getKind().equals("0") && !orgUnit.getKind().equals("-1"))
            {
                if (!userIds.contains(orgUnit.getKind()))
                    userIds.add(orgUnit.getKind());
            }

            if (orgUnit != null)
            {
                if (!userIds.contains(orgUnit.getName()))
                    userIds.add(orgUnit.getName());
            }
        }

        return queryHelper.findBasemapsByOrgUnits(mobileBasemapDao, userIds, false);
    }

    public List<Assignment> getMobileBasemapsByOrgUnits(List<String> orgUnits)
    {
        // Same query with the flag true and a caller-supplied unit list.
        return queryHelper.findBasemapsByOrgUnits(mobileBasemapDao, orgUnits, true);
    }

    public List<Picklist> getDomainsForLayout(String formName)
    {
        String userId = SettingsManager.getUserId(context);
        // A layout's locale is used as the org unit for its domains. An unknown layout gives null.
        AppSettings layout = getLayoutByName(formName);

        if (layout == null) {
            return null;
        } else {
            return queryHelper.findDomainsByOrgUnit(domainDao, layout.getLocale(), userId);
        }
    }

    public List<Picklist> getDomains(boolean byUserOnly)
    {
        String userId = SettingsManager.getUserId(context);
        // true passes null to findDomainsByUser and false passes the current user id.
        String filterUserId = byUserOnly ? null : userId;
        return queryHelper.findDomainsByUser(domainDao, filterUserId);
    }

    public Picklist getDomain(String domainTypeId)
    {
        String userId = SettingsManager.getUserId(context);
        // Resolves by domain type for the current user; -1 becomes null.
        long domainId = queryHelper.findDomainId(domainDao, domainTypeId, userId);

        if (domainId != -1)
            return domainDao.load(domainId);
        else
            return null;
    }

    public void updateDomainDefaultValue(String name, String newName)
    {
        // An unknown domain changes nothing.
        Picklist domain = getDomain(name);

        if (domain != null)
        {
            domain.setDefaultValue(newName);
            domainDao.update(domain);
        }
    }

    public List<DataSet> getDataSetsForUser()
    {
        String userId = SettingsManager.getUserId(context);
        // Same query as getUserRecords.
        return queryHelper.findDataSetsByUser(dataSetDao, userId);
    }

    public List<DataSet> getAllDataSets()
    {
        // Every record of every user.
        return dataSetDao.loadAll();
    }

    public final List<DataSet> sortDataSets(List<DataSet> list, String layout)
    {
        // Sorts the list in place and also returns it. The sort setting has the form
        // "item,direction", so a value with no comma makes sorts[1] throw. Lists of zero or one
        // record come back unchanged.
        HashMap filters = SettingsManager.getFilters(context, layout);
        String sortOrder = (filters != null) ? (String) filters.get(context.getString(R.string.sort)) : null;
        String[] sorts = null;

        if (sortOrder != null)
            sorts = sortOrder.split(",");

        List<DataSet> records = list;

        if (list.size() > 1)
        {
            // Without a sort order the records are sorted by creation date, newest first
            if ((sortOrder == null) || ((sorts[0].contains(context.getString(R.string.date_created))) && (sorts[1].contains(context.getString(R.string.descending)))))
            {
                ArrayList<long[]> myArray = new ArrayList<long[]>();

                for (int index = 0; index < records.size(); index++)
                {
                    long[] sort = new long[1];
                    sort[0] = records.get(index).getModifiedDate().getTime();
                    myArray.add(sort);
                }

                for (int i = 1; i < records.size(); i++)
                {
                    long key = myArray.get(i)[0];
                    DataSet element = records.get(i);
                    int j = i - 1;

                    while ((j > -1) && (myArray.get(j)[0] < key))
                    {
                        myArray.set(j + 1, myArray.get(j));
                        records.set(j + 1, records.get(j));
                        j--;
                    }

                    myArray.set(j + 1, new long[]{key});
                    records.set(j + 1, element);
                }
            }
            else if ((sortOrder != null) && ((sorts[0].contains(context.getString(R.string.date_created))) && (sorts[1].contains(context.getString(R.string.ascending)))))
            {
                ArrayList<long[]> myArray = new ArrayList<long[]>();

                for (int index = 0; index < records.size(); index++)
                {
                    long[] sort = new long[1];
                    sort[0] = records.get(index).getModifiedDate().getTime();
                    myArray.add(sort);
                }

                for (int i = 1; i < records.size(); i++)
                {
                    long key = myArray.get(i)[0];
                    DataSet element = records.get(i);
                    int j = i - 1;

                    while ((j > -1) && (myArray.get(j)[0] > key))
                    {
                        myArray.set(j + 1, myArray.get(j));
                        records.set(j + 1, records.get(j));
                        j--;
                    }

                    myArray.set(j + 1, new long[]{key});
                    records.set(j + 1, element);
                }
            }
            else if ((sortOrder != null) && ((sorts[0].contains(context.getString(R.string.date_modified))) && (sorts[1].contains(context.getString(R.string.descending)))))
            {
                ArrayList<long[]> myArray = new ArrayList<long[]>();

                for (int index = 0; index < records.size(); index++)
                {
                    long[] sort = new long[1];
                    sort[0] = records.get(index).getCreatedDate().getTime();
                    myArray.add(sort);
                }

                for (int i = 1; i < records.size(); i++)
                {
                    long key = myArray.get(i)[0];
                    DataSet element = records.get(i);
                    int j = i - 1;

                    while ((j > -1) && (myArray.get(j)[0] < key))
                    {
                        myArray.set(j + 1, myArray.get(j));
                        records.set(j + 1, records.get(j));
                        j--;
                    }

                    myArray.set(j + 1, new long[]{key});
                    records.set(j + 1, element);
                }
            }
            else if ((sortOrder != null) && ((sorts[0].contains(context.getString(R.string.date_modified))) && (sorts[1].contains(context.getString(R.string.ascending)))))
            {
                ArrayList<long[]> myArray = new ArrayList<long[]>();

                for (int index = 0; index < records.size(); index++)
                {
                    long[] sort = new long[1];
                    sort[0] = records.get(index).getCreatedDate().getTime();
                    myArray.add(sort);
                }

                for (int i = 1; i < records.size(); i++)
                {
                    long key = myArray.get(i)[0];
                    DataSet element = records.get(i);
                    int j = i - 1;

                    while ((j > -1) && (myArray.get(j)[0] > key))
                    {
                        myArray.set(j + 1, myArray.get(j));
                        records.set(j + 1, records.get(j));
                        j--;
                    }

                    myArray.set(j + 1, new long[]{key});
                    records.set(j + 1, element);
                }
            }
            else
            {
                // Any other setting sorts by the named layout item. The by-item sort also works in
                // place on the list.
                records = sortDataSetsByItem(list, sortOrder);
            }
        }

        return records;
    }

    public final List<DataSet> sortDataSetsByName(List<DataSet> list)
    {
        // Returns sorted copies. Records whose display name is null, blank or a newline are named
        // "<unnamed>-<date>" using the locale date format, or the current time when there is no
        // date. The stored records are not changed.
        final String unnamedRecord = context.getString(R.string.unnamed) + "-";
        List<DataSet> dataSets = new ArrayList<DataSet>();

        for (DataSet dataSet1 : list)
        {
            DataSet dataSet = copyDataSet(dataSet1);

            String name = dataSet.getUpdatedBy();

            if (name != null)
                name = name.trim();

            // Records without a name are named after their date
            if ((name == null) || (name.equals("")) || (name.equals("\n")))
            {
                if (dataSet.getModifiedDate() != null)
                    dataSet.setUpdatedBy(unnamedRecord + dateFormat.format(dataSet.getModifiedDate()));
                else
                    dataSet.setUpdatedBy(unnamedRecord + new Date());
            }

            dataSets.add(dataSet);
        }

        // Sort the list in ascending order by name
        java.util.Collections.sort(dataSets, new Comparator<DataSet>()
        {
            @Override
            public int compare(DataSet e1, DataSet e2)
            {
                return e1.getUpdatedBy().compareToIgnoreCase(e2.getUpdatedBy());
            }
        });

        return dataSets;
    }

    public final List<DataSet> sortDataSetsByItem(List<DataSet> records, String sortOrder)
    {
        // The setting must be "item,direction". An unknown item returns the list unchanged, and so
        // do item types not listed below.
        String[] sorts = sortOrder.split(",");
        AttributeDefinition sortItem = getLayoutItemByName(sorts[0]);
        boolean ascending = sorts[1].contains(context.getString(R.string.ascending));

        if (sortItem == null)
            return records;

        String type = sortItem.getType();
        boolean isTextType = type.equalsIgnoreCase("LookupList") || type.equalsIgnoreCase("MultiSelectList")
                || type.equalsIgnoreCase("Text") || type.equalsIgnoreCase("LargeText")
                || type.equalsIgnoreCase("DomainComment") || type.equalsIgnoreCase("Date")
                || type.equalsIgnoreCase("DateTime") || type.equalsIgnoreCase("BarcodeScan")
                || type.equalsIgnoreCase("BluetoothDataReader");

        if (isTextType)
        {
            ArrayList<String> myArray = new ArrayList<String>();
            boolean isLookup = type.equalsIgnoreCase("LookupList") || type.equalsIgnoreCase("MultiSelectList");

            // Keep the smallest (ascending) or largest (descending) value of each record
            for (int index = 0; index < records.size(); index++)
            {
                String bestValue = "";

                for (DataSetItem dataSetItem : getDataSetItemsByRecordId(records.get(index).getNotes()))
                {
                    if (dataSetItem.getKey().equals(sortItem.getName()))
                    {
                        String value;

                        if (isLookup)
                        {
                            Attribute domainItem = findDomainValue(sortItem.getIconName(), dataSetItem.getValue());
                            value = (domainItem != null) ? domainItem.getTitle() : "";
                        }
                        else
                        {
                            value = (dataSetItem.getValue() != null) ? dataSetItem.getValue() : "";
                        }

                        if (!bestValue.equals(""))
                        {
                            int compare = bestValue.compareToIgnoreCase(value);

                            if (ascending ? compare <= 0 : compare >= 0)
                                continue;
                        }

                        bestValue = value;
                    }
                }

                myArray.add(bestValue);
            }

            for (int i = 1; i < records.size(); i++)
            {
                String key = myArray.get(i);
                DataSet element = records.get(i);
                int j = i - 1;

                // The insertion sort compares with compareTo, which is case-sensitive, while the
                // representative values above were chosen ignoring case.
                while ((j > -1) && (ascending ? key.compareTo(myArray.get(j)) < 0 : key.compareTo(myArray.get(j)) > 0))
                {
                    myArray.set(j + 1, myArray.get(j));
                    records.set(j + 1, records.get(j));
                    j--;
                }

                myArray.set(j + 1, key);
                records.set(j + 1, element);
            }
        }
        else if (type.equalsIgnoreCase("Integer") || type.equalsIgnoreCase("Decimal")
                || type.equalsIgnoreCase("Calculation") || type.equalsIgnoreCase("Boolean"))
        {
            ArrayList<Double> myArray = new ArrayList<Double>();
            boolean isNumber = type.equalsIgnoreCase("Integer") || type.equalsIgnoreCase("Decimal")
                    || type.equalsIgnoreCase("Calculation");

            for (int index = 0; index < records.size(); index++)
            {
                List<DataSetItem> dataSetItems = getDataSetItemsByRecordId(records.get(index).getNotes());

                if (!isNumber)
                {
                    double bestValue = -1.0;

                    for (DataSetItem dataSetItem : dataSetItems)
                    {
                        if (dataSetItem.getKey().equals(sortItem.getName()))
                        {
                            double value = 0.0;

                            // Booleans map "true" to 1 and anything else to 0. A record with no
                            // such item keeps -1, so it comes first when ascending.
                            if ((dataSetItem.getValue() != null) && (dataSetItem.getValue().equalsIgnoreCase("true")))
                                value = 1.0;

                            if ((bestValue == -1.0) || (ascending ? bestValue > value : bestValue < value))
                                bestValue = value;
                        }
                    }

                    myArray.add(bestValue);
                }
                else
                {
                    double bestValue = -Double.MAX_VALUE;

                    for (DataSetItem dataSetItem : dataSetItems)
                    {
                        if (dataSetItem.getKey().equals(sortItem.getName()))
                        {
                            double value = -Double.MAX_VALUE;

                            try
                            {
                                // Values that do not parse, and records with no such item, stay at
                                // -Double.MAX_VALUE, so they come first when ascending and last
                                // when descending. For example, 3.5, "x" and 1.0 ascending give
                                // "x", 1.0, 3.5.
                                value = Double.parseDouble(dataSetItem.getValue());
                            }
                            catch (Exception ex)
                            {
                            }

                            if (bestValue != -Double.MAX_VALUE)
                            {
                                if (ascending ? !(bestValue > value) : !(bestValue < value))
                                    continue;
                            }

                            bestValue = value;
                        }
                    }

                    myArray.add(bestValue);
                }
            }

            // A stable insertion sort on the representative numbers; equal values keep their
            // order.
            for (int i = 1; i < records.size(); i++)
            {
                Double key = myArray.get(i);
                DataSet element = records.get(i);
                int j = i - 1;

                while ((j > -1) && (ascending ? key.doubleValue() < myArray.get(j).doubleValue() : key.doubleValue() > myArray.get(j).doubleValue()))
                {
                    myArray.set(j + 1, myArray.get(j));
                    records.set(j + 1, records.get(j));
                    j--;
                }

                myArray.set(j + 1, key);
                records.set(j + 1, element);
            }
        }

        return records;
    }

    public final List<Attribute> getLinkedDomainValues(final AttributeDefinition item, String multiSelectValues, String filter, boolean mapControl)
    {
        // Use the code of the parent item's value as the filter
        if (item.isLinkToParent())
        {
            // For a child linked to a parent, the filter arrives as the parent's stored id. It is
            // translated into the parent value's code, through the lookup table when the parent
            // has one and through the parent's domain otherwise. When nothing matches, the filter
            // stays unchanged.
            AttributeDefinition parentLayoutItem = getLayoutItemByName(item.getParentKey());
            String domainType = parentLayoutItem.getStyleClass();

            if ((domainType != null) && (!domainType.equals("")) && (!domainType.equals("0")))
            {
                Attribute domainItem = findLookupValue(domainType, filter);

                if (domainItem != null)
                    filter = domainItem.getCode();
            }
            else
            {
                Attribute domainItem = getDomainValue(parentLayoutItem.getIconName(), filter);

                if (domainItem != null)
                    filter = domainItem.getCode();
            }
        }
        else if  (multiSelectValues.equalsIgnoreCase("PARENT_ID_VALUE"))
        {
            // Without a parent link, PARENT_ID_VALUE switches to the parent-id lookup.
            return getParentDomainValues(item, filter);
        }

        return getFilteredDomainValues(item, multiSelectValues, filter, mapControl);
    }

    public final List<Attribute> getChildDomainValues(AttributeDefinition item, String filter, boolean mapControl)
    {
        // The parent-domain attribute names the option column that getFilteredDomainValues matches
        // against.
        String multiSelectValues = item.getParentDomainAttribute();
        return getLinkedDomainValues(item, multiSelectValues, filter, mapControl);
    }

    public List<Attribute> getChildDomainValues(AttributeDefinition item, String filter)
    {
        // Defaults mapControl to false.
        return getChildDomainValues(item, filter, false);
    }

    public List<Attribute> getFilteredDomainValues(final AttributeDefinition item, String multiSelectValues, String filter)
    {
        // Defaults mapControl to false.
        return getFilteredDomainValues(item, multiSelectValues, filter, false);
    }

    public final List<Attribute> getFilteredDomainValues(final AttributeDefinition item, String multiSelectValues, String filter, boolean mapControl)
    {
        List<Attribute> lookupItems = new ArrayList<Attribute>();
        // With no domain type, the values come from the lookup layout in styleClass, with
        // multiSelectValues as the field to match.
        String domainType = item.getIconName();  // Contains the domain Type

        if ((domainType == null) || (domainType.equals("")) || (domainType.equals("0")))
        {
            lookupItems = getLookupValues(item.getStyleClass(), multiSelectValues, filter);
        }
        else
        {
            Picklist domain = getDomain(domainType);

            if (domain == null)
                return lookupItems;

            // Find the option column that matches multiSelectValues
            int index = -1;

            if ((domain.getOptions() != null) && (domain.getOptions() != null))
            {
                // The option column is found by name, ignoring case. When no column matches, the
                // result is empty.
                for (int i = 0; i < domain.getOptionArray().length; i++)
                {
                    if (domain.getOptionArray()[i].equalsIgnoreCase(multiSelectValues))
                    {
                        index = i;
                        break;
                    }
                }
            }

            if (index == -1)
                return lookupItems;

            List<Attribute> tempItems = queryHelper.findDomainValues(domainValueDao, domain.getId(), mapControl);

            for (Attribute tempItem : tempItems)
            {
                // Get the multiSelectValue and see if it is included in the columnValue
                if (filter.contains(","))
                {
                    String[] values = filter.split(",");

                    for (int j = 0; j < values.length; j++)
                    {
                        String value = values[j];

                        if (("," + tempItem.getValueAt(index).toLowerCase() + ",").contains("," + value.toLowerCase() + ","))
                        {
                            String targetGroupCode = tempItem.getName();

                            // Add the first value with this code that is not added yet
                            for (Attribute innerItem : tempItems)
                            {
                                if (innerItem.getName().equalsIgnoreCase(targetGroupCode) && !lookupItems.contains(innerItem))
                                {
                                    lookupItems.add(innerItem);
                                    break;
                                }
                            }
                        }
                    }

                    continue;
                }

                // Both sides are wrapped in commas, so only whole entries match. For example,
                // column "a,b" with filter "b" tests whether ",a,b," contains ",b,", which it
                // does, while filter "ab" does not match.
                if (("," + tempItem.getValueAt(index).toLowerCase() + ",").contains("," + filter.toLowerCase() + ","))
                {
                    String targetGroupCode = tempItem.getName();

                    for (Attribute innerItem : tempItems)
                    {
                        if (innerItem.getName().equalsIgnoreCase(targetGroupCode) && !lookupItems.contains(innerItem))
                        {
                            lookupItems.add(innerItem);
                            break;
                        }
                    }
                }
            }
        }

        java.util.Collections.sort(lookupItems, new Comparator<Attribute>()
        {
            @Override
            public int compare(Attribute element1, Attribute element2)
            {
                // Values with a null format sort first; the others sort by format read as an
                // integer.
                if ((element1 == null) || (element1.getFormat() == null))
                    return ((element2 == null) || (element2.getFormat() == null)) ? 0 : -1;
                if ((element2 == null) || (element2.getFormat() == null))
                    return 1;

                return Integer.valueOf(element1.getFormat()).compareTo(Integer.valueOf(element2.getFormat()));
            }
        });

        return lookupItems;
    }

    public List<Attribute> getParentDomainValues(final AttributeDefinition item, String columnValue)
    {
        List<Attribute> lookupItems2 = new ArrayList<Attribute>();
        String filter;

        // The filter is translated through the parent as in getLinkedDomainValues and falls back
        // to the raw value.
        if (item.isLinkToParent())
        {
            AttributeDefinition parentLayoutItem = getLayoutItemByName(item.getParentKey());
            String parentDomainType = parentLayoutItem.getStyleClass();
            Attribute domainItem;

            if ((parentDomainType != null) && (!parentDomainType.equals("")) && (!parentDomainType.equals("0")))
                domainItem = findLookupValue(parentDomainType, columnValue);
            else
                domainItem = getDomainValue(parentLayoutItem.getIconName(), columnValue);

            filter = (domainItem != null) ? domainItem.getCode() : columnValue;
        }
        else
        {
            filter = columnValue;
        }

        String domainType2 = item.getStyleClass();

        // The lookup branch matches PARENT_ID_VALUE against columnValue itself; the domain branch
        // passes the translated filter to findEnabledDomainValues.
        if ((domainType2 != null) && (!domainType2.equals("")) && (!domainType2.equals("0")))
        {
            lookupItems2 = getLookupValues(domainType2, "PARENT_ID_VALUE", columnValue);
        }
        else
        {
            Picklist domain = getDomain(item.getIconName());

            if (domain != null)
            {
                lookupItems2 = queryHelper.findEnabledDomainValues(domainValueDao, domain.getId(), filter);
            }
        }

        java.util.Collections.sort(lookupItems2, new Comparator<Attribute>()
        {
            @Override
            public int compare(Attribute element1, Attribute element2)
            {
                // Sorted by format read as an integer; a null or non-numeric format throws.
                return Integer.valueOf(element1.getFormat()).compareTo(Integer.valueOf(element2.getFormat()));
            }
        });

        return lookupItems2;
    }

    public Attribute getDomainValue(String domainTypeId, String idValue)
    {
        // Defaults usedItems to false, so only active values match.
        return getDomainValue(domainTypeId, idValue, false);
    }

    public Attribute getDomainValue(String domainTypeId, String idValue, boolean usedItems)
    {
        Attribute result = null;

        // A null id is logged and gives null.
        if (idValue == null)
        {
            Log.e(TAG, "idValue is null for domainTypeId: " + domainTypeId);
            return null;
        }

        String userId = SettingsManager.getUserId(context);
        long domainId = queryHelper.findDomainId(domainDao, domainTypeId, userId);

        if (-1 != domainId)
        {
            for (Attribute domainItem : queryHelper.findDomainValues(domainValueDao, domainId, true))
            {
                // An exact, case-sensitive id match. Values whose group is not "true" are skipped
                // unless usedItems is set.
                if (((usedItems) || (domainItem.getGroup().equalsIgnoreCase("true"))) && (idValue.equals(domainItem.getName())))
                    return domainItem;
            }
        }

        return result;
    }

    public Attribute findDomainValue(String domainTypeId, String idValue)
    {
        // Unlike getDomainValue, there is no group check here, so inactive values are found too.
        // The first value the id query returns wins.
        if (idValue == null)
            return null;

        String userId = SettingsManager.getUserId(context);
        long domainId = queryHelper.findDomainId(domainDao, domainTypeId, userId);

        if (domainId != -1)
        {
            List<Attribute> domainItems = queryHelper.findDomainValuesByIdValue(domainValueDao, domainId, idValue);

            if (domainItems != null && domainItems.size() > 0)
                return domainItems.get(0);
        }

        return null;
    }

    public List<Attribute> getDomainValues(String domainTypeId)
    {
        // Defaults mapControl to false.
        return getDomainValues(domainTypeId, false);
    }

    public List<Attribute> getDomainValues(String domainTypeId, boolean mapControl)
    {
        String userId = SettingsManager.getUserId(context);
        // An unknown domain gives an empty list. Otherwise the values are sorted by format read as
        // an integer.
        long domainId = queryHelper.findDomainId(domainDao, domainTypeId, userId);
        List<Attribute> lookupItems = new ArrayList<Attribute>();

        if (-1 != domainId)
        {
            lookupItems = queryHelper.findDomainValues(domainValueDao, domainId, mapControl);
            java.util.Collections.sort(lookupItems, new Comparator<Attribute>()
            {
                @Override
                public int compare(Attribute element1, Attribute element2)
                {
                    return Integer.valueOf(element1.getFormat()).compareTo(Integer.valueOf(element2.getFormat()));
                }
            });
        }

        return lookupItems;
    }

    public int getFilterPosition(String tag, long dataSetId)
    {
        // The position of the first item from findLatestDataSetItems, or -1 when there is none.
        List<DataSetItem> filterItems = queryHelper.findLatestDataSetItems(dataSetItemDao, dataSetId, tag);

        if ((filterItems != null) && (filterItems.size() > 0))
            return filterItems.get(0).getPosition().intValue();
        else
            return -1;
    }

    public List<DataSetItem> getDataSetItemsInGroupRange(String columnName, long recordNumber, int lowerPos)
    {
        ArrayList<DataSetItem> groups = new ArrayList<DataSetItem>();
        // Delegates the range query for one record, starting at lowerPos, for the given column.
        return queryHelper.findDataSetItemsInGroupRange(dataSetItemDao, recordNumber, lowerPos, columnName);
    }

    public List<DataSetItem> getDataSetItemsByParent(long parentId, String tag)
    {
        ArrayList<DataSetItem> groups = new ArrayList<DataSetItem>();
        // Items are selected by their parent id and tag.
        return queryHelper.findDataSetItemsByParent(dataSetItemDao, parentId, tag);
    }

    public List<DataSetItem> getDataSetItemsByGroup(String columnName, long recordNumber, int lowerPos)
    {
        ArrayList<DataSetItem> groups = new ArrayList<DataSetItem>();
        // The same group query deleteGroupItems uses.
        return queryHelper.findDataSetItemsByGroup(dataSetItemDao, recordNumber, lowerPos, columnName);
    }

    public List<DataSetItem> getGroupItems(long recordGuid, int lowerPos, String uniqueGuid)
    {
        // The third argument goes into the column-name slot of the group query.
        return queryHelper.findDataSetItemsByGroup(dataSetItemDao, recordGuid, lowerPos, uniqueGuid);
    }

    public List<DataSetItem> getOrderedDataSetItems(String recordId)
    {
        // Returns the record's items in layout order. An unknown record gives null.
        DataSet dataSet = getDataSetByRef(recordId);

        if (dataSet == null)
            return null;

        // For this dataSet get the layout sections
        List<Property> sections = getSections(dataSet.getTag());

        // Collect the layout item names in layout order
        final List<String> layoutItems = new ArrayList<String>();

        for (Property section : sections)
        {
            List<AttributeDefinition> items = queryHelper.findLayoutItemsBySection(layoutItemDao, section.getRecordId());

            java.util.Collections.sort(items, new Comparator<AttributeDefinition>()
            {
                @Override
                public int compare(AttributeDefinition element1, AttributeDefinition element2)
                {
                    // Within a section, items are ordered by tooltip read as an integer, and the
                    // sections stay in caption order.
                    return Integer.valueOf(element1.getTooltip()) - Integer.valueOf(element2.getTooltip());
                }
            });

            for (AttributeDefinition item : items)
            {
                layoutItems.add(item.getName());
            }
        }

        // Find all the dataSetItems that in the layoutItems list
        List<DataSetItem> dataSetItems = queryHelper.findDataSetItemsByLayoutItems(dataSetItemDao, dataSet.getId(), layoutItems);

        // Order the dataSetItems
        java.util.Collections.sort(dataSetItems, new Comparator<DataSetItem>()
        {
            @Override
            public int compare(DataSetItem element1, DataSetItem element2)
            {
                // Items are ordered by where their key appears in the flattened name list. For
                // example, with layout [a,b,c], items keyed c and a come out a then c. A key not
                // on the layout has index -1 and sorts first.
                return layoutItems.indexOf(element1.getKey()) - layoutItems.indexOf(element2.getKey());
            }
        });

        return dataSetItems;
    }

    public int getItemColorIndex(long itemKey)
    {
        // Check if this layoutItemKey is on the layout (within a section for the user)
        DataSetItem dsItem = getDataSetItemById(itemKey);
        // Colour comes from the position of the item's section among the layout's section titles.
        // Missing items, and items not on one of the user's sections, get 0.
        long layoutItemId = -1;

        if (dsItem != null)
        {
            String userId = SettingsManager.getUserId(context);
            layoutItemId = queryHelper.findLayoutItemSectionId(layoutItemDao, sectionDao, dsItem.getKey(), userId);

            if (layoutItemId > 0)
            {
                // Get the title of the section of the item
                String userKey = getSectionTitleForItem(getLayoutItemByName(dsItem.getKey()).getName());

                if ((userKey != null) && (!userKey.equals("")))
                {
                    // The title list is taken from the record of the first item seen and reused
                    // until clearCachedNames. A title missing from it has index -1, which is
                    // passed on to getColorIndex.
                    if (cachedNames == null)
                    {
                        DataSet dataSet = dataSetDao.load(dsItem.getDataSetId());
                        cachedNames = getSectionTitles(dataSet.getTag());
                    }

                    List<String> names = cachedNames;

                    if (names != null)
                    {
                        int index = names.indexOf(userKey);
                        return Utils.getColorIndex(index);
                    }
                }
            }
        }

        return 0;
    }

    public void clearCachedNames()
    {
        // Forces getItemColorIndex to reload section titles on its next call.
        cachedNames = null;
    }

    public boolean hasLimsSupportLayout()
    {
        String userId = SettingsManager.getUserId(context);
        // True when any of the current user's layouts has isEnableLimsSupport set.
        List<AppSettings> layouts = queryHelper.findLayoutsByUser(layoutDao, userId);

        for(AppSettings layout : layouts)
        {
            if (layout.isEnableLimsSupport())
                return true;
        }

        return false;
    }
}
