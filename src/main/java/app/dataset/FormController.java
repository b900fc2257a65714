/*
 * Loads a form layout from DatabaseManager into in-memory groups (pages) and controls, then
 * answers lookup and dependency questions about them for the rest of the form code. The
 * constructor calls load, which fills groups, rowIds, controls and controlMap in section order;
 * every other method reads those collections, so none of them returns useful results until load
 * has found a layout. Links between controls come from parent items, group keys, parent locations,
 * formulas and condition text, and the three cache maps store each answer the first time it is
 * computed. Nothing in this class clears those caches.
 */
package app.dataset;

import android.content.Context;

import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.Property;
import app.formula.PlaceholderResolver;
import app.formula.Utils;
import app.lims.query.OptionBuilder;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class FormController {

    public String formId;
    public AppSettings survey;
    public String formTitle;
    /**
     * Record ids of the loaded groups, in the same order as groups.
     */
    public ArrayList<Long> rowIds = new ArrayList<>();
    public List<Property> groups = new ArrayList<>();
    /**
     * Every control of every group, appended group by group, so controls of one page sit next to
     * each other; indexOfControl depends on this ordering.
     */
    public ArrayList<AttributeDefinition> controls = new ArrayList<>();
    /**
     * Controls keyed by getName(); a later control with the same name replaces the earlier one
     * here but both stay in controls.
     */
    public HashMap<String, AttributeDefinition> controlMap = new HashMap<>();


    /**
     * Keyed by control name; values are the controls whose getLinkedControls result contains that
     * control.
     */
    public HashMap<String, ArrayList<AttributeDefinition>> dependentsCache = new HashMap<>();
    /**
     * Keyed by control name plus "_" plus binding, so one control can hold a separate target list
     * for each condition kind.
     */
    public HashMap<String, ArrayList<AttributeDefinition>> conditionCache = new HashMap<>();
    /**
     * Keyed by control name; values are the Calculation controls whose formula refers to that
     * control.
     */
    public HashMap<String, ArrayList<AttributeDefinition>> calculationCache = new HashMap<>();

    public FormController(Context context, String formId, String recordName) {
        DatabaseManager database = DatabaseManager.getInstance(context);
        this.formId = formId;
        // Without a record name, load gets null and leaves every group's detail as stored.
        DataSet record = recordName != null ? database.getDataSetByRef(recordName) : null;

        load(database, formId, record);
    }

    /**
     * Finds the controls this control reads from. With LIMS support and lookup SQL, the answer
     * comes only from OptionBuilder and the other rules are skipped. Otherwise pipe-separated
     * parent item paths are resolved relative to the control's own group, or, if there are none,
     * the group key is used; a parent location is added only when it names a GpsControl or
     * MapControl.
     */
    public ArrayList<AttributeDefinition> getLinkedControls(AttributeDefinition control) {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        if (getSurvey().isEnableLimsSupport() && !control.getLookupListSql().equals("")) {
            results.addAll(OptionBuilder.findParamControls(control, this));
            return results;
        }
        if (!control.getParentItems().equals("")) {
            Property group = findGroupByControl(control.getName());
            for (String name : control.getParentItems().split("\\|")) {
                AttributeDefinition parent = findControlByPath(group, name);
                if (parent != null) {
                    results.add(parent);
                }
            }
        } else if (control.getGroup() != null && !control.getGroup().equals("") && !control.getGroup().equals("0")) {
            AttributeDefinition parent = findControlByKey(control.getGroup());
            if (parent != null) {
                results.add(parent);
            }
        }
        if (control.getParentLocationId() != null && !control.getParentLocationId().equals("") && !control.getParentLocationId().equals("0")) {
            AttributeDefinition parent = findControlByKey(control.getParentLocationId());
            if (parent != null && (parent.getType().equalsIgnoreCase("GpsControl") || parent.getType().equalsIgnoreCase("MapControl"))) {
                results.add(parent);
            }
        }
        return results;
    }

    /**
     * Matches the control's page index against each group's record id; the key must name a loaded
     * control.
     */
    public Property findGroupByControl(String name) {
        AttributeDefinition control = findControlByKey(name);
        for (Property page : groups) {
            if (page.getRecordId().equals(control.getPageIndex())) {
                return page;
            }
        }
        return null;
    }

    public Property findGroupByName(String name) {
        for (Property page : groups) {
            if (page.getSubtitle().equalsIgnoreCase(name)) {
                return page;
            }
        }
        return null;
    }

    public Property findGroupByCode(String code) {
        for (Property page : groups) {
            if (page.getCategory().equalsIgnoreCase(code)) {
                return page;
            }
        }
        return null;
    }

    public int indexOfGroupId(long id) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getRecordId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the position of the group holding the control, usable with groups.get.
     */
    public int indexOfControlGroup(String key) {
        AttributeDefinition control = findControlByKey(key);
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getRecordId().equals(control.getPageIndex())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfGroupCode(String code) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getCategory().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return -1;
    }

    public List<Property> getGroups() {
        return groups;
    }

    /**
     * Only the enabled_condition binding can be dynamic, and only when LIMS support is on and SQL
     * text exists; getConditionText then reads the SQL version instead.
     */
    public boolean hasDynamicCondition(AttributeDefinition control, String binding) {
        if (!getSurvey().isEnableLimsSupport()) {
            return false;
        }
        return binding.equals("enabled_condition") && !control.getEnabledConditionSql().equals("");
    }

    /**
     * A calculation counts as simple when, after its formula goes through prefixPlaceholders with
     * the group subtitle, no square bracket is left in it, so it has no control reference to
     * resolve.
     */
    public boolean isSimpleCalculation(AttributeDefinition control) {
        if (!control.getType().equalsIgnoreCase("Calculation")) {
            return false;
        }
        String formula = control.getDescription();
        if (formula == null || formula.equals("")) {
            return false;
        }
        Property group = findGroupByControl(control.getName());
        formula = PlaceholderResolver.prefixPlaceholders(group.getSubtitle(), formula);
        return !(formula.contains("[") || formula.contains("]"));
    }

    /**
     * Builds the list once per control name. It returns false only when the control's page matches
     * no group, in which case nothing is cached.
     */
    public final boolean cacheCalculationsReferencing(AttributeDefinition control) {
        if (calculationCache.containsKey(control.getName())) {
            return true;
        }
        // The reference is built without brackets, for example SITE.DEPTH, so both the plain
        // "[SITE.DEPTH]" test and the function-pattern regex can wrap it themselves.
        String id = buildReference(control, false);
        if (id == null) {
            return false;
        }

        ArrayList<AttributeDefinition> results = new ArrayList<>();

        for (AttributeDefinition calculation : controls) {
            if (calculation.getType().equalsIgnoreCase("Calculation")) {
                String formula = calculation.getDescription();
                if (formula == null || formula.equals("")) { // no formula
                    continue;
                }

                Property group = findGroupByControl(calculation.getName());
                formula = PlaceholderResolver.prefixPlaceholders(group.getSubtitle(), formula);

                // Ensure have full reference
                if (!formula.toUpperCase().contains("[" + id + "]")) { // does not contain
                    // The second test catches a reference with a function suffix inside the
                    // brackets, matched case-insensitively by the pattern from
                    // PlaceholderResolver.
                    if (!Pattern.compile("\\[" + id + PlaceholderResolver.RegexPatterns.getFunctionPattern(false) + "]", Pattern.CASE_INSENSITIVE).matcher(formula).find()) { // does not contain a function reference to link
                        continue;
                    }
                }
                results.add(calculation);
            }
        }

        calculationCache.put(control.getName(), results);

        return true;
    }

    /**
     * Inverts getLinkedControls by asking every control for its parents, so the first call for a
     * control costs one getLinkedControls call per loaded control. It always returns true.
     */
    public final boolean cacheDependents(AttributeDefinition control) {
        if (dependentsCache.containsKey(control.getName())) {
            return true;
        }

        ArrayList<AttributeDefinition> results = new ArrayList<>();

        for (AttributeDefinition dependent : controls) {

            ArrayList<AttributeDefinition> linkedControls = getLinkedControls(dependent);
            if (linkedControls.contains(control)) {
                results.add(dependent);
            }
        }
        dependentsCache.put(control.getName(), results);
        return true;
    }

    /**
     * Finds the controls whose condition of the given binding mentions this control, and caches
     * them under name_binding. Bindings are matched case-insensitively here, and an unknown
     * binding leaves every condition null, so the cached list is empty.
     */
    public final boolean cacheConditionTargets(AttributeDefinition control, String binding) {

        String key = control.getName() + "_" + binding;

        if (conditionCache.containsKey(key)) {
            return true;
        }

        // The bracketed form, for example "[SITE.DEPTH]", is searched as a plain substring of the
        // upper-cased condition.
        String id = buildReference(control, true);
        if (id == null) {
            return false;
        }

        ArrayList<AttributeDefinition> results = new ArrayList<>();

        // As in getLinkedControls, LIMS lookup controls take their targets from OptionBuilder and
        // skip the text search entirely.
        if (getSurvey().isEnableLimsSupport() && !control.getLookupListSql().equals("")) {
            results.addAll(OptionBuilder.findDependents(control, binding, this));
            conditionCache.put(key, results);
            return true;
        }

        for (AttributeDefinition dependent : controls) {

            String condition = null;
            if (binding.equalsIgnoreCase("enabled_condition")) {
                condition = dependent.getEnabledCondition();
            } else if (binding.equalsIgnoreCase("required_condition")) {
                condition = dependent.getRequiredCondition();
            } else if (binding.equalsIgnoreCase("edit_condition")) {
                condition = dependent.getEditCondition();
            } else if (binding.equalsIgnoreCase("validation_condition")) {
                condition = dependent.getValidationCondition();
            }

            if (condition != null && !condition.equals("")) { // has condition

                // sub out short names
                Property group = findGroupByControl(dependent.getName());
                condition = PlaceholderResolver.prefixPlaceholders(group.getSubtitle(), condition);

                // Ensure have full reference
                if (condition.toUpperCase().contains(id)) { // contains
                    results.add(dependent);
                }
            }
        }
        conditionCache.put(key, results);

        return true;
    }

    /**
     * Returns early, leaving survey null and all collections empty, when no layout matches formId.
     * Each section and each layout item is copied with new Property(row) and new
     * AttributeDefinition(item), so the edits below stay out of the rows DatabaseManager returned.
     */
    public final void load(DatabaseManager database, String formId, DataSet record) {
        AppSettings survey = database.getLayoutByName(formId);
        if (survey == null) {
            return;
        }
        this.survey = survey;

        this.formTitle = survey.getLocale();
        List<Property> groupList = database.getSections(formId, true);

        for (Property row : groupList) {

            Property group = new Property(row);

            // When the record's created-by value equals the deleted status, every group whose
            // detail is not "H" gets detail "R".
            if (record != null && record.getCreatedBy() != null && record.getCreatedBy().equalsIgnoreCase(DatabaseManager.getDataSetStatusDeleted())) {

                if (!"H".equalsIgnoreCase(group.getDetail())) {
                    group.setDetail("R");
                }
            }
            rowIds.add(group.getRecordId());
            groups.add(group);

            // A section's getGroup() value of "true" marks it as repeating; this flag only
            // controls the placeholder swap below.
            boolean isOccurMultipleTime = row.getGroup().equalsIgnoreCase("true");

            List<AttributeDefinition> controlList = database.getLayoutItems(group.getTitle());

            for (AttributeDefinition item : controlList) {

                AttributeDefinition control = new AttributeDefinition(item);

                // Controls in "R" groups and all Calculation controls get the name alias "false".
                if ("R".equalsIgnoreCase(group.getDetail()) || control.getType().equalsIgnoreCase("Calculation")) {
                    control.setNameAlias("false");
                }

                // Substitute #PREVIOUS_INST# with #PREVIOUS_NEW# only for sections that are occurring once
                if (!isOccurMultipleTime && control.getDescription() != null && control.getDescription().contains("#PREVIOUS_INST#")) {
                    control.setDescription(control.getDescription().replace("#PREVIOUS_INST#", "#PREVIOUS_NEW#"));
                }

                controlMap.put(control.getName(), control);
                controls.add(control);
            }
        }
    }

    /**
     * Collects getAutomaticControls for each group in group order.
     */
    public ArrayList<AttributeDefinition> getAllControls() {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        for (Property group : getGroups()) {
            results.addAll(getAutomaticControls(group));
        }
        return results;
    }

    /**
     * Takes GpsControls whose description is the Automatic mode name, then Point MapControls whose
     * collection method is Automatic, in that order.
     */
    public ArrayList<AttributeDefinition> getAutomaticControls(Property group) {

        ArrayList<AttributeDefinition> results = new ArrayList<>();

        ArrayList<AttributeDefinition> groupControls = getControlsInGroup(group);

        results.addAll(filterControls("GpsControl", Utils.MapControlMode.Automatic.name(), groupControls));

        List<AttributeDefinition> mapControls = filterControls("MapControl", Utils.GeometryType2.Point.name(), groupControls);
        for (AttributeDefinition mapControl : mapControls) {
            if (mapControl.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.Automatic.name())) {
                results.add(mapControl);
            }
        }
        return results;
    }

    /**
     * A copy is returned so callers cannot change the cached list; when no reference can be built
     * the result is an empty list.
     */
    public ArrayList<AttributeDefinition> getCalculationsReferencing(AttributeDefinition control) {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        if (!cacheCalculationsReferencing(control)) { // failed
            return results;
        }

        return new ArrayList<>(calculationCache.get(control.getName()));
    }

    public ArrayList<AttributeDefinition> getDependents(AttributeDefinition control) {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        if (!cacheDependents(control)) { // failed
            return results;
        }

        return new ArrayList<>(dependentsCache.get(control.getName()));
    }

    /**
     * @param control is the parent control referred to in the condition
     * @return a list of controls that are dependent on the referenced control.
     */
    public ArrayList<AttributeDefinition> getConditionTargets(AttributeDefinition control, String binding) {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        if (!cacheConditionTargets(control, binding)) { // failed
            return results;
        }
        String key = control.getName() + "_" + binding;

        return new ArrayList<>(conditionCache.get(key));
    }

    /**
     * Bindings are compared case-sensitively here; any other binding yields the empty string.
     */
    public String getConditionText(AttributeDefinition control, String binding) {
        String condition = "";
        if (binding.equals("enabled_condition")) {
            condition = hasDynamicCondition(control, binding) ? control.getEnabledConditionSql() : control.getEnabledCondition();
        } else if (binding.equals("edit_condition")) {
            condition = control.getEditCondition();
        } else if (binding.equals("required_condition")) {
            condition = control.getRequiredCondition();
        } else if (binding.equals("validation_condition")) {
            condition = control.getValidationCondition();
        }
        return condition;
    }

    public AppSettings getSurvey() {
        return survey;
    }

    public String getFormId() {
        return formId;
    }

    public AttributeDefinition findControlByKey(String key) {
        return controlMap.get(key);
    }

    /**
     * The id is matched against the page index and the name against getDefaultValue(), ignoring
     * case, so controls with the same name on different pages stay apart.
     */
    public AttributeDefinition findControlByIdAndName(long id, String name) {
        for (AttributeDefinition control : controls) {
            if (control.getPageIndex() == id && control.getDefaultValue().equalsIgnoreCase(name)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Brackets are stripped first, so "[Site.Depth]" becomes components Site and Depth, and the
     * group is looked up by subtitle. With a single component the passed group is used; with three
     * or more, the passed group and the last component are used.
     */
    public AttributeDefinition findControlByPath(Property group, String itemRef) {
        if (itemRef.equals("")) {
            return null;
        }
        itemRef = itemRef.replace("[", "").replace("]", "");
        String[] components = itemRef.split("\\.");

        if (components.length == 2) {
            group = findGroupByName(components[0]);
        }
        if (group == null) {
            return null;
        }
        return findControlByIdAndName(group.getRecordId(), components[components.length - 1]);
    }

    /**
     * Returns the control's zero-based position among the controls of its own page. For controls A
     * (page 1), B (page 2), C (page 2), asking for C skips A, counts B as 0 and C as 1, and
     * returns 1. The loop stops at the first control of another page after the group has begun, so
     * it relies on load keeping each page's controls contiguous.
     */
    public int indexOfControl(AttributeDefinition control) {

        int index = -1;
        int visibleCount = -1;
        for (int i = 0; i < controls.size(); i++) {
            AttributeDefinition target = controls.get(i);

            if (target.getPageIndex().equals(control.getPageIndex())) {
                visibleCount += 1;
                if (target.getName().equals(control.getName())) {
                    index = visibleCount;
                    break;
                }
            } else if (visibleCount != -1) { // past the control's group
                break;
            }
        }

        return index;
    }

    public int indexOfControlByKey(String key) {
        AttributeDefinition control = findControlByKey(key);
        if (control == null) {
            return -1;
        }
        return indexOfControl(control);
    }

    /**
     * @return a string representing the name reference for the item
     */
    public String buildReference(AttributeDefinition control, boolean useIdentifier) {
        String name = null;

        for (Property group : groups) {
            if (control.getPageIndex().equals(group.getRecordId())) {
                name = group.getSubtitle().toUpperCase() + "." + control.getDefaultValue().toUpperCase();
                if(useIdentifier){
                    name = "[" + name  + "]";
                }
                break;
            }
        }
        return name;
    }

    public String buildReferenceByKey(String key, boolean useIdentifier) {
        AttributeDefinition control = findControlByKey(key);
        return buildReference(control,useIdentifier);
    }

    public ArrayList<AttributeDefinition> getControls() {
        return controls;
    }

    /**
     * Matches on getDefaultValue(), ignoring case, across all groups, so one name can return
     * several controls.
     */
    public ArrayList<AttributeDefinition> getControlsByName(String name) {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        for (AttributeDefinition control : controls) {
            if (control.getDefaultValue().equalsIgnoreCase(name)) {
                results.add(control);
            }
        }
        return results;
    }

    public ArrayList<AttributeDefinition> getControlsInGroup(Property group) {

        ArrayList<AttributeDefinition> results = new ArrayList<>();
        for (AttributeDefinition control : controls) {
            if (control.getPageIndex().equals(group.getRecordId())) {
                results.add(control);
            }
        }
        return results;
    }

    public ArrayList<AttributeDefinition> getControlsByTypeAndValue(String type, String value, Property group) {
        return filterControls(type, value, getControlsInGroup(group));
    }

    /**
     * A null type or value means that filter is skipped, but both null gives an empty list. The
     * type compares ignoring case; the value must equal the control's description exactly.
     */
    public ArrayList<AttributeDefinition> filterControls(String type, String value, List<AttributeDefinition> controlList) {
        ArrayList<AttributeDefinition> results = new ArrayList<>();
        if (type == null && value == null) {
            return results;
        }
        for (AttributeDefinition control : controlList) {
            if (type != null && !control.getType().equalsIgnoreCase(type)) { // not the required type
                continue;
            }

            if (value != null && !value.equals(control.getDescription())) { // not the required value
                continue;
            }
            results.add(control);
        }
        return results;
    }

    public HashMap<String, AttributeDefinition> getControlMap() {
        return controlMap;
    }

    public String getFormTitle() {
        return formTitle;
    }
}
