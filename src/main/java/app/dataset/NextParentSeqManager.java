package app.dataset;

import android.content.Context;

import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Note;
import app.entity.Property;
import app.formula.Utils;
import app.store2.DatabaseManager;
import app.util.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavex.urbanforestry.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the sequence values of fields whose expression uses #NEXTPARENTSEQ#,
 * one sequence per selected parent value.
 */
public class NextParentSeqManager {
    public Context context;

    // field key, map of (key, value) where key is the parent value, value is the last used sequence
    public HashMap<String, HashMap<String, String>> parentSequences;

    // map key is the field key + '_' + the selected parent value.
    public HashMap<String, String> savedSequences;

    public NextParentSeqManager(Context context, String surveyObjectId, List<Property> properties, HashMap<String, AttributeDefinition> attrDefMap) {
        this.context = context;

        ArrayList<String> keys = new ArrayList<String>(attrDefMap.keySet());
        parentSequences = loadParentSequences(keys);
        savedSequences = loadSavedSequences(surveyObjectId, properties, new ArrayList<AttributeDefinition>(attrDefMap.values()));
    }

    /**
     * Get the sequence range from the lookup values for the given attribute definition and parent value.
     *
     * @return a two element array where the first is the min and the second is the max,
     * or null when there is no parent value.
     */
    public static double[] getSequenceRange(AttributeDefinition attrDef, Attribute parentValue, LookupCache lookupCache) {
        // The max default of Integer.MAX_VALUE also means "no max" to getRangeError, which tests
        // for exactly that value.
        double[] range = new double[]{1, Integer.MAX_VALUE};

        // No parent value means no range, and callers then skip the range check or the next value.
        if (parentValue == null) return null;

        String minStr = lookupCache.getDisplayValue(attrDef, parentValue, "SEQUENCE_MIN");
        String maxStr = lookupCache.getDisplayValue(attrDef, parentValue, "SEQUENCE_MAX");

        try {
            // A value that cannot be parsed, and any value after it,
            // keeps its default min or max.
            range[0] = Double.valueOf(minStr);
            range[1] = Double.valueOf(maxStr);
        } catch (NumberFormatException e) {
            //catch ParseDouble exception or NullPointerException
            //there will be a valid range
        } catch (NullPointerException e) {
        }

        return range;
    }

    public static String getRangeError(Context context, AttributeDefinition attrDef, String value,
                                       Attribute parentValue, LookupCache lookupCache) {
        String errorMsg = "";

        if (attrDef.getDescription() != null
                && attrDef.getDescription().contains("#NEXTPARENTSEQ#")
                && value != null && !value.equals("")) {
            // Check the sequence is within its allowed ranges
            double[] range = NextParentSeqManager.getSequenceRange(attrDef, parentValue, lookupCache);

            // Without a parent value there is nothing to check against, so the value passes.
            if (range == null) return errorMsg;

            String minText = String.valueOf(range[0]);
            String maxText = String.valueOf(range[1]);

            // Integer fields show whole-number bounds in the message, e.g. 1.0 and 50.0 are shown
            // as 1 and 50.
            if (attrDef.getType().equalsIgnoreCase("Integer")) {
                minText = String.valueOf(Math.round(range[0]));
                maxText = String.valueOf(Math.round(range[1]));
            }

            // The value must be numeric text here; Double.valueOf throws on anything else.
            double numVal = Double.valueOf(value);

            // Both bounds are reported together only when a real max was found; otherwise the min
            // and the max get separate messages.
            if (range[1] != Integer.MAX_VALUE) {
                // Check for a max range.
                if (numVal < range[0] || numVal > range[1]) {
                    String errorFormat = context.getString(R.string.validation_exceed_range_2);
                    errorMsg = errorFormat.replace("{1}", minText).replace("{2}", maxText);
                }

            } else {
                // Check for a lower range.
                if (numVal < range[0]) {
                    String errorFormat = context.getString(R.string.validation_exceed_min_2);
                    errorMsg = errorFormat.replace("{1}", minText);
                }

                // Check for a upper range.
                if (numVal > range[1]) {
                    String errorFormat = context.getString(R.string.validation_exceed_max_2);
                    errorMsg = errorFormat.replace("{1}", maxText);
                }
            }
        }

        return errorMsg;
    }

    /**
     * Reads one note per field: the body holds the field key and the source holds a JSON map from
     * parent value to last used sequence. This is the format saveParentSequences writes. If two
     * notes share a body, the later one replaces the earlier.
     */
    public final HashMap<String, HashMap<String, String>> loadParentSequences(ArrayList<String> attrKeys) {
        DatabaseManager dbMgr = DatabaseManager.getInstance(this.context);

        HashMap<String, HashMap<String, String>> seqs = new HashMap<String, HashMap<String, String>>();

        List<Note> parentSeqNotes = dbMgr.getDefaultValues("#NEXTPARENTSEQ#", attrKeys);
        for (Note note : parentSeqNotes) {
            Gson conv = new Gson();
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> value = conv.fromJson(note.getSource(), type);

            seqs.put(note.getBody(), value);
        }

        return seqs;
    }

