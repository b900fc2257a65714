package app.lims.query;

import android.content.Context;

import app.dataset.FormController;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Property;
import app.util.Logger;
import lims.database.LimsManager;

import com.welvavex.urbanforestry.lims.dao.MlConditionDao;
import com.welvavex.urbanforestry.lims.dao.MlCountyDao;
import com.welvavex.urbanforestry.lims.dao.MlDestinationDao;
import com.welvavex.urbanforestry.lims.dao.MlFormDao;
import com.welvavex.urbanforestry.lims.dao.MlProductDao;
import com.welvavex.urbanforestry.lims.dao.MlSortCodeDao;
import com.welvavex.urbanforestry.lims.dao.MlSourceDao;
import com.welvavex.urbanforestry.lims.dao.MlSourceDestinationDao;
import com.welvavex.urbanforestry.lims.dao.MlSourceDetailDao;
import com.welvavex.urbanforestry.lims.dao.MlSpeciesDao;
import com.welvavex.urbanforestry.lims.dao.MlSpeciesGroupDao;
import com.welvavex.urbanforestry.lims.dao.MlStateDao;
import com.welvavex.urbanforestry.lims.dao.MlTransportDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates condition expressions written as SQL WHERE text against the form's current values. The
 * result is the string "true" or "false", not a boolean.
 */
public class ExpressionEvaluator {

    public static final String TAG = "b";

    public Context context;
    public FormController formController;

    public ExpressionEvaluator(Context context, FormController repository) {
        this.context = context;
        formController = repository;
    }

    /**
     * Returns one JOIN for each table named as TABLE.COLUMN in the expression, each keyed to
     * ML_LOADS by its id column. ML_LOADS itself, repeated names and table names not listed below
     * add nothing. Example: "ML_SPECIES.NAME = 'Oak'" yields " JOIN ML_SPECIES ON
     * ML_LOADS.SPECIESID = ML_SPECIES.<id column>".
     */
    public final String buildJoins(String str) {
        String joins = "";
        Iterator<String> iterator = SqlUtil.extractTableNames(str, false).iterator();
        while (iterator.hasNext()) {
            String table = iterator.next();
            if (table.equals("ML_SOURCE")) {
                joins += " JOIN ML_SOURCE ON ML_LOADS.SOURCEID = ML_SOURCE." + MlSourceDao.Properties.Sourceid.columnName;
            } else if (table.equals("ML_DESTINATION")) {
                // ML_DESTINATION may already have been joined for ML_STATE or ML_COUNTY
                if (!joins.contains(" JOIN ML_DESTINATION")) {
                    joins += " JOIN ML_DESTINATION ON ML_LOADS.DESTINATIONID = ML_DESTINATION." + MlDestinationDao.Properties.Destinationid.columnName;
                }
            } else if (table.equals("ML_SOURCE_DESTINATION")) {
                joins += " JOIN ML_SOURCE_DESTINATION ON ML_LOADS.SOURCEID = ML_SOURCE_DESTINATION." + MlSourceDestinationDao.Properties.Sourceid.columnName + " AND ML_LOADS.DESTINATIONID = ML_SOURCE_DESTINATION." + MlSourceDestinationDao.Properties.Destinationid.columnName;
            } else if (table.equals("ML_SOURCE_DETAIL")) {
                joins += " JOIN ML_SOURCE_DETAIL ON ML_LOADS.SOURCEID = ML_SOURCE_DETAIL." + MlSourceDetailDao.Properties.Sourceid.columnName;
            } else if (table.equals("ML_PRODUCT")) {
                joins += " JOIN ML_PRODUCT ON ML_LOADS.PRODUCTID = ML_PRODUCT." + MlProductDao.Properties.Productid.columnName;
            } else if (table.equals("ML_SPECIES")) {
                joins += " JOIN ML_SPECIES ON ML_LOADS.SPECIESID = ML_SPECIES." + MlSpeciesDao.Properties.Speciesid.columnName;
            } else if (table.equals("ML_SPECIES_GROUP")) {
                joins += " JOIN ML_SPECIES_GROUP ON ML_LOADS.SPECIES_GROUPID = ML_SPECIES_GROUP." + MlSpeciesGroupDao.Properties.SpeciesGroupid.columnName;
            } else if (table.equals("ML_TRANSPORT")) {
                joins += " JOIN ML_TRANSPORT ON ML_LOADS.TRUCKID = ML_TRANSPORT." + MlTransportDao.Properties.Truckid.columnName;
            } else if (table.equals("ML_STATE")) {
                joins += " JOIN ML_STATE ON ML_DESTINATION." + MlDestinationDao.Properties.Stateid.columnName + " = ML_STATE." + MlStateDao.Properties.Stateid.columnName;
                // ML_STATE is reached through ML_DESTINATION, so that table has to be joined too
                if (!joins.contains(" JOIN ML_DESTINATION")) {
                    joins += " JOIN ML_DESTINATION ON ML_LOADS.DESTINATIONID = ML_DESTINATION." + MlDestinationDao.Properties.Destinationid.columnName;
                }
            } else if (table.equals("ML_COUNTY")) {
                joins += " JOIN ML_COUNTY ON ML_DESTINATION." + MlDestinationDao.Properties.Countyid.columnName + " = ML_COUNTY." + MlCountyDao.Properties.Countyid.columnName;
                // ML_COUNTY is reached through ML_DESTINATION, so that table has to be joined too
                if (!joins.contains(" JOIN ML_DESTINATION")) {
                    joins += " JOIN ML_DESTINATION ON ML_LOADS.DESTINATIONID = ML_DESTINATION." + MlDestinationDao.Properties.Destinationid.columnName;
                }
            } else if (table.equals("ML_CONDITION")) {
                joins += " JOIN ML_CONDITION ON ML_LOADS.CONDITIONID = ML_CONDITION." + MlConditionDao.Properties.Conditionid.columnName;
            } else if (table.equals("ML_SORT_CODE")) {
                joins += " JOIN ML_SORT_CODE ON ML_LOADS.SORT_CODEID = ML_SORT_CODE." + MlSortCodeDao.Properties.SortCodeid.columnName;
            } else if (table.equals("ML_FORM")) {
                joins += " JOIN ML_FORM ON ML_LOADS.FORMID = ML_FORM." + MlFormDao.Properties.Formid.columnName;
            }
        }

        return joins;
    }

