/*
 * Imports values for the sections of an open form and reads back the cells they land in. The test
 * form has a single-row TREE section holding HEIGHT and a DOUBLE calculation of [TREE.HEIGHT] * 2,
 * plus a repeating MEAS section holding GIRTH. The received values are grouped by section code and
 * carry row positions, with the MEAS values listed out of row order. After importValues, each
 * value has to sit on its own row and the calculation has to be worked out again.
 */
package app.formula;

import static org.junit.Assert.assertEquals;

import app.backup.BackupManager;
import app.backup.FormController;
import app.backup.FormControllerTest;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Property;
import app.export.xml.LayoutParserTest;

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

    /**
     * The form is built with the field builder from FormulaEvaluatorTest. DOUBLE's default element
     * is replaced with its formula, and allowNull is set on both sections.
     */
    static final String FORM = "<layout id=\"101\">"
            + "<sections id=\"1001\" code=\"TREE\" label=\"Tree\" order=\"1\" layoutId=\"101\" hasInst=\"false\" allowNull=\"true\" enabled=\"true\"><descr>T</descr>"
            + FormulaEvaluatorTest.item("7002", "1001", "HEIGHT", "Integer")
            + FormulaEvaluatorTest.item("7005", "1001", "DOUBLE", "Calculation").replace("<default></default>", "<default>[TREE.HEIGHT] * 2</default>")
            + "</sections><sections id=\"1002\" code=\"MEAS\" label=\"Measures\" order=\"2\" layoutId=\"101\" hasInst=\"true\" allowNull=\"true\" enabled=\"true\">"
            + "<descr>M</descr>" + FormulaEvaluatorTest.item("7004", "1002", "GIRTH", "Decimal") + "</sections></layout>";

    /**
     * Values here carry only field id, row and text; the section comes from the map key they are
     * filed under.
     */
    static DataSetItem value(String key, int row, String value) {
        DataSetItem item = new DataSetItem();
        item.setKey(key);
        item.setPosition(row);
        item.setValue(value);
        return item;
    }

    @Test
    public void receivedValuesGoIntoTheirGroupsAndRows() {
        // The form is stored in the database before the form controller for layout 101 is built.
        LayoutParserTest.databaseWith(FORM);
        FormController form = FormControllerTest.form("101", "TEMP_DATA_SET_1", new BackupManager(RuntimeEnvironment.getApplication()), false);
        HashMap<String, List<DataSetItem>> received = new HashMap<>();
        received.put("TREE", new ArrayList<>(Arrays.asList(value("7002", 0, "21"))));
        // Row 1 is listed before row 0, so the result shows placement follows each value's
        // position and not the list order.
        received.put("MEAS", new ArrayList<>(Arrays.asList(value("7004", 1, "20"), value("7004", 0, "10.5"))));

        new ValueImporter(form, false, false).importValues(received, new ArrayList<AttributeDefinition>());

        Property tree = form.getSchema().getGroups().get(0);
        Property meas = form.getSchema().getGroups().get(1);
        // getCellsAt counts rows from 1, so row position 0 is row 1 here. HEIGHT's imported 21
        // makes DOUBLE 21 * 2 = 42.
        assertEquals("21", form.getValue(form.getCellsAt(tree, 1).get(0)));
        assertEquals("42", form.getValue(form.getCellsAt(tree, 1).get(1)));
        // The two MEAS values produce two rows: 10.5 from position 0 lands on row 1 and 20 from
        // position 1 lands on row 2.
        assertEquals(2, form.getRowsOf(meas).size());
        assertEquals("10.5", form.getValue(form.getCellsAt(meas, 1).get(0)));
        assertEquals("20", form.getValue(form.getCellsAt(meas, 2).get(0)));
    }
}
