/*
 * Holds the per-session data access objects for the twenty tables that DaoMaster registers, along
 * with their configurations. The constructor copies each configuration from the master's shared
 * map, gives each copy an identity scope of the requested type, builds one DAO on each copy, and
 * finally links an entity class to each DAO. Because the configurations are copies, each session
 * keeps its own entity cache, and clearCaches empties only this session's caches. The constructor
 * must receive a map in which every DAO class looked up here has an entry; DaoMaster.newSession
 * supplies such a map. The getters only return the DAOs built in the constructor.
 */
package app.dao;

import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.Feature2;
import app.entity.IconSetting;
import app.entity.LayoutFilter;
import app.entity.Link;
import app.entity.Note;
import app.entity.Option;
import app.entity.Photo;
import app.entity.Picklist;
import app.entity.Profile;
import app.entity.Property;
import app.entity.Reference;
import app.entity.Setting;
import app.entity.AppSettings;
import app.entity.Site;
import app.entity.Inspection;
import app.entity.DataSet;
import app.entity.DataSetItem;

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

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAO configurations and DAO instances of one session.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One copy per DAO; these copies, not the master's originals, carry this session's identity
     * scope, so two sessions never share cached entities through them.
     */
    public final DaoConfig applicationDaoConfig;
    public final DaoConfig layoutDaoConfig;
    public final DaoConfig sectionDaoConfig;
    public final DaoConfig domainDaoConfig;
    public final DaoConfig layoutItemDaoConfig;
    public final DaoConfig domainValueDaoConfig;
    public final DaoConfig dataSetDaoConfig;
    public final DaoConfig dataSetItemDaoConfig;
    public final DaoConfig attachmentDaoConfig;
    public final DaoConfig userDaoConfig;
    public final DaoConfig regionDaoConfig;
    public final DaoConfig orgUnitDaoConfig;
    public final DaoConfig printLayoutDaoConfig;
    public final DaoConfig printLayoutItemDaoConfig;
    public final DaoConfig layoutFilterDaoConfig;
    public final DaoConfig filterItemDaoConfig;
    public final DaoConfig importTypeDaoConfig;
    public final DaoConfig defaultValueDaoConfig;
    public final DaoConfig ticketSequenceIssuedDaoConfig;
    public final DaoConfig mobileBasemapDaoConfig;

    /**
     * Built once in the constructor and never replaced, so the getters and direct field access
     * return the same instances for the session's whole life.
     */
    public final ApplicationDao applicationDao;
    public final LayoutDao layoutDao;
    public final SectionDao sectionDao;
    public final DomainDao domainDao;
    public final LayoutItemDao layoutItemDao;
    public final DomainValueDao domainValueDao;
    public final DataSetDao dataSetDao;
    public final DataSetItemDao dataSetItemDao;
    public final AttachmentDao attachmentDao;
    public final UserDao userDao;
    public final RegionDao regionDao;
    public final OrgUnitDao orgUnitDao;
    public final PrintLayoutDao printLayoutDao;
    public final PrintLayoutItemDao printLayoutItemDao;
    public final LayoutFilterDao layoutFilterDao;
    public final FilterItemDao filterItemDao;
    public final ImportTypeDao importTypeDao;
    public final DefaultValueDao defaultValueDao;
    public final TicketSequenceIssuedDao ticketSequenceIssuedDao;
    public final MobileBasemapDao mobileBasemapDao;

    /**
     * The map is keyed by DAO class; a missing key makes get return null and the following clone
     * throw a NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the scope on this session's copy; setting it on
        // the shared entry would make every session from the same master use one cache.
        applicationDaoConfig = daoConfigMap.get(ApplicationDao.class).clone();
        applicationDaoConfig.initIdentityScope(identityScopeType);

        layoutDaoConfig = daoConfigMap.get(LayoutDao.class).clone();
        layoutDaoConfig.initIdentityScope(identityScopeType);

        sectionDaoConfig = daoConfigMap.get(SectionDao.class).clone();
        sectionDaoConfig.initIdentityScope(identityScopeType);

        domainDaoConfig = daoConfigMap.get(DomainDao.class).clone();
        domainDaoConfig.initIdentityScope(identityScopeType);

        layoutItemDaoConfig = daoConfigMap.get(LayoutItemDao.class).clone();
        layoutItemDaoConfig.initIdentityScope(identityScopeType);

        domainValueDaoConfig = daoConfigMap.get(DomainValueDao.class).clone();
        domainValueDaoConfig.initIdentityScope(identityScopeType);

        dataSetDaoConfig = daoConfigMap.get(DataSetDao.class).clone();
        dataSetDaoConfig.initIdentityScope(identityScopeType);

        dataSetItemDaoConfig = daoConfigMap.get(DataSetItemDao.class).clone();
        dataSetItemDaoConfig.initIdentityScope(identityScopeType);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(identityScopeType);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(identityScopeType);

        regionDaoConfig = daoConfigMap.get(RegionDao.class).clone();
        regionDaoConfig.initIdentityScope(identityScopeType);

        orgUnitDaoConfig = daoConfigMap.get(OrgUnitDao.class).clone();
        orgUnitDaoConfig.initIdentityScope(identityScopeType);

        printLayoutDaoConfig = daoConfigMap.get(PrintLayoutDao.class).clone();
        printLayoutDaoConfig.initIdentityScope(identityScopeType);

        printLayoutItemDaoConfig = daoConfigMap.get(PrintLayoutItemDao.class).clone();
        printLayoutItemDaoConfig.initIdentityScope(identityScopeType);

        layoutFilterDaoConfig = daoConfigMap.get(LayoutFilterDao.class).clone();
        layoutFilterDaoConfig.initIdentityScope(identityScopeType);

        filterItemDaoConfig = daoConfigMap.get(FilterItemDao.class).clone();
        filterItemDaoConfig.initIdentityScope(identityScopeType);

        importTypeDaoConfig = daoConfigMap.get(ImportTypeDao.class).clone();
        importTypeDaoConfig.initIdentityScope(identityScopeType);

        defaultValueDaoConfig = daoConfigMap.get(DefaultValueDao.class).clone();
        defaultValueDaoConfig.initIdentityScope(identityScopeType);

        ticketSequenceIssuedDaoConfig = daoConfigMap.get(TicketSequenceIssuedDao.class).clone();
        ticketSequenceIssuedDaoConfig.initIdentityScope(identityScopeType);

        mobileBasemapDaoConfig = daoConfigMap.get(MobileBasemapDao.class).clone();
        mobileBasemapDaoConfig.initIdentityScope(identityScopeType);

        // Each DAO is created only after its config has its identity scope, so it starts with the
        // session's caching in place; passing this session gives the DAO access back to the other
        // DAOs.
        applicationDao = new ApplicationDao(applicationDaoConfig, this);
        layoutDao = new LayoutDao(layoutDaoConfig, this);
        sectionDao = new SectionDao(sectionDaoConfig, this);
        domainDao = new DomainDao(domainDaoConfig, this);
        layoutItemDao = new LayoutItemDao(layoutItemDaoConfig, this);
        domainValueDao = new DomainValueDao(domainValueDaoConfig, this);
        dataSetDao = new DataSetDao(dataSetDaoConfig, this);
        dataSetItemDao = new DataSetItemDao(dataSetItemDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        regionDao = new RegionDao(regionDaoConfig, this);
        orgUnitDao = new OrgUnitDao(orgUnitDaoConfig, this);
        printLayoutDao = new PrintLayoutDao(printLayoutDaoConfig, this);
        printLayoutItemDao = new PrintLayoutItemDao(printLayoutItemDaoConfig, this);
        layoutFilterDao = new LayoutFilterDao(layoutFilterDaoConfig, this);
        filterItemDao = new FilterItemDao(filterItemDaoConfig, this);
        importTypeDao = new ImportTypeDao(importTypeDaoConfig, this);
        defaultValueDao = new DefaultValueDao(defaultValueDaoConfig, this);
        ticketSequenceIssuedDao = new TicketSequenceIssuedDao(ticketSequenceIssuedDaoConfig, this);
        mobileBasemapDao = new MobileBasemapDao(mobileBasemapDaoConfig, this);

        // Maps each entity class to the DAO that stores it, so the base session's entity-typed
        // methods such as insert or delete find the DAO from the object's class; Site objects, for
        // example, go through applicationDao.
        registerDao(Site.class, applicationDao);
        registerDao(AppSettings.class, layoutDao);
        registerDao(Property.class, sectionDao);
        registerDao(Picklist.class, domainDao);
        registerDao(AttributeDefinition.class, layoutItemDao);
        registerDao(Attribute.class, domainValueDao);
        registerDao(DataSet.class, dataSetDao);
        registerDao(DataSetItem.class, dataSetItemDao);
        registerDao(Inspection.class, attachmentDao);
        registerDao(Setting.class, userDao);
        registerDao(Link.class, regionDao);
        registerDao(Reference.class, orgUnitDao);
        registerDao(Profile.class, printLayoutDao);
        registerDao(IconSetting.class, printLayoutItemDao);
        registerDao(LayoutFilter.class, layoutFilterDao);
        registerDao(Photo.class, filterItemDao);
        registerDao(Feature2.class, importTypeDao);
        registerDao(Note.class, defaultValueDao);
        registerDao(Option.class, ticketSequenceIssuedDao);
        registerDao(Assignment.class, mobileBasemapDao);
    }
    
    /**
     * Drops the cached entity instances from every config in this session, so later loads read
     * fresh objects from the database; rows on disk and other sessions' caches are untouched.
     */
    public void clearCaches() {
        applicationDaoConfig.clearIdentityScope();
        layoutDaoConfig.clearIdentityScope();
        sectionDaoConfig.clearIdentityScope();
        domainDaoConfig.clearIdentityScope();
        layoutItemDaoConfig.clearIdentityScope();
        domainValueDaoConfig.clearIdentityScope();
        dataSetDaoConfig.clearIdentityScope();
        dataSetItemDaoConfig.clearIdentityScope();
        attachmentDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
        regionDaoConfig.clearIdentityScope();
        orgUnitDaoConfig.clearIdentityScope();
        printLayoutDaoConfig.clearIdentityScope();
        printLayoutItemDaoConfig.clearIdentityScope();
        layoutFilterDaoConfig.clearIdentityScope();
        filterItemDaoConfig.clearIdentityScope();
        importTypeDaoConfig.clearIdentityScope();
        defaultValueDaoConfig.clearIdentityScope();
        ticketSequenceIssuedDaoConfig.clearIdentityScope();
        mobileBasemapDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the same instance as the public applicationDao field; the remaining getters follow
     * this pattern for their own DAOs.
     */
    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    public LayoutDao getLayoutDao() {
        return layoutDao;
    }

    public SectionDao getSectionDao() {
        return sectionDao;
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    public LayoutItemDao getLayoutItemDao() {
        return layoutItemDao;
    }

    public DomainValueDao getDomainValueDao() {
        return domainValueDao;
    }

    public DataSetDao getDataSetDao() {
        return dataSetDao;
    }

    public DataSetItemDao getDataSetItemDao() {
        return dataSetItemDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public RegionDao getRegionDao() {
        return regionDao;
    }

    public OrgUnitDao getOrgUnitDao() {
        return orgUnitDao;
    }

    public PrintLayoutDao getPrintLayoutDao() {
        return printLayoutDao;
    }

    public PrintLayoutItemDao getPrintLayoutItemDao() {
        return printLayoutItemDao;
    }

    public LayoutFilterDao getLayoutFilterDao() {
        return layoutFilterDao;
    }

    public FilterItemDao getFilterItemDao() {
        return filterItemDao;
    }

    public ImportTypeDao getImportTypeDao() {
        return importTypeDao;
    }

    public DefaultValueDao getDefaultValueDao() {
        return defaultValueDao;
    }

    public TicketSequenceIssuedDao getTicketSequenceIssuedDao() {
        return ticketSequenceIssuedDao;
    }

    /**
     * Returns the DAO that the constructor registered for Assignment entities.
     */
    public MobileBasemapDao getMobileBasemapDao() {
        return mobileBasemapDao;
    }
}