    /**
     * Builds a one-row derived table named ML_LOADS whose columns hold the form's current values,
     * so an expression can be tested by counting rows. Each column's position in dataColNames must
     * match its place in the format string below.
     */
    public final String buildLoadSelect(DataSetItem item, List<DataSetItem> items) {
        // Get the current group
        Property currentGroup = formController.findGroupByControl(item.getKey());
        ArrayList<String> dataColNames = new ArrayList<>(Arrays.asList(
                "LOADID",
                "LOADING_DATE",
                "TRIP_TICKET",
                "SOURCEID",
                "DESTINATIONID",
                "PRODUCTID",
                "SPECIESID",
                "FORMID",
                "TRUCKID",
                "LOG_COUNT",
                "LOG_LENGTH",
                "COMMENTS",
                "SPECIES_GROUPID",
                "CONDITIONID",
                "SORT_CODEID"
        ));
        String[] cols = new String[dataColNames.size()];
        for (AttributeDefinition tC : formController.getControls()) {
            // A control maps to a column when its default value equals the column name. Controls
            // matching no column are ignored. If two controls match the same column, the later one
            // wins.
            int i = dataColNames.indexOf(tC.getDefaultValue());
            if (i != -1) { // if the control is relevant
                cols[i] = tC.getName(); // put it in the correct position
            }
        }
        //Wrap in ArrayList so we can use indexOf()
        ArrayList<String> colNames = new ArrayList<>(Arrays.asList(cols));
        // A column with no value stays null, and String.format writes it as the bare word null,
        // which SQL reads as NULL.
        String[] vals = new String[dataColNames.size()];
        for (DataSetItem tI : items) {
            int i = colNames.indexOf(tI.getKey());
            if (i != -1) { // if the item is relevant
                // Items in other groups always count. Within the current item's group, only the
                // entry at the current position is used, so values from other repeated rows are
                // not mixed in.
                if (formController.findGroupByControl(tI.getKey()) != currentGroup || tI.getPosition().equals(item.getPosition())) { // if the item is not in the same group or is the current item
                    if (tI.getValue() != null) {
                        // Single quotes are doubled for SQL, so O'Brien becomes 'O''Brien'.
                        vals[i] = "'" + tI.getValue().replace("'", "''") + "'";
                    }
                }
            }
        }
        // Count the rows of a single-row ML_LOADS table built from the item values
        return String.format("SELECT COUNT(*) FROM (SELECT " +
                "%s LOADID, " +
                "%s LOADING_DATE, " +
                "%s TRIP_TICKET, " +
                "%s SOURCEID, " +
                "%s DESTINATIONID, " +
                "%s PRODUCTID, " +
                "%s SPECIESID, " +
                "%s FORMID, " +
                "%s TRUCKID, " +
                "%s LOG_COUNT, " +
                "%s LOG_LENGTH, " +
                "%s COMMENTS, " +
                "%s SPECIES_GROUPID, " +
                "%s CONDITIONID, " +
                "%s SORT_CODEID", (Object[]) vals) +
                ") ML_LOADS";
    }

