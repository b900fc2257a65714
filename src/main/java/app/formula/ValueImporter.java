package app.formula;

import com.welvavex.urbanforestry.R;

import app.backup.FormController;
import app.dataset.DataSetManager;
import app.dataset.FeatureDataManager;
import app.dataset.FieldState;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Property;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * This class handled the majority of the domain-oriented value importing job.
 * When a batch of data has been downloaded from the server, the question is how to interpret it.
 * And it will be more than just straightly returning the result but with a lot of consideration about
 * the page. For sections/groups, we need to consider the logistic of each of them
 *
 *     This class is very complicated so do not modify it except you know all the details
 */
public class ValueImporter {
    // Basic data storage for importing
    public app.dataset.FormController schema;
    public FeatureDataManager recordStore;
    public DataSetManager calculationStore;
    public app.backup.FormController controller;
    // Logic to toggle different behavior
    public boolean runValidation = false;
    public boolean skipEmpty = false;
    // Internal logic to record last round of value importing, the distinction here is that this
    // won't cause the recoding of the value at all.
    public ArrayList<FieldState> importedCells = new ArrayList<FieldState>();

    /**
     * Initiate the importer by input
     * @param controller Current corresponding controller
     * @param runValidation Whether validation needs to be executed
     * @param skipEmpty Whether values are only imported into fields that have no value yet
     */
    public ValueImporter(FormController controller, boolean runValidation, boolean skipEmpty) {
        this.controller = controller;
        this.schema = controller.getSchema();
        this.recordStore = controller.getRecordStore();
        this.calculationStore = controller.getCalculationStore();
        this.runValidation = runValidation;
        this.skipEmpty = skipEmpty;
    }

    /**
     * Helper method store the imported value inside of a value, when re-importing, we need this to
     * distinguish the previous logic, which is imported value or not
     * @param cell The cell object to store
     */
    public final void markImported(FieldState cell) {
        // The flag stays on the cell until clearImported. importedCells also drives the per-field
        // steps at the end of importValues.
        cell.putOptionValue(R.string.IMPORTED_VALUE_KEY, Boolean.toString(true));
        importedCells.add(cell);
    }

    /**
     * Check if we can import into the field
     * @param field To be imported value
     * @return Whether the imported value should be written into the field
     */
    public final boolean shouldImport(FieldState field) {
        String before = controller.getValue(field);
        // Without a current feature, or when empty-only importing is off, always import
        if (recordStore.getFeatureId() == -1L) return true;
        if (!skipEmpty) return true;
        // Otherwise only import into a field that did not have a value before
        if (before != null && !before.isEmpty()) return false;
        return true;
    }

    /**
     * Helper method to clear the importedCells for calculation purpose
     */
    public final void clearImported() {
        for (FieldState cell : importedCells) {
            // Putting null removes the flag, so the flags last only for one importValues call.
            cell.putOptionValue(R.string.IMPORTED_VALUE_KEY, null);
        }
        importedCells.clear();
    }

