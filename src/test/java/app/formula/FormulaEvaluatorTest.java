/*
 * Checks what the formula evaluator gives for one record. The record is kept as a flat list of
 * values, each tagged with its field id, section id and row, against a form with one single-row
 * section and one repeating section. setUp stores the form in the database before the controller
 * is built. It then fills the list, and every test evaluates against row 0 of that same list. The
 * tests cover working results, the results of formulas that cannot be worked out, and two cases
 * with special text.
 */
package app.formula;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.dataset.FormController;
import app.entity.DataSetItem;
import app.export.xml.LayoutParserTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Formulas over a record's values as the form engine evaluates them: field references, the
 * string, math, aggregate and date functions, and what a formula that cannot be worked out gives.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaEvaluatorTest {

    /**
     * The form has a TREE section with hasInst false, holding a text field, an integer field and a
     * date field, and a MEAS section with hasInst true whose decimal field can hold several rows.
     * Formulas name a field as [SECTION.CODE].
     */
    static final String FORM = "<layout id=\"101\">"
            + "<sections id=\"1001\" code=\"TREE\" label=\"Tree\" order=\"1\" layoutId=\"101\" hasInst=\"false\" enabled=\"true\"><descr>Tree</descr>"
            + item("7001", "1001", "SPECIES", "Text") + item("7002", "1001", "HEIGHT", "Integer") + item("7003", "1001", "PLANTED", "Date")
            + "</sections><sections id=\"1002\" code=\"MEAS\" label=\"Measures\" order=\"2\" layoutId=\"101\" hasInst=\"true\" enabled=\"true\"><descr>M</descr>"
            + item("7004", "1002", "GIRTH", "Decimal") + "</sections></layout>";

    /**
     * Builds one field element with every attribute the parser reads. The order attribute reuses
     * the id, so fields sort in id order. ValueImporterTest also builds its form from this method.
     */
    public static String item(String id, String section, String code, String type) {
        return "<items id=\"" + id + "\" sectionId=\"" + section + "\" code=\"" + code + "\" order=\"" + id + "\" required=\"false\" canEdit=\"true\""
                + " isDescriptor=\"false\" fullWidth=\"false\" autoPopulate=\"false\" hasInst=\"false\" enabled=\"true\" type=\"" + type + "\""
                + " parentId=\"0\" displayInGridViewInd=\"true\" displayInDetailViewInd=\"true\" uniqueValueInd=\"false\" parentDataId=\"0\">"
                + "<label>" + code + "</label><default></default><descr>" + code + "</descr><dtypeId></dtypeId><lookupLayoutId></lookupLayoutId>"
                + "<properties></properties></items>";
    }

    FormulaEvaluator evaluator;
    List<DataSetItem> items = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The form has to be in the database before the FormController on the next line is created
        // for layout 101, the id FORM declares.
        LayoutParserTest.databaseWith(FORM);
        evaluator = new FormulaEvaluator(context, new FormController(context, "101", null));
        // The section id goes in the item's description. The repeating GIRTH field gets values on
        // rows 0 and 1 so that the aggregate functions have two rows to work over.
        value("7001", "1001", 0, "Maple");
        value("7002", "1001", 0, "2");
        value("7003", "1001", 0, "2024-02-01T12:00:00");
        value("7004", "1002", 0, "10.5");
        value("7004", "1002", 1, "20");
    }

    void value(String key, String section, int row, String value) {
        DataSetItem item = new DataSetItem();
        item.setKey(key);
        item.setDescription(section);
        item.setPosition(row);
        item.setValue(value);
        items.add(item);
    }

    /**
     * Every formula is evaluated for row 0 against the whole list, so a single-row reference
     * resolves to row 0 while the aggregates can still see every row.
     */
    String eval(String formula) {
        return evaluator.evaluateForRow(formula, 0, items);
    }

    @Test
    public void stringMathAggregateAndDateFunctions() {
        // left takes "Map" from "Maple" and touppercase turns it into "MAP".
        assertEquals("MAP", eval("touppercase(left([TREE.SPECIES], 3))"));
        assertEquals("5", eval("length([TREE.SPECIES])"));
        // sqrt(2) is 1.4142…, which rounds to 1.41 at two places.
        assertEquals("1.41", eval("round(sqrt([TREE.HEIGHT]), 2)"));
        // 2 / 4 gives 0.5, not 0, so dividing an integer field is not integer division.
        assertEquals("0.5", eval("[TREE.HEIGHT] / 4"));
        // SUM adds both GIRTH rows, 10.5 + 20 = 30.5, even though the evaluation is for row 0.
        assertEquals("30.5", eval("SUM([MEAS.GIRTH])"));
        // Only the row-1 value of 20 is above 15, so COUNTIF counts 1.
        assertEquals("1", eval("COUNTIF([MEAS.GIRTH] > 15)"));
        // (1 + 2 + 6) / 3 = 3, and mean writes it with a decimal part, as "3.0".
        assertEquals("3.0", eval("mean(1, 2, 6)"));
        // The stored timestamp is reformatted into day/month/year order and its time is dropped.
        assertEquals("01/02/2024", eval("tostring([TREE.PLANTED], \"dd/MM/yyyy\")"));
        // Comparisons give the word True with a capital T, and AND joins two conditions that both
        // hold.
        assertEquals("True", eval("[TREE.SPECIES] == \"Maple\" AND [TREE.HEIGHT] > 1"));
        // The OR is true from its first side alone, since the species is not empty.
        assertEquals("True", eval("[TREE.SPECIES] != \"\" OR [TREE.HEIGHT] == \"\""));
    }

    @Test
    public void formulasThatCannotBeWorkedOut() {
        // A reference to a field the form does not have makes the whole result empty.
        assertEquals("", eval("[TREE.UNKNOWN] + 1"));
        // A literal "#Calc!" in the formula is passed through as the result.
        assertEquals("#Calc!", eval("[TREE.HEIGHT] + \"#Calc!\""));
        // When the expression will not parse, the result is the formula with the field's value 2
        // put in, wrapped in parentheses.
        assertEquals("(2 +* 3)", eval("[TREE.HEIGHT] +* 3"));
    }

    @Test
    public void textWithADollarSignKeepsIt() {
        // A $ inside a string literal comes through the case change unchanged.
        assertEquals("US$", eval("touppercase(\"us$\")"));
    }

    @Test
    public void everyDateConversionInAFormulaIsDone() {
        // Both tostring calls in one formula are converted, and the + joins the text parts with a
        // dash.
        assertEquals("01/02/2024-2024", eval("tostring([TREE.PLANTED], \"dd/MM/yyyy\") + \"-\" + tostring([TREE.PLANTED], \"yyyy\")"));
    }
}