    /**
     * Load all of the last saved sequence values.
     */
    public final HashMap<String, String> loadSavedSequences(String surveyObjectId, List<Property> properties, ArrayList<AttributeDefinition> attrDefs) {
        DatabaseManager dbMgr = DatabaseManager.getInstance(this.context);

        HashMap<String, String> seqs = new HashMap<>();

        // check if there are attributes that have 'NEXTPARENTSEQ' and get their values.
        for (Property property : properties) {
            // Group properties hold no items to scan.
            if (property.getGroup().equalsIgnoreCase("true")) continue;

            DataSet dataSet = dbMgr.getDataSetByRef(surveyObjectId);

            // The data set is looked up by the same ref on every pass, so a missing data set ends
            // the scan with whatever has been collected so far.
            if (dataSet == null) {
                return seqs;
            }

            List<DataSetItem> items = dbMgr.getDataSetItemsByParent(dataSet.getId(), property.getTitle());

            for (DataSetItem item : items) {
                for (AttributeDefinition attrDef : attrDefs) {
                    if (attrDef.getType().equals("Hidden")) continue;

                    // Get filtering details required to decide whether this field relies on the sequence manager.
                    String key = attrDef.getName();
                    if (!key.equals(item.getKey())) continue;

                    String type = attrDef.getType();
                    String desc = attrDef.getDescription();

                    // Ignore any items that have no values
                    String value = item.getValue();
                    if ((value == null || value.equals(""))) continue;

                    // Ignore any items that have field definitions that are irrelevant for the sequence manager.
                    if (!(type.equalsIgnoreCase("Integer") || type.equalsIgnoreCase("Decimal"))) continue;
                    if (desc == null || !desc.contains("#NEXTPARENTSEQ#")) continue;

                    // Then get the value of the parent.
                    DataSetItem parent = DataSetManager.findParentValue(item, attrDefs, items);
                    if (parent == null || parent.getValue() == null || parent.getValue().equals("")) continue;

                    seqs.put(attrDef.getName() + "_" + parent.getValue(), value);
                }
            }
        }

        return seqs;
    }

    /**
     * Get the next value in the sequence for the parent.
     *
     * @return the next value, or null when there is no parent value.
     */
    public String nextSequenceValue(AttributeDefinition attrDef, Attribute parentValue, LookupCache lookupCache) {
        double[] range = NextParentSeqManager.getSequenceRange(attrDef, parentValue, lookupCache);
        if (range == null) return null;

        // range[0] is the fallback whenever no stored value can be read.
        double value = range[0];

        String key = attrDef.getName() + "_" + parentValue.getName();

        try {
            // Check if there is a saved value
            if (savedSequences.get(key) != null) {
                value = Double.parseDouble(savedSequences.get(key));

            } else {
                //there is no saved sequence value, try parent sequence value
                HashMap<String, String> values = parentSequences.get(attrDef.getName());
                if (values != null) {
                    String seqStr = values.get(parentValue.getName());
                    // When this parent has no entry, seqStr is null and parseDouble throws. The
                    // catch below then leaves value at range[0].
                    value = Double.parseDouble(seqStr);
                    // Increment the value of the current parent value by one.
                    value = value + 1;
                }
            }

        } catch (NumberFormatException | NullPointerException e) {
            // The sequence range will be used
            Logger.log(1, "NextParentSeqManager", "Error parsing Next Parent Sequence value");
        }

        // Wraps around once the range is used up. For example, with a range of 1 to 10 and a last
        // value of 10, 11 is out of range, so the value becomes 1.
        if (value < range[0] || value > range[1]) {
            // The value has gone out of the range, so start again from the beginning of the range.
            value = range[0];
        }

        // String.valueOf gives a decimal form such as "5.0", which replaces the marker in the
        // field's expression.
        String valStr = String.valueOf(value);

        String expression = attrDef.getDescription().replace("#NEXTPARENTSEQ#", valStr);

        try {
            double result = Utils.evaluateExpression(expression);
            valStr = String.valueOf(result);
        } catch (Exception e) {
            Logger.log(1, "NextParentSeqManager", "Error calculating expression '" + expression + "' - " + e.getMessage());
        }

        return valStr;
    }

    /**
     * Writes one note per field key, using the same shape loadParentSequences reads. The timestamp
     * carries the marker that loadParentSequences passes when it queries.
     */
    public void saveParentSequences() {
        DatabaseManager dbMgr = DatabaseManager.getInstance(context);
        ArrayList<Note> noteList = new ArrayList<>();

        for (Map.Entry<String, HashMap<String, String>> entry : this.parentSequences.entrySet()) {
            // Save the map of keyed parent values to json
            Gson conv = new Gson();
            String json = conv.toJson(entry.getValue());

            Note note = new Note();
            note.setTimestamp("#NEXTPARENTSEQ#");
            note.setBody(entry.getKey());   // save the field key.
            note.setSource(json);

            noteList.add(note);
        }

        dbMgr.saveDefaultValues(noteList);
    }

    /**
     * Records the next possible next sequence value for the given parent.
     */
    public void updateSavedSequence(AttributeDefinition attrDef, String nextVal, String parentKey) {
        if (parentKey == null || parentKey.equals("")) return;

        String key = attrDef.getName() + "_" + parentKey;
        // Skips the update when the value already equals the one loaded for this field and parent.
        if (this.savedSequences.containsKey(key)
                && this.savedSequences.get(key).equals(nextVal)) return;

        // Look for the mapping of key'ed parent values to the last used sequence for this attribute definition
        HashMap<String, String> values = this.parentSequences.get(attrDef.getName());

        if (values == null) values = new HashMap<String, String>();

        if (nextVal != null && !nextVal.equals("")) {
            values.put(parentKey, nextVal);

        } else {
            values.remove(parentKey);
        }

        if (values.size() > 0) {
            // Save these values to an attribute that can be persisted between uses.
            this.parentSequences.put(attrDef.getName(), values);

        } else {
            // Clean up a cached entry that is no longer needed.
            this.parentSequences.remove(attrDef.getName());
        }
    }
}
