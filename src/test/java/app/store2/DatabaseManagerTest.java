/*
 * Exercises DatabaseManager the way sync code stores server data and screens read it back. It
 * covers layouts, sections and items; domain values and their lookups; records that are created,
 * completed, copied, searched and deleted; attachments and their files; print layouts; layout
 * filters and user filter presets; and users, org units, applications, import types, basemaps,
 * ticket sequences and default values. Each test starts signed in as user 7 through
 * SettingsManager, which the database reads for per-user data. storeTreeLayout and
 * storeSpeciesDomain save the layout and the domain that several tests build on.
 */
package app.store2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.entity.AppSettings;
import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.IconSetting;
import app.entity.Inspection;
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

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main database's jobs through DatabaseManager, as the sync code stores server data and the
 * screens read it back, for user 7 ("jdoe") working in org unit 3.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private Context context;
    private DatabaseManager db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Signing in comes before any read, because layouts come back only for the user who is
        // signed in.
        signIn("jdoe", "7");
        db = HostFixture.database();
    }

    /**
     * Only SettingsManager is updated here, and the database picks up the new user on its next
     * query.
     */
    private void signIn(String name, String id) {
        SettingsManager.setUserName(name, context);
        SettingsManager.setUserId(id, context);
    }

    /** Layout 12 ("Trees", org unit 3) with section 100 holding a required descriptor item 301. */
    private AppSettings storeTreeLayout() {
        // The second and third arguments come back through getTitle and getName, and "3" is the
        // org unit that getLayouts filters on.
        AppSettings layout = new AppSettings(null, "12", "4", "true", "true", "true", "false", false, false,
                "3", "Trees", "Street trees", "2020-01-01", "", null);
        db.saveLayouts(new ArrayList<>(Collections.singletonList(layout)), false);
        // The 12L links this section to layout 12, so getSections("12") returns it.
        Property section = new Property(null, "100", "", "General", "GEN", "1", "false", "1", "false", "true",
                "false", 12L, null, null);
        db.saveSections(new ArrayList<>(Collections.singletonList(section)));
        AttributeDefinition species = new AttributeDefinition();
        species.setName("301");
        species.setDefaultValue("SPECIES");
        species.setType("Text");
        species.setTooltip("1");
        species.setCaption("true");
        species.setSubtitle("true");
        species.setPageIndex(100L);
        db.saveLayoutItems(new ArrayList<>(Collections.singletonList(species)));
        return layout;
    }

    @Test
    public void layoutsSectionsAndItemsAreReadPerUserAndOrgUnit() {
        storeTreeLayout();
        // Layout 13 belongs to org unit 9, so it must be left out of the org unit 3 query.
        AppSettings other = new AppSettings(null, "13", "4", "true", "true", "true", "false", false, false,
                "9", "Poles", "", "", "", null);
        db.saveLayouts(new ArrayList<>(Collections.singletonList(other)), false);

        List<AppSettings> layouts = db.getLayouts("", "3");
        assertEquals(1, layouts.size());
        assertEquals("12", layouts.get(0).getTitle());
        assertEquals("4", layouts.get(0).getName());
        List<Property> sections = db.getSections("12");
        assertEquals(1, sections.size());
        assertEquals("100", sections.get(0).getTitle());
        List<AttributeDefinition> items = db.getLayoutItems("100");
        assertEquals("301", items.get(0).getName());
        // The stored item's page index equals the section's record id, which is the link that
        // getLayoutItems("100") follows.
        assertEquals(sections.get(0).getRecordId(), db.getLayoutItemByName("301").getPageIndex());
        assertEquals("100", db.getSectionTitleForItem("301"));

        // Under user 8, the layouts saved for user 7 are not visible.
        signIn("asmith", "8");
        assertTrue(db.getLayouts("", "3").isEmpty());
    }

    /** Domain 50 with columns LATIN|FAMILY and values 1 Oak (parent A), 2 Maple (B), 3 disabled. */
    private void storeSpeciesDomain() {
        Picklist domain = new Picklist(null, "50", "Species", "", "", "3", "false", "", "2020-01-01", "LATIN|FAMILY", null);
        db.saveDomains(new ArrayList<>(Collections.singletonList(domain)), false);
        ArrayList<Attribute> values = new ArrayList<>();
        // The last text holds one value per column in "LATIN|FAMILY" order, the fourth argument is
        // the parent, and "false" disables Elm.
        values.add(new Attribute(null, 50L, "1", "A", "Oak", "", "true", "1", "Quercus|Fagaceae", null));
        values.add(new Attribute(null, 50L, "2", "B", "Maple", "", "true", "2", "Acer|Sapindaceae", null));
        values.add(new Attribute(null, 50L, "3", "A", "Elm", "", "false", "3", "Ulmus|Ulmaceae", null));
        db.replaceDomainValues("50", values);
    }

    /**
     * This is a LookupList item whose icon name carries the domain id and whose configuration
     * names the parent attribute, either a column or PARENT_ID_VALUE.
     */
    private static AttributeDefinition lookupOn(String domainTypeId, String parentAttribute) {
        AttributeDefinition item = new AttributeDefinition();
        item.setName("302");
        item.setType("LookupList");
        item.setIconName(domainTypeId);
        item.setConfiguration("<parent_domain_attribute>" + parentAttribute + "</parent_domain_attribute>");
        return item;
    }

    @Test
    public void domainValuesAreFilteredAndShownByDisplayText() {
        storeSpeciesDomain();

        // Elm is disabled, so only Oak and Maple come back, with Oak first.
        List<Attribute> enabled = db.getDomainValues("50");
        assertEquals(2, enabled.size());
        assertEquals("Oak", enabled.get(0).getTitle());
        // A disabled value is hidden unless the last argument asks for it.
        assertNull(db.getDomainValue("50", "3"));
        assertEquals("Elm", db.getDomainValue("50", "3", true).getTitle());
        // The comma-separated ids are mapped to their titles in the same order, so "1,2" gives
        // "Oak,Maple".
        assertEquals("Oak,Maple", db.getDomainDisplayValues("50", "1,2"));

        // "Sapindaceae" is matched against the FAMILY column, so only Maple is returned.
        List<Attribute> byColumn = db.getChildDomainValues(lookupOn("50", "FAMILY"), "Sapindaceae");
        assertEquals(1, byColumn.size());
        assertEquals("Maple", byColumn.get(0).getTitle());
        // Oak and Elm both have parent A, and Elm is disabled, so only Oak is left.
        List<Attribute> byParent = db.getChildDomainValues(lookupOn("50", "PARENT_ID_VALUE"), "A");
        assertEquals(1, byParent.size());
        assertEquals("Oak", byParent.get(0).getTitle());

        // Replacing the values of the domain drops the old ones.
        db.replaceDomainValues("50", new ArrayList<>(Collections.singletonList(
                new Attribute(null, 50L, "4", "C", "Ash", "", "true", "1", "Fraxinus|Oleaceae", null))));
        assertEquals("Ash", db.getDomainValues("50").get(0).getTitle());
        // Even when disabled values are included, only Ash remains, because the replace removed
        // Oak, Maple and Elm.
        assertEquals(1, db.getDomainValues("50", true).size());
    }

    @Test
    public void recordIsCreatedSavedCopiedSearchedAndDeleted() {
        AppSettings layout = storeTreeLayout();
        // A new record starts as incomplete for sync and carries the device-new status, read here
        // through getSortOrder and getCreatedBy.
        String recordId = db.createDataSet("12", 0);
        DataSet record = db.getDataSetByRef(recordId);
        assertEquals(Integer.valueOf(DatabaseManager.getSyncStatusIncomplete()), record.getSortOrder());
        assertEquals(DatabaseManager.getDataSetStatusDeviceNew(), record.getCreatedBy());

        ArrayList<DataSetItem> values = new ArrayList<>();
        // This fills the required item 301 of section 100 for the new record.
        values.add(new DataSetItem(null, 0, 0, "301", "Red Oak", 0, "100", record.getId()));
        db.saveDataSetItems(values);
        // refreshDataSets recomputes each record of the layout: the descriptor value "Red Oak" is
        // read through getUpdatedBy, and a filled required item makes the record editable and
        // ready for upload.
        db.refreshDataSets(new ArrayList<>(Collections.singletonList(layout)));
        DataSet saved = db.getDataSetByRef(recordId);
        assertEquals("Red Oak", saved.getUpdatedBy());
        assertTrue(saved.getEditable());
        assertEquals(Integer.valueOf(DatabaseManager.getSyncStatusToBeUploaded()), saved.getSortOrder());

        // The copy keeps the source record's id in getNotes and keeps its archived value.
        DataSet copy = db.copyDataSet(saved);
        assertEquals(recordId, copy.getNotes());
        assertEquals(saved.getArchived(), copy.getArchived());
        // The search is matched case-insensitively, so "oak" finds "Red Oak".
        assertEquals(Collections.singletonList(recordId), db.searchRecordIds("12", "oak"));
        assertEquals(Collections.singletonList("Red Oak"), db.searchDataSetNames("12", "oak"));
        assertTrue(db.searchRecordIds("12", "maple").isEmpty());
        assertEquals(Collections.singletonList(recordId), db.getRecordIdsByItemValue("301", "Red Oak"));

        // Deleting a record also removes its item values.
        db.deleteDataSet(saved.getId());
        assertNull(db.getDataSetByRef(recordId));
        assertTrue(db.getDataSetItems(saved.getId()).isEmpty());
    }

    @Test
    public void incompleteRecordStaysUnsent() {
        AppSettings layout = storeTreeLayout();
        String recordId = db.createDataSet("12", 0);
        DataSet record = db.getDataSetByRef(recordId);
        // An empty value for the required item 301 leaves the record unfinished.
        db.saveDataSetItems(new ArrayList<>(Collections.singletonList(
                new DataSetItem(null, 0, 0, "301", "", 0, "100", record.getId()))));
        db.refreshDataSets(new ArrayList<>(Collections.singletonList(layout)));
        DataSet saved = db.getDataSetByRef(recordId);
        assertFalse(saved.getEditable());
        assertEquals(Integer.valueOf(DatabaseManager.getSyncStatusIncomplete()), saved.getSortOrder());
    }

    @Test
    public void attachmentsAreSavedAndReadPerRecord() throws Exception {
        // Real files in the cache directory let the test see them being deleted.
        File first = new File(context.getCacheDir(), "tree.jpg");
        File second = new File(context.getCacheDir(), "tree2.jpg");
        assertTrue(first.createNewFile());
        assertTrue(second.createNewFile());
        // Attachment A1B2 belongs to record 5 and has a file, while C3D4 belongs to record 6 and
        // has no file.
        db.saveAttachment(new Inspection("A1B2", "tree.jpg", first.getPath(), "", false, new Date(1500), 5L));
        db.saveAttachment(new Inspection("C3D4", "other.jpg", "", "", false, new Date(1500), 6L));

        assertEquals(1, db.getAttachments(5L).size());
        assertEquals("tree.jpg", db.getAttachment("A1B2").getType());
        // A completed attachment drops out of getAttachmentsByDataSet, but getAttachment still
        // finds it.
        db.setAttachmentCompleted(true, "A1B2");
        assertTrue(db.getAttachmentsByDataSet(5L).isEmpty());

        // Saving the attachment with another file removes the file it had before.
        db.saveAttachment(new Inspection("A1B2", "tree2.jpg", second.getPath(), "", true, new Date(1500), 5L));
        assertFalse(first.exists());
        // Deleting the attachment also deletes its current file.
        db.deleteAttachment(db.getAttachment("A1B2"));
        assertFalse(second.exists());
        assertNull(db.getAttachment("A1B2"));
        // Only C3D4 is left.
        assertEquals(1, db.getAllAttachments().size());
    }

    @Test
    public void printLayoutsAndTheirItems() {
        storeTreeLayout();
        ArrayList<Profile> printLayouts = new ArrayList<>();
        // The seventh argument sorts the layouts into views: P1 with "false" is listed for the
        // editor, P2 with "true" for "tabular", and "all" returns both.
        printLayouts.add(new Profile(null, "P1", "12", "Tag label", "true", "400", "false", "", "", "", ""));
        printLayouts.add(new Profile(null, "P2", "12", "Summary", "true", "400", "true", "", "", "", ""));
        db.saveLayoutItemsForOrg(printLayouts, new ArrayList<String>());
        ArrayList<IconSetting> items = new ArrayList<>();
        // I2 is saved before I1, yet I1 is read back first.
        items.add(new IconSetting(null, "I2", "P1", "Species", "#SPECIES#", "TEXT", "", "2", ""));
        items.add(new IconSetting(null, "I1", "P1", "Id", "#ID#", "TEXT", "", "1", ""));
        db.savePrintLayoutItems(items);

        assertEquals(2, db.getPrintLayouts("12", "all").size());
        List<Profile> editorLayouts = db.getPrintLayouts("12", context.getString(R.string.editor));
        assertEquals(1, editorLayouts.size());
        assertEquals("P1", editorLayouts.get(0).getTitle());
        assertEquals("P2", db.getPrintLayouts("12", "tabular").get(0).getTitle());
        List<IconSetting> stored = db.getPrintLayoutItems("P1");
        assertEquals("I1", stored.get(0).getName());
        assertEquals("#SPECIES#", db.getPrintLayoutItem("I2").getTag());

        // Deleting a print layout also removes its items, so I2 can no longer be found.
        db.deletePrintLayout(editorLayouts.get(0));
        assertEquals(1, db.getPrintLayouts("12", "all").size());
        assertNull(db.getPrintLayoutItem("I2"));
    }

    @Test
    public void layoutFiltersAndTheirItems() {
        AppSettings layout = storeTreeLayout();
        LayoutFilter filter = new LayoutFilter();
        filter.setFilterId("88");
        filter.setLayoutId("12");
        filter.setName("My oaks");
        filter.setEnabled("true");
        filter.setDefault("true");
        db.saveLayoutFilters(new ArrayList<>(Collections.singletonList(filter)), new ArrayList<String>());
        // The item for layout item 301, with value "Oak", is saved against server id 88.
        Photo item = new Photo(null, "F1", 88L, "301", "true", "Oak", null);
        db.saveFilterItems(new ArrayList<>(Collections.singletonList(item)));

        List<LayoutFilter> filters = db.getLayoutFilters("12");
        assertEquals(1, filters.size());
        // getFilterItems takes this local id, and each item comes back with it as its parent id.
        long localId = filters.get(0).getId();
        assertEquals("88", filters.get(0).getFilterId());
        List<Photo> items = db.getFilterItems(localId);
        assertEquals(Long.valueOf(localId), items.get(0).getParentId());
        db.updateFilterItemValue(items.get(0).getId(), "Maple");
        // The value updated to "Maple" is read through getMimeType.
        assertEquals("Maple", db.getFilterItems(localId).get(0).getMimeType());
        assertEquals("My oaks", db.getLayoutFilterFor(localId, "12").getName());

        // A user's saved preset takes its items' values after a sync; values of other items go.
        HashMap<String, String> userFilters = new HashMap<>();
        // The preset key holds the filter's local id, and "999" is an item the layout does not
        // have.
        userFilters.put(context.getString(R.string.filter_preset), String.valueOf(localId));
        userFilters.put("999", "gone");
        SettingsManager.saveFilters(context, "12", userFilters, null);
        // After the update, the preset still points to the filter, item 301 takes the filter
        // item's value "Maple", and "999" is dropped.
        db.updateFilters(new ArrayList<>(Collections.singletonList(layout)));
        HashMap<String, String> saved = SettingsManager.getFilters(context, "12");
        assertEquals(String.valueOf(localId), saved.get(context.getString(R.string.filter_preset)));
        assertEquals("Maple", saved.get("301"));
        assertFalse(saved.containsKey("999"));

        // Deleting a filter also deletes its items.
        db.deleteLayoutFilter(filters.get(0));
        assertTrue(db.getLayoutFilters("12").isEmpty());
        assertTrue(db.getFilterItems(localId).isEmpty());
    }

    @Test
    public void referenceDataIsSavedAndReadBack() {
        storeTreeLayout();
        db.saveUsers(new ArrayList<>(Collections.singletonList(
                new Setting("7", "jdoe", "", "John", "Doe", "John Doe", "", "3", "Editor", "false"))));
        assertEquals("John Doe", db.getUserById("7").getTag());
        // A login with a prefix and different letter case still finds user 7.
        assertEquals("7", db.getUserByName("CITY\\JDoe").getKey());
        // The new password is read back through getCode.
        db.updateUserPassword("jdoe", "s3cret");
        assertEquals("s3cret", db.getUserById("7").getCode());

        db.saveOrgUnits(new ArrayList<>(Collections.singletonList(new Reference(null, "3", "Parks", "0", null))));
        assertEquals("Parks", db.getOrgUnit("3").getValue());
        assertTrue(db.hasOrgUnit("3"));

        // The layout stored first pairs application 4 with org unit 3, the org unit asked for
        // below; the display name joins the two texts with CRLF.
        Site app = new Site(null, "4", "true", "1", "", "Tree inventory", "Trees of the city", null);
        db.saveApplications(new ArrayList<>(Collections.singletonList(app)));
        assertTrue(db.hasApplication("4"));
        assertEquals(Collections.singletonList("4"), db.getApplicationIds("3"));
        assertEquals(Collections.singletonList("Tree inventory\r\nTrees of the city"), db.getApplicationDisplayNames("3"));

        // Import types are filtered by both org unit and application, so application 6 gets none.
        Feature2 importType = new Feature2(null, "5", "Tree import", "3", "4", "{\"delimiter\":\",\"}", null);
        db.saveImportTypes(new ArrayList<>(Collections.singletonList(importType)), false);
        assertEquals("Tree import", db.getImportType("5").getKind());
        assertEquals(1, db.getImportTypes("3", "4").size());
        assertTrue(db.getImportTypes("3", "6").isEmpty());

        db.updateBasemap(Collections.singletonList(new Assignment(null, "B1", "3", "Streets", "", null, new Date(1000), null)));
        assertEquals("Streets", db.getMobileBasemap("B1").getCategory());
        assertEquals(1, db.getMobileBasemaps("3").size());

        // Read back, the sequence carries the signed-in user's id 7 as its label and 200 as its
        // value.
        db.saveTicketSequences(Collections.singletonList(new Option(null, "T1", "3", null, "100", "200", "100", "true", "")), false);
        Option range = db.getTicketSequences().get(0);
        assertEquals("7", range.getLabel());
        assertEquals("200", range.getValue());

        Note sequence = new Note(null, "#NEXTPARENTSEQ#", "301", null, "{\"A\":3}");
        db.saveDefaultValues(new ArrayList<>(Collections.singletonList(sequence)));
        // A second save with the same tag and item replaces the first value, so one entry is left,
        // holding {"A":4}.
        db.saveDefaultValues(new ArrayList<>(Collections.singletonList(new Note(null, "#NEXTPARENTSEQ#", "301", null, "{\"A\":4}"))));
        List<Note> stored = db.getDefaultValues("#NEXTPARENTSEQ#", new ArrayList<>(Collections.singletonList("301")));
        assertEquals(1, stored.size());
        assertEquals("{\"A\":4}", stored.get(0).getSource());
    }
}
