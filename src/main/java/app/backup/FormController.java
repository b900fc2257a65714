/*
 * Keeps the in-memory state of a data-entry form whose controls sit in groups that can hold
 * several rows, and mirrors each row's cells as stored items in a flat list that formulas, saving
 * and backup work from. At construction, rows are rebuilt either from a backup or from the
 * database. addRow and deleteRow keep four parallel structures aligned: cell rows, per-row items,
 * the flat item list and per-group row flags. A value change goes through setCellValue, and
 * runStepsForField then spreads it to dependent conditions, calculations, child lookups and
 * validations, which may recurse. A depth counter marks bulk work, during which row evaluation,
 * listener refreshes and per-value backup updates are held back.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.dataset.FieldState;
import app.dataset.IdGenerator;
import app.dataset.LookupCache;
import app.dataset.DataSetManager;
import app.dataset.FeatureDataManager;
import app.dataset.NextParentSeqManager;
import app.dataset.TicketSequenceManager;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Property;
import app.formula.FormulaEvaluator;
import app.formula.Utils;
import app.lims.query.OptionBuilder;
import app.store2.DatabaseManager;

import com.welvavex.mobile.android.util.AdvancedBarcodeManager;
import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Row numbers passed between methods and kept in FieldState positions are 1-based, while list
 * indexes and DataSetItem positions are 0-based, so most lookups subtract one. A group's index
 * from schema.indexOfGroupId and its loop index over schema.getGroups() are used interchangeably
 * for cells, rowTickets and rowFlags.
 */
public class FormController {
    
    /**
     * COND evaluates conditions, CALC recomputes calculations and CHLD re-derives lookup-driven
     * values. CHLD_NO_EVAL stops evalChildrenOf before any lookup on the first cell, then becomes
     * CHLD for whatever that cell changes. VLDN runs validation.
     */
    public enum EvalStep { COND, CALC, CHLD, CHLD_NO_EVAL, VLDN }

    /**
     * Tag used for the Log calls made while restoring.
     */
    public static final String TAG = "d";

    public Context context = null;
    public DatabaseManager helper = null;
    public FeatureDataManager recordStore = null;
    public app.dataset.FormController schema = null;
    public LookupCache lookupStore = null;
    public OptionBuilder queryEngine = null;
    /**
     * Supplies value-key indexes, display maps, stored values, defaults and validation for every
     * cell update.
     */
    public DataSetManager calcEngine = null;
    /**
     * Records new, updated and deleted items and attachments; when null, none of these records are
     * made.
     */
    public BackupManager changeListener = null;
    public TicketSequenceManager sequenceHelper = null;
    public NextParentSeqManager parentSeqHelper = null;
    /**
     * Receives cell refreshes and numbered messages. The lock dialog in applyCondition and the
     * messages in validateField appear only when it is set.
     */
    public BackupListener errorListener = null;
    /**
     * Nesting count raised by adjustBusy(true) and lowered by adjustBusy(false), so calls must
     * pair up. While it is above zero, addRow skips evaluation, setCellValue skips listener
     * refreshes and saveValue skips backup updates.
     */
    public int depth = 0;
    public boolean restoring = false;
    
    /**
     * Per group, its rows, and per row one FieldState for each control of the group in
     * getControlsInGroup order; schema.indexOfControl picks a cell within a row.
     */
    public ArrayList<ArrayList<ArrayList<FieldState>>> cells = new ArrayList<>();
    /**
     * Every stored item of every row, ordered by group and then by row. rowOffset gives where a
     * row's block starts, and formulas receive this list through getTickets.
     */
    public ArrayList<DataSetItem> tickets = new ArrayList<>();
    /**
     * Same shape as cells, holding the same item objects that sit in tickets; saveValue copies
     * each cell's value into its item here.
     */
    public ArrayList<ArrayList<ArrayList<DataSetItem>>> rowTickets = new ArrayList<>();
    /**
     * One SelectionTracker per group. Its size is the row count, its current index is the active
     * 1-based row, and a selected slot marks a row added as new, which is what IsNew() reports.
     */
    public ArrayList<SelectionTracker> rowFlags = new ArrayList<>();

    /**
     * Builds its own record store, lookup cache and calculation manager. The LIMS query builder
     * exists only when the survey enables LIMS, the only case in which the query-based lookup
     * paths run. With no backup manager, rows load from the database.
     */
    public FormController(Context ctx, String layerKey, app.dataset.FormController schema) {
        this(ctx, new FeatureDataManager(ctx, schema, layerKey),
                schema, new LookupCache(ctx), schema.getSurvey().isLimsEnabled() ? new OptionBuilder(ctx, schema) : null, new DataSetManager(ctx),
                null, false, null);
    }
    /**
     * Uses the given stores with no backup manager or listener, so rows load from the database.
     */
    public FormController(Context ctx, FeatureDataManager recordStore, app.dataset.FormController schema, LookupCache lookupStore, OptionBuilder queryEngine, DataSetManager dbHelper) {
        this(ctx, recordStore, schema, lookupStore, queryEngine, dbHelper, null, false, null);
    }

    public FormController(Context ctx, FeatureDataManager recordStore, app.dataset.FormController schema, 
                          LookupCache lookupStore, OptionBuilder queryEngine, DataSetManager dbHelper, 
                          BackupManager backupHelper, boolean restore, BackupListener errorListener) {
        this.context = ctx;
        // The database manager is always the shared instance for the context; it loads items by
        // record id and clears caches after a save.
        this.helper = DatabaseManager.getInstance(ctx);
        this.recordStore = recordStore;
        this.schema = schema;
        this.lookupStore = lookupStore;
        this.queryEngine = queryEngine;
        this.calcEngine = dbHelper;
        this.sequenceHelper = dbHelper.getTicketSequence();
        // Parent sequences are tracked per layer key across all groups and controls of the form.
        this.parentSeqHelper  = new NextParentSeqManager(ctx, recordStore.getLayerKey(), schema.getGroups(), schema.getControlMap());
        this.changeListener = backupHelper;
        this.restoring = restore;

        // The listener and backup manager are set before rows are built, because canAddRow and
        // insertRow already call into them during loading.
        setErrorListener(errorListener);
        // Empties all structures and creates one empty slot per group; rows are only added by the
        // restore step that follows.
        init();

        restoreFromBackup(restore);
    }

    /**
     * Finds the index in tickets where the given row of the group starts. Each earlier group adds
     * its control count times its row count, then the earlier rows of this group are added.
     * Example: a first group with 3 controls and 2 rows gives 6, so row 3 of a second group with 4
     * controls starts at 6 + 4*2 = 14. Earlier groups' cell rows must already match their item
     * rows.
     */
    public final int rowOffset(Property group, int row) {
        int groupIdx = schema.indexOfGroupId(group.getRecordId());
        List<Property> families = schema.getGroups();
        int offset = 0;
        for (int i = 0; i < groupIdx; i++) {
            Property family = families.get(i);
            int rowCount = cells.get(i).size();
            offset += schema.getControlsInGroup(family).size() * rowCount;
        }
        return offset + schema.getControlsInGroup(group).size() * (row - 1);
    }

    /**
     * For each control depending on the source's control, re-derives the value of the matching
     * cells through evalChildrenOf. Those are the same row when the child is in the source's
     * group, and every row otherwise (see getTargets).
     */
    public final void evalChildren(FieldState source, EnumSet<EvalStep> phases) {
        AttributeDefinition control = schema.findControlByKey(source.getName());
        getValue(source);
        for (AttributeDefinition child : schema.getDependents(control)) {
            ArrayList<FieldState> targets = getTargets(child, source);
            for (FieldState target : targets) {
                evalChildrenOf(target, phases);
            }
        }
    }

    public LookupCache getLookupStore() {
        return lookupStore;
    }

    /**
     * Starts the enabled, edit, required chain for the cell itself rather than for cells that
     * depend on it.
     */
    public final void evalEnabledCondition(FieldState c) {
        applyCondition(c, "enabled_condition", null);
    }

    public ArrayList<Attribute> getLookupItems(FieldState c) {
        return loadItems(c, false);
    }

    /**
     * Evaluates one condition of the target cell against its row's item and the whole item list,
     * stores the result on the cell, then walks the chain enabled, edit, required. A true result
     * evaluates the next kind; a false one sets the next and all later kinds to false. A null
     * condKey ends the chain. state is the control whose change triggered this call.
     */
    public final void applyCondition(FieldState c, String condKey, AttributeDefinition state) {
        if (condKey == null)
            return;
        AttributeDefinition control = schema.findControlByKey(c.getName());
        DataSetItem ticket = getTicket(c);
        String condText = schema.getConditionText(control, condKey);
        // The formula engine does not see IsNew(); it is replaced by a literal comparison taken
        // from the row's new-row flag. For example, a cell in row 2 of a group whose slot 1 is
        // selected gets "1==1".
        if (condText.contains("IsNew()")) {
            int familyIdx = schema.indexOfControlGroup(control.getName());
            SelectionTracker flags = rowFlags.get(familyIdx);
            int rowIdx = c.getPosition();
            boolean isAppended = flags.isSelected(rowIdx - 1);
            condText = condText.replace("IsNew()", (isAppended) ? "1==1" : "1==0");
        }
        FormulaEvaluator evaluator = new FormulaEvaluator(context, this);
        boolean conditionMet = evaluator.isConditionMetWithList(condText, ticket, condKey, getTickets());
        // Only when the cell belongs to the triggering control itself, and its own edit condition
        // fails, is the flag left as it was and a lock message built from the control's data type
        // offered instead.
        if (state != null && control.getName().equals(state.getName()) && condKey.equals("edit_condition") && !conditionMet) {
            // The lock dialog needs a listener to be set; without one, nothing is shown and the
            // edit flag is still not stored on this path.
            if (errorListener != null)
                new AlertDialog.Builder(context)
                        .setTitle(R.string.conditional_edit)
                        .setMessage(context.getString(R.string.msg_lock_field).replace("{0}", control.getDataType()))
                        .setPositiveButton(R.string.ok,
                                null).show();
        } else {
            c.setCondition(condKey, conditionMet);
        }
        if (errorListener != null) {
            errorListener.onItem(c);
        }
        String necExpr = nextConditionName(condKey);
        // Nesting follows from this: the required check runs only on a cell found editable, and
        // the edit check only on a cell found enabled.
        if (conditionMet) {
            applyCondition(c, necExpr, null);
        } else {
            clearCondition(c, necExpr);
        }
    }

