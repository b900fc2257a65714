package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.Inspection;
import app.entity.LayoutFilter;
import app.entity.Setting;

import com.welvavex.urbanforestry.dao.AttachmentDao;
import com.welvavex.urbanforestry.dao.LayoutDao;
import com.welvavex.urbanforestry.dao.LayoutFilterDao;

import java.util.Date;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each entity of the main database goes through its own DAO and comes back from a new session
 * with every column in place.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoMasterTest {

    private Database db;
    private DaoMaster master;

    @Before
    public void setUp() {
        db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "UrbanForestry.db", null).getWritableDb();
        master = new DaoMaster(db);
    }

    @Test
    public void entitiesComeBackFromANewSessionWithEveryColumn() {
        DaoSession session = master.newSession();
        AppSettings layout = new AppSettings(null, "12", "4", "true", "true", "false", "true", true, false,
                "3", "Trees", "Street trees", "2020-01-01", "<properties><wizard_entry>true</wizard_entry></properties>", "7");
        session.getLayoutDao().insert(layout);
        Feature2 importType = new Feature2(null, "5", "Tree import", "3", "4", "{\"format\":\"csv\"}", "7");
        session.getImportTypeDao().insert(importType);
        LayoutFilter filter = new LayoutFilter();
        filter.setId("88");
        filter.setLayoutId("12");
        filter.setEnabled("true");
        filter.setSortLayoutItemId("301");
        session.getLayoutFilterDao().insert(filter);
        Inspection photo = new Inspection("A1B2", "tree.jpg", "/files/tree.jpg", "", true, new Date(1500), 9L);
        session.getAttachmentDao().insertOrReplace(photo);
        session.getUserDao().insert(new Setting("7", "jdoe", "secret", "John", "Doe", "John Doe", "", "3", "Editor", "false"));
        AttributeDefinition item = new AttributeDefinition();
        item.setName("301");
        item.setType("Text");
        session.getLayoutItemDao().insert(item);

        DaoSession other = master.newSession(IdentityScopeType.None);
        AppSettings storedLayout = other.getLayoutDao().queryBuilder().where(LayoutDao.Properties.LayoutId.eq("12")).unique();
        assertEquals("Trees", storedLayout.getOwner());
        assertEquals("4", storedLayout.getName());
        assertTrue(storedLayout.isReadOnly());
        assertFalse(storedLayout.isActive());
        assertTrue(storedLayout.isWizardEntry());
        Feature2 storedImport = other.getImportTypeDao().load(importType.getId());
        assertEquals("5", storedImport.getName());
        assertEquals("Tree import", storedImport.getKind());
        assertEquals("{\"format\":\"csv\"}", storedImport.getOwner());
        LayoutFilter storedFilter = other.getLayoutFilterDao().queryBuilder().where(LayoutFilterDao.Properties.LayoutFilterId.eq("88")).unique();
        assertEquals(filter.getId(), storedFilter.getId());
        assertEquals("301", storedFilter.getSortColumn());
        assertEquals("true", storedFilter.isEnabled());
        Inspection storedPhoto = other.getAttachmentDao().load("A1B2");
        assertEquals("/files/tree.jpg", storedPhoto.getFilePath());
        assertEquals(new Date(1500), storedPhoto.getInspectionDate());
        assertEquals(1, other.getAttachmentDao().queryBuilder().where(AttachmentDao.Properties.DataSetId.eq(9L)).count());
        assertEquals("secret", other.getUserDao().load("7").getCode());
        assertEquals("false", other.getLayoutItemDao().load(item.getSortOrder()).getUnique());
    }

    @Test
    public void recordSavedThroughItsSessionListsItsItems() {
        DaoSession session = master.newSession();
        DataSet record = new DataSet();
        record.setNotes("R-1");
        record.setSortOrder(1);
        session.getDataSetDao().insert(record);
        DataSetItem value = new DataSetItem(null, 0, 0, "301", "Oak", 0, "200", record.getId());
        session.getDataSetItemDao().insert(value);

        DataSet loaded = master.newSession().getDataSetDao().load(record.getId());
        assertEquals("Oak", loaded.getItems().get(0).getValue());
        loaded.setSortOrder(2);
        loaded.save();
        assertEquals(Integer.valueOf(2), master.newSession().getDataSetDao().load(record.getId()).getSortOrder());
    }
}
