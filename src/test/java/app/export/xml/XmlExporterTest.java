/*
 * Round-trips stored rows through XmlExporter and LayoutParser: each test stores a payload as
 * LayoutParserTest does, exports it from the database, parses the export and compares the result
 * with what the original payload parsed to, getter by getter. It reuses LayoutParserTest's
 * payloads and helpers, so both classes depend on the same strings. Files written for icons and
 * attachments are deleted before the export is parsed, so their bytes have to travel inside the
 * exported XML.
 */
package app.export.xml;

import static app.export.xml.LayoutParserTest.parser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.HostFixture;
import app.dataset.GeoLocation;
import app.entity.AppSettings;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Option;
import app.entity.Picklist;
import app.formula.Utils;
import app.store2.DatabaseManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What XmlExporter writes from the database, LayoutParser reads back to the values it was
 * stored from.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlExporterTest {

    final Context context = RuntimeEnvironment.getApplication();
    DatabaseManager db;
    XmlExporter exporter;

    @Before
    public void setUp() {
        db = HostFixture.database();
        exporter = new XmlExporter(context);
    }

    /**
     * Compares two lists pairwise by index, so both must hold the same values in the same order.
     * Each named getter is looked up on the expected element's class and called on both elements;
     * three elements and two getters make six comparisons, and a failure message names the getter.
     * An actual element of a class without that method makes invoke throw.
     */
    static void assertSameValues(List<?> expected, List<?> actual, String... getters) throws Exception {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            for (String getter : getters) {
                Method m = expected.get(i).getClass().getMethod(getter);
                assertEquals(getter, m.invoke(expected.get(i)), m.invoke(actual.get(i)));
            }
        }
    }

    @Test
    public void layoutWithSectionsItemsPrintLayoutsAndFilters() throws Exception {
        LayoutParserTest.storeLayoutList(db);
        LayoutParserTest.storeLayout(db, LayoutParserTest.LAYOUT);
        // The expected side is LAYOUT parsed directly rather than the stored rows, so the check
        // covers parse, store, export and parse again.
        LayoutParserTest.Layout original = new LayoutParserTest.Layout(LayoutParserTest.LAYOUT);
        LayoutParserTest.Layout exported = new LayoutParserTest.Layout(exporter.exportLayout("101"));

        assertSameValues(original.sections, exported.sections, "getTitle", "getSubtitle", "getCategory", "getCaption", "getGroup", "getParentId", "getStatus",
                "getOwner", "getScope", "getDetail", "getCode");
        assertSameValues(original.items, exported.items, "getName", "getPageIndex", "getDefaultValue", "getTooltip", "getCaption", "getNameAlias", "getSubtitle",
                "getPlaceholder", "getHelpText", "getKey", "getFooter", "getType", "getGroup", "getHint", "getPrompt", "getParentKey", "getUnique",
                "getDataType", "getDescription", "getLabel", "getIconName", "getConfiguration");
        assertSameValues(original.prints, exported.prints, "getTitle", "getCode", "getLabel", "getSummary", "getDetail", "getNotes");
        assertSameValues(original.printItems, exported.printItems, "getName", "getKind", "getSummary", "getFileName", "getPath", "getColor", "getTag", "getSource");
        assertSameValues(original.filters, exported.filters, "getFilterId", "getName", "getDescription", "getLayoutId", "isEnabled");
        assertSameValues(original.filterItems, exported.filterItems, "getName", "getParentId", "getPath", "getRemarks", "getMimeType");
    }

    @Test
    public void layoutList() throws Exception {
        LayoutParserTest.storeLayoutList(db);
        ArrayList<AppSettings> layouts = new ArrayList<>();
        // The original payload is parsed once more to serve as the expected side.
        parser(LayoutParserTest.LAYOUT_LIST).parseLayoutList(layouts);

        ArrayList<AppSettings> exported = new ArrayList<>();
        assertTrue(parser(exporter.exportLayouts(Arrays.asList(db.getLayoutByName("101")))).parseLayoutList(exported));

        assertSameValues(layouts, exported, "getTitle", "getName", "getLocale", "getMode", "getUnits", "getTimezone", "getProjection",
                "isReadOnly", "isActive", "getOwner", "getRegion", "getVersion", "getRawSettings");
    }

    @Test
    public void dataSetWithItemsAndAttachment() throws Exception {
        LayoutParserTest.storeLayoutList(db);
        LayoutParserTest.storeLayout(db, LayoutParserTest.LAYOUT);
        AttributeDefinition crown = db.getLayoutItemByName("5003");
        // The crown value is built from three coordinate pairs and turned into the text
        // toDisplayText gives for the crown item, then HTML-encoded so it can sit as element text.
        String crownValue = GeoLocation.fromCoordinateText(crown, "52.1 4.3 52.1 4.301 52.101 4.301").toDisplayText(context, crown);
        // The descriptor holds an escaped ampersand, so the export has to escape it again for the
        // record to parse back.
        String recordXml = "<MobileDataset id=\"9001\" uid=\"rec-1\" layoutId=\"101\" status=\"ServerNew\"><created>2024-02-01T09:30:00</created>"
                + "<updated>2024-02-02T09:30:00</updated><device>server</device><user>bob</user><descriptor>Oak &amp; ash</descriptor>"
                + "<groups dsId=\"9001\" sectId=\"1001\" grpNbr=\"0\"><items itemId=\"5001\" grpNbr=\"0\">1</items><items itemId=\"5002\" grpNbr=\"0\">35</items>"
                + "<items itemId=\"5003\" grpNbr=\"0\">" + android.text.TextUtils.htmlEncode(crownValue) + "</items></groups></MobileDataset>";
        DataSet dataSet = new DataSet();
        parser(recordXml).parseDataSet(dataSet, context);
        db.saveDataSet(dataSet);
        DataSet saved = db.getDataSetByRef("rec-1");
        ArrayList<DataSetItem> items = new ArrayList<>();
        parser(recordXml).parseDataSetItemList(saved.getId(), items);
        db.saveDataSetItems(items);
        Inspection attachment = new Inspection();
        parser("<MobileAttachment id=\"3\" uid=\"att-1\"><comment>tree.jpg</comment><properties>&lt;x&gt;1&lt;/x&gt;</properties>"
                + "<updated>2024-02-01T09:30:00</updated><dataBase64>AQID</dataBase64></MobileAttachment>").parseAttachment(attachment);
        attachment.setUserId(saved.getId());
        db.saveAttachment(attachment);

        DataSet exported = new DataSet();
        ArrayList<DataSetItem> exportedItems = new ArrayList<>();
        LayoutParser back = parser(exporter.exportDataset("rec-1"));
        assertTrue(back.parseDataSet(exported, context));
        back.parseDataSetItemList(saved.getId(), exportedItems);
        String attachmentXml = exporter.exportAttachment("att-1");
        // The attachment file is deleted after the export is taken, so the bytes checked at the
        // end must come from the exported XML, not from the file left by the first parse.
        new File(attachment.getCategory()).delete();
        Inspection exportedAttachment = new Inspection();
        assertTrue(parser(attachmentXml).parseAttachment(exportedAttachment));

        assertSameValues(Arrays.asList(dataSet), Arrays.asList(exported), "getName", "getNotes", "getTag", "getCreatedBy", "getUpdatedBy",
                "getCreatedDate", "getModifiedDate");
        // Only the first two items, the lookup and the integer, are compared as stored text; the
        // crown polygon is compared below through GeoLocation.
        assertSameValues(items.subList(0, 2), exportedItems.subList(0, 2), "getKey", "getPosition", "getDescription", "getValue");
        // Both polygons are read back with the crown item's definition; coordinate text must match
        // exactly, distance and altitude within 1e-6.
        GeoLocation crownBack = GeoLocation.fromLocationXml(exportedItems.get(2).getValue(), crown);
        GeoLocation crownStored = GeoLocation.fromLocationXml(crownValue, crown);
        assertEquals(crownStored.getCoordinateText(), crownBack.getCoordinateText());
        assertEquals(crownStored.getDistance(), crownBack.getDistance(), 1e-6);
        assertEquals(crownStored.getAltitude(), crownBack.getAltitude(), 1e-6);
        assertSameValues(Arrays.asList(attachment), Arrays.asList(exportedAttachment), "getTitle", "getType", "getComments", "getInspectionDate");
        assertArrayEquals(new byte[]{1, 2, 3}, Utils.readFileBytes(new File(exportedAttachment.getCategory())));
    }

    @Test
    public void domainsWithValuesAndIcons() throws Exception {
        ArrayList<Picklist> domains = new ArrayList<>();
        parser("<Domains>" + LayoutParserTest.DOMAIN + "</Domains>").parseDomainList(domains);
        db.saveDomains(domains, true);
        ArrayList<Attribute> values = new ArrayList<>();
        parser(LayoutParserTest.DOMAIN).parseDomainValuesList(values);
        db.replaceDomainValues("1", values);
        byte[] icon = Utils.readFileBytes(new File(db.getDomainValues("1").get(0).getCode()));

        ArrayList<Picklist> exported = new ArrayList<>();
        assertTrue(parser(exporter.exportDomains(Arrays.asList(db.getDomain("1")))).parseDomainList(exported));
        String domainXml = exporter.exportDomain(db.getDomain("1"));
        // The icon file is deleted after exportDomain returns, so the icon bytes compared below
        // must come from the exported domain.
        new File(db.getDomainValues("1").get(0).getCode()).delete();
        ArrayList<Attribute> exportedValues = new ArrayList<>();
        assertTrue(parser(domainXml).parseDomainValuesList(exportedValues));

        assertSameValues(domains, exported, "getName", "getLabel", "getHint", "getAlias", "getGroup", "getPrefix", "getSuffix",
                "getDefaultValue", "getOptions");
        // The parsed values are reversed to Oak then Maple, the order getDomainValues returns and
        // the export follows.
        List<Attribute> sorted = Arrays.asList(values.get(1), values.get(0));
        assertSameValues(sorted, exportedValues, "getName", "getKey", "getDescription", "getGroup", "getFormat", "getTitle", "getValues");
        // Oak's icon bytes must equal those read before the export, and Maple, with no photo,
        // still has no code.
        assertArrayEquals(icon, Utils.readFileBytes(new File(exportedValues.get(0).getCode())));
        assertNull(exportedValues.get(1).getCode());
    }

    @Test
    public void ticketSequences() throws Exception {
        ArrayList<Option> ranges = new ArrayList<>();
        parser("<Tickets><TicketSequenceIssued id=\"60\" orgUnitId=\"10\" enabled=\"true\"><ticketStart>T0001</ticketStart><ticketEnd>T0100</ticketEnd>"
                + "<lastUsedTicket>T0005</lastUsedTicket><updated>2024-01-15T10:00:00</updated></TicketSequenceIssued></Tickets>").parseSequenceRangeList(ranges);
        db.saveTicketSequences(ranges, true);

        ArrayList<Option> exported = new ArrayList<>();
        assertTrue(parser(exporter.exportTicketSequences(db.getTicketSequences())).parseSequenceRangeList(exported));

        assertSameValues(ranges, exported, "getName", "getCode", "getTag", "getKind", "getValue", "getGroup", "getNote");
    }

    @Test
    public void unknownLayoutOrRecordExportsNothing() {
        // Each export returns null rather than a document when the layout id, record uid or
        // attachment uid is not stored.
        assertNull(exporter.exportLayout("404"));
        assertNull(exporter.exportDataset("missing"));
        assertNull(exporter.exportAttachment("missing"));
    }
}