    /**
     * This method handles all the importer case dealt with section, group and page with create new
     * capability. Use this method if uncertain about data type.
     *
     * @param received Set of value received from data server, those are not parsed at all.
     * @param fields The definition/filed of the data, in case we need to create new page for the applier
     */
    public void importValues(HashMap<String, List<DataSetItem>> received, List<AttributeDefinition> fields) {
        // Catch exceptional case
        if (received == null) return;
        // A list of extra rows created for this round of apply, once created, reset resources for
        // calculation in the end, and we can save a few things for recalculation
        HashMap<Property, ArrayList<Integer>> deltaRows = new HashMap<Property, ArrayList<Integer>>();
        // Iterate section by section to assign them value, just itemize the value down
        for (String key : received.keySet()) {
            // Update grid section, Assume that values of data is given with sequence index
            Property section = schema.findGroupByName(key);
            List<DataSetItem> values = received.get(key);
            // Logic case a, the section plotted in the data set cannot be found in the section set
            if (section == null) continue;
            // Logic case b, when nothing in the values has been found, again, it means a wrong data set has been found
            if (values.size() == 0) continue;
            // Logic case c, it is not a grid, and will be inserted at this point on page 1
            if (!section.getGroup().equalsIgnoreCase("true")) {
                // A non-grid section takes all of its values on page 1.
                this.importIntoPage(section, 1, values);
                continue;
            }
            // This is only the case for table, and we need to apply value one after the other, we
            // assert that values' position attribute is ascending ordered.
            calculationStore.sortValues(values);
            // Prepare for a loop over page that will perform assign on values
            int seqMax = values.get(values.size() - 1).getPosition() + 1;
            for (int i = 0, pos = 1; pos <= seqMax; pos++) {
                // First, filter out values for this sequence, records in the group with the same pos
                ArrayList<DataSetItem> thisComb = new ArrayList<DataSetItem>();
                // i only moves forward, so each item joins exactly one combination. This relies on
                // the ascending sort above.
                for (; i < values.size() && values.get(i).getPosition() + 1 == pos; i++) {
                    thisComb.add(values.get(i));
                }
                // Step 1, find a list of pages for this assign
                ArrayList<Integer> pages = controller.computeAllowedSequence(fields, thisComb);
                // Case 1.1, When there is not a page for assigning the new row, we should create a new page
                if (pages.size() == 0) {
                    // Add a new row and retrieve the new page number
                    int page = controller.addRow(section, -1, true, false);
                    // Store job. We should assign values to this new row on page
                    pages.add(page);
                    // Record this page, for filling auto-filled values
                    if (deltaRows.get(section) == null)
                        deltaRows.put(section, new ArrayList<Integer>());
                    // Rows added here are recorded per section so their cells get the full run of
                    // steps below.
                    deltaRows.get(section).add(page);
                }
                // Step 2, assign values to pages
                for (int page : pages) {
                    // The same combination goes into every page that computeAllowedSequence
                    // returned.
                    this.importIntoPage(section, page, thisComb);
                }
            }
            // The code inside the for loop assigned data onto section/group/page, for a group, we
            // need to update all columns, as downloaded data may not have all the columns it has, for
            // updating purpose, we need to update all columns by running the calculation logic,
            // execut in the end of this method
        }
        // Run param triggered calculation for page level and imported value level calculation
        EnumSet<FormController.EvalStep> steps = EnumSet.noneOf(FormController.EvalStep.class);
        // CALC and CHLD always run. COND and VLDN run only when runValidation is set.
        if (runValidation) {
            steps.add(FormController.EvalStep.COND);
            steps.add(FormController.EvalStep.VLDN);
        }
        EnumSet<FormController.EvalStep> all = EnumSet.of(FormController.EvalStep.CALC,
                FormController.EvalStep.CHLD);
        all.addAll(steps);
        // Run page level triggered calculation for those that has been changed
        for (FieldState cell : importedCells) {
            controller.runStepsForField(cell, all);
        }
        // Run full set of logic for pages that has been created
        if (!runValidation) deltaRows = controller.getRowMap();
        // Without validation, the controller's row map replaces the rows added in this call.
        for (Property section : deltaRows.keySet()) {
            for (int page : deltaRows.get(section)) {
                ArrayList<FieldState> cells = controller.getCellsAt(section, page);
                controller.runStepsForAll(cells, all);
            }
        }
        // Reset resources in the end of this round
        clearImported();
    }

    /**
     * Import from the data set without knowing the section between the map and data set
     * @param values Data set that has a preview of the data
     * @param fields Field definition set for entity in the form
     */
    public void importAll(List<DataSetItem> values, List<AttributeDefinition> fields) {
        // First map data
        HashMap<String, List<DataSetItem>> data = new HashMap<String, List<DataSetItem>>();
        // Items are grouped per group and keyed by getSubtitle(). importValues resolves each key
        // with findGroupByName and skips groups with no items.
        List<Property> dicts = schema.getGroups();
        for (int i = 0; i < dicts.size(); i++) {
            Property grp = dicts.get(i);
            ArrayList<DataSetItem> collect = calculationStore.filterValuesByGroup(grp, values, true);
            data.put(grp.getSubtitle(), collect);
        }
        // Run the import
        importValues(data, fields);
    }

    /**
     * Helper method, it can only guarantee the row number to be equal or more than the given fields
     * @param group Group to be filed
     * @param page Page to be filed, index start from 1
     * @param values List of items in the group
     */
    public final void importIntoPage(Property group, int page, List<DataSetItem> values) {
        // Only cells that already exist on the page are written; no row is added here.
        ArrayList<FieldState> cells = controller.getCellsAt(group, page);
        for (DataSetItem item : values) {
            // Each item goes to the first cell whose name equals its key. The loop stops there
            // even when shouldImport refuses, and items without a matching cell are dropped.
            for (FieldState cell : cells) {
                // Continue to look for the corresponding cell set
                if (!cell.getName().equals(item.getKey())) continue;
                // Change the state of the current field
                if (shouldImport(cell)) {
                    controller.setCellValue(cell, item.getValue());
                    markImported(cell);
                }
                break;
            }
        }
    }

}
