/*
 * Builds one unit of work over the schema that LimsDaoMaster registers. For each of the fourteen
 * DAO classes it copies the registered config, gives the copy its own identity scope, and builds
 * the DAO on it. It then registers each DAO under the entity class paired with it, so the generic
 * entity methods of AbstractDaoSession can route to it. Because configs are cloned, each session
 * keeps a separate identity cache while the master's configs stay unchanged. The getters and the
 * public final fields expose the same DAO objects.
 */
package app.lims.dao;

import app.store.records.ProfileRecord;
import app.store.records.AccountRecord;
import app.store.records.OrderRecord;
import app.store.records.NoteRecord;
import app.store.records.TicketRecord;
import app.store.records.ShipmentRecord;
import app.store.records.InvoiceRecord;
import app.store.records.SensorRecord;
import app.store.records.ReportRecord;
import app.store.records.MessageRecord;
import app.store.records.ChannelRecord;
import app.store.records.ThreadRecord;
import app.store.records.EventRecord;
import app.store.records.GroupRecord;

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

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class LimsDaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs, one per DAO, each carrying its own identity
     * scope.
     */
    public final DaoConfig sourceDaoConfig;
    public final DaoConfig sourceDestinationDaoConfig;
    public final DaoConfig destinationDaoConfig;
    public final DaoConfig sourceDetailDaoConfig;
    public final DaoConfig productDaoConfig;
    public final DaoConfig speciesDaoConfig;
    public final DaoConfig speciesGroupDaoConfig;
    public final DaoConfig transportDaoConfig;
    public final DaoConfig stateDaoConfig;
    public final DaoConfig countyDaoConfig;
    public final DaoConfig usxDaoConfig;
    public final DaoConfig conditionDaoConfig;
    public final DaoConfig sortCodeDaoConfig;
    public final DaoConfig formDaoConfig;

    /**
     * Built once in the constructor and fixed for the life of the session.
     */
    public final MlSourceDao sourceDao;
    public final MlSourceDestinationDao sourceDestinationDao;
    public final MlDestinationDao destinationDao;
    public final MlSourceDetailDao sourceDetailDao;
    public final MlProductDao productDao;
    public final MlSpeciesDao speciesDao;
    public final MlSpeciesGroupDao speciesGroupDao;
    public final MlTransportDao transportDao;
    public final MlStateDao stateDao;
    public final MlCountyDao countyDao;
    public final MlUsxDao usxDao;
    public final MlConditionDao conditionDao;
    public final MlSortCodeDao sortCodeDao;
    public final MlFormDao formDao;

    /**
     * daoConfigMap must hold an entry for every one of the fourteen DAO classes. A missing entry
     * makes get return null, and clone then throws NullPointerException.
     */
    public LimsDaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the cache local to this session. With Session
        // scope the clone gets a key-to-entity cache, while None gives it none.
        sourceDaoConfig = daoConfigMap.get(MlSourceDao.class).clone();
        sourceDaoConfig.initIdentityScope(identityScopeType);

        sourceDestinationDaoConfig = daoConfigMap.get(MlSourceDestinationDao.class).clone();
        sourceDestinationDaoConfig.initIdentityScope(identityScopeType);

        destinationDaoConfig = daoConfigMap.get(MlDestinationDao.class).clone();
        destinationDaoConfig.initIdentityScope(identityScopeType);

        sourceDetailDaoConfig = daoConfigMap.get(MlSourceDetailDao.class).clone();
        sourceDetailDaoConfig.initIdentityScope(identityScopeType);

        productDaoConfig = daoConfigMap.get(MlProductDao.class).clone();
        productDaoConfig.initIdentityScope(identityScopeType);

        speciesDaoConfig = daoConfigMap.get(MlSpeciesDao.class).clone();
        speciesDaoConfig.initIdentityScope(identityScopeType);

        speciesGroupDaoConfig = daoConfigMap.get(MlSpeciesGroupDao.class).clone();
        speciesGroupDaoConfig.initIdentityScope(identityScopeType);

        transportDaoConfig = daoConfigMap.get(MlTransportDao.class).clone();
        transportDaoConfig.initIdentityScope(identityScopeType);

        stateDaoConfig = daoConfigMap.get(MlStateDao.class).clone();
        stateDaoConfig.initIdentityScope(identityScopeType);

        countyDaoConfig = daoConfigMap.get(MlCountyDao.class).clone();
        countyDaoConfig.initIdentityScope(identityScopeType);

        usxDaoConfig = daoConfigMap.get(MlUsxDao.class).clone();
        usxDaoConfig.initIdentityScope(identityScopeType);

        conditionDaoConfig = daoConfigMap.get(MlConditionDao.class).clone();
        conditionDaoConfig.initIdentityScope(identityScopeType);

        sortCodeDaoConfig = daoConfigMap.get(MlSortCodeDao.class).clone();
        sortCodeDaoConfig.initIdentityScope(identityScopeType);

        // Every config is cloned and scoped before any DAO is built, because each DAO reads its
        // config when constructed.
        formDaoConfig = daoConfigMap.get(MlFormDao.class).clone();
        formDaoConfig.initIdentityScope(identityScopeType);

        // Passing this session lets each DAO reach the session and, through it, the other DAOs.
        sourceDao = new MlSourceDao(sourceDaoConfig, this);
        sourceDestinationDao = new MlSourceDestinationDao(sourceDestinationDaoConfig, this);
        destinationDao = new MlDestinationDao(destinationDaoConfig, this);
        sourceDetailDao = new MlSourceDetailDao(sourceDetailDaoConfig, this);
        productDao = new MlProductDao(productDaoConfig, this);
        speciesDao = new MlSpeciesDao(speciesDaoConfig, this);
        speciesGroupDao = new MlSpeciesGroupDao(speciesGroupDaoConfig, this);
        transportDao = new MlTransportDao(transportDaoConfig, this);
        stateDao = new MlStateDao(stateDaoConfig, this);
        countyDao = new MlCountyDao(countyDaoConfig, this);
        usxDao = new MlUsxDao(usxDaoConfig, this);
        conditionDao = new MlConditionDao(conditionDaoConfig, this);
        sortCodeDao = new MlSortCodeDao(sortCodeDaoConfig, this);
        formDao = new MlFormDao(formDaoConfig, this);

        // Maps each entity class to a DAO, so calls like insert(entity) on the session go to the
        // DAO registered for that entity's class. The fourteen entity classes are distinct, so no
        // mapping overwrites another.
        registerDao(InvoiceRecord.class, sourceDao);
        registerDao(SensorRecord.class, sourceDestinationDao);
        registerDao(OrderRecord.class, destinationDao);
        registerDao(ReportRecord.class, sourceDetailDao);
        registerDao(TicketRecord.class, productDao);
        registerDao(MessageRecord.class, speciesDao);
        registerDao(ChannelRecord.class, speciesGroupDao);
        registerDao(EventRecord.class, transportDao);
        registerDao(ThreadRecord.class, stateDao);
        registerDao(AccountRecord.class, countyDao);
        registerDao(GroupRecord.class, usxDao);
        registerDao(ProfileRecord.class, conditionDao);
        registerDao(ShipmentRecord.class, sortCodeDao);
        registerDao(NoteRecord.class, formDao);
    }

    /**
     * The getters return the same instances held in the public fields and are listed
     * alphabetically, not in construction order.
     */
    public MlConditionDao getConditionDao() {
        return conditionDao;
    }

    public MlCountyDao getCountyDao() {
        return countyDao;
    }

    public MlDestinationDao getDestinationDao() {
        return destinationDao;
    }

    public MlFormDao getFormDao() {
        return formDao;
    }

    public MlProductDao getProductDao() {
        return productDao;
    }

    public MlSortCodeDao getSortCodeDao() {
        return sortCodeDao;
    }

    public MlSourceDao getSourceDao() {
        return sourceDao;
    }

    public MlSourceDestinationDao getSourceDestinationDao() {
        return sourceDestinationDao;
    }

    public MlSourceDetailDao getSourceDetailDao() {
        return sourceDetailDao;
    }

    public MlSpeciesDao getSpeciesDao() {
        return speciesDao;
    }

    public MlSpeciesGroupDao getSpeciesGroupDao() {
        return speciesGroupDao;
    }

    public MlStateDao getStateDao() {
        return stateDao;
    }

    public MlTransportDao getTransportDao() {
        return transportDao;
    }

    /**
     * Like every getter here, it returns the DAO built in the constructor, so callers share one
     * instance per session.
     */
    public MlUsxDao getUsxDao() {
        return usxDao;
    }
}
