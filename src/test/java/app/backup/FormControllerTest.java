/*
 * Tests the form engine under Robolectric against a database holding TREE_FORM. open builds the
 * engine as the editor does (schema, record store, lookup cache, backup) and keeps the first row's
 * cells in fields. enter applies a value and, if setCellValue accepts it, runs the condition,
 * calculation, child and validation steps. Tests then check computed values, enabled state,
 * validation text, and what save writes, which they read back through stored.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.dataset.DataSetManager;
import app.dataset.FeatureDataManager;
import app.dataset.FieldState;
import app.dataset.LookupCache;
import app.entity.Attribute;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Picklist;
import app.entity.Property;
import app.export.xml.LayoutParser;
import app.export.xml.LayoutParserTest;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A record edited through the form engine, built as the record editor builds it from a stored
 * layout: changed values drive conditions, calculations and validations, and save stores the
 * record.
 */
@RunWith(RobolectricTestRunner.class)
public class FormControllerTest {

    /**
     * HEIGHT and WIDTH are integers; WIDTH has a condition of less than 100 and a maxValue of 50.
     * AREA is HEIGHT × WIDTH, and NOTE is enabled only when HEIGHT > 10 and is the only field item
     * marks as not required.
     */
    static final String TREE_FORM = "<layout id=\"101\"><sections id=\"1001\" code=\"TREE\" label=\"Tree\" order=\"1\" layoutId=\"101\" hasInst=\"false\""
            + " maxInstances=\"1\" allowNull=\"true\" enabled=\"true\" defaultToGridView=\"false\"><descr>Tree</descr>"
            + item("6001", "HEIGHT", "Integer", "", "")
            + item("6002", "WIDTH", "Integer", "", "<validation_condition>[TREE.WIDTH] &lt; 100</validation_condition><validation_message>ERROR=Too wide</validation_message><maxValue>50</maxValue>")
            + item("6003", "AREA", "Calculation", "[TREE.HEIGHT] * [TREE.WIDTH]", "")
            + item("6004", "NOTE", "Text", "", "<enabled_condition>[TREE.HEIGHT] &gt; 10</enabled_condition>")
            + "</sections></layout>";

    /**
     * The replace calls rely on item writing exactly "<dtypeId></dtypeId>" and parentId="0". GENUS
     * uses domain 11, and SPECIES uses domain 12 with parent field 6101.
     */
    static final String LOOKUP_FORM = "<layout id=\"101\"><sections id=\"1002\" code=\"NAME\" label=\"Name\" order=\"1\" layoutId=\"101\""
            + " hasInst=\"false\" enabled=\"true\"><descr>Name</descr>"
            + item("6101", "GENUS", "LookupList", "", "").replace("<dtypeId></dtypeId>", "<dtypeId>11</dtypeId>")
            + item("6102", "SPECIES", "LookupList", "", "").replace("<dtypeId></dtypeId>", "<dtypeId>12</dtypeId>").replace("parentId=\"0\"", "parentId=\"6101\"")
            + "</sections></layout>";

    /**
     * Genus has Q and A; species Q1 and Q2 belong to Q, and A1 to A.
     */
    static final String DOMAINS = "<Domains><Domain id=\"11\" parentId=\"0\"><name>Genus</name><descr></descr><updated>1</updated><attrNames></attrNames><Values>"
            + value("Q", "11", "0", "Quercus") + value("A", "11", "0", "Acer") + "</Values></Domain>"
            + "<Domain id=\"12\" parentId=\"11\" parentItems=\"VALUE\"><name>Species</name><descr></descr><updated>1</updated><attrNames></attrNames><Values>"
            + value("Q1", "12", "Q", "Oak") + value("Q2", "12", "Q", "Cork oak") + value("A1", "12", "A", "Maple") + "</Values></Domain></Domains>";

    static String value(String id, String domain, String parent, String title) {
        return "<DomainValue idVal=\"" + id + "\" dtypeId=\"" + domain + "\" parentIdVal=\"" + parent + "\" descriptor=\"\" enabled=\"true\" order=\"1\">"
                + title + "<values></values><photo></photo></DomainValue>";
    }

