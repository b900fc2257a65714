package app.lims.query;

import android.content.Context;

import app.dataset.FormController;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Property;
import lims.database.LimsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds option lists for lookup controls, either from a query that starts with "SELECT " or from
 * a comma-separated list of codes.
 */
public class OptionBuilder {

    public LimsManager database;
    public FormController formController;

    public OptionBuilder(Context context, FormController repository) {
        database = LimsManager.getInstance(context);
        formController = repository;
    }

    /**
     * Returns the controls whose dynamic condition on tableName depends on this control. An
     * EMPTYLIST condition counts when the other control's own lookup SQL uses this control's
     * parameter. Any other condition counts when it names this control's source table or uses its
     * parameter. The result is empty unless this control's lookup SQL is a SELECT.
     */
    public static ArrayList<AttributeDefinition> findDependents(AttributeDefinition control, String tableName, FormController fc) {
        ArrayList<AttributeDefinition> list = new ArrayList<>();
        String sql = control.getLookupListSql();
        if (SqlUtil.isSelectQuery(sql)) {
            String tableName2 = SqlUtil.findSourceTable(sql);
            for (AttributeDefinition tControl : fc.getControls()) { // for each control
                if (fc.hasDynamicCondition(tControl, tableName)) { // if the control has a dynamic condition based on the given table name
                    String expr = fc.getConditionText(tControl, tableName);
                    // This is an exact, case-sensitive comparison.
                    if (expr.equals("EMPTYLIST")) { // we can't tell the table from this
                        sql = tControl.getLookupListSql(); // so need to look at the SQL of the expression dependent list
                        // If the expression dependent list is also based on a query...
                        if (SqlUtil.isSelectQuery(sql)) {
                            ArrayList<String> params = SqlUtil.extractParams(sql); // check if it's based on the given control
                            if (params.contains(control.getDefaultValue().toUpperCase())) {
                                list.add(tControl);
                            }
                        }
                    } else { // the expression has to reference the given control
                        ArrayList<String> tableNames = SqlUtil.extractTableNames(expr, false);
                        // If the control has a dynamic condition based on the source table...
                        if (tableNames.contains(tableName2)) {
                            list.add(tControl);
                        } else { // otherwise check for the source control
                            ArrayList<String> params = SqlUtil.extractParams(expr);
                            if (params.contains(control.getDefaultValue().toUpperCase())) {
                                list.add(tControl);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns, for each parameter in the lookup SQL, the first control with that name, in order of
     * first appearance and without repeats. Parameters with no control are skipped.
     */
    public static ArrayList<AttributeDefinition> findParamControls(AttributeDefinition control, FormController fc) {
        ArrayList<AttributeDefinition> list = new ArrayList<>();
        String sql = control.getLookupListSql();
        if (SqlUtil.isSelectQuery(sql)) {
            ArrayList<String> params = SqlUtil.extractParams(sql);
            for (String tP : params) {
                ArrayList<AttributeDefinition> foundControls = fc.getControlsByName(tP);
                if (foundControls.size() != 0 && !list.contains(foundControls.get(0))) {
                    list.add(foundControls.get(0)); // we add each one only once
                }
            }
        }
        return list;
    }

    /**
     * Maps the stored code to its display text. Every option whose code equals the value adds its
     * title, joined by commas. A null or empty value gives "".
     */
    public String buildValueList(DataSetItem item, List<DataSetItem> items) {
        String value = item.getValue();  // get the item's value
        String newValue = "";
        if (value != null && !value.isEmpty()) {
            String key = item.getKey();
            int pos = item.getPosition();
            ArrayList<Attribute> options = listOptions(key, pos, items);  // get all options
            for (Attribute tO : options) {                       // for each option
                if (tO.getName().equals(value)) {                       // if it matches the item's value
                    if (newValue.isEmpty()) { // if this is the first option found
                        newValue = tO.getTitle();                          // use the option's title
                    } else {
                        newValue += "," + tO.getTitle();                   // otherwise use it with a comma before
                    }
                }
            }
        }
        return newValue;
    }

    /**
     * Lists the options for one control, filling its query parameters from the other items. An
     * empty lookup SQL gives an empty list.
     */
    public ArrayList<Attribute> listOptions(String key, int position, List<DataSetItem> items) {
        ArrayList<Attribute> newOptions = new ArrayList<>();
        AttributeDefinition control = formController.findControlByKey(key);
        if (control.getLookupListSql().equals("")) { // don't bother with empty SQL
            return newOptions;
        }
        ArrayList<AttributeDefinition> affectedControls = findParamControls(control, formController);
        // Pre-filled with nulls so that set(i) works. paramValues lines up index for index with
        // affectedControls, and a slot left null becomes '' in buildOptions.
        ArrayList<String> paramValues = new ArrayList<>(Arrays.asList(new String[affectedControls.size()]));
        // Get the current group
        Property currentGroup = formController.findGroupByControl(key);
        // Build a list of possible matches
        ArrayList<String> matches = new ArrayList<>();
        for (AttributeDefinition tC : affectedControls) {
            matches.add(tC.getName());
        }
        for (DataSetItem tI : items) {
            int i = matches.indexOf(tI.getKey());
            if (i != -1) { // if the item is relevant
                // Items in other groups always supply values. Within the control's own group, only
                // the item at the given position does.
                if (formController.findGroupByControl(tI.getKey()) != currentGroup || tI.getPosition().equals(position)) { // if the item is not in the same group or is the current position
                    paramValues.set(i, tI.getValue());
                }
            }
        }
        newOptions = resolveOptions(control.getLookupListSql(), affectedControls, paramValues, false);
        return newOptions;
    }

    public ArrayList<Attribute> resolveOptions(String sql, ArrayList<AttributeDefinition> cl, ArrayList<String> vl, boolean minTitlesOnly) {
        return buildOptions(sql, cl, vl, minTitlesOnly, false);
    }

    /**
     * For a query, column 0 of each row is the code and column 1, when present and not null, is
     * the title; otherwise the code doubles as the title. Rows with a null first column are
     * skipped. A static list is split on commas without trimming, so "A, B" gives "A" and " B".
     */
    public ArrayList<Attribute> buildOptions(String sql, ArrayList<AttributeDefinition> dependentControls, ArrayList<String> paramValues, boolean minTitlesOnly, boolean performSort) {
        ArrayList<Attribute> options = new ArrayList<>();
        if (SqlUtil.isSelectQuery(sql)) {
            for (int i = 0; i < dependentControls.size(); i++) {
                AttributeDefinition tC = dependentControls.get(i);
                String val = paramValues.get(i);
                if (val == null) {
                    val = "";
                }
                String literal = "'" + val.replace("'", "''") + "'";
                // Parameter names are matched regardless of case. quoteReplacement keeps $ and \
                // in values literal.
                sql = Pattern.compile("(:%DESCRIPTOR%)(?!\\w)".replace("%DESCRIPTOR%", tC.getDefaultValue()), Pattern.CASE_INSENSITIVE).matcher(sql).replaceAll(Matcher.quoteReplacement(literal));
            }
            ArrayList<ArrayList<String>> results = database.executeQuery(sql, minTitlesOnly);
            for (ArrayList<String> row : results) {
                if (row.size() != 0 && (row.get(0) != null)) {
                    Attribute option = new Attribute();
                    option.setName(row.get(0));
                    if (row.size() > 1 && (row.get(1) != null)) { // if this query makes a title available
                        option.setTitle(row.get(1)); // use it for the option's title
                    } else {
                        option.setTitle(row.get(0)); // otherwise use the option's code as its title
                    }
                    options.add(option);
                }
            }
        } else { // we have a static list of options
            String[] codes = sql.split(",");
            for (String tCd : codes) {
                if (!tCd.equals("")) {
                    Attribute option = new Attribute();
                    option.setName(tCd);
                    option.setTitle(tCd);
                    options.add(option);
                }
            }
            // A static list keeps the order it was written in, even when sorting was requested.
            performSort = false;
        }
        if (performSort) {
            Attribute.sortByTitle(options);
        }
        return options;
    }

}
