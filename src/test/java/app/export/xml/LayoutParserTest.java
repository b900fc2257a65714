/*
 * Checks LayoutParser against each kind of sync payload by parsing inline XML, storing the result
 * through DatabaseManager and reading it back from the database. The static payloads and helpers
 * (LAYOUT_LIST, LAYOUT, DOMAIN, parser, storeLayoutList, storeLayout, databaseWith and the Layout
 * holder) are shared with XmlExporterTest, so changing a payload here changes what both classes
 * expect. Many entity getters do not share the name of the XML field they hold, and the assertions
 * pin down which field lands under which getter. Wherever a layout is stored, its list entry is
 * stored before its sections and items.
 */
package app.export.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.HostFixture;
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
import app.entity.Option;
import app.entity.Photo;
import app.entity.Picklist;
import app.entity.Profile;
import app.entity.Property;
import app.entity.Reference;
import app.entity.Setting;
import app.entity.Site;
import app.formula.Utils;
import app.store2.DatabaseManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each kind of server payload, read by LayoutParser and stored the way the app's sync stores it,
 * comes back out of the database with its values.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {

    /**
     * One enabled layout 101 under application 20 and org unit 10; its properties element carries
     * escaped XML whose multi_row flag comes back through isMultiRow.
     */
    public static final String LAYOUT_LIST = "<MobileDatasetLayouts><MobileDatasetLayout id=\"101\" appId=\"20\" orgUnitId=\"10\" enabled=\"true\""
            + " canCreate=\"true\" canPrint=\"false\" canDelete=\"true\" allowImport=\"true\" isLookupLayout=\"false\"><name>Trees</name>"
            + "<descr>Street trees</descr><updated>2024-01-15T10:00:00</updated><properties>&lt;multi_row&gt;true&lt;/multi_row&gt;</properties>"
            + "</MobileDatasetLayout></MobileDatasetLayouts>";

    /**
     * Layout 101 with one section 1001 holding three items of different types (a lookup tied to
     * domain 1, an integer whose escaped properties set a maximum of 300, a polygon map control),
     * one print layout with one grouped item, and one default filter sorted descending on item
     * 5002 with item values 30 and 200.
     */
    static final String LAYOUT = "<layout id=\"101\"><sections id=\"1001\" code=\"GEN\" label=\"General\" order=\"1\" layoutId=\"101\""
            + " hasInst=\"false\" maxInstances=\"1\" allowNull=\"true\" enabled=\"true\" defaultToGridView=\"false\"><descr>Tree details</descr>"
            + item("5001", "SPECIES", "1", "LookupList", "Species", "", "1", "")
            + item("5002", "DBH", "2", "Integer", "Diameter", "", "", "&lt;maxValue&gt;300&lt;/maxValue&gt;")
            + item("5003", "CROWN", "3", "MapControl", "Crown", "Polygon", "", "")
            + "</sections>"
            + "<printLayouts id=\"70\" layoutId=\"101\" enabled=\"true\" printWidth=\"4\" summary=\"false\"><displayName>Tag</displayName>"
            + "<printLayoutItems id=\"71\" printLayoutId=\"70\" displayType=\"TEXT\" displayStyle=\"bold\" order=\"1\" groupItem=\"true\">"
            + "<labelText>Species</labelText><valueExpression>[GEN.SPECIES]</valueExpression><properties></properties></printLayoutItems></printLayouts>"
            + "<layoutFilters id=\"80\" layoutId=\"101\" enabled=\"true\" default=\"true\" SortLayoutItemId=\"5002\" SortDesc=\"true\">"
            + "<name>Large trees</name><descr>DBH over 30</descr><layoutFilterItems id=\"81\" filterId=\"80\" layoutItemId=\"5002\" editable=\"false\">"
            + "<itemValue>30</itemValue><itemValue2>200</itemValue2></layoutFilterItems></layoutFilters></layout>";

    /**
     * Builds one items element of section 1001 in which every flag attribute is fixed, so only id,
     * code, order, type, label, default, domain id and escaped properties vary. The label is
     * reused in the description: label Diameter gives the descr "Diameter of the tree".
     */
    static String item(String id, String code, String order, String type, String label, String def, String domain, String props) {
        return "<items id=\"" + id + "\" sectionId=\"1001\" code=\"" + code + "\" order=\"" + order + "\" required=\"true\" canEdit=\"true\""
                + " isDescriptor=\"true\" fullWidth=\"false\" autoPopulate=\"false\" hasInst=\"false\" enabled=\"true\" type=\"" + type + "\""
                + " parentId=\"0\" displayInGridViewInd=\"true\" displayInDetailViewInd=\"true\" uniqueValueInd=\"false\" parentDataId=\"0\">"
                + "<label>" + label + "</label><default>" + def + "</default><descr>" + label + " of the tree</descr><dtypeId>" + domain
                + "</dtypeId><lookupLayoutId></lookupLayoutId><properties>" + props + "</properties></items>";
    }

    /**
     * Domain 1 lists Maple (order 2, empty photo) before Oak (order 1, with photo data), so the
     * tests can see values come back in a different order from the payload's and that only a
     * non-empty photo yields an icon file.
     */
    static final String DOMAIN = "<Domain id=\"1\" showIcon=\"false\" parentId=\"0\" orgUnitId=\"10\"><name>Species</name><descr>Tree species</descr>"
            + "<updated>2024-01-15T10:00:00</updated><attrNames>LATIN</attrNames><Values>"
            + "<DomainValue idVal=\"2\" dtypeId=\"1\" parentIdVal=\"0\" descriptor=\"Maple\" enabled=\"true\" order=\"2\">Maple<values>Acer</values><photo></photo></DomainValue>"
            + "<DomainValue idVal=\"1\" dtypeId=\"1\" parentIdVal=\"0\" descriptor=\"Oak\" enabled=\"true\" order=\"1\">Oak<values>Quercus</values><photo>iVBORw0K</photo></DomainValue>"
            + "</Values></Domain>";

    final Context context = RuntimeEnvironment.getApplication();
    DatabaseManager db;

    /**
     * Runs before every test, so each test stores into the database HostFixture.database() returns
     * at that point rather than into one a previous test filled.
     */
    @Before
    public void setUp() {
        db = HostFixture.database();
    }

    /** A reader of the payload, as the app's sync makes one. */
    public static LayoutParser parser(String xml) {
        LayoutParser parser = new LayoutParser(RuntimeEnvironment.getApplication());
        // A parser built here may be asked to parse more than once, as Layout and
        // dataSetWithItemsAndAttachment do, each call reading this same payload.
        parser.setXmlData(xml.getBytes(StandardCharsets.UTF_8));
        return parser;
    }

    /** The layout list, as the sync stores it. */
    public static void storeLayoutList(DatabaseManager db) {
        ArrayList<AppSettings> layouts = new ArrayList<>();
        // A false result fails at once, so a list payload that stops parsing breaks every test
        // that stores the list.
        assertTrue(parser(LAYOUT_LIST).parseLayoutList(layouts));
        db.saveLayouts(layouts, true);
    }

    /** A new database with layout 101 of the layout list, whose sections and items are given. */
    public static DatabaseManager databaseWith(String layout) {
        DatabaseManager db = HostFixture.database();
        // The list entry for 101 goes in before the layout's rows, the order every store in these
        // tests follows.
        storeLayoutList(db);
        storeLayout(db, layout);
        return db;
    }

    /** One layout's sections, items, print layouts and filters, as LayoutParser reads them. */
    static final class Layout {
        final ArrayList<Property> sections = new ArrayList<>();
        final ArrayList<AttributeDefinition> items = new ArrayList<>();
        final ArrayList<Profile> prints = new ArrayList<>();
        final ArrayList<IconSetting> printItems = new ArrayList<>();
        final ArrayList<LayoutFilter> filters = new ArrayList<>();
        final ArrayList<Photo> filterItems = new ArrayList<>();

        /**
         * Parses sections with their items, then print layouts with their items, then filters with
         * their items, all through one parser over the same XML, and each call must return true.
         * XmlExporterTest builds this holder twice, once from LAYOUT and once from the exported
         * layout, and compares the lists field by field.
         */
        Layout(String xml) {
            LayoutParser parser = parser(xml);
            assertTrue(parser.parseSectionList(sections, items, false));
            assertTrue(parser.parsePrintLayoutList(prints, printItems, new ArrayList<String>()));
            assertTrue(parser.parseLayoutFilterList(filters, filterItems));
        }
    }

    /** One layout, as DataPusher.pushLayoutData stores it. */
    public static void storeLayout(DatabaseManager db, String xml) {
        Layout layout = new Layout(xml);
        // Stores each list before the list of its children: sections before items, print layouts
        // before print items, filters before filter items.
        db.saveSections(layout.sections);
        db.saveLayoutItems(layout.items);
        db.saveLayoutItemsForOrg(layout.prints, new ArrayList<String>());
        db.savePrintLayoutItems(layout.printItems);
        db.saveLayoutFilters(layout.filters, new ArrayList<String>());
        db.saveFilterItems(layout.filterItems);
    }

    @Test
    public void layoutList() {
        storeLayoutList(db);

        // getLayoutByName looks up by layout id; the list's fields come back under other getters:
        // name as owner, appId as name, orgUnitId as locale and the updated stamp as version.
        AppSettings layout = db.getLayoutByName("101");
        assertEquals("Trees", layout.getOwner());
        assertEquals("20", layout.getName());
        assertEquals("10", layout.getLocale());
        assertEquals("2024-01-15T10:00:00", layout.getVersion());
        assertTrue(layout.isReadOnly());
        // Comes from the multi_row element escaped inside properties, not from an attribute.
        assertTrue(layout.isMultiRow());
    }

    @Test
    public void sectionsAndLayoutItems() {
        storeLayoutList(db);
        storeLayout(db, LAYOUT);

        List<Property> sections = db.getSections("101");
        assertEquals(1, sections.size());
        // The section's code is read through getSubtitle and its description through getCode.
        assertEquals("GEN", sections.get(0).getSubtitle());
        assertEquals("Tree details", sections.get(0).getCode());
        List<AttributeDefinition> items = db.getLayoutItems("1001");
        // getLayoutItems takes the section id 1001, not the layout id, and returns all three
        // items.
        assertEquals(3, items.size());
        AttributeDefinition dbh = db.getLayoutItemByName("5002");
        // For item 5002 the code DBH is read through getDefaultValue, the label through
        // getDataType and the type attribute through getType, while the maximum of 300 comes from
        // its escaped properties.
        assertEquals("DBH", dbh.getDefaultValue());
        assertEquals("Diameter", dbh.getDataType());
        assertEquals("Integer", dbh.getType());
        assertEquals(300, dbh.getMaxValue().intValue());
        // The dtypeId of item 5001, domain 1, is read through getIconName.
        assertEquals("1", db.getLayoutItemByName("5001").getIconName());
    }

    @Test
    public void printLayouts() {
        storeLayoutList(db);
        storeLayout(db, LAYOUT);

        // getPrintLayouts takes the layout id plus a second argument "all" and finds the single
        // print layout Tag.
        List<Profile> prints = db.getPrintLayouts("101", "all");
        assertEquals(1, prints.size());
        assertEquals("Tag", prints.get(0).getLabel());
        IconSetting item = db.getPrintLayoutItems("70").get(0);
        // groupItem true and displayStyle bold are joined as GROUP_CRITERIA,bold; the value
        // expression is read through getTag.
        assertEquals("GROUP_CRITERIA,bold", item.getFileName());
        assertEquals("[GEN.SPECIES]", item.getTag());
    }

    @Test
    public void layoutFilters() {
        storeLayoutList(db);
        storeLayout(db, LAYOUT);

        LayoutFilter filter = db.getLayoutFilters("101").get(0);
        assertEquals("Large trees", filter.getName());
        // The sort settings come back as strings: column 5002 and descending "true".
        assertEquals("5002", filter.getSortColumn());
        assertEquals("true", filter.getDescending());
        Photo item = db.getFilterItems(filter.getId()).get(0);
        // In a filter item, layoutItemId is read through getPath, itemValue through getMimeType
        // and itemValue2 through getChecksum.
        assertEquals("5002", item.getPath());
        assertEquals("30", item.getMimeType());
        assertEquals("200", item.getChecksum());
    }

    @Test
    public void domainsAndDomainValues() {
        ArrayList<Picklist> domains = new ArrayList<>();
        // parseDomainList needs the Domains wrapper, while parseDomainValuesList below reads the
        // bare Domain element.
        assertTrue(parser("<Domains>" + DOMAIN + "</Domains>").parseDomainList(domains));
        db.saveDomains(domains, true);
        ArrayList<Attribute> values = new ArrayList<>();
        assertTrue(parser(DOMAIN).parseDomainValuesList(values));
        db.replaceDomainValues("1", values);

        assertEquals("Species", db.getDomain("1").getLabel());
        assertEquals("LATIN", db.getDomain("1").getOptions());
        List<Attribute> stored = db.getDomainValues("1");
        assertEquals(2, stored.size());
        // Oak, listed second in the payload with order 1, comes back first, and Maple with order 2
        // second.
        assertEquals("Oak", stored.get(0).getTitle());
        assertEquals("Quercus", stored.get(0).getValues());
        assertEquals("Maple", stored.get(1).getTitle());
        // Oak's non-empty photo is written to a file whose path is the value's code; Maple's empty
        // photo leaves the code null.
        assertTrue(new File(stored.get(0).getCode()).exists());
        assertNull(stored.get(1).getCode());
    }

    @Test
    public void domainValuesInABatchAreKeyedByTheirDomain() {
        HashMap<String, ArrayList<Attribute>> values = new HashMap<>();
        // The second Domain has id 0 and an empty Values element and adds no key, so the map holds
        // only domain 1 with its two values.
        assertTrue(parser("<Domains>" + DOMAIN + "<Domain id=\"0\"><Values/></Domain></Domains>").parseBatchDomainValuesList(values));

        assertEquals(1, values.size());
        assertEquals(2, values.get("1").size());
    }

    @Test
    public void orgUnits() {
        ArrayList<Reference> units = new ArrayList<>();
        assertTrue(parser("<MobileOrgUnits><MobileOrgUnit id=\"10\" parentId=\"0\"><name>North</name></MobileOrgUnit></MobileOrgUnits>").parseOrgUnitList(units));
        db.saveOrgUnits(units);

        // The org unit's name is read through getValue.
        assertEquals("North", db.getOrgUnit("10").getValue());
    }

    @Test
    public void applications() {
        ArrayList<Site> sites = new ArrayList<>();
        assertTrue(parser("<Apps><MobileDatasetHostApplication id=\"20\" enabled=\"true\" moduleId=\"3\" securitySource=\"LDAP\"><name>Urban trees</name>"
                + "<descr>Tree inventory</descr></MobileDatasetHostApplication></Apps>").parseApplicationList(sites));
        db.saveApplications(sites);

        Site site = db.getApplicationByName("20");
        assertEquals("Urban trees", site.getCode());
        assertEquals("Tree inventory", site.getDescription());
    }

    @Test
    public void securityUsers() {
        ArrayList<Setting> users = new ArrayList<>();
        assertTrue(parser("<Users><MobileSecurityUser id=\"7\" username=\"bob\"><firstname>Bob</firstname><lastname>Smith</lastname>"
                + "<fullname>Bob Smith</fullname><description>Arborist</description><orgUnitId>10</orgUnitId><cleardevicedata>false</cleardevicedata>"
                + "<roles><role RoleName=\"Editor\"/><role RoleName=\"Admin\"/></roles></MobileSecurityUser></Users>").parseSecurityUserList(users));
        db.saveUsers(users);

        Setting user = db.getUserByName("bob");
        assertEquals("Bob Smith", user.getTag());
        // The full name is read through getTag, and the role names are joined with commas in
        // document order, Editor then Admin.
        assertEquals("Editor,Admin", user.getCategory());
    }

    @Test
    public void importTypes() {
        ArrayList<Feature2> types = new ArrayList<>();
        assertTrue(parser("<Types><MobileImportType id=\"30\" orgUnitId=\"10\" appId=\"20\"><name>CSV trees</name>"
                + "<importJson>{\"format\":\"csv\"}</importJson></MobileImportType></Types>").parseImportTypeList(types));
        db.saveImportTypes(types, true);

        Feature2 type = db.getImportType("30");
        // The name comes back as kind and the importJson text, quotes included, as owner.
        assertEquals("CSV trees", type.getKind());
        assertEquals("{\"format\":\"csv\"}", type.getOwner());
    }

    @Test
    public void basemaps() {
        ArrayList<Assignment> basemaps = new ArrayList<>();
        assertTrue(parser("<Basemaps><Basemap id=\"40\" orgUnitId=\"10\"><name>City</name><comment>Aerial</comment>"
                + "<updated>2024-01-15T10:00:00</updated></Basemap></Basemaps>").parseBasemapList(basemaps));
        // Basemaps are stored with updateBasemap; name comes back as category and comment as
        // status.
        db.updateBasemap(basemaps);

        Assignment basemap = db.getMobileBasemap("40");
        assertEquals("City", basemap.getCategory());
        assertEquals("Aerial", basemap.getStatus());
    }

    @Test
    public void sequenceRanges() {
        ArrayList<Option> ranges = new ArrayList<>();
        assertTrue(parser("<Tickets><TicketSequenceIssued id=\"60\" orgUnitId=\"10\" enabled=\"true\"><ticketStart>T0001</ticketStart>"
                + "<ticketEnd>T0100</ticketEnd><lastUsedTicket>T0005</lastUsedTicket><updated>2024-01-15T10:00:00</updated></TicketSequenceIssued></Tickets>")
                .parseSequenceRangeList(ranges));
        db.saveTicketSequences(ranges, true);

        Option range = db.getTicketSequences().get(0);
        // Start, end and last used ticket come back as kind, value and group.
        assertEquals("T0001", range.getKind());
        assertEquals("T0100", range.getValue());
        assertEquals("T0005", range.getGroup());
    }

    @Test
    public void dataSetWithItemsAndAttachment() throws Exception {
        LayoutParser parser = parser("<MobileDataset id=\"9001\" uid=\"rec-1\" layoutId=\"101\" status=\"ServerNew\"><created>2024-02-01T09:30:00</created>"
                + "<updated>2024-02-02T09:30:00</updated><device>server</device><user>bob</user><descriptor>Oak 35</descriptor>"
                + "<groups dsId=\"9001\" sectId=\"1001\" grpNbr=\"0\"><items itemId=\"5001\" grpNbr=\"0\">1</items><items itemId=\"5002\" grpNbr=\"0\">35</items></groups></MobileDataset>");
        DataSet dataSet = new DataSet();
        assertTrue(parser.parseDataSet(dataSet, context));
        // The record is saved and read back by its uid before its items are parsed, because
        // parseDataSetItemList takes the id of the stored record.
        db.saveDataSet(dataSet);
        DataSet saved = db.getDataSetByRef("rec-1");
        ArrayList<DataSetItem> items = new ArrayList<>();
        assertTrue(parser.parseDataSetItemList(saved.getId(), items));
        db.saveDataSetItems(items);
        Inspection attachment = new Inspection();
        assertTrue(parser("<MobileAttachment id=\"3\" uid=\"att-1\"><comment>tree.jpg</comment><properties></properties>"
                + "<updated>2024-02-01T09:30:00</updated><dataBase64>AQID</dataBase64></MobileAttachment>").parseAttachment(attachment));
        // setUserId ties the attachment to the stored record, and getAttachments below finds it by
        // that same id.
        attachment.setUserId(saved.getId());
        db.saveAttachment(attachment);

        // The descriptor is read through getUpdatedBy, layoutId through getTag, and each item's
        // sectId through getDescription.
        assertEquals("Oak 35", saved.getUpdatedBy());
        assertEquals("101", saved.getTag());
        List<DataSetItem> stored = db.getDataSetItems(saved.getId());
        assertEquals(2, stored.size());
        assertEquals("1001", stored.get(0).getDescription());
        Inspection storedAttachment = db.getAttachments(saved.getId()).get(0);
        assertEquals("tree.jpg", storedAttachment.getType());
        // The comment becomes the attachment's type, and its base64 data is written to a file at
        // the path getCategory returns, holding the bytes 1, 2, 3.
        assertArrayEquals(new byte[]{1, 2, 3}, Utils.readFileBytes(new File(storedAttachment.getCategory())));
    }

    @Test
    public void userSettingsKeepCodesAndValuesAligned() {
        ArrayList<String> codes = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        assertTrue(parser("<Settings><ClientSetting><ClientSettingCode>SYNC</ClientSettingCode><ClientSettingValue>true</ClientSettingValue></ClientSetting>"
                + "<ClientSetting><ClientSettingCode>EMPTY</ClientSettingCode><ClientSettingValue></ClientSettingValue></ClientSetting></Settings>").parseUserSettings(codes, values));

        // The empty value is kept as null rather than dropped, so both lists have the same length
        // and index i of each belongs to the same setting.
        assertEquals("[SYNC, EMPTY]", codes.toString());
        assertEquals("[true, null]", values.toString());
    }

    @Test
    public void brokenDocumentsAreRefusedAndAddNothing() {
        ArrayList<Reference> units = new ArrayList<>();
        // An unclosed element makes the parse return false.
        assertFalse(parser("<MobileOrgUnit id=\"10\"><name>North</name>").parseOrgUnitList(units));
        // A document whose DOCTYPE declares an entity is refused as well, although it is otherwise
        // well formed.
        assertFalse(parser("<!DOCTYPE x [<!ENTITY e \"North\">]><x><MobileOrgUnit id=\"10\"><name>&e;</name></MobileOrgUnit></x>").parseOrgUnitList(units));
        // Neither failed parse left a unit in the list.
        assertTrue(units.isEmpty());
    }
}