    /**
     * Ids starting "61" go to section 1002, others to 1001; the id is also the order, and props is
     * copied verbatim into the CDATA block.
     */
    static String item(String id, String code, String type, String def, String props) {
        return "<items id=\"" + id + "\" sectionId=\"" + (id.startsWith("61") ? "1002" : "1001") + "\" code=\"" + code + "\" order=\"" + id + "\" required=\"" + !code.equals("NOTE") + "\" canEdit=\"true\""
                + " isDescriptor=\"false\" fullWidth=\"false\" autoPopulate=\"false\" hasInst=\"false\" enabled=\"true\" type=\"" + type + "\""
                + " parentId=\"0\" displayInGridViewInd=\"true\" displayInDetailViewInd=\"true\" uniqueValueInd=\"false\" parentDataId=\"0\">"
                + "<label>" + code + "</label><default>" + def + "</default><descr>" + code + "</descr><dtypeId></dtypeId><lookupLayoutId></lookupLayoutId>"
                + "<properties><![CDATA[" + props + "]]></properties></items>";
    }

    final Context context = RuntimeEnvironment.getApplication();
    DatabaseManager db;
    FormController form;
    FieldState height, width, area, note;

    @Before
    public void setUp() {
        db = LayoutParserTest.databaseWith(TREE_FORM);
        open("TEMP_DATA_SET_1");
    }

    /** The form engine of a record, as the record editor builds it: schema, record store, lookups, values and backup. */
    public static FormController form(String layout, String recordRef, BackupManager backup, boolean restore) {
        Context context = RuntimeEnvironment.getApplication();
        // This is the app.dataset schema class, not this package's FormController; the record
        // store and the engine share it.
        app.dataset.FormController schema = new app.dataset.FormController(context, layout, recordRef);
        return new FormController(context, new FeatureDataManager(context, schema, recordRef), schema, new LookupCache(context), null,
                new DataSetManager(context), backup, restore, null);
    }

    /** The record editor's start: the form engine, then the grid. */
    void open(String recordRef) {
        // Calculations are recomputed before values, in the same order the record editor uses.
        form = form("101", recordRef, new BackupManager(context), false);
        form.recalcAllCalc();
        form.recalcAllValues();
        Property group = form.getSchema().getGroups().get(0);
        ArrayList<FieldState> row = form.getCellsAt(group, 1);
        height = row.get(0);
        width = row.get(1);
        // LOOKUP_FORM rows have only two cells, so area and note are set only for TREE_FORM.
        if (row.size() > 2) {
            area = row.get(2);
            note = row.get(3);
        }
    }

    /** A value typed into a field, and the steps the form runs on a change. */
    public static void enter(FormController form, FieldState cell, String value) {
        // When setCellValue returns false, no steps run.
        if (form.setCellValue(cell, value)) {
            form.runStepsForField(cell, EnumSet.of(FormController.EvalStep.COND, FormController.EvalStep.CALC,
                    FormController.EvalStep.CHLD, FormController.EvalStep.VLDN));
        }
    }

    /** A stored record's values by field. */
    public static HashMap<String, String> stored(DatabaseManager db, DataSet record) {
        HashMap<String, String> values = new HashMap<>();
        for (DataSetItem item : db.getDataSetItems(record.getId())) {
            // Field id maps to value; a repeated key keeps the last item's value.
            values.put(item.getKey(), item.getValue());
        }
        return values;
    }

