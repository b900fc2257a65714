package app.formula;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.backup.BackupManager;
import app.backup.FormController;
import app.dataset.DataSetManager;
import app.dataset.FeatureDataManager;
import app.dataset.LookupCache;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Property;
import app.export.xml.LayoutParserTest;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Values received for a record (a scan or an import) go into the open form: a plain group's
 * fields on its only row, a repeating group's values on rows of their own, and the fields that
 * depend on them are worked out again.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueImporterTest {

    static final String FORM = "<layout id=\"101\">"
            + "<sections id=\"1001\" code=\"TREE\" label=\"Tree\" order=\"1\" layoutId=\"101\" hasInst=\"false\" allowNull=\"true\" enabled=\"true\"><descr>T</descr>"
            + FormulaEvaluatorTest.item("7002", "1001", "HEIGHT", "Integer")
            + FormulaEvaluatorTest.item("7005", "1001", "DOUBLE", "Calculation").replace("<default></default>", "<default>[TREE.HEIGHT] * 2</default>")
            + "</sections><sections id=\"1002\" code=\"MEAS\" label=\"Measures\" order=\"2\" layoutId=\"101\" hasInst=\"true\" allowNull=\"true\" enabled=\"true\">"
            + "<descr>M</descr>" + FormulaEvaluatorTest.item("7004", "1002", "GIRTH", "Decimal") + "</sections></layout>";

    static DataSetItem value(String key, int row, String value) {
        DataSetItem item = new DataSetItem();
        item.setKey(key);
        item.setPosition(row);
        item.setValue(value);
        return item;
    }

    @Test
    public void receivedValuesGoIntoTheirGroupsAndRows() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager.instance = null;
        DatabaseManager db = DatabaseManager.getInstance(context);
        LayoutParserTest.storeLayoutList(context, db);
        LayoutParserTest.storeLayout(context, db, FORM);
        app.dataset.FormController schema = new app.dataset.FormController(context, "101", "TEMP_DATA_SET_1");
        FormController form = new FormController(context, new FeatureDataManager(context, schema, "TEMP_DATA_SET_1"), schema, new LookupCache(context),
                null, new DataSetManager(context), new BackupManager(context), false, null);
        HashMap<String, List<DataSetItem>> received = new HashMap<>();
        received.put("TREE", new ArrayList<>(Arrays.asList(value("7002", 0, "21"))));
        received.put("MEAS", new ArrayList<>(Arrays.asList(value("7004", 1, "20"), value("7004", 0, "10.5"))));

        new ValueImporter(form, false, false).importValues(received, new ArrayList<AttributeDefinition>());

        Property tree = schema.getGroups().get(0);
        Property meas = schema.getGroups().get(1);
        assertEquals("21", form.getValue(form.getCellsAt(tree, 1).get(0)));
        assertEquals("42", form.getValue(form.getCellsAt(tree, 1).get(1)));
        assertEquals(2, form.getRowsOf(meas).size());
        assertEquals("10.5", form.getValue(form.getCellsAt(meas, 1).get(0)));
        assertEquals("20", form.getValue(form.getCellsAt(meas, 2).get(0)));
    }
}