    public ArrayList<Attribute> getLookupItemsFor(FieldState c, String parentValue) {
        return fetchItems(c, parentValue, false);
    }

    /**
     * Recomputes, for the given 1-based rows, each Calculation control of the group whose formula
     * text (getDescription) contains ISNEW() in any case, and propagates conditions, calculations
     * and child values from those that change. Only those formulas read the new-row flag, so other
     * calculations are left alone.
     */
    public void recalcIsNew(Property family, ArrayList<Integer> rows) {
        ArrayList<AttributeDefinition> fields = schema.getControlsInGroup(family);
        ArrayList<AttributeDefinition> calcs = new ArrayList<AttributeDefinition>();
        for (AttributeDefinition field : fields) {
            if (!field.getType().equalsIgnoreCase("Calculation"))
                continue;
            String procExpr = field.getDescription();
            if (procExpr != null && procExpr.toUpperCase().contains("ISNEW()"))
                calcs.add(field);
        }
        for (AttributeDefinition calc : calcs) {
            ArrayList<FieldState> list = getCellsFor(calc, false);
            for (Integer rowIdx : rows) {
                // getCellsFor with viewOnly false returns every row in order, so row - 1 is the
                // right list index.
                recalcCalc(list.get(rowIdx - 1), EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD));
            }
        }
    }

    /**
     * Each pass reaches the cells whose condition of that kind references the source, and
     * applyCondition also re-checks the later kinds of the chain for those same cells.
     */
    public final void evalAllConditions(FieldState source) {
        evalConditionsFor(source, "enabled_condition");
        evalConditionsFor(source, "edit_condition");
        evalConditionsFor(source, "required_condition");
    }

    /**
     * Returns the items valid for a cell when its parent holds parentValue. With LIMS and a lookup
     * SQL, the query result is cut down to items named exactly parentValue. Otherwise the cache
     * rows for parentValue are used, and when the control declares parent items they are cut down
     * to those loadItems also returns, compared with Attribute.equals.
     */
    public ArrayList<Attribute> fetchItems(FieldState c, String parentValue, boolean viewOnly) {
        AttributeDefinition control = schema.findControlByKey(c.getName());
        if (schema.getSurvey().isLimsEnabled() && !control.getLookupListSql().equals(""))
            return fetchFilteredItems(c, parentValue, viewOnly);
        ArrayList<Attribute> res = lookupStore.getLinkedRowsFiltered(control, parentValue, viewOnly);
        if (!control.getParentItems().equals("")) {
            ArrayList<Attribute> linked = loadItems(c, viewOnly);
            Iterator iter = res.iterator();
            while (iter.hasNext()) {
                Attribute ci = (Attribute) iter.next();
                if (!linked.contains(ci))
                    iter.remove();
            }
        }
        return res;
    }

    /**
     * The source's control is passed to applyCondition as the trigger, so it can spot a control
     * whose edit condition depends on its own value.
     */
    public final void evalConditionsFor(FieldState source, String condKey) {
        AttributeDefinition control = schema.findControlByKey(source.getName());
        ArrayList<AttributeDefinition> dependents = schema.getConditionTargets(control, condKey);
        for (AttributeDefinition dep : dependents) {
            ArrayList<FieldState> targets = getTargets(dep, source);
            for (FieldState target : targets) {
                applyCondition(target, condKey, control);
            }
        }
    }

    /**
     * Builds the selectable list for a cell. The LIMS query is used first when configured.
     * Otherwise, with linked parent controls, each parent cell yields candidate rows keyed by its
     * name: a plain value for non-list parents, its own filtered lookup rows for list parents. The
     * cache then intersects these candidates. Without parents, every selectable row is taken.
     */
    public ArrayList<Attribute> loadItems(FieldState c, boolean viewOnly) {
        AttributeDefinition control = schema.findControlByKey(c.getName());
        ArrayList<Attribute> res = new ArrayList<>();
        if (schema.getSurvey().isLimsEnabled() && !control.getLookupListSql().equals("")) {
            res.addAll(getLookupItemsList(c, viewOnly));
            return res;
        }
        ArrayList<AttributeDefinition> parents = schema.getLinkedControls(control);
        if (parents.size() > 0) {
            HashMap<String, ArrayList<Attribute>> linkMap = new HashMap<>();
            ArrayList<FieldState> parentCells = getParentCells(c);
            for (FieldState p : parentCells) {
                AttributeDefinition parentField = schema.findControlByKey(p.getName());
                ArrayList<Attribute> candidates = new ArrayList<>();
                if (!parentField.getType().equalsIgnoreCase("LookupList") && !parentField.getType().equalsIgnoreCase("MultiSelectList")) {
                    Attribute ci = new Attribute();
                    ci.setName(getValue(p));
                    candidates.add(ci);
                } else {
                    candidates = getLookupItemsFor(p, getValue(p));
                    // A list parent with no matching rows leaves the child with none either, so an
                    // empty list is returned before the intersection and the later additions.
                    if (candidates.size() == 0)
                        return res;
                }
                linkMap.put(p.getName(), candidates);
            }
            ArrayList<Attribute> intersection = lookupStore.getIntersectedRows(control, parents, linkMap, viewOnly);
            if (intersection != null)
                res.addAll(intersection);
        } else {
            ArrayList<Attribute> comprehensive = lookupStore.getSelectedRows(control,
                    viewOnly);
            if (comprehensive != null)
                res.addAll(comprehensive);
        }
        // When the cache reports the cell's current value as used, the first cache row for that
        // value is appended and the list is sorted again.
        if (lookupStore.isValueUsed(control, getValue(c))) {
            ArrayList<Attribute> filtered = lookupStore.getLinkedRowsFiltered(control,
                    getValue(c), viewOnly);
            res.add(filtered.get(0));
            lookupStore.sortRows(res);
        }
        // Controls whose default is the assigned-user marker keep only rows whose OrgUnit display
        // value, read as a comma list, contains the form title. Both sides are wrapped in commas
        // so partial names don't match: ",North,South," contains ",South," but not ",Sou,".
        if (control.getDefaultValue().equalsIgnoreCase(context.getString(R.string.ASSIGNED_USER_NAME))) {
            Iterator iter = res.iterator();
            while (iter.hasNext()) {
                Attribute ci = (Attribute) iter.next();
                String assigned = "," + lookupStore.getDisplayValue(control, ci, "OrgUnit") + ",";
                if (!assigned.contains("," + schema.getFormTitle() + ","))
                    iter.remove();
            }
        }
        return res;
    }

    /**
     * Order matters here. QR values are regenerated first because they can change other cells
     * through propagation. The pending records are captured before discardUnsavedRecords runs.
     * Each group's current row is written into its items before the dataset is saved.
     * ticketsToProcess is the live list held in tickets, not a copy.
     */
    public DataSet save() {
        refreshQrCodes();
        ArrayList<DataSetItem> ticketsToProcess = getTickets();
        ArrayList<Inspection> pendingRecords = recordStore.getNewRecords();
        recalcAllTickets();
        parentSeqHelper.saveParentSequences();
        DataSet set = calcEngine.saveDataSet(schema.getFormId(), recordStore.getLayerKey(), ticketsToProcess, pendingRecords);
        // Written after the dataset save, so the used lookup items are updated alongside it.
        saveGroups();
        recordStore.discardUnsavedRecords(true);
        recordStore.syncPendingEdits(true);
        recordStore.setLayerInfo(set.getNotes(), set.getId());
        helper.clearCaches();
        return set;
    }

    /**
     * For each dataset the lookup cache tracks, writes its used items back to the database and
     * refreshes that dataset's state. Datasets with no used items are skipped, and the dataset is
     * found through the first item's dataset id.
     */
    public final void saveGroups() {
        for (String key : lookupStore.getDatasetIds()) {
            ArrayList<DataSetItem> items = lookupStore.getUsedValues(key);
            if (items.size() == 0)
                continue;
            DataSet set = helper.getDataSetById(items.get(0).getDataSetId());
            helper.updateDataSetItems(items);
            calcEngine.updateDataSetState(set, false);
        }
    }

    /**
     * Returns the 1-based rows of the dependents' group (taken from the first dependent) whose
     * cells match every given item. An item applies to the dependent whose name equals its key,
     * and a row is dropped when that cell's value differs, with two nulls counting as equal.
     * Example: three rows holding x, y, x and an item with value x give [1, 3]. Null or empty
     * input, or a group with no rows, gives an empty list.
     */
    public ArrayList<Integer> computeAllowedSequence(List<AttributeDefinition> dependents, ArrayList<DataSetItem> data) {
        if (dependents == null || dependents.size() == 0 || data == null)
            return new ArrayList<>();
        int index = schema.indexOfControlGroup(dependents.get(0).getName());
        SelectionTracker flags = getRowFlags(index);
        if (flags.size() == 0)
            return new ArrayList<>();
        ArrayList<Integer> allowed = new ArrayList<>();
        for (int i = 1; i <= flags.size(); i++) {
            allowed.add(i);
        }
        for (AttributeDefinition dep : dependents) {
            for (DataSetItem ticket : data) {
                if (!ticket.getKey().equals(dep.getName()))
                    continue;
                ArrayList<FieldState> cells = getCellsFor(dep, false);
                for (FieldState cell : cells) {
                    if (allowed.contains(cell.getPosition()) && !equalsNullable(getValue(cell), ticket.getValue()))
                        allowed.remove(Integer.valueOf(cell.getPosition()));
                }
                // Stops as soon as no row is left, since later items can only remove more.
                if (allowed.size() == 0)
                    return new ArrayList<Integer>();
            }
        }
        return allowed;
    }

    /**
     * Keeps the names of available, in that list's order, that appear in criterion, and joins them
     * with commas; criterion is split on commas for MultiSelectList. Example: criterion "b,a" with
     * available a, b, c gives "a,b". Returns null for a null or empty criterion or when nothing
     * matches. The loop stops once it has as many matches as there are keys.
     */
    public final String findSelected(AttributeDefinition control, List<Attribute> available, String criterion) {
        String selectedValue = null;
        if (criterion != null && !criterion.equals("")) {
            List<String> keys = new ArrayList<>();
            if (control.getType().equalsIgnoreCase("MultiSelectList"))
                keys = Arrays.asList(criterion.split(","));
            else
                keys.add(criterion);
            int matchCount = 0;
            for (Attribute ci : available) {
                if (keys.contains(ci.getName())) {
                    selectedValue = (selectedValue == null) ? ci.getName() :
                            selectedValue + "," + ci.getName();
                    matchCount++;
                    if (matchCount == keys.size())
                        break;
                }
            }
        }
        return selectedValue;
    }

    /**
     * Spreads a change of the source's value to other cells: conditions that reference it,
     * calculations that use it, child lookups that depend on it and uniqueness validations, in
     * that order. runSteps, by contrast, re-evaluates a cell from its own definitions.
     */
    public void runStepsForField(FieldState source, EnumSet<EvalStep> phases) {
        if (phases.contains(EvalStep.COND))
            evalAllConditions(source);
        if (phases.contains(EvalStep.CALC))
            recalcDependents(source, false, phases);
        if (phases.contains(EvalStep.CHLD))
            evalChildren(source, phases);
        if (phases.contains(EvalStep.VLDN))
            validateUnique(source, phases);
    }

    /**
     * row is 1-based. The list returned is the one held in rowTickets, so changes to it change the
     * stored row.
     */
    public final ArrayList<DataSetItem> getRowTickets(Property family, int row) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        return rowTickets.get(familyIdx).get(row - 1);
    }

    /**
     * Copies cell positions, minus one, into the stored items of the rows shiftRows moved, and
     * records them as updated. Operation 0 (insert) starts at list index row, the row after the
     * inserted one; operation 1 (delete) starts at index row - 1, the row now in the removed slot.
     * Any other operation does nothing. The loop bound is the flag count, so the cell row, flag
     * and item row must already be inserted or removed.
     */
    public final void updateRowsAfter(Property group, int row, int operation) {
        int familyIdx = schema.indexOfGroupId(group.getRecordId());
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        ArrayList<ArrayList<DataSetItem>> storedRows = rowTickets.get(familyIdx);
        SelectionTracker flags = rowFlags.get(familyIdx);
        switch (operation) {
            case 0:
                for (int r = row; r < flags.size(); r++) {
                    ArrayList<FieldState> rowFields = familyRows.get(r);
                    ArrayList<DataSetItem> stored = storedRows.get(r);
                    for (int f = 0; f < rowFields.size(); f++) {
                        FieldState field = rowFields.get(f);
                        stored.get(f).setPosition(field.getPosition() - 1);
                    }
                    if (changeListener != null)
                        changeListener.recordDatasetItemChanges(stored, BackupManager.ChangeType.UPDATED);
                }
                break;
            case 1:
                for (int r = row - 1; r < flags.size(); r++) {
                    ArrayList<FieldState> rowFields = familyRows.get(r);
                    ArrayList<DataSetItem> stored = storedRows.get(r);
                    for (int f = 0; f < rowFields.size(); f++) {
                        FieldState field = rowFields.get(f);
                        stored.get(f).setPosition(field.getPosition() - 1);
                    }
                    if (changeListener != null)
                        changeListener.recordDatasetItemChanges(stored, BackupManager.ChangeType.UPDATED);
                }
                break;
        }
    }

    public void runStepsForAll(ArrayList<FieldState> cells, EnumSet<EvalStep> phases) {
        for (FieldState c : cells) {
            runSteps(c, phases);
        }
    }

    /**
     * Re-evaluates one cell from its own definitions: its enabled chain, its lookup-derived value
     * for CHLD or CHLD_NO_EVAL, its calculation and its validation, in that order. Each of the
     * last three steps can propagate a change through runStepsForField.
     */
    public final void runSteps(FieldState c, EnumSet<EvalStep> phases) {
        if (phases.contains(EvalStep.COND))
            evalEnabledCondition(c);
        if (phases.contains(EvalStep.CHLD) || phases.contains(EvalStep.CHLD_NO_EVAL))
            evalChildrenOf(c, phases);
        if (phases.contains(EvalStep.CALC))
            recalcCalc(c, phases);
        if (phases.contains(EvalStep.VLDN))
            validateField(c, phases);
    }

    public SelectionTracker getRowFlags(int familyIdx) {
        return rowFlags.get(familyIdx);
    }

    /**
     * Renumbers cells after a row is inserted or removed. Operation 0 adds one to every row from
     * list index row on, which are the rows pushed down; operation 1 subtracts one from every row
     * from index row - 1 on. Example: after inserting at row 2 of three rows, the old rows 2 and 3
     * sit at indexes 2 and 3 and become positions 3 and 4. Rows before the change keep their
     * numbers.
     */
    public final void shiftRows(Property family, int row, int operation) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        SelectionTracker flags = rowFlags.get(familyIdx);
        switch (operation) {
            case 0:
                for (int r = row; r < flags.size(); r++) {
                    ArrayList<FieldState> rowFields = familyRows.get(r);
                    for (FieldState cell : rowFields) {
                        int pos = cell.getPosition();
                        cell.setPosition(pos + 1);
                    }
                }
                break;
            case 1:
                for (int r = row - 1; r < flags.size(); r++) {
                    ArrayList<FieldState> rowFields = familyRows.get(r);
                    for (FieldState cell : rowFields) {
                        int pos = cell.getPosition();
                        cell.setPosition(pos - 1);
                    }
                }
                break;
        }
    }

    /**
     * Null and "" both count as empty. A null result means every cell has a value, which includes
     * an empty list.
     */
    public FieldState findFirstEmpty(ArrayList<FieldState> cells) {
        for (FieldState c : cells) {
            String val = getValue(c);
            if (val == null || val.equals(""))
                return c;
        }
        return null;
    }

    /**
     * Returns the cells of the group's current row, or an empty list when the current index is
     * outside 1 to the row count.
     */
    public ArrayList<FieldState> getRowCells(Property family) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        SelectionTracker flags = rowFlags.get(familyIdx);
        return getCellsAt(family, flags.getCurrentIndex());
    }

    /**
     * Writes the current row of every group into its stored items through recalcRow.
     */
    public final void recalcAllTickets() {
        for (Property family : schema.getGroups()) {
            int familyIdx = schema.indexOfGroupId(family.getRecordId());
            SelectionTracker flags = rowFlags.get(familyIdx);
            recalcRow(family, flags.getCurrentIndex());
        }
    }

    /**
     * A position outside the range gives a new empty list rather than a stored row.
     */
    public ArrayList<FieldState> getCellsAt(Property family, int position) {
        ArrayList<ArrayList<FieldState>> rows = getRowsOf(family);
        return (position < 1 || position > rows.size()) ?
                new ArrayList<>() : rows.get(position - 1);
    }

    /**
     * Pushes cell values into stored items through calcEngine.storeValues. The group's last row is
     * stored first with a last argument of true, and the ticket sequence used in it is recorded.
     * If the given row is not the last one, it is then stored with false. If it is the last one,
     * each #NEXTPARENTSEQ# control's value is saved against its first parent cell's value. A
     * position of zero or less does nothing.
     */
    public final void recalcRow(Property family, int position) {
        if (position <= 0)
            return;
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        SelectionTracker flags = rowFlags.get(familyIdx);
        // Update stored row
        ArrayList<AttributeDefinition> fields = schema.getControlsInGroup(family);
        ArrayList<DataSetItem> tickets = getRowTickets(family, flags.size()); boolean isAppended = flags.isSelected(position - 1);
        calcEngine.storeValues(family, fields, tickets, isAppended, true);
        ArrayList<AttributeDefinition> ticketSeqFields = schema.filterControls(null, "#NEXTTICKETSEQ#", fields);
        ArrayList<FieldState> row = cells.get(familyIdx).get(flags.size() -
                1);
        for (AttributeDefinition df : ticketSeqFields) {
            // Each #NEXTTICKETSEQ# value of the last row updates the last used ticket sequence.
            FieldState c = row.get(schema.indexOfControl(df)); sequenceHelper.updateLastUsedSequence(getValue(c));
        }
        if (position != flags.size()) {
            tickets = getRowTickets(family, position);
            isAppended = flags.isSelected(position - 1);
            calcEngine.storeValues(family, fields, tickets, isAppended, false);
        } else {
            fields = schema.filterControls(null, "#NEXTPARENTSEQ#", fields); row =
                    cells.get(familyIdx).get(position - 1);
            for (AttributeDefinition df : fields) {
                // Each such control needs at least one parent cell, since the first parent's value
                // is read.
                FieldState c = row.get(schema.indexOfControl(df)); ArrayList<FieldState> parentCells = getParentCells(c); parentSeqHelper.updateSavedSequence(df, getValue(c), getValue(parentCells.get(0)));
            }
        }
    }

    public app.dataset.FormController getSchema() {
        return schema;
    }

    /**
     * Shows any message for the cell when a listener is set. A message starting with ERROR= in any
     * case also empties the cell and, if that changed it, propagates with the same steps. WARNING=
     * and ERRORNOSAVE= messages leave the value in place.
     */
    public final void validateField(FieldState source, EnumSet<EvalStep> phases) {
        String errMsg = getValidationError(source);
        if (errorListener != null && !errMsg.equals(""))
            showMessage(errMsg);
        if (errMsg.toUpperCase().startsWith("ERROR=")) {
            if (setCellValue(source, "")) {
                runStepsForField(source, phases);
            }
        }
    }

    /**
     * Queries the LIMS list for the cell and keeps only items whose name equals parentValue
     * exactly; a null parentValue keeps none.
     */
    public ArrayList<Attribute> fetchFilteredItems(FieldState c, String parentValue, boolean viewOnly) {
        ArrayList<Attribute> cachedItems = getLookupItemsList(c, viewOnly);
        Iterator iter = cachedItems.iterator();
        while (iter.hasNext()) {
            Attribute ci = (Attribute)iter.next();
            if (!ci.getName().equals(parentValue))
                iter.remove();
        }
        return cachedItems;
    }

    /**
     * Validates the cells whose validation condition references the source. The source's own
     * control is added when its own condition is exactly IS_UNIQUE() in any case, because a
     * duplicate is judged against the other rows of that control.
     */
    public final void validateUnique(FieldState source, EnumSet<EvalStep> phases) {
        AttributeDefinition control = schema.findControlByKey(source.getName());
        ArrayList<AttributeDefinition> dependents = schema.getConditionTargets(control, "validation_condition");
        String condText = schema.getConditionText(control, "validation_condition");
        if (condText.toUpperCase().equals("IS_UNIQUE()"))
            dependents.add(control);
        for (AttributeDefinition dep : dependents) {
            ArrayList<FieldState> targets = getTargets(dep, source);
            for (FieldState t : targets) {
                validateField(t, phases);
            }
        }
    }

    /**
     * Runs the control's lookup SQL with the linked parent controls and their current cell values,
     * both in getLinkedControls order. queryEngine exists only with LIMS enabled, and within this
     * class the method is reached only on that path.
     */
    public final ArrayList<Attribute> getLookupItemsList(FieldState c, boolean viewOnly) {
        ArrayList<Attribute> res = new ArrayList<>();
        AttributeDefinition control = schema.findControlByKey(c.getName());
        ArrayList<AttributeDefinition> parents = schema.getLinkedControls(control);
        ArrayList<FieldState> parentCells = getParentCells(c);
        ArrayList<String> links = new ArrayList<>();
        for (FieldState p : parentCells) {
            links.add(getValue(p));
        }
        ArrayList<Attribute> options = queryEngine.buildOptions(control.getLookupListSql(),
                parents, links, viewOnly, true);
        res.addAll(options);
        return res;
    }

    /**
     * Collects the problems of one cell: the record store's uniqueness check, the parent-sequence
     * range check and calcEngine's value validation. Each non-empty result goes on its own line
     * after a location such as "Trees #2 - Height", where the "#n" part appears only for groups
     * whose getGroup() is "true". An empty result means nothing was found.
     */
    public String buildErrorMessage(FieldState cell) {
        AttributeDefinition def = schema.findControlByKey(cell.getName());
        Property family = schema.findGroupByControl(def.getName());
        String value = getValue(cell);
        String recordSuffix = "";
        if (family.getGroup().equalsIgnoreCase("true"))
            recordSuffix = " #" + cell.getPosition();
        String location = family.getCategory() + recordSuffix + " - " +
                def.getDataType();
        String res = "";
        String checkVal = recordStore.checkUniqueValue(def, value, recordStore.getFeatureId());
        if (!checkVal.equals("")) {
            res += "\n" + location + " " + checkVal;
        }

        String parentSeqExpr = getParentSeqValue(cell);
        if (!parentSeqExpr.equals(""))
            res += "\n" + location + " " +
                    parentSeqExpr;

        String vCondMsg = calcEngine.validateValue(family, def, value);
        if (!vCondMsg.equals(""))
            res += "\n" + location + " " + vCondMsg;

        return res;
    }
    /**
     * Two nulls are equal; null against any value is not.
     */
    public boolean equalsNullable(String str1, String str2) {
        if (str1 == null && str2 == null)
            return true;
        return str1 != null && str1.equals(str2);
    }

    /**
     * Gathers every problem of the form. Conditions of repeated groups are re-evaluated first.
     * Groups with detail H or R are skipped, as are cells that are disabled, read-only or hidden.
     * Returns null when nothing is found. Otherwise it returns a validation section and a
     * required-fields section, separated by a blank line, with "#ERROR!" in front when any
     * ERRORNOSAVE message or uniqueness failure occurred.
     */
    public String collectValidationErrors() {
        resetEnabled();
        String missingValues = "";
        String exMsg = "";
        boolean hasErr = false;
        for (int f = 0; f < cells.size(); f++) {
            Property family = schema.getGroups().get(f);
            if (family.getDetail() != null &&
                    (family.getDetail().equalsIgnoreCase("H") ||
                            family.getDetail().equalsIgnoreCase("R"))) {
                continue;
            }
            boolean isIterated = family.getGroup().equalsIgnoreCase("true");
            ArrayList<ArrayList<FieldState>> familyRows = cells.get(f);
            for (int i = 0; i < familyRows.size(); i++) {
                String recordSuffix = "";
                // Row numbers come from the list index, so "#1" is the first row of a repeated
                // group.
                if (isIterated)
                    recordSuffix = " #" + (i + 1);
                ArrayList<FieldState> row = familyRows.get(i);
                for (FieldState c : row) {
                    if (!c.isEnabled() || !c.isEditable() || !c.isVisible())
                        continue;
                    String value = getValue(c);
                    AttributeDefinition control = schema.findControlByKey(c.getName());
                    String location = family.getCategory() + recordSuffix + " - " +
                            control.getDataType();
                    String valMsg = "";
                    String errExpr = control.getValidationMessage();
                    if (errExpr != null &&
                            !errExpr.equals("") &&
                            errExpr.toUpperCase().startsWith("ERRORNOSAVE=")) {
                        String errMsg = getValidationError(c);
                        if (!errMsg.equals("")) {
                            valMsg += "\n" + location + ": " +
                                    stripPrefix(errMsg);
                            hasErr = true;
                        }
                    }
                    String checkVal = recordStore.checkUniqueValue(control, value, recordStore.getFeatureId());
                    if (!checkVal.equals("")) {
                        valMsg += "\n" + location + " " + checkVal;
                        hasErr = true;
                    }
                    // Parent-sequence and value-validation messages are listed but don't set
                    // hasErr, so on their own they don't add the "#ERROR!" prefix.
                    String parentSeqExpr = getParentSeqValue(c);
                    if (!parentSeqExpr.equals(""))
                        valMsg += "\n" + location + " " + parentSeqExpr;
                    String vCondMsg = this.calcEngine.validateValue(family, control, value);
                    if (!vCondMsg.equals(""))
                        valMsg += "\n" + location + " " + vCondMsg;
                    if (!valMsg.equals(""))
                        exMsg += valMsg;
                    // A required cell with an empty value lists only its location, such as "Trees
                    // #2 - Height", under the required-fields heading.
                    if (c.isRequired() && (value == null || value.equals("")))
                        missingValues += "\n" + location;
                }
            }
        }
        if (missingValues.equals("") && exMsg.equals(""))
            return null;
        String vDist = "";
        if (!exMsg.equals(""))
            vDist += context.getString(R.string.validation_error_msg) + exMsg;
        if (!missingValues.equals("")) {
            if (!vDist.equals(""))
                vDist += "\n\n";
            vDist += context.getString(R.string.please_fill_mandatory_fields) + missingValues;
        }
        if (hasErr)
            vDist = "#ERROR!" + vDist;
        return vDist;
    }

    /**
     * Recomputes IsNew() calculations for the given rows of each group. Groups whose getGroup() is
     * not "false" are handled first, and those marked "false" afterwards.
     */
    public void recalcFalseRows(HashMap<Property, ArrayList<Integer>> changes) {
        ArrayList<Property> appended = new ArrayList<>();
        for (Property fam : changes.keySet()) {
            if (fam.getGroup().equalsIgnoreCase("false")) {
                appended.add(fam);
                continue;
            }
            recalcIsNew(fam, changes.get(fam));
        }
        for (Property f : appended) {
            recalcIsNew(f, changes.get(f));
        }
    }

    /**
     * Defines the chain enabled, edit, required. Any other key, required_condition included, gives
     * null, which ends the chain in applyCondition and clearCondition.
     */
    public final String nextConditionName(String currentTag) {
        switch (currentTag) {
            case "enabled_condition":
                return "edit_condition";
            case "edit_condition":
                return "required_condition";
        }
        return null;
    }

    /**
     * Sets this condition and every later one of the chain to false, notifying the listener at
     * each step.
     */
    public final void clearCondition(FieldState c, String condKey) {
        if (condKey == null)
            return;
        c.setCondition(condKey, false);
        if (errorListener != null)
            errorListener.onItem(c);
        clearCondition(c, nextConditionName(condKey));
    }

    // Re-evaluates the enabled condition of every row in repeated groups
    public final void resetEnabled() {
        for (int i = 0; i < schema.getGroups().size(); i++) {
            Property family = schema.getGroups().get(i);
            // Groups with detail H or R are excluded; the enabled evaluation also chains into the
            // edit and required checks of each cell.
            if ((family.getDetail() == null || !family.getDetail().equalsIgnoreCase("H") && !family.getDetail().equalsIgnoreCase("R"))
                    && family.getGroup().equalsIgnoreCase("true")) {
                ArrayList<ArrayList<FieldState>> familyRows = getRowList(i);
                for (int r = 0; r < familyRows.size(); r++) {
                    runStepsForAll(familyRows.get(r), EnumSet.of(EvalStep.COND));
                }
            }
        }
    }

    /**
     * Maps each group to the positions its flag tracker reports as selected, which are its new
     * rows.
     */
    public HashMap<Property, ArrayList<Integer>> getRowMap() {
        HashMap<Property, ArrayList<Integer>> rowMap = new HashMap<>();
        List<Property> families = schema.getGroups();
        for (int i = 0; i < families.size(); i++) {
            SelectionTracker rowFlags = getRowFlags(i);
            ArrayList<Integer> rows = rowFlags.getSelectedPositions();
            rowMap.put(families.get(i), rows);
        }
        return rowMap;
    }

    /**
     * Returns the range error for a #NEXTPARENTSEQ# cell. It returns "" when the cell is disabled,
     * is not such a control, has no parent cell, or its parent's value does not resolve to exactly
     * one lookup row. The range check is made against that single row.
     */
    public String getParentSeqValue(FieldState cell) {
        String result = "";
        AttributeDefinition def = schema.findControlByKey(cell.getName()); if (!cell.isEnabled() || def.getDescription() == null ||
                !def.getDescription().contains("#NEXTPARENTSEQ#"))
            return "";
        String value = getValue(cell);
        ArrayList<FieldState> parentCells = getParentCells(cell);
        if (parentCells.size() == 0)
            return "";
        String parentVal = getValue(parentCells.get(0));
        ArrayList<Attribute> items = getLookupItemsFor(parentCells.get(0),
                parentVal);
        if (items.size() != 1)
            return "";
        result = NextParentSeqManager.getRangeError(context, def, value, items.get(0),
                lookupStore);
        return result;
    }

    /**
     * Returns one cell per linked parent control, in getLinkedControls order. A parent with the
     * same page index as the child is read from the child's row; any other parent comes from its
     * group's current row. When that row number is 0, a new cell at position 0 is made instead,
     * which is not part of cells.
     */
    public ArrayList<FieldState> getParentCells(FieldState child) {
        ArrayList<FieldState> res = new ArrayList<>();
        AttributeDefinition childField = schema.findControlByKey(child.getName());
        ArrayList<AttributeDefinition> parentFields = schema.getLinkedControls(childField);
        if (parentFields.size() == 0)
            return res;
        for (AttributeDefinition pf : parentFields) {
            int familyIdx = schema.indexOfControlGroup(pf.getName());
            int fieldIdx = schema.indexOfControl(pf);
            ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
            int rowIdx = (childField.getPageIndex().equals(pf.getPageIndex()))?
                    child.getPosition() : rowFlags.get(familyIdx).getCurrentIndex();
            if (rowIdx == 0) {
                res.add(new FieldState(pf.getName(),
                        Boolean.parseBoolean(pf.getFooter()),
                        Boolean.parseBoolean(pf.getCaption()),
                        Boolean.parseBoolean(pf.getNameAlias()),
                        rowIdx));
            } else {
                ArrayList<FieldState> row = familyRows.get(rowIdx - 1);
                res.add(row.get(fieldIdx));
            }
        }
        return res;
    }

    /**
     * Builds the text encoded in a QR control from the export_json property of its configuration
     * and the whole item list. Returns null when there is no configuration or when building fails;
     * in that case a Parse Error dialog shows the message.
     */
    public String getBarcodeText(AttributeDefinition control) {
        String result = null;
        if (control.getConfiguration() == null)
            return null;
        ArrayList<DataSetItem> tickets = getTickets();
        String formatTag = Utils.getXmlProperty(control.getConfiguration(),
                "export_json");
        try {
            AdvancedBarcodeManager manager = new AdvancedBarcodeManager(context);
            result = manager.buildBarcodeText(this, formatTag, tickets);
        } catch (AdvancedBarcodeManager.AdvancedBarcodeException e) {
            e.printStackTrace();
            new AlertDialog.Builder(context)
                    .setTitle("Parse Error")
                    .setMessage(e.getMessage())
                    .setPositiveButton(R.string.ok,
                            null).show();
        }
        return result;
    }

    /**
     * A control with a value key (index not -1) reads the option value stored at that index, where
     * setCellValue keeps its database value. Other controls read the cell's default value, where
     * setCellValue keeps the displayed value.
     */
    public String getValue(FieldState c) {
        AttributeDefinition control = schema.findControlByKey(c.getName());
        int index = this.calcEngine.getValueKey(control);
        return index != -1 ? c.getOptionValue(index) : c.getDefaultValue();
    }
    public ArrayList<ArrayList<FieldState>> getRowList(int familyIdx) {
        return cells.get(familyIdx);
    }

    public ArrayList<ArrayList<FieldState>> getRowsOf(Property family) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        return cells.get(familyIdx);
    }

    /**
     * A control's page index is the id of its group. Returns null when the group's current index
     * is outside its rows.
     */
    public FieldState getCellFor(AttributeDefinition control) {
        int familyIdx = schema.indexOfGroupId(control.getPageIndex());
        SelectionTracker flags = rowFlags.get(familyIdx);
        return getCellAt(control, flags.getCurrentIndex());
    }

    /**
     * Returns null for a row outside 1 to the row count, including -1.
     */
    public FieldState getCellAt(AttributeDefinition control, int targetRow) {
        int familyIdx = schema.indexOfGroupId(control.getPageIndex());
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        SelectionTracker rowFlags = this.rowFlags.get(familyIdx);
        FieldState c = null;
        if (targetRow > 0 && targetRow <= rowFlags.size()) {
            int fieldIdx = schema.indexOfControl(control);
            ArrayList<FieldState> row = familyRows.get(targetRow - 1);
            c = row.get(fieldIdx);
        }
        return c;
    }

    /**
     * Returns one cell per row in row order; viewOnly true restricts it to rows flagged as new.
     */
    public ArrayList<FieldState> getCellsFor(AttributeDefinition control, boolean viewOnly) {
        ArrayList<FieldState> res = new ArrayList<>();
        int familyIdx = schema.indexOfGroupId(control.getPageIndex());
        int fieldIdx = schema.indexOfControl(control);
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        SelectionTracker rowFlags = this.rowFlags.get(familyIdx);
        for (int rowIdx = 0; rowIdx < rowFlags.size(); rowIdx++) {
            if (!viewOnly || rowFlags.isSelected(rowIdx)) {
                ArrayList<FieldState> row = familyRows.get(rowIdx);
                res.add(row.get(fieldIdx));
            }
        }
        return res;
    }
    /**
     * Creates items for a new cell row and inserts them at rowOffset in the flat list and at row -
     * 1 in the group's item rows. They are then recorded as new with the backup manager, even
     * while busy. The cell row must already be in place with its positions set, since items copy
     * the cells' positions.
     */
    public final void insertRow(Property family, int position, ArrayList<FieldState> cellRow) {
        ArrayList<DataSetItem> ticketRow = newTickets(cellRow);
        int index = rowOffset(family, position);
        tickets.addAll(index, ticketRow);
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        ArrayList<ArrayList<DataSetItem>> storedRows = rowTickets.get(familyIdx);
        storedRows.add(position - 1, ticketRow);
        if (changeListener != null)
            changeListener.recordDatasetItemChanges(ticketRow, BackupManager.ChangeType.NEW);
    }

    /**
     * When restoring and a backup manager exists, rebuilds from the backup. Attachments go back
     * into the record store and are recorded again as new, and the record store's unique values
     * are refreshed from the items before rows are rebuilt. Otherwise rows load from the database
     * for the layer key.
     */
    public final void restoreFromBackup(boolean restore) {
        if (!restore || changeListener == null) {
            restoreFrom(recordStore.getLayerKey());
            return;
        }
        Log.i(TAG, "Restoring from backup");
        ArrayList<Inspection> records = changeListener.restoreAttachments();
        recordStore.addNewRecords(records);
        changeListener.recordAttachmentChanges(records, BackupManager.ChangeType.NEW);
        List<DataSetItem> tickets = changeListener.restoreDatasetItems();
        recordStore.refreshUniqueValues(tickets);
        restoreRows(tickets);
        Log.i(TAG, "Restore complete");
    }

    /**
     * Inserts a row at the 1-based targetRow, where -1 means after the last row, and returns its
     * number. Returns -1 when a new row is requested and canAddRow refuses. The current row is
     * written to the items first. The steps then run in a fixed order: cells, flag, renumbering of
     * later rows, items, item position sync, and defaults for new rows. This order matters because
     * applyDefaults writes through to items that must already exist.
     */
    public int addRow(Property family, int targetRow, boolean appended, boolean adjustPosition) {
        if (appended && !canAddRow(family))
            return -1;
        adjustBusy(true); int familyIdx = schema.indexOfGroupId(family.getRecordId());
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        SelectionTracker flags = rowFlags.get(familyIdx);
        if (targetRow == -1)
            targetRow = flags.size() + 1;
        recalcRow(family, flags.getCurrentIndex());
        ArrayList<FieldState> newRow = newCellsAt(family, targetRow);
        familyRows.add(targetRow - 1, newRow);
        flags.add(targetRow - 1, appended); shiftRows(family, targetRow, 0); insertRow(family, targetRow, newRow); updateRowsAfter(family, targetRow, 0); if (appended)
            applyDefaults(newRow);
        adjustBusy(false);
        // Inside an outer busy section such as restoreRows, the row is returned without evaluation
        // so the caller can fill it first.
        if (isBusy())
            return targetRow;
        // New rows re-derive child values fully. Loaded rows use CHLD_NO_EVAL, so their lookup
        // values are kept unless a parent is empty. Calculations in other groups that reference
        // this group are then recomputed, and with LIMS the current rows of the other groups
        // re-check their conditions.
        runStepsForAll(newRow, EnumSet.of(EvalStep.COND, EvalStep.CALC,
                (appended)? EvalStep.CHLD : EvalStep.CHLD_NO_EVAL)); recalcList(newRow, true, EnumSet.of(EvalStep.COND, EvalStep.CALC,
                EvalStep.CHLD)); if (schema.getSurvey().isLimsEnabled()) {
            for (Property fam : schema.getGroups()) {
                if (fam == family)
                    continue;
                runStepsForAll(getRowCells(fam), EnumSet.of(EvalStep.COND));
            }
        }
        return targetRow;
    }

    public final boolean isBusy() {
        return depth > 0;
    }

    /**
     * Structures are rebuilt from scratch, with one slot per group in getGroups order.
     */
    public final void init() {
        clearAll();
        for (int i = 0; i < schema.getGroups().size(); i++) {
            addRowSlot();
        }
    }

    public void addRowSlot() {
        ArrayList<ArrayList<FieldState>> familyRows = new ArrayList<>();
        cells.add(familyRows);
        ArrayList<ArrayList<DataSetItem>> storedRows = new ArrayList<>();
        rowTickets.add(storedRows);
        SelectionTracker newFlags = new SelectionTracker();
        rowFlags.add(newFlags);
    }

    /**
     * Blocks a new row while a generated-id control of the group has no value to give. Controls
     * with a description and caption "true" are resolved. An empty result for #NEXTTICKETSEQ#,
     * #NEXTGLOBALID# or #NEXTCUSTOMID(...) sends message 1, 2 or 3 to the listener, if one is set,
     * and returns false. Empty values of other controls don't block.
     */
    public boolean canAddRow(Property family) {
        for (AttributeDefinition control : schema.getControlsInGroup(family)) {
            if (control.getDescription() == null ||
                    !control.getCaption().equals("true"))
                continue;
            String currentValue = this.calcEngine.resolveDisplayValue(control, lookupStore, false);

            if (currentValue == null || currentValue.isEmpty()) {
                if (control.getDescription().toUpperCase().equalsIgnoreCase("#NEXTTICKETSEQ#")) {
                    if (errorListener != null)
                        errorListener.onMessage(1,
                                context.getString(R.string.msg_ticket_sequence_unavailable));
                    return false;
                } else if (control.getDescription().toUpperCase().equalsIgnoreCase("#NEXTGLOBALID#") ||
                        control.getDescription().toUpperCase().contains("#NEXTCUSTOMID(")) {
                    if (errorListener != null) {
                        if (control.getDescription().toUpperCase().equalsIgnoreCase("#NEXTGLOBALID#")) {
                            errorListener.onMessage(2,
                            context.getString(R.string.msg_global_id_unavailable));
                        } else {
                            // The custom-id message replaces {0} with the two numbers from
                            // parseLengthSpec joined by a comma.
                            int[] range = IdGenerator.parseLengthSpec(control.getDescription());
                            String errMsg = context.getString(R.string.msg_custom_id_unavailable).replace("{0}", range[0] +
                                    "," + range[1]);
                            errorListener.onMessage(3, errMsg);
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Re-checks conditions and parent-driven visibility of one existing row without re-deriving
     * its lookup values. Returns the row, or -1 when it is out of range.
     */
    public int evalRowAt(Property family, int row) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        SelectionTracker flags = rowFlags.get(familyIdx);
        if (row > flags.size() || row < 1)
            return -1;
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        ArrayList<FieldState> rowCells = familyRows.get(row - 1);
        runStepsForAll(rowCells, EnumSet.of(EvalStep.COND, EvalStep.CHLD_NO_EVAL));
        return row;
    }

    public void clearAll() {
        cells.clear();
        tickets.clear();
        rowTickets.clear();
        rowFlags.clear();
    }

    /**
     * Clears every group's new-row flags, after which IsNew() evaluates false for every row.
     */
    public void resetCalcs() {
        for (int i = 0; i < schema.getGroups().size(); i++) {
            SelectionTracker flags = getRowFlags(i);
            flags.setAll(false);
        }
    }

    /**
     * Releases each non-null value from the lookup cache's usage by moving it to null; deleteRow
     * does this before dropping a row.
     */
    public final void clearValues(ArrayList<FieldState> cells) {
        for (FieldState c : cells) {
            AttributeDefinition control = schema.findControlByKey(c.getName());
            String relOption = getValue(c);
            if (relOption == null)
                continue;
            lookupStore.applyUsage(control, relOption, null);
        }
    }

    /**
     * Copies the cell's value into its stored item. Cells outside the row range, such as those
     * from newCellsFor or detached parents at position 0, are ignored. A backup update is recorded
     * only when not busy.
     */
    public final void saveValue(FieldState c) {
        int familyIdx = schema.indexOfControlGroup(c.getName());
        SelectionTracker flags = rowFlags.get(familyIdx);
        if (c.getPosition() >= 1 && c.getPosition() <= flags.size()) {
            DataSetItem ticket = getTicket(c);
            ticket.setValue(getValue(c));
            if (!isBusy() && changeListener != null)
                changeListener.recordDatasetItemChange(ticket, BackupManager.ChangeType.UPDATED);
        }
    }

    /**
     * Reconciles attachment records between two comma lists of keys. Keys only in currentIds have
     * their new record removed and recorded as deleted; keys only in targetIds get a record
     * created and recorded as new; shared keys are looked up. Returns the target records' titles
     * joined by commas, in target order. Example: current "a,b" and target "b,c" remove a, create
     * c and return the titles of b and c.
     */
    public String mergeIds(String currentIds, String targetIds) {
        List<String> sourceList =(currentIds == null) ? new ArrayList<>() :
                new ArrayList<>(Arrays.asList(currentIds.split(",")));
        List<String> targetList =(targetIds == null) ? new ArrayList<>() :
                new ArrayList<>(Arrays.asList(targetIds.split(",")));
        List<String> result = new ArrayList<>();
        for (String si : sourceList) {
            if (targetList.contains(si))
                continue;
            Inspection currentRecord = recordStore.removeNewRecord(si);
            if (currentRecord != null && changeListener != null)
                changeListener.recordAttachmentChange(currentRecord, BackupManager.ChangeType.DELETED);
        }
        for (String ti : targetList) {
            Inspection targetRecord = null;
            if (!sourceList.contains(ti)) {
                targetRecord = recordStore.createRecord(ti);
                if (changeListener != null)
                    changeListener.recordAttachmentChange(targetRecord, BackupManager.ChangeType.NEW);
            } else {
                targetRecord = recordStore.findRecordByKey(ti);
            }
            result.add(targetRecord.getTitle());
        }
        return TextUtils.join(",", result);
    }

    /**
     * Sets each cell to its control's default as resolved by calcEngine; addRow calls it only
     * after the row's items exist.
     */
    public final void applyDefaults(ArrayList<FieldState> cells) {
        for (FieldState c : cells) {
            AttributeDefinition control = schema.findControlByKey(c.getName());
            String valueAlias = this.calcEngine.resolveDisplayValue(control, lookupStore, true);
            setCellValue(c, valueAlias);
        }
    }

    /**
     * Puts each stored item's value into the first cell of the row whose name matches its key.
     * Items with no matching cell are dropped, and cells with no item keep their current value.
     */
    public void fillRow(Property family, int row, List<DataSetItem> existing) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        ArrayList<FieldState> rowCells = familyRows.get(row - 1);
        for (DataSetItem ticket : existing) {
            for (FieldState newCell : rowCells) {
                if (newCell.getName().equals(ticket.getKey())) {
                    setCellValue(newCell, ticket.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Makes an item holding the group title, control name, 0-based position and current value of
     * the cell, with its dataset id set to -1.
     */
    public final DataSetItem newTicketFor(FieldState c) {
        String result = getValue(c);
        Property family = schema.findGroupByControl(c.getName());
        DataSetItem res = calcEngine.createFieldValue(family.getTitle(),
                c.getName(), c.getPosition() - 1, result);
        res.setDataSetId(-1L);
        return res;
    }

    public final ArrayList<DataSetItem> newTickets(ArrayList<FieldState> cells) {
        ArrayList<DataSetItem> newTickets = new ArrayList<>();
        for (FieldState c : cells) {
            newTickets.add(newTicketFor(c));
        }
        return newTickets;
    }

    /**
     * For each QRCode control that has cells, builds its text once. For every cell it then
     * generates a QR code and compares the returned string with the cell's value. On a difference,
     * the ids in the cell, resolved to categories, are merged against the new string, the result
     * is stored, and every propagation step runs. Controls with null or empty text are skipped.
     */
    public final void refreshQrCodes() {
        app.dataset.FormController manager = schema;
        ArrayList<AttributeDefinition> codes = manager.filterControls("QRCode", null,
                manager.getControls());
        for (AttributeDefinition df : codes) {
            ArrayList<FieldState> fields = getCellsFor(df, false);
            if (fields.size() == 0)
                continue;
            String targetText = getBarcodeText(df);
            if (targetText == null || targetText.equals(""))
                continue;
            for (FieldState field : fields) {
                String fileUri = Utils.generateQrCode(context, targetText);
                String currentIds = resolveIds(getValue(field));
                if (!equalsNullable(getValue(field), fileUri)) {
                    String newIds = mergeIds(currentIds, fileUri);
                    setCellValue(field, newIds);
                    runStepsForField(field, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
                }
            }
        }
    }

    /**
     * Builds cells with position -1, one per control. deleteRow uses them only as sources to find
     * dependents in other groups, so they never reach stored rows or items.
     */
    public final ArrayList<FieldState> newCellsFor(Property family) {
        ArrayList<FieldState> res = new ArrayList<>();

        for (AttributeDefinition control : schema.getControlsInGroup(family)) {
            FieldState c = new FieldState(
                    control.getName(),
                    Boolean.parseBoolean(control.getFooter()),
                    Boolean.parseBoolean(control.getCaption()),
                    Boolean.parseBoolean(control.getNameAlias()),
                    -1);
            res.add(c);
        }
        return res;
    }

    /**
     * Stores a new value in both slots. calcEngine builds the display value and, for controls with
     * a value key, the database value. The display value is updated if it differs. If the stored
     * value differs, the lookup cache's usage moves from old to new and the item is updated
     * through saveValue. Returns true when either changed, which callers use to decide whether to
     * propagate; the listener refresh is held back while busy.
     */
    public boolean setCellValue(FieldState cell, String newValue) {
        AttributeDefinition def = schema.findControlByKey(cell.getName());
        String currentOption = getValue(cell);
        String currentValue = cell.getDefaultValue();
        HashMap<Integer, String> values = calcEngine.buildDisplayMap(def, cell, newValue, this);
        String valueAlias = values.get(R.string.DISPLAY_VALUE);
        int valueIndex = calcEngine.getValueKey(def);
        String newOption = (valueIndex != -1) ? values.get(R.string.DB_VALUE) : valueAlias;
        boolean mutated = !equalsNullable(currentValue, valueAlias);
        if (mutated)
            cell.setDefaultValue(valueAlias);
        boolean optionMutation = !equalsNullable(currentOption, newOption);
        if (optionMutation) {
            lookupStore.applyUsage(def, currentOption, newOption);
            cell.putOptionValue(valueIndex, newOption);
            saveValue(cell);
        }
        if (!isBusy() && errorListener != null)
            errorListener.onItem(cell);

        return mutated || optionMutation;
    }

    /**
     * Builds cells numbered row, one per control of the group, in group order.
     */
    public final ArrayList<FieldState> newCellsAt(Property family, int row) {
        ArrayList<FieldState> res = new ArrayList<>();
        for (AttributeDefinition control : schema.getControlsInGroup(family)) {
            FieldState c = new FieldState(
                    control.getName(),
                    Boolean.parseBoolean(control.getFooter()),
                    Boolean.parseBoolean(control.getCaption()),
                    Boolean.parseBoolean(control.getNameAlias()),
                    row);
            res.add(c);
        }
        return res;
    }

    /**
     * Sets value on the control's cell in every row, or only in new rows with viewOnly, skipping
     * cells in blacklist. Returns the cells that actually changed.
     */
    public ArrayList<FieldState> mapCells(AttributeDefinition control,
                                          ArrayList<FieldState> blacklist, String value, boolean viewOnly) {
        ArrayList<FieldState> res = new ArrayList<>();
        int familyIdx = schema.indexOfGroupId(control.getPageIndex());
        int fieldIdx = schema.indexOfControl(control);
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        SelectionTracker flags = rowFlags.get(familyIdx);
        for (int i = 0; i < flags.size(); i++) {
            if (!viewOnly || flags.isSelected(i)) {
                ArrayList<FieldState> row = familyRows.get(i);
                FieldState c = row.get(fieldIdx);
                if (!blacklist.contains(c) && setCellValue(c, value))
                    res.add(c);
            }
        }
        return res;
    }

    public final void restoreFrom(String parentKey) {
        restoreRows(helper.getDataSetItemsByRecordId(parentKey));
    }

    /**
     * Feeds each cell its own value again, so display values, usage and items are rebuilt; no
     * propagation runs.
     */
    public void recalcAllValues() {
        for (ArrayList<ArrayList<FieldState>> familyRows : cells) {
            for (ArrayList<FieldState> row : familyRows) {
                for (FieldState cell : row) {
                    setCellValue(cell, getValue(cell));
                }
            }
        }
    }

    // Rebuilds the cell lists using the tickets given
    public final void restoreRows(List<DataSetItem> tickets) {
        // Busy for the whole loop, so each addRow returns before evaluation and fillRow's writes
        // aren't recorded as backup updates.
        adjustBusy(true);
        List<Property> families = schema.getGroups();
        for (int i = 0; i < families.size(); i++) {
            Property family = families.get(i);
            SelectionTracker flags = rowFlags.get(i);
            ArrayList<DataSetItem> values = calcEngine.filterValuesByGroup(family, tickets, true);
            int count = 0;
            int j = 0;
            // The row count comes from the last item's 0-based position, so items must be ordered
            // by position. Example: positions 0, 0, 2 give three rows; row 1 gets two items, row 2
            // none and row 3 one.
            if (values.size() > 0)
                count = values.get(values.size() - 1).getPosition() + 1;
            // A group with no items gets one new row with defaults, unless it is a repeating group
            // whose status is "true", which starts with no rows.
            if (count == 0 && (!family.getGroup().equalsIgnoreCase("true") ||
                    !family.getStatus().equalsIgnoreCase("true"))) {
                addRow(family, -1, true, false);
            } else {
                for (int k = 1; k <= count; k++) {
                    ArrayList<DataSetItem> row = new ArrayList<>();
                    while (j < values.size() && values.get(j).getPosition() + 1 == k) {
                        row.add(values.get(j));
                        j++;
                    }
                    addRow(family, k, false, false);
                    fillRow(family, k, row);
                }
            }
            // The first row becomes current whenever the group has rows.
            if (flags.size() > 0)
                flags.setCurrentIndex(1);
        }
        adjustBusy(false);
    }

    /**
     * Recomputes every calculation cell. runStepsForField does not act on CHLD_NO_EVAL, so changes
     * spread to conditions and calculations only.
     */
    public void recalcAllCalc() {
        for (ArrayList<ArrayList<FieldState>> familyRows : cells) {
            for (ArrayList<FieldState> row : familyRows) {
                for (FieldState cell : row) {
                    recalcCalc(cell, EnumSet.of(EvalStep.COND, EvalStep.CALC,
                            EvalStep.CHLD_NO_EVAL));
                }
            }
        }
    }

    /**
     * Returns the control's validation message when its validation condition fails for this cell's
     * item. Returns "" when the cell is disabled, there is no message, or the condition holds.
     * IS_UNIQUE() is replaced with a literal from isUniqueValue, such as "1==0" when another row
     * holds the same value. The message keeps any WARNING=, ERROR= or ERRORNOSAVE= prefix.
     */
    public String getValidationError(FieldState source) {
        if (!source.isEnabled())
            return "";
        AttributeDefinition control = schema.findControlByKey(source.getName());
        String error = control.getValidationMessage();
        if (error != null && !error.equals("")) {
            DataSetItem ticket = getTicket(source);
            String condText = schema.getConditionText(control, "validation_condition");
            boolean conditionMet;
            if (condText.toUpperCase().contains("IS_UNIQUE()")) {
                condText = condText.replace("IS_UNIQUE()",
                        (isUniqueValue(source)) ? "1==1" : "1==0");
            }
            FormulaEvaluator evaluator = new FormulaEvaluator(context, this);
            conditionMet = evaluator.isConditionMetWithList(condText, ticket, "validation_condition",
                    getTickets());

            return (conditionMet) ? "" : error;
        }
        return "";
    }

    public void setErrorListener(BackupListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Removes the row's items from the flat list and its slot from the group's item rows, then
     * records them as deleted. This must run before updateRowsAfter, which walks the remaining
     * rows.
     */
    public final void removeTickets(Property family, int rowIdx) {
        ArrayList<DataSetItem> subtractions = getRowTickets(family, rowIdx);
        tickets.removeAll(new ArrayList<>(subtractions));
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        ArrayList<ArrayList<DataSetItem>> storedRows = rowTickets.get(familyIdx); storedRows.remove(rowIdx - 1);
        if (changeListener != null)
            changeListener.recordDatasetItemChanges(subtractions,
                    BackupManager.ChangeType.DELETED);
    }

    /**
     * Each true call needs a later false call, or isBusy stays true.
     */
    public void adjustBusy(boolean flag) {
        if (flag)
            depth++;
        else
            depth--;
    }

    public FeatureDataManager getRecordStore() {
        return recordStore;
    }

    /**
     * Removes a 1-based row and returns the row to show next: the one before it, row 1 when it was
     * the first and others remain, or 0 when the group is now empty. Deleting row 3 returns 2.
     * Lookup usage of its values is released first; then the cell row and flag go, later rows are
     * renumbered and their items synced.
     */
    public int deleteRow(Property family, int row) {
        int familyIdx = schema.indexOfGroupId(family.getRecordId());
        ArrayList<ArrayList<FieldState>> familyRows = cells.get(familyIdx);
        SelectionTracker flags = rowFlags.get(familyIdx);
        ArrayList<FieldState> cellRow = familyRows.get(row - 1);
        clearValues(cellRow);
        familyRows.remove(row - 1);
        flags.remove(row - 1);
        shiftRows(family, row, 1); removeTickets(family, row); updateRowsAfter(family, row, 1); int position = (row > 1) ? row - 1 : ((flags.size() > 0) ? row : 0);
        // Template cells find calculations in other groups that reference this group's controls.
        // sameFamilyOnly true skips the group's own ones, and the others are recomputed over all
        // their rows.
        ArrayList<FieldState> affected = newCellsFor(family);
        recalcList(affected, true, EnumSet.of(EvalStep.COND, EvalStep.CALC,
                EvalStep.CHLD)); if (schema.getSurvey().isLimsEnabled()) {
            for (Property fam : schema.getGroups()) {
                if (fam == family)
                    continue;
                runStepsForAll(getRowCells(fam), EnumSet.of(EvalStep.COND));
            }
        }
        return position;
    }

    /**
     * Removes a WARNING=, ERROR= or ERRORNOSAVE= prefix, matched in any case, up to the first '=';
     * for example, "error=Too high" becomes "Too high". Other text and null pass through.
     */
    public String stripPrefix(String input) {
        if (input == null)
            return input;
        return (input.toUpperCase().startsWith("WARNING=") || input.toUpperCase().startsWith("ERROR=") ||
                input.toUpperCase().startsWith("ERRORNOSAVE=")) ? input.substring(input.indexOf('=') + 1) : input;
    }

    /**
     * Maps comma-separated record ids to the categories of the matching new records, dropping ids
     * with no record. A single id with no record, or empty input, gives null.
     */
    public String resolveIds(String fileUris) {
        if (fileUris == null || fileUris.equals(""))
            return null;

        if (fileUris.contains(",")) {
            List<String> ids = Arrays.asList(fileUris.split(","));
            List<String> localIds = new ArrayList<>();
            for (String id : ids) {
                Inspection record = recordStore.findNewRecordById(id);
                if (record == null)
                    continue;
                localIds.add(record.getCategory());
            }
            return TextUtils.join(",", localIds);
        } else {
            Inspection record = recordStore.findNewRecordById(fileUris);
            if (record == null)
                return null;
            return record.getCategory();
        }
    }

    public DataSetManager getCalculationStore() {
        return calcEngine;
    }

    /**
     * Shows a dialog and plays a sound only when the context is an Activity that isn't finishing.
     * ERROR= and ERRORNOSAVE= messages get the error title and sound, any other message the
     * warning ones, and the prefix is stripped before display.
     */
    public final void showMessage(String msg) {
        Activity hostActivity = (context instanceof Activity) ? (Activity)context : null;
        if (hostActivity == null || hostActivity.isFinishing())
            return;
        int titleRes = R.string.warning;
        Uri uri = Uri.parse("android.resource://" + context.getPackageName()
                + "/" + R.raw.warningsound);
        if (msg.toUpperCase().startsWith("ERROR=") || msg.toUpperCase().startsWith("ERRORNOSAVE=")) {
            titleRes = R.string.error;
            uri = Uri.parse("android.resource://" + context.getPackageName()
                    + "/" + R.raw.errorsound);
        }
        String visMsg = stripPrefix(msg);
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(visMsg)
                .setPositiveButton(R.string.ok, null).show();

        Ringtone sound = RingtoneManager.getRingtone(context, uri);
        sound.play();
    }

    /**
     * Returns the item at the control's index within its group, in the cell's row (position - 1).
     * The cell must have a position from 1 to the row count.
     */
    public final DataSetItem getTicket(FieldState c) {
        int familyIdx = schema.indexOfControlGroup(c.getName());
        int fieldIdx = schema.indexOfControlByKey(c.getName());
        ArrayList<ArrayList<DataSetItem>> familyRows = rowTickets.get(familyIdx);
        ArrayList<DataSetItem> row = familyRows.get(c.getPosition() - 1);
        return row.get(fieldIdx);
    }

    /**
     * Returns false only when the control's validation condition mentions IS_UNIQUE() and another
     * row holds the same value; empty values count as unique.
     */
    public final boolean isUniqueValue(FieldState c) {
        String value = getValue(c);
        if (value == null || value.equals(""))
            return true;
        AttributeDefinition control = schema.findControlByKey(c.getName());
        String condText = control.getValidationCondition();
        if (condText.toUpperCase().contains("IS_UNIQUE()")) {
            ArrayList<FieldState> cells = getCellsFor(control, false);
            for (FieldState ci : cells) {
                if (ci.getPosition() == c.getPosition())
                    continue;
                if (equalsNullable(getValue(ci), value))
                    return false;
            }
        }
        return true;
    }

    /**
     * rowIdx -1 selects the group's current row. Returns null when the row is out of range.
     */
    public DataSetItem getTicketAt(AttributeDefinition dep, int rowIdx) {
        FieldState cell = null;
        if (rowIdx == -1)
            cell = getCellFor(dep);
        else
            cell = getCellAt(dep, rowIdx); if (cell == null)
            return null;
        return getTicket(cell);
    }

    /**
     * Evaluates a Calculation cell's formula with its row's item, the full item list and its
     * new-row flag; other types return at once. A changed value propagates only for calculations
     * the schema does not class as simple.
     */
    public final void recalcCalc(FieldState source, EnumSet<EvalStep> phases) {
        AttributeDefinition def = schema.findControlByKey(source.getName());
        if (!def.getType().equalsIgnoreCase("Calculation"))
            return;
        boolean isLocal = schema.isSimpleCalculation(def);
        DataSetItem ticket = getTicket(source);
        FormulaEvaluator evaluator = new FormulaEvaluator(context, this);
        int familyIdx = schema.indexOfControlGroup(def.getName());
        SelectionTracker flags = rowFlags.get(familyIdx);
        boolean isAppended = flags.isSelected(source.getPosition() - 1);
        String newVal = evaluator.evaluateFieldWithIsNew(ticket, getTickets(), isAppended);
        if (setCellValue(source, newVal) && !isLocal)
            runStepsForField(source, phases);
    }

    public DataSetItem getTicketFor(AttributeDefinition control) {
        return getTicketAt(control, -1);
    }

    public ArrayList<DataSetItem> getTickets() {
        return tickets;
    }

    /**
     * For a simple calculation, the control itself is recomputed; otherwise every calculation that
     * references it is. With sameFamilyOnly true, calculations in the source's own group are
     * skipped. Targets follow getTargets: the same row in the same group, every row elsewhere.
     */
    public final void recalcDependents(FieldState source, boolean sameFamilyOnly, EnumSet<EvalStep> phases) {
        AttributeDefinition control = schema.findControlByKey(source.getName());
        boolean isLocal = schema.isSimpleCalculation(control);
        ArrayList<AttributeDefinition> dependents = new ArrayList<>();
        if (isLocal) {
            dependents.add(control);
        } else {
            dependents.addAll(schema.getCalculationsReferencing(control));
        }
        for (AttributeDefinition dep : dependents) {
            if (sameFamilyOnly &&
                    dep.getPageIndex().equals(control.getPageIndex())) {
                continue;
            }
            ArrayList<FieldState> targets = getTargets(dep, source);
            for (FieldState c : targets) {
                recalcCalc(c, phases);
            }
        }
    }

    public final void recalcList(ArrayList<FieldState> cells, boolean sameFamilyOnly, EnumSet<EvalStep> phases) {
        for (FieldState c : cells) {
            recalcDependents(c, sameFamilyOnly, phases);
        }
    }

    /**
     * Re-derives a cell's value from its lookup list and parents. Cells flagged as imported keep
     * their value. Without CHLD, the work stops after the visibility and empty-parent checks.
     * Anything changed propagates with CHLD, because CHLD_NO_EVAL is swapped for CHLD in
     * childPhases.
     */
    public final void evalChildrenOf(FieldState source, EnumSet<EvalStep> phases) {
        AttributeDefinition control = schema.findControlByKey(source.getName());
        ArrayList<AttributeDefinition> parentFields = schema.getLinkedControls(control); String newVal = null;
        EnumSet<EvalStep> childPhases = phases.clone();
        if (childPhases.contains(EvalStep.CHLD_NO_EVAL)) {
            childPhases.remove(EvalStep.CHLD_NO_EVAL); childPhases.add(EvalStep.CHLD);
        }
        if (parentFields.size() == 0) {
            // Imported values are kept as they are
            if (source.getOptionValue(R.string.IMPORTED_VALUE_KEY) != null
                    && source.getOptionValue(R.string.IMPORTED_VALUE_KEY).equals(Boolean.toString(true)))
                return;
            if (!phases.contains(EvalStep.CHLD))
                return;
            // Without a lookup source only list fields are touched
            if ((control.getIconName() == null || control.getIconName().equals("") ||
                    control.getIconName().equals("0")) &&
                    (control.getStyleClass() == null || control.getStyleClass().equals("") ||
                            control.getStyleClass().equals("0")) &&
                    (!schema.getSurvey().isLimsEnabled() ||
                            control.getLookupListSql().equals(""))) {
                // If it is a multiselectlist/combolist clear the field
                if (control.getType().equalsIgnoreCase("LookupList") ||
                        control.getType().equalsIgnoreCase("MultiSelectList")) {
                    if (setCellValue(source, null))
                        runStepsForField(source, childPhases);
                }
                return;
            } else {
                // An empty list clears the cell. For list fields, the current selection is kept if
                // still offered. With nothing kept, the only item is chosen when hint is "true".
                // With LIMS and an enabled condition of exactly EMPTYLIST, the first item is
                // chosen even over a kept selection.
                ArrayList<Attribute> items = getLookupItems(source);
                // Set the value to null if no items are available for this cell
                if (items.size() == 0) {
                    if (setCellValue(source, null))
                        runStepsForField(source, childPhases);
                    return;
                }
                if (control.getType().equalsIgnoreCase("LookupList") ||
                        control.getType().equalsIgnoreCase("MultiSelectList")) {
                    // Keep the current selection if it is still available
                    String relOption = getValue(source);
                    if (relOption != null)
                        newVal = findSelected(control, items, relOption);
                    if ((newVal == null && items.size() == 1 && control.getHint().equalsIgnoreCase("true")) || (schema.getSurvey().isLimsEnabled() && schema.getConditionText(control, "enabled_condition").equals("EMPTYLIST")))
                        newVal = items.get(0).getName();
                } else {
                    // Non-list fields without parents take the display value of a single item,
                    // from the column named by getHelpText; with several items they become empty.
                    newVal = (items.size() == 1) ? lookupStore.getDisplayValue(control, items.get(0),
                            control.getHelpText()) : null;
                }
            }
        } else {
            // The cell is hidden while any parent cell is empty and shown once all have values;
            // the listener is told either way.
            ArrayList<FieldState> parents = getParentCells(source); FieldState p = findFirstEmpty(parents); if (p != null) {
                source.setVisible(false); } else {
                source.setVisible(true);
            }
            if (errorListener != null)
                errorListener.onItem(source);
            // Imported values are kept as they are
            if (source.getOptionValue(R.string.IMPORTED_VALUE_KEY) != null
                    && source.getOptionValue(R.string.IMPORTED_VALUE_KEY).equals(Boolean.toString(true)))
                return;
            // Clear the value if at least one parent field is empty
            if (p != null) {
                if (setCellValue(source, null))
                    runStepsForField(source, childPhases);
                return;
            }
            if (!phases.contains(EvalStep.CHLD))
                return;
            // Without a lookup source only list fields are touched
            if ((control.getIconName() == null || control.getIconName().equals("") ||
                    control.getIconName().equals("0")) &&
                    (control.getStyleClass() == null || control.getStyleClass().equals("") ||
                            control.getStyleClass().equals("0")) &&
                    (!schema.getSurvey().isLimsEnabled() ||
                            control.getLookupListSql().equals(""))) {
                // If it is a multiselectlist/combolist clear the field
                if (control.getType().equalsIgnoreCase("LookupList") ||
                        control.getType().equalsIgnoreCase("MultiSelectList")) {
                    if (setCellValue(source, null))
                        runStepsForField(source, childPhases);
                }
                return;
            } else {
                ArrayList<Attribute> items = getLookupItems(source); // Set the value to null if no items are available for this cell
                if (items.size() == 0) {
                    if (setCellValue(source, null))
                        runStepsForField(source, childPhases);
                    return;
                }
                if (control.getType().equalsIgnoreCase("LookupList") ||
                        control.getType().equalsIgnoreCase("MultiSelectList")) {
                    // When a parent field draws on the same lookup source (icon name or style
                    // class), that parent's selection is preferred. If several match, the last one
                    // wins. The parents list is indexed with the parentFields index, so both follow
                    // getLinkedControls order.
                    if (control.loadSetValueFromParent()) {
                        int selectedOption = -1;
                        for (int i = 0; i < parentFields.size(); i++) {
                            AttributeDefinition parentField = parentFields.get(i);
                            if ((control.getIconName() != null && (control.getIconName().equals(parentField.getIconName()))) ||
                                    (control.getStyleClass() != null &&
                                            control.getStyleClass().equals(parentField.getStyleClass()))) {
                                selectedOption = i;
                            }
                        }
                        // Take the selection of the parent field with the same source, if there is one
                        newVal = (selectedOption != -1) ?
                                findSelected(control, items, getValue(parents.get(selectedOption))) : null;
                    } else {
                        newVal = null;
                    }
                    // Get the previous option selected in this field, if it exists
                    if (newVal == null) {
                        String relOption = getValue(source);
                        if (relOption != null)
                            newVal = findSelected(control, items, relOption);
                    }
                    // In this branch, EMPTYLIST only applies when nothing was selected and exactly
                    // one item is offered.
                    if (newVal == null && items.size() == 1 && (control.getHint().equalsIgnoreCase("true") || (schema.getSurvey().isLimsEnabled() && schema.getConditionText(control, "enabled_condition").equals("EMPTYLIST"))))
                        newVal = items.get(0).getName();
                } else if (items.size() > 0) {
                    if (control.getDescription() != null && control.getDescription().contains("#NEXTPARENTSEQ#")) {
                        String nextSeq = parentSeqHelper.nextSequenceValue(control, items.get(0), lookupStore);
                        newVal = calcEngine.formatValue(control, nextSeq, false);
                    } else {
                        newVal = lookupStore.getDisplayValue(control, items.get(0), control.getHelpText());
                    }
                }
            }
        }
        // Propagation runs only when the value changed, which ends the recursion once values
        // settle.
        if (setCellValue(source, newVal))
            runStepsForField(source, childPhases);
    }

    /**
     * Returns the cell in the source's row when def belongs to the source's group. Otherwise it
     * returns def's cell in every row of its own group.
     */
    public final ArrayList<FieldState> getTargets(AttributeDefinition def, FieldState source) {
        ArrayList<FieldState> res = new ArrayList<>();
        Property family = schema.findGroupByControl(source.getName());
        if (def.getPageIndex().equals(family.getRecordId())) {
            FieldState target = getCellAt(def, source.getPosition()); if (target != null)
                res.add(target);
        } else {
            res = getCellsFor(def, false);
        }
        return res;
    }
}