    @Test
    public void valueChangesRunConditionsCalculationsAndValidationsAndSaveStoresTheRecord() {
        // 12 × 3 gives AREA 36, and since 12 > 10, NOTE is enabled.
        enter(form, height, "12");
        enter(form, width, "3");
        assertEquals("36", form.getValue(area));
        assertTrue(note.isEnabled());

        // 5 × 3 gives 15, and 5 is not above 10, so NOTE is disabled.
        enter(form, height, "5");
        assertEquals("15", form.getValue(area));
        assertFalse(note.isEnabled());

        // 150 fails the WIDTH < 100 condition, so WIDTH ends up null.
        enter(form, width, "150");
        assertNull(form.getValue(width));

        // Only HEIGHT "5" is stored under key 6001; this first save leaves the record not editable
        // with the incomplete sync status.
        DataSet saved = form.save();
        assertEquals("101", saved.getTag());
        HashMap<String, String> values = stored(db, saved);
        assertEquals("5", values.get("6001"));
        assertNull(values.get("6002"));
        assertFalse(saved.getEditable());
        assertEquals(DatabaseManager.getSyncStatusIncomplete(), saved.getSortOrder().intValue());
    }

    @Test
    public void checksBeforeSavingListMissingAndOutOfRangeValues() {
        // 60 passes the < 100 condition but exceeds maxValue 50, and the empty required HEIGHT is
        // listed last.
        enter(form, width, "60");

        String errors = form.collectValidationErrors();

        assertTrue(errors, errors.contains("Tree - WIDTH must not be greater than 50."));
        assertTrue(errors, errors.endsWith("Please fill in the mandatory fields:\nTree - HEIGHT"));
        // With 3 and 40 every check passes, so the result is null.
        enter(form, height, "3");
        enter(form, width, "40");
        assertNull(form.collectValidationErrors());
    }

    @Test
    public void savingAgainUpdatesTheSameRecord() {
        enter(form, height, "5");
        DataSet first = form.save();
        enter(form, width, "4");
        // The second save reuses the first record's id, stores AREA 5 × 4 = 20, and changes the
        // status to to-be-uploaded.
        DataSet second = form.save();

        assertEquals(first.getId(), second.getId());
        List<DataSet> records = db.getUserRecords();
        assertEquals(1, records.size());
        assertEquals("4", stored(db, second).get("6002"));
        assertEquals("20", stored(db, second).get("6003"));
        assertTrue(second.getEditable());
        assertEquals(DatabaseManager.getSyncStatusToBeUploaded(), second.getSortOrder().intValue());
    }

    @Test
    public void aListFieldOffersTheValuesOfItsParentsChoiceAndTakesTheOnlyOne() {
        // Adds the lookup layout and both domains to the same database before opening
        // TEMP_DATA_SET_2.
        LayoutParserTest.storeLayout(db, LOOKUP_FORM);
        ArrayList<Picklist> domains = new ArrayList<>();
        HashMap<String, ArrayList<Attribute>> values = new HashMap<>();
        LayoutParser parser = LayoutParserTest.parser(DOMAINS);
        parser.parseDomainList(domains);
        parser.parseBatchDomainValuesList(values);
        db.saveDomains(domains, true);
        for (String domain : values.keySet()) {
            db.replaceDomainValues(domain, values.get(domain));
        }
        open("TEMP_DATA_SET_2");
        // In this layout, the first two cells are GENUS and SPECIES.
        FieldState genus = height;
        FieldState species = width;

        // A has one species, A1, so SPECIES takes it, and GENUS shows the title Acer.
        enter(form, genus, "A");
        assertEquals("Acer", genus.getDefaultValue());
        assertEquals("A1", form.getValue(species));

        // Q has two species, so SPECIES is cleared and both are offered, in the order the
        // assertion expects.
        enter(form, genus, "Q");
        assertNull(form.getValue(species));
        ArrayList<String> offered = new ArrayList<>();
        for (Attribute option : form.getLookupItems(species)) {
            offered.add(option.getTitle());
        }
        assertEquals("[Cork oak, Oak]", offered.toString());
    }

    @Test
    public void aSavedRecordReopensWithItsValues() {
        // 7 × 2 stores AREA 14; the form is then reopened using the record reference that getNotes
        // returns.
        enter(form, height, "7");
        enter(form, width, "2");
        DataSet saved = form.save();

        open(saved.getNotes());

        assertEquals("7", form.getValue(height));
        assertEquals("14", form.getValue(area));
    }
}