    /**
     * A blank expression is true and NEVER is false, ignoring case. EMPTYLIST is true when this
     * item's lookup list has no options. Any other text becomes "SELECT COUNT(*) FROM (row)
     * ML_LOADS <joins> WHERE <expr>", which is true when the count is above zero.
     */
    public String evaluate(String str, DataSetItem item, List<DataSetItem> items) {
        Logger.log(1, TAG, "Evaluating expression: " + str);
        String expr = str.trim();
        if (expr.equals("")) {
            return Boolean.toString(true);
        }
        if (expr.equalsIgnoreCase("NEVER")) {
            return Boolean.toString(false);
        }
        String sql;
        if (expr.equalsIgnoreCase("EMPTYLIST")) {

            // If the list would be empty this method returns true, otherwise it returns false
            return (new OptionBuilder(context, formController).listOptions(item.getKey(), item.getPosition(), items).size() == 0)
                    ? Boolean.toString(true)
                    : Boolean.toString(false);
        } else {
            String dataSql = buildLoadSelect(item, items);
            String joins = buildJoins(expr);
            // Joins are worked out from the original expression, and parameters are filled in
            // separately. The joins go between the derived table and WHERE.
            sql = substituteValues(expr, item, items);
            if (!joins.isEmpty()) {
                dataSql += joins;
            }
            sql = dataSql + " WHERE " + sql;
        }
        ArrayList<ArrayList<String>> results = LimsManager.getInstance(context).query(sql);
        // No result rows counts as false. A first cell that is not an integer makes parseInt
        // throw.
        if (results.size() == 0) {

            return Boolean.toString(false);
        } else if (Integer.parseInt(results.get(0).get(0)) > 0) {

            return Boolean.toString(true);
        } else {

            return Boolean.toString(false);
        }
    }

    /**
     * Replaces each :PARAM in the expression with a quoted literal taken from the matching item,
     * matching parameter names regardless of case. Parameters with no matching item are left as
     * written.
     */
    public final String substituteValues(String sql, DataSetItem item, List<DataSetItem> items) {
        // Get the current group
        Property currentGroup = formController.findGroupByControl(item.getKey());
        String newSql = sql;
        // First check if the expression is dependent on BundleCount
        ArrayList<String> params = SqlUtil.extractParams(sql);
        // :ZZ_BUNDLE_COUNT is replaced by a bare number, not a quoted string. It is removed from
        // params so that no control is looked up for it.
        if (params.contains("ZZ_BUNDLE_COUNT")) { // if the expression refers to the bundle count
            // Remove BundleCount from the list, so we don't try to execute it as a normal dynamic parameter
            params.remove("ZZ_BUNDLE_COUNT");
            // Count the bundles entered so far
            int bundleCount = countMatches(items);
            String s = "(:%DESCRIPTOR%)".replace("%DESCRIPTOR%", "ZZ_BUNDLE_COUNT");
            // Example: with three bundles entered, ":zz_bundle_count > 2" becomes "3 > 2".
            newSql = Pattern.compile(s, Pattern.CASE_INSENSITIVE).matcher(newSql).replaceAll(Integer.toString(bundleCount));
        }
        // Deal with the remaining parameters
        // Find all matching controls that the expression is dependent on
        ArrayList<String> matches = new ArrayList<>();
        for (AttributeDefinition tC : formController.getControls()) {
            // extractParams returns names in upper case, so the control's default value is
            // upper-cased before comparing.
            if (params.contains(tC.getDefaultValue().toUpperCase())) { // if the control is relevant
                matches.add(tC.getName());
            }
        }
        // Fill in the control values
        for (DataSetItem tI : items) {
            String name = tI.getKey();
            if (matches.contains(name)) {  // if the item is relevant
                if (formController.findGroupByControl(name) == currentGroup && !tI.getPosition().equals(item.getPosition())) {
                    continue; // don't replace values in the same group, unless we are at the same position
                }
                AttributeDefinition tControl = formController.findControlByKey(name);
                String descriptor = tControl.getDefaultValue();
                if (matches.contains(name)) {  // if the control is one we are looking for
                    String s = "(:%DESCRIPTOR%)(?!\\w)".replace("%DESCRIPTOR%", descriptor);
                    // A null value is written as the text 'null', not as SQL NULL.
                    String literal = "'" + String.valueOf(tI.getValue()).replace("'", "''") + "'";
                    // quoteReplacement keeps any $ or \ in the value from being read as group
                    // references by replaceAll.
                    newSql = Pattern.compile(s, Pattern.CASE_INSENSITIVE).matcher(newSql).replaceAll(Matcher.quoteReplacement(literal));
                }
            }
        }

        return newSql;
    }

    /**
     * Counts how many times the first bundle-group control that appears in items occurs. The
     * bundle group is the first group whose getGroup() is "true", ignoring case, and 0 is returned
     * when there is none. Example: items A,B,A,B,A, with A and B in that group, give 3.
     */
    public final int countMatches(List<DataSetItem> items) {
        // Find the first group flagged as a bundle group
        Property currentGroup = null;
        for (Property tG : formController.getGroups()) {
            if (tG.getGroup().equalsIgnoreCase("true")) {
                currentGroup = tG;
                break;
            }
        }
        if (currentGroup == null) {
            return 0;
        }
        // Build a list of possible matches
        ArrayList<String> matches = new ArrayList<>();
        for (AttributeDefinition tC : formController.getControlsInGroup(currentGroup)) {
            matches.add(tC.getName());
        }
        String match = null;
        int bundleCount = 0;
        for (DataSetItem tI : items) {
            if (match == null) { // if we haven't found a match yet
                if (matches.contains(tI.getKey())) { // if the item is relevant
                    match = tI.getKey();
                } else {
                    continue; // move on to the next item
                }
            }
            if (tI.getKey().equals(match)) { // if the item is a match
                bundleCount++; // count it
            }
        }
        return bundleCount;
    }

}
