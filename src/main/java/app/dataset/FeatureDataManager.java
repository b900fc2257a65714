/*
 * Tracks the unsaved state of one stored data set: attachment records matched by category, and map
 * features linked by global id. The constructor loads the stored data set into both the saved and
 * working copies of each. Edits then change only the working copies. discardUnsavedRecords and
 * syncPendingEdits reconcile the working copies with the saved ones, deleting orphaned attachment
 * files or deleting orphaned features through FeatureLayerManager.
 */
package app.dataset;

import android.content.Context;

import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Property;
import app.formula.Utils;
import app.core2.FileUtils;
import app.store2.DatabaseManager;

import com.esri.arcgisruntime.data.ArcGISFeature;
import com.welvavex.urbanforestry.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FeatureDataManager {

    public Context context;
    public FormController tableSchema;
    public String layerKey = null;
    /**
     * Stays -1 when no stored data set matches the layer code, until setLayerInfo sets it.
     */
    public long featureId = -1;
    /**
     * Working list of attachment records; savedRecords holds the stored state it is compared with
     * when removing or discarding. Both lists are matched by category, the key also passed to
     * FileUtils.deleteFile.
     */
    public ArrayList<Inspection> newRecords = new ArrayList<>();
    public ArrayList<Inspection> savedRecords = new ArrayList<>();
    /**
     * Both maps go from a feature global id to the map control it belongs to; pendingEdits is the
     * working set and committedEdits the last saved set.
     */
    public HashMap<String, AttributeDefinition> pendingEdits = new HashMap<>();
    public HashMap<String, AttributeDefinition> committedEdits = new HashMap<>();
    public HashMap<String, List<DataSetItem>> uniqueValueCache = new HashMap<>();

    public FeatureLayerManager featureService;
    public DatabaseManager dataStore;

    public FeatureDataManager(Context context, FormController tableSchema, String featureLayerCode) {
        this.context = context;
        this.layerKey = featureLayerCode;
        this.tableSchema = tableSchema;
        dataStore = DatabaseManager.getInstance(context);

        DataSet feature = dataStore.getDataSetByRef(featureLayerCode);

        if (feature != null) {
            featureId = feature.getId();

            loadFromRecord(feature);
        }
    }

    public static FeatureLayerManager getFeatureService(FeatureDataManager manager) {
        return manager.featureService;
    }

    public void addNewRecords(ArrayList<Inspection> records) {
        newRecords.addAll(records);
    }

    public void addPendingEdit(String globalId, AttributeDefinition attribute) {
        // Null or empty ids are ignored, and the first control recorded for an id is kept.
        if (globalId != null && !globalId.isEmpty()) {
            if (!pendingEdits.containsKey(globalId)) {
                pendingEdits.put(globalId, attribute);
            }
        }
    }

    public final void refreshFeatureValues(long featureId) {
        List<DataSetItem> uniqueColumns = dataStore.getDataSetItems(featureId);
        // Passing true replaces committedEdits as well as pendingEdits, so the loaded state
        // becomes the saved baseline.
        rebuildSpatialIndex(uniqueColumns, true);
    }

    public final void loadUniqueValues(String columnName, long featureId) {
        List<DataSetItem> items = dataStore.getUserItemsByKey(columnName, featureId);
        uniqueValueCache.put(columnName, items);
    }

    public String checkUniqueValue(AttributeDefinition control, String currentValue, long featureId) {
        // Only controls whose extra info is "true" are checked; every other control passes with an
        // empty message.
        if (!control.getExtraInfo().equalsIgnoreCase("true")) {
            return "";
        }

        // The column's values are loaded on first use and reused until loadUniqueValues is called
        // again.
        if (!uniqueValueCache.containsKey(control.getName())) {
            loadUniqueValues(control.getName(), featureId);
        }

        boolean isNew = true;
        for (DataSetItem item : uniqueValueCache.get(control.getName())) {
            // Comparison ignores case, so "AB12" counts as a duplicate of a stored "ab12".
            if (item.getValue().equalsIgnoreCase(currentValue)) {
                isNew = false;
                break;
            }
        }

        if (!isNew) {
            // The message's {0} placeholder is replaced with the duplicate value; an empty return
            // means the value is accepted.
            return context.getString(R.string.msg_unique_value_2).replace("{0}", currentValue);
        }

        return "";
    }

    public Inspection createRecord(String key) {
        DateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        // The part after the last slash becomes the type: "media/tree1.jpg" gives "tree1.jpg". A
        // key without a slash is used whole, because lastIndexOf returns -1.
        String fileName = key.substring(key.lastIndexOf("/") + 1);

        String template = Utils.generateGuid("");

        Inspection record = new Inspection();
        record.setTitle(template);
        record.setCategory(key);
        record.setType(fileName);
        record.setComments("");
        record.setCompleted(Boolean.FALSE);
        record.setUserId(-1L);
        try {
            // Formatting and parsing back drops any time detail finer than the app's datetime
            // format; if parsing fails, the date is left null.
            Date currentDate = dateFormatter.parse(dateFormatter.format(new Date()));
            record.setInspectionDate(currentDate);
        } catch (ParseException e) {
            record.setInspectionDate(null);
            e.printStackTrace();
        }

        newRecords.add(record);
        return record;
    }

    /**
     * Both lists are cleared before copying, so records must not be either of these lists, or it
     * would be emptied first; discardUnsavedRecords passes a copy.
     */
    public final void setRecords(ArrayList<Inspection> records) {
        savedRecords.clear();
        newRecords.clear();

        for (Inspection r : records) {
            savedRecords.add(r);
            newRecords.add(r);
        }
    }

    public final void loadFromRecord(DataSet feature) {
        List<Inspection> records = dataStore.getAttachments(feature.getId());
        setRecords((ArrayList<Inspection>) records);

        refreshFeatureValues(feature.getId());
    }

    public Inspection findNewRecordById(String recordId) {
        if (recordId != null && !recordId.equals("")) {
            for (Inspection record : newRecords) {
                if (record.getTitle().equals(recordId)) {
                    return record;
                }
            }
        }

        return null;
    }

    public Inspection findRecordByKey(String recordKey) {
        if (recordKey != null && !recordKey.equals("")) {
            for (Inspection record : newRecords) {
                if (record.getCategory().equals(recordKey)) {
                    return record;
                }
            }
        }

        return null;
    }

    public ArrayList<Inspection> getNewRecords() {
        return newRecords;
    }

    public String getLayerKey() {
        return layerKey;
    }

    public long getFeatureId() {
        return featureId;
    }

    /**
     * Only the committed flag replaces committedEdits; pendingEdits is always replaced by the
     * given entries.
     */
    public final void applyPendingEdits(HashMap<String, AttributeDefinition> edits, boolean isCommittedEdits) {
        if (isCommittedEdits) {
            committedEdits.clear();
            committedEdits.putAll(edits);
        }

        pendingEdits.clear();
        pendingEdits.putAll(edits);
    }

    public void refreshUniqueValues(List<DataSetItem> uniqueColumns) {
        rebuildSpatialIndex(uniqueColumns, false);
    }

    /**
     * Each SPATIAL_GLOBALID control is paired with the first MapControl of its group. Every stored
     * item keyed by one of those control names then contributes its value as a global id mapped to
     * that map control. The result replaces pendingEdits, and committedEdits too when
     * reloadSpatialReference is true.
     */
    public final void rebuildSpatialIndex(List<DataSetItem> uniqueColumns, boolean reloadSpatialReference) {
        HashMap<String, AttributeDefinition> edits = new HashMap<>();
        HashMap<String, AttributeDefinition> layerControls = new HashMap<>();

        List<AttributeDefinition> guidControls = tableSchema.getControlsByName("SPATIAL_GLOBALID");

        // map each global id control to the first map control of its group
        for (AttributeDefinition control : guidControls) {
            Property layerGroup = tableSchema.findGroupByControl(control.getName());
            ArrayList<AttributeDefinition> sControlList = tableSchema.getControlsByTypeAndValue("MapControl", null, layerGroup);

            // Groups with no map control are left out, so their global ids never enter the edit
            // maps.
            if (sControlList.size() > 0) {
                if (!layerControls.containsKey(control.getName())) {
                    layerControls.put(control.getName(), sControlList.get(0));
                }
            }
        }

        ArrayList<String> controlNames = new ArrayList<>(layerControls.keySet());

        for (DataSetItem c : uniqueColumns) {
            if (!controlNames.contains(c.getKey())) {
                continue;
            }

            String globalId = c.getValue();

            // Blank values are skipped; if two items carry the same global id, the later item's
            // control replaces the earlier one.
            if (globalId != null && !globalId.isEmpty()) {
                edits.put(globalId, layerControls.get(c.getKey()));
            }
        }

        applyPendingEdits(edits, reloadSpatialReference);
    }

    public Inspection removeNewRecord(String recordKey) {
        if (recordKey != null && !recordKey.equals("")) {
            for (Inspection iter : newRecords) {
                if (iter.getCategory().equals(recordKey)) {
                    // The method returns right after this removal, so the for-each loop never
                    // continues over the changed list.
                    newRecords.remove(iter);

                    boolean found = false;

                    for (Inspection record : savedRecords) {
                        if (record.getCategory().equals(recordKey)) {
                            found = true;
                            break;
                        }
                    }

                    // The attachment file is deleted only when the record was never saved; a saved
                    // record's file is kept.
                    if (!found) {
                        FileUtils.deleteFile(context, iter.getCategory());
                    }

                    return iter;
                }
            }
        }

        return null;
    }

    /**
     * An id that was pending but not committed also has its feature deleted on the service via
     * pushEdit; a committed id is only dropped from the working map.
     */
    public void removePendingEdit(String globalId) {
        if (globalId != null && !globalId.isEmpty()) {
            if (pendingEdits.containsKey(globalId)) {
                AttributeDefinition control = pendingEdits.get(globalId);
                pendingEdits.remove(globalId);

                if (!committedEdits.containsKey(globalId)) {
                    pushEdit(globalId, control);
                }
            }
        }
    }

    /**
     * True keeps the working list and deletes files of saved records missing from it; false
     * restores the saved list and deletes files of new records missing from it. A record with a
     * null category neither matches nor has a file deleted.
     */
    public void discardUnsavedRecords(boolean removeOldRecords) {
        ArrayList<Inspection> keepingRecords;
        ArrayList<Inspection> oldRecords;

        if (removeOldRecords) {
            keepingRecords = new ArrayList<>(newRecords);
            oldRecords = new ArrayList<>(savedRecords);
        } else {
            keepingRecords = new ArrayList<>(savedRecords);
            oldRecords = new ArrayList<>(newRecords);
        }

        for (Inspection oldRecord : oldRecords) {
            boolean found = false;

            for (Inspection rec : keepingRecords) {
                if (rec.getCategory() != null) {
                    if (rec.getCategory().equals(oldRecord.getCategory())) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                if (oldRecord.getCategory() != null) {
                    FileUtils.deleteFile(context, oldRecord.getCategory());
                }
            }
        }

        setRecords(keepingRecords);
    }

    /**
     * Finds the feature with this global id on the layer for the control's geometry type, deletes
     * it, and then passes it to applyEdit with code 2 once the delete callback fires. The feature
     * service is fetched on first use and reused afterwards.
     */
    public final void pushEdit(String globalId, AttributeDefinition control) {
        if (featureService == null) {
            featureService = FeatureLayerManager.getInstance(context, tableSchema.getSurvey());
        }

        Utils.GeometryType2 gType = Utils.getGeometryType(control);

        // Controls without a recognised geometry type are skipped and nothing is sent.
        if (gType == null) {
            return;
        }

        featureService.findFeatureByGlobalId(globalId, gType, new FeatureLayerManager.SearchCallback() {
            @Override
            public void onFound(ArcGISFeature feature, String globalId) {
                FeatureLayerManager service = getFeatureService(FeatureDataManager.this);

                service.deleteFeature(feature, new FeatureLayerManager.DeleteCallback() {
                    @Override
                    public void onDeleted(ArcGISFeature feature, String globalId) {
                        getFeatureService(FeatureDataManager.this).applyEdit(feature, 2, null);
                    }
                });
            }

            @Override
            public void onSearchError(String error) {
            }
        });
    }

    public final void pushEdits(HashMap<String, AttributeDefinition> edits) {
        for (String ref : edits.keySet()) {
            AttributeDefinition control = edits.get(ref);

            pushEdit(ref, control);
        }
    }

    /**
     * With insert true, committed ids no longer pending are deleted and pending becomes the
     * committed state; with false, pending ids not committed are deleted and pending resets to
     * committed. Example: with committed {A} and pending {A,B}, true deletes nothing and commits
     * {A,B}, while false deletes B and leaves {A}.
     */
    public void syncPendingEdits(boolean insert) {
        HashMap<String, AttributeDefinition> rGUIDs = new HashMap<>();
        HashMap<String, AttributeDefinition> currentGUID;
        HashMap<String, AttributeDefinition> oldGUID;

        if (insert) {
            currentGUID = new HashMap<>(pendingEdits);
            oldGUID = new HashMap<>(committedEdits);
        } else {
            currentGUID = new HashMap<>(committedEdits);
            oldGUID = new HashMap<>(pendingEdits);
        }

        for (String gKey : oldGUID.keySet()) {
            boolean found = false;

            for (String gChange : currentGUID.keySet()) {
                if (gChange.equals(gKey)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                rGUIDs.put(gKey, oldGUID.get(gKey));
            }
        }

        pushEdits(rGUIDs);

        applyPendingEdits(currentGUID, true);
    }

    public void setLayerInfo(String layerKey, long featureId) {
        this.layerKey = layerKey;
        this.featureId = featureId;
    }
}
