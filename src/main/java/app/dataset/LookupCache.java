package app.dataset;

import android.content.Context;

import app.entity.AttributeDefinition;
import app.entity.Attribute;
import app.entity.DataSetItem;
import app.entity.Picklist;
import app.formula.Utils;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The LookupCache class stores various kinds of lookup values locally.
 */
@SuppressWarnings("WeakerAccess")
public class LookupCache {

    /**
     * The maps below are keyed by table or dataset id. Ids that are null, empty or "0" are treated
     * as absent throughout.
     */
    public DatabaseManager database;
    public HashMap<String, Picklist> tables = new HashMap<>();
    public HashMap<String, ArrayList<Attribute>> rowLists = new HashMap<>();
    /**
     * Dataset column name to the item key that carries that column.
     */
    public HashMap<String, HashMap<String, String>> datasetHeaders = new HashMap<>();
    /**
     * Dataset position to the raw items of that row.
     */
    public HashMap<String, HashMap<Integer, List<DataSetItem>>> valueGroups = new HashMap<>();
    /**
     * Dataset position to column name to value. Each row here has a non-empty ID_VALUE.
     */
    public HashMap<String, HashMap<Integer, Map<String, String>>> rowMaps = new HashMap<>();
    /**
     * Dataset position to how many usages applyUsage has recorded for that row.
     */
    public HashMap<String, HashMap<Integer, Integer>> usageCounts = new HashMap<>();

    /**
     * Creates a new instance of a LookupCache.
     *
     * @param context A reference to the current context
     */
    public LookupCache(Context context) {
        database = DatabaseManager.getInstance(context);
    }

    /**
     * Sorts the specified list of rows.
     *
     * @param list An ArrayList of Attributes
     */
    public void sortRows(ArrayList<Attribute> list) {
        Collections.sort(list, new Comparator<Attribute>() {
            @Override
            public int compare(Attribute lhs, Attribute rhs) {
                Integer pos1 = Integer.valueOf(lhs.getFormat());
                Integer pos2 = Integer.valueOf(rhs.getFormat());
                return pos1.compareTo(pos2);
            }
        });
    }

    /**
     * Updates the USED flags and usage counts of the dataset rows matching the given values.
     *
     * @return false if the row of oldValue was already used without a recorded usage, true otherwise
     */
    public boolean applyUsage(AttributeDefinition definition, String newValue, String oldValue) {
        String datasetId = definition.getStyleClass();
        if (datasetId == null || datasetId.equals("") || datasetId.equals("0")) return true;
        if (!loadDataset(datasetId)) return true;

        HashMap<String, String> headers = datasetHeaders.get(datasetId);
        String usedId = headers.get("USED");
        if (usedId == null) return true;

        HashMap<Integer, List<DataSetItem>> groups = valueGroups.get(datasetId);
        HashMap<Integer, Integer> counts = usageCounts.get(datasetId);
        boolean isConsistent = true;

        // Number of values to look for:
        int toMatch = 1;
        if (newValue != null && oldValue != null) {
            toMatch = 2;
        }
        HashMap<Integer, Map<String, String>> rows = rowMaps.get(datasetId);
        for(int pos: rows.keySet()) {
            Map<String, String> row = rows.get(pos);
            String idValue = row.get("ID_VALUE");
            // A row matching oldValue is set to "True" and one matching newValue to "False" once
            // its last counted usage is released. If both values are equal, the oldValue rule wins.
            if (idValue.equals(newValue) || idValue.equals(oldValue)) {
                boolean oldAssignment = idValue.equals(oldValue);
                String desiredUsed = "False";
                if (oldAssignment)
                    desiredUsed = "True";
                List<DataSetItem> groupItems = groups.get(pos);
                for(DataSetItem item: groupItems) {
                    if (item.getKey().equals(usedId)) {
                        String used = "False";
                        if (item.getValue() != null)
                            used = item.getValue();
                        // Only a row matched by oldValue can take this branch: its flag already
                        // reads true but no usage was ever counted for it, so nothing is changed
                        // and the call reports false.
                        if (idValue.equals(oldValue) && desiredUsed.equals("True") && used.equalsIgnoreCase(Boolean.toString(true)) && !counts.containsKey(pos)) {
                            isConsistent = false;
                        } else {
                            // Whenever the stored flag differs from the target one, an existing
                            // count is lowered by one, with the entry removed at 1. With no count
                            // present, a count of 1 is created. For example, an unused row
                            // assigned as oldValue gets count 1 and "True", and a second such call
                            // raises it to 2.
                            if (!desiredUsed.equalsIgnoreCase(used)) {
                                if (counts.containsKey(pos)) {
                                    int count = counts.get(pos);
                                    if (count == 1) counts.remove(pos);
                                    else {
                                        counts.put(pos, count - 1);
                                        desiredUsed = "True";
                                    }
                                } else {
                                    counts.put(pos, 1);
                                }
                            }
                            else if(desiredUsed.equalsIgnoreCase(Boolean.toString(true))){
                                int count = counts.get(pos);
                                counts.put(pos, count+1);
                            }
                            // The flag is written to both the raw item and the row map so that
                            // getFilteredRows and isValueUsed, which read the row map, see the
                            // same state.
                            item.setValue(desiredUsed);
                            row.put("USED", desiredUsed);
                        }
                        break;
                    }
                }
                if (--toMatch == 0) break;
            }
        }
        return isConsistent;
    }

    /**
     * Loads a domain table (dataset of attribute options)
     *
     * @param tableId The domain to load
     * @return true in case of success, false otherwise
     */
    public final boolean loadTable(String tableId) {

        if (tableId == null || tableId.equals("") || tableId.equals("0"))
            return false;

        // Presence in tables marks a table as loaded, so the database is queried once per table
        // id.
        if (tables.containsKey(tableId)) return true;

        // Load the table definition
        Picklist table = database.getDomain(tableId);
        if (table == null) return false;
        tables.put(tableId, table);

        // Retrieve the tables rows
        List<Attribute> data = database.getDomainValues(tableId, true);
        // The rows are copied into a new list owned by this cache.
        rowLists.put(tableId, new ArrayList<>(data));

        return true;
    }

    /**
     * Initiates the loading of a data set
     *
     * @param datasetId The table to load
     * @return true in case of success, false otherwise
     */
    public final boolean loadDataset(String datasetId) {

        if (datasetId == null || datasetId.equals("0") || datasetId.equals(""))
            return false;
        // Presence in rowMaps marks a dataset as fully loaded, so usage counts survive later
        // calls. If buildValueMaps fails, the headers, counts and groups stored below are replaced
        // on the next call, and getDatasetIds still lists the id.
        if (rowMaps.containsKey(datasetId)) return true;

        // Load headers:
        HashMap<String, String> headers = database.getLookupProperties(datasetId);
        if (headers == null) return false;
        datasetHeaders.put(datasetId, headers);

        // Set up usage counts:
        usageCounts.put(datasetId, new HashMap<Integer, Integer>());

        // Load raw data:
        String listId = headers.get("DATASET_ID_DB");
        if (listId == null) return false;
        List<DataSetItem> data = database.getDataSetItems(Long.valueOf(listId));
        HashMap<Integer, List<DataSetItem>> groups = new HashMap<>();
        // Groups the flat item list by position: each position is one logical row, and each item
        // is one cell keyed by its column key.
        for(DataSetItem item: data) {
            if (!groups.containsKey(item.getPosition()))
                groups.put(item.getPosition(), new ArrayList<DataSetItem>());
            groups.get(item.getPosition()).add(item);
        }
        valueGroups.put(datasetId, groups);

        // Store data in a hash map
        return buildValueMaps(datasetId);
    }

    /**
     * Translates raw data into data value maps:
     * @param datasetKey Identifier of the dataset
     * @return true in case of success, false otherwise
     */
    public final boolean buildValueMaps(String datasetKey) {

        HashMap<String, String> headers = datasetHeaders.get(datasetKey);

        if (headers == null || !headers.containsKey("ID_VALUE") || !headers.containsKey("DATASET_ID_DB"))
            return false;

        String primaryDimension = headers.get("ID_VALUE");
        if (primaryDimension == null) return false;

        if (rowMaps.get(datasetKey) == null) {
            rowMaps.put(datasetKey, new HashMap<Integer, Map<String, String>>());
        }
        HashMap<Integer, Map<String, String>> rows = rowMaps.get(datasetKey);
        HashMap<Integer, List<DataSetItem>> groups = valueGroups.get(datasetKey);
        for(int pos: groups.keySet()){

            List<DataSetItem> list = groups.get(pos);

            // Retrieve the row content:
            String key = null;
            HashMap<String, String> row = new HashMap<>();
            for(DataSetItem item: list){

                // Headers map a column name to an item key. Each item is stored under the first
                // column name whose key it carries.
                for(Map.Entry<String, String> entry: headers.entrySet()) {

                    if (entry.getValue().equals(item.getKey())) {
                        row.put(entry.getKey(), item.getValue());
                        if (entry.getKey().equals("ID_VALUE")) {
                            key = item.getValue();
                        }
                        break;
                    }
                }
            }

            // Add the completed record to the mapping:
            if (key == null || key.equals("")) continue;
            rows.put(pos, row);
        }
        rowMaps.put(datasetKey, rows);
        return true;
    }

    /**
     * Retrieves the display value of the specified attribute
     *
     * @param definition The attribute definition
     * @param attribute The attribute value
     * @param format The format of the requested value
     * @return The value, null in case of errors
     */
    public String getDisplayValue(AttributeDefinition definition, Attribute attribute, String format){

        // A dataset id takes precedence over a table id. The attribute name is used as the option
        // id list.
        if(definition.getStyleClass() != null && !definition.getStyleClass().equals("") && !definition.getStyleClass().equals("0") ){

            return lookupDisplayValues(definition.getStyleClass(), attribute.getName(), format);

        }
        else if(definition.getIconName() != null && !definition.getIconName().equals("") && !definition.getIconName().equals("0")) {

            return getRowValue(definition.getIconName(), attribute, format);

        }

        return null;
    }

    /**
     * Retrieves the IDs of all datasets loaded so far
     *
     * @return A list of dataset IDs
     */
    public ArrayList<String> getDatasetIds(){

        return new ArrayList<>(datasetHeaders.keySet());
    }

    /**
     * Retrieves a list of all used values in a dataset
     * @param datasetId Id of the dataset
     * @return A list of values that are marked as 'used'
     */
    public ArrayList<DataSetItem> getUsedValues(String datasetId) {

        ArrayList<DataSetItem> result = new ArrayList<>();

        HashMap<String, String> headers = datasetHeaders.get(datasetId);
        String usedId = headers.get("USED");

        // Abort if a USED column is missing
        if (usedId == null) return result;

        HashMap<Integer, List<DataSetItem>> groups = valueGroups.get(datasetId);
        HashMap<Integer, Integer> counts = usageCounts.get(datasetId);
        // Precondition: the dataset must already be loaded, or the headers lookup above returns
        // null. Only rows that applyUsage has given a count are reported, with one USED item each.
        ArrayList<Integer> fullCountOfUsages = new ArrayList<>(counts.keySet());
        // Iterate over used usageCounts and extract the 'USED' column value
        for(int index: fullCountOfUsages) {

            List<DataSetItem> value = groups.get(index);

            for(DataSetItem item: value) {

                if (item.getKey().equals(usedId)) {
                    result.add(item);
                    break;
                }
            }


        }
        return  result;
    }

    /**
     * Retrieves the specified table from the domain
     */
    public Picklist getTable(String tableId) {

        if (tableId == null || tableId.equals("") || tableId.equals("0"))
            return null;

        // Returns null when the table cannot be loaded.
        if(!tables.containsKey(tableId)) loadTable(tableId);
        return tables.get(tableId);
    }

    /**
     * Uses a lookup to retrieve the display value for an option
     *
     * @param datasetId The ID of the dataset that contains the entry
     * @param optionIds The ID of the option
     * @return The display value
     */
    public final String lookupDisplayValues(String datasetId, String optionIds, String format) {

        if (datasetId == null || datasetId.equals("") || datasetId.equals("0") || optionIds == null || optionIds.equals("")) return null;
        // The format is upper-cased to form the column name, with DISPLAY_VALUE as the default.
        String columnId = (format == null || format.equals("")? "DISPLAY_VALUE": format.toUpperCase());

        // Load the head row:
        if (!loadDataset(datasetId)) return null;
        if (datasetHeaders.get(datasetId).get(columnId) == null) return null;

        // Process the entries in the IDs list:
        List<String> ids = new ArrayList<>();
        // split does not trim, so spaces around commas become part of the ids.
        if(optionIds.contains(",")) ids = new ArrayList<>(Arrays.asList(optionIds.split(",")));
        else ids.add(optionIds);
        String value = null;
        HashMap<Integer, Map<String, String>> rows = rowMaps.get(datasetId);
        for(Map<String, String> row: rows.values()){

            String key = row.get("ID_VALUE");
            // Results follow the iteration order of the row map, not the order of the ids. Ids
            // with no matching row are dropped, and null comes back if none match.
            if(!ids.contains(key)) continue;
            if(value == null) value = row.get(columnId); else value = value + "," + row.get(columnId);
            // remove drops only the first occurrence, so a duplicated id keeps the list non-empty
            // and the scan runs through every row.
            ids.remove(key);
            // Return if all IDs have been resolved:
            if(ids.size() == 0) break;
        }
        return value;
    }

    /**
     * Lists the dataset rows that are not marked as used, sorted.
     */
    public ArrayList<Attribute> getUnusedRows(String datasetKey) {
        return getFilteredRows(datasetKey, null, null);
    }

    /**
     * Retrieves the row with the specified ID_VALUE from a dataset.
     *
     * @param datasetKey Unique identifier of the dataset
     * @param idValue The ID_VALUE to search for
     * @return A list containing the matching row, if any.
     */
    public final ArrayList<Attribute> getRowById(String datasetKey, String idValue) {
        
        ArrayList<Attribute> list = new ArrayList<>();
        if(datasetKey == null || datasetKey.equals("") || datasetKey.equals("0")){
            return list;
        }
        if(!loadDataset(datasetKey)) return list;
        HashMap<Integer, Map<String, String>> rows = rowMaps.get(datasetKey);
        for(int position: rows.keySet()){

            Map<String, String> row = rows.get(position);
            String row_id = row.get("ID_VALUE");

            // Skip all row not equal to the ID
            if(!row_id.equals(idValue)) continue;

            // Generate a new attribute object that represents the current domain table row:
            Attribute attribute = new Attribute();
            attribute.setName(idValue);
            attribute.setTitle(row.get("DISPLAY_VALUE"));
            attribute.setFormat(Integer.toString(position));
            list.add(attribute);
            break;
        }
        return list;
    }

    /**
     * Retrieves all rows from a table that have the specified parent ID,
     * or all rows not marked as used if no parent ID is given
     * @param datasetKey Id of the provided table
     * @param columnName Name of the parent ID column
     * @param parentId Parent ID
     * @return List of attributes with the specified parent ID
     */
    public final ArrayList<Attribute> getFilteredRows(String datasetKey, String columnName,String parentId){

        ArrayList<Attribute> list = new ArrayList<>();
        if(datasetKey == null || datasetKey.equals("") || datasetKey.equals("0")){
            return list;
        }
        if(!loadDataset(datasetKey)) return list;
        HashMap<Integer, Map<String, String>> rows = rowMaps.get(datasetKey);

        if (parentId != null && !parentId.equals("")) {
            // Choose a target column:
            if (columnName == null || columnName.equals("")) {
                columnName = "PARENT_ID_VALUE";
            }
            // Ensure that the column exists:
            if (datasetHeaders.get(datasetKey).get(columnName) == null) return list;

            // Filter all rows that match the condition
            String[] parents;
            if(parentId.contains(",")) parents = parentId.split(",");
            else parents = new String[]{parentId};

            for(int index: rows.keySet()){

                Map<String, String> row = rows.get(index);
                String key = row.get(columnName);

                for(String parent: parents) {
                    // Both sides are wrapped in commas so that a comma-separated key matches only
                    // whole entries. For key "3,7,12", parent "7" matches but parent "1" does not
                    // match "12".
                    String pattern = (","+key+",");
                    String searchPattern = ","+parent+",";

                    if(pattern.contains(searchPattern)){
                        // Generate a new attribute object that represents the current domain table row:
                        Attribute attribute = new Attribute();
                        attribute.setName(row.get("ID_VALUE"));
                        String title = row.get("DISPLAY_VALUE");
                        attribute.setTitle(title);
                        // This branch stores position + 1 as the format while the other branch and
                        // getRowById store the position itself. Within one list both give the same
                        // sortRows order.
                        attribute.setFormat(Integer.toString(index + 1));
                        if (title != null) {
                            list.add(attribute);
                        }
                        break;
                    }
                }
            }

            sortRows(list);

            return list;
        }

        // Without a parent ID, list all rows that are not marked as used:
        for(int index: rows.keySet()){

            Map<String, String> row = rows.get(index);

            String used = row.get("USED");
            // USED is compared ignoring case, and rows without a USED value are always listed.
            if (used != null && used.equalsIgnoreCase("true"))
                continue;

            Attribute attribute = new Attribute();
            attribute.setName(row.get("ID_VALUE"));
            String title = row.get("DISPLAY_VALUE");
            attribute.setTitle(title);
            attribute.setFormat(Integer.toString(index));
            if (title != null) {
                list.add(attribute);
            }
        }

        sortRows(list);

        return list;
    }
    
    /**
     * Retrieves a specific value from an attribute
     *
     * @param tableId Unique identifier of the dataset table
     * @param attribute Attribute containing the content
     * @param format Defines the value to be extracted
     * @return String representation of the requested value
     */
    public final String getRowValue(String tableId, Attribute attribute, String format){

        // The attribute must not be null, as its name is read here.
        if(tableId == null || tableId.equals("") || tableId.equals("0") || attribute.getName() == null || attribute.getName().equals("")) return null;

        // Return the row title
        if(format == null || format.equals("") || format.equalsIgnoreCase("DISPLAY_VALUE")) return attribute.getTitle();

        // Return the unique value, if requested
        if (format.equalsIgnoreCase("ID_VALUE")) return attribute.getName();

        if (format.equalsIgnoreCase("DESCRIPTOR")) return attribute.getDescription();
        
        // Load the row table:
        if(!loadTable(tableId)) return null;
        Picklist table = tables.get(tableId);

        // Retrieve the index of the option that needs to be extracted
        int index = table.indexOfOption(format);
        if(index == -1) return null;

        // Extract the data that matches the option being requested
        if(!rowLists.get(tableId).contains(attribute)) return null;
        return attribute.getValueAt(index);
    }

    /**
     * Retrieves the display value of the specified attribute
     * @param definition The attribute definition
     * @param value The attribute value
     * @return The String representation of the non-primary value, null in case of errors
     */
    public String getDisplayText(AttributeDefinition definition, String value){

        if(definition.getStyleClass() != null && !definition.getStyleClass().equals("") && !definition.getStyleClass().equals("0") ){

           return lookupDisplayValues(definition.getStyleClass(), value, "DISPLAY_VALUE");

        }
        else if(definition.getIconName() != null && !definition.getIconName().equals("") && !definition.getIconName().equals("0")) {

            return getDisplayNames(definition.getIconName(), value);

        }

        return null;
    }

    /**
     * Retrieves the title value of the specified IDs
     *
     * @param tableId Unique identifier of the dataset table
     * @param ids The IDs
     * @return The String representation of the IDs
     */
    public final String getDisplayNames(String tableId, String ids){

        if(tableId == null || tableId.equals("") || tableId.equals("0") || ids == null || ids.equals("")) return null;

        if(!loadTable(tableId)) return null;

        String value = null;

        List<String> idList = new ArrayList<>();
        if(ids.contains(",")) idList = new ArrayList<>(Arrays.asList(ids.split(",")));
        else idList.add(ids);
        List<Attribute> rows = rowLists.get(tableId);
        for(Attribute row: rows){

           // Titles are joined in the cached table row order, not in the order of the ids.
           if(!idList.contains(row.getName())) continue;
            if(value != null){
                value += "," + row.getTitle();
            }
            else value = row.getTitle();
            idList.remove(row.getName());
            if(idList.size() == 0) break;

        }

        return value;
    }

    /**
     * Retrieves a list of candidates for the specified attribute, based on its type and the provided parameters
     * @param definition The attribute definition that contains the original object
     * @param target The provided attribute
     * @param keyValue The key value of the attribute
     * @param parentKey The parent key column
     * @param filterFlags Set to false to reduce the result to rows with a TRUE value in its column
     * @return A list of all rows that match the request
     */
    public final ArrayList<Attribute> getCandidateRows(AttributeDefinition definition, AttributeDefinition target, String keyValue, String parentKey, boolean filterFlags, boolean preSort){

        ArrayList<Attribute> candidates = new ArrayList<>();

        // Limit the choices if the attribute needs to be close by another geo object:
        if (definition.getParentLocationId() != null && !definition.getParentLocationId().equals("") && definition.getParentLocationId().equals(target.getName())) {

            // The location filter applies only when the parent location names the target
            // attribute, and it takes precedence over the dataset and table branches.
            GeoLocation anchor = GeoLocation.fromLocationXml(keyValue, target);
            candidates = getRowsNearby(definition.getIconName(), anchor, definition.getParentLocationRadius(), filterFlags);
        }
        // Process the provided parent key as a Key Value:
        else if (definition.getStyleClass() != null && !definition.getStyleClass().equals("") && !definition.getStyleClass().equals("0")) {

            // Select lists get all potential values, other attributes only the row matching the key value
            if (definition.getType().equalsIgnoreCase("LookupList") || definition.getType().equalsIgnoreCase("MultiSelectList") || definition.getType().equalsIgnoreCase("DomainComment")) {

                // Load secondary values from set based on a primary selection:
                if (definition.loadSetValueFromParent()) {
                    candidates = getUnusedRows(definition.getStyleClass());
                }
                // Load secondary values from a set based on a "regular" primary value:
                else {
                    candidates = getFilteredRows(definition.getStyleClass(), parentKey, keyValue);
                }
            } else {
                candidates = getRowById(definition.getStyleClass(), keyValue);
            }
        }
        // Load rows from a data table:
        else if (definition.getIconName() != null && !definition.getIconName().equals("") && !definition.getIconName().equals("0")) {

            // Select lists get all potential values, other attributes only the rows matching the key value
            if (definition.getType().equalsIgnoreCase("LookupList") || definition.getType().equalsIgnoreCase("MultiSelectList") || definition.getType().equalsIgnoreCase("DomainComment")) {

                // Load secondary values from set based on a primary selection:
                if (definition.loadSetValueFromParent()) {
                    candidates = getAllRowsFrom(definition.getIconName(), filterFlags);
                }
                // Load secondary values from a set based on a "regular" primary value:
                else {
                    candidates = filterRows(definition.getIconName(), parentKey, keyValue, filterFlags, preSort);
                }
            } else {
                candidates = getRowsByIds(definition.getIconName(), keyValue, filterFlags);
            }

        }
        return candidates;
    }

    /**
     * Retrieves the candidates for a linked rows
     * @param definition The attribute definition of the linked rows
     * @param value The value for the linked rows
     * @return A list of all linked rows
     */
    public ArrayList<Attribute> getLinkedRows(AttributeDefinition definition, String value){

        return getLinkedRowsFiltered(definition, value, false);
    }

    /**
     * Retrieves the candidates for a linked rows
     * @param definition The attribute definition of the linked rows
     * @param value The value for the linked rows
     * @return A list of all linked rows
     */
    public ArrayList<Attribute> getLinkedRowsFiltered(AttributeDefinition definition, String value, boolean filterFlags){

        ArrayList<Attribute> list = new ArrayList<>();
        if (definition.getStyleClass() != null && !definition.getStyleClass().equals("") && !definition.getStyleClass().equals("0")) {

            list = getRowById(definition.getStyleClass(), value);
        } else if (definition.getIconName() != null && !definition.getIconName().equals("") && !definition.getIconName().equals("0")) {

            list = getRowsByIds(definition.getIconName(), value, filterFlags);
        }

        return list;
    }

    /**
     * Identifies the rows that exist for all children defined in a list (i.e. an intersection of the candidate rows)
     * @param primary The parent attribute definition
     * @param children The list of child attributes
     * @param cache A reference to the cached values
     * @param includeUnused Set to true to include rows that have not been marked as in-use
     * @return The list of matched rows
     */
    public ArrayList<Attribute> getIntersectedRows(AttributeDefinition primary, ArrayList<AttributeDefinition> children, HashMap<String, ArrayList<Attribute>> cache, boolean includeUnused){

        ArrayList<Attribute> intersection = new ArrayList<>();

        // Get the target and primary keys:
        ArrayList<String> targetKeys = buildKeyValues(primary, children, cache);
        ArrayList<String> parentKeys = getParentKeys(primary);
        // Keys are matched to children by index. buildKeyValues must also yield at least one key
        // per child for the get below to succeed.
        if(children.size() != parentKeys.size()) return intersection;

        List<Attribute> candidates;
        // Scan the candidate lists, merge their content
        for(int index=0; index < children.size(); index++){

            // Unsorted candidate lists are requested because the result is sorted once at the end.
            candidates = getCandidateRows(primary, children.get(index), targetKeys.get(index), parentKeys.get(index), includeUnused, false);

            if(index == 0) {
                intersection.addAll(candidates);
            }
            else{
                for(Iterator<Attribute> it = intersection.iterator(); it.hasNext();){

                    Attribute item = it.next();
                    // Membership relies on List.contains, which uses Attribute.equals.
                    if(!candidates.contains(item)) it.remove();
                }
            }
            // Once the intersection is empty, no later child can add rows back, so the scan stops.
            if(intersection.size() == 0) break;
        }

        sortRows(intersection);

        return intersection;
    }

    /**
     * Lists all values of a given type that have been selected (i.e. match a primary value in the DATASET case)
     * @param definition The attribute definition that contains the original object
     * @param includeUnused Set to false to reduce the result to rows with a TRUE value in its column
     * @return A list of all rows that match the request
     */
    public ArrayList<Attribute> getSelectedRows(AttributeDefinition definition, boolean includeUnused){

        ArrayList<Attribute> selected = new ArrayList<>();

        // Load rows that are contained in a dataset:
        if (definition.getStyleClass() != null && !definition.getStyleClass().equals("") && !definition.getStyleClass().equals("0")) {

            // The parent id is null, so this returns the dataset rows that are not marked as used.
            selected = getFilteredRows(definition.getStyleClass(), definition.getParentDomainAttribute(), null);
        }
        // Load rows from a data table:
        else  if (definition.getIconName() != null && !definition.getIconName().equals("") && !definition.getIconName().equals("0")) {

            // The parent id is null, so this returns all table rows, subject to the usage filter,
            // sorted.
            selected = filterRows(definition.getIconName(), definition.getParentDomainAttribute(), null, includeUnused, true);
        }

        return selected;
    }

    /**
     * Retrieves all rows from a table that have the specified parent ID
     * @param tableId Id of the provided table
     * @param columnName Name of the parent ID column
     * @param parentId Parent ID(s)
     * @return List of attributes with the specified parent ID
     */
    public final ArrayList<Attribute> filterRows(String tableId, String columnName,String parentId, boolean includeUnused, boolean preSort){

        ArrayList<Attribute> list = new ArrayList<>();
        if(tableId == null || tableId.equals("") || tableId.equals("0")){
            return list;
        }
        if(!loadTable(tableId)) return list;
        List<Attribute> rows = rowLists.get(tableId);

        // Choose a target column:
        boolean filter_usage = false;
        // With no parent id, every row is returned, subject only to the usage filter.
        if (parentId == null || parentId.equals("")) {
            filter_usage = true;
        }
        else{
            // The default parent column is matched against the row key. Any other column is
            // resolved through the table's options and read by index.
            if(columnName == null || columnName.equals("") || columnName.equalsIgnoreCase("PARENT_ID_VALUE")) {
                columnName = "PARENT_ID_VALUE";
            }
            else {
                // Locate the correct option(s):
                Picklist table = tables.get(tableId);
                // Retrieve the index of the option that needs to be extracted
                int index = table.indexOfOption(columnName);
                if (index == -1) return list;

                // Filter all rows that match the condition
                List<String> parents;
                if (parentId != null && !parentId.equals("") && parentId.contains(",")) parents = (Arrays.asList(parentId.split(",")));
                else {
                    parents = new ArrayList<>();
                    parents.add(parentId);
                }

                for (Attribute row : rows) {
                    // With includeUnused false, only rows whose group reads "true", ignoring case,
                    // are kept, so getGroup must not be null.
                    if (!includeUnused && !row.getGroup().equalsIgnoreCase("true")) continue;
                    String value = row.getValueAt(index);

                    for (String str : parents) {
                        String toSearch1 = str;

                        String toSearch2 = ("," + toSearch1 + ",");
                        // The same whole-entry match is used as in getFilteredRows: the stored
                        // value is wrapped in commas and searched for ",parent,".
                        if (("," + value + ",").contains(toSearch2)) {
                            list.add(row);
                            break;
                        }
                    }
                }
                if (preSort) {
                    sortRows(list);
                }
                return list;
            }
        }

        // Filter all rows that match the condition
        String[] ids;
        if(parentId != null && !parentId.equals("") && parentId.contains(",")) ids = parentId.split(",");
        else{
            ids = new String[1];
            ids[0] = parentId;
        }

        for (Attribute row: rows) {

            if (!includeUnused && !row.getGroup().equalsIgnoreCase("true")) {
                continue;
            }
            if (filter_usage) {
                list.add(row);
            } else {
                for (String str : ids) {
                    String toSearch1 = str;
                    String toSearch2 = ("," + row.getKey() + ",");
                    if (toSearch2.contains("," + toSearch1 + ",")) {
                        list.add(row);
                        break;
                    }
                }
            }
        }

        if(preSort)sortRows(list);
        return list;
    }

    /**
     * Retrieves rows from a table that have been explicitly referenced
     *
     * @param tableId    ID of the provided table
     * @param includeUnused Set to false to filter out unused rows
     * @param ids IDs of the table rows
     * @return List of the referenced rows
     */
    public final ArrayList<Attribute> getRowsByIds(String tableId, String ids, boolean includeUnused) {
        ArrayList<Attribute> list = new ArrayList<>();
        if (tableId == null || tableId.equals("") || tableId.equals("0") || ids == null || ids.equals("")) {
            return list;
        }
        if (!loadTable(tableId)) return list;
        List<Attribute> rows = rowLists.get(tableId);

        List<String> idList = new ArrayList<>();
        if (ids.contains(",")) idList = new ArrayList<>(Arrays.asList(ids.split(",")));
        else idList.add(ids);

        for (Attribute row: rows) {

            if (!includeUnused && !row.getGroup().equalsIgnoreCase("true")) {
                continue;
            }

            // Names must match exactly. Rows keep the table order and are not sorted.
            if (idList.contains(row.getName())) {
                list.add(row);
            }
        }

        return list;
    }

    /**
     * Retrieves all rows from a table
     * @param tableId Id of the provided table
     * @param includeUnused Set to false to filter out unused rows
     * @return Sorted list of the table rows
     */
    public ArrayList<Attribute> getAllRowsFrom(String tableId, boolean includeUnused){
        return filterRows(tableId, null, null, includeUnused,true);
    }

    
    /**
     * Retrieves rows from a table that are located within a specific distance to a specific point on the map
     * @param tableId Id of the provided table
     * @param anchor The center point of the search operation
     * @param distanceLimit The maximum distance
     * @param filterFlags Set to false to reduce the result to rows with a TRUE value in its column
     * @return List of rows within the distance limit
     */
    public final ArrayList<Attribute> getRowsNearby(String tableId, GeoLocation anchor, String distanceLimit, boolean filterFlags){

        ArrayList<Attribute> list = new ArrayList<>();
        if(tableId == null || tableId.equals("") || tableId.equals("0") || anchor == null){
            return list;
        }
        if(!loadTable(tableId)) return list;

        // Get GEO column indexes:
        Picklist table = tables.get(tableId);
        int lat_column = table.indexOfOption("LAT");
        int lon_column = table.indexOfOption("LON");
        if (lat_column == -1 || lon_column == -1) return list;
        // These parse outside the try, so a non-numeric anchor coordinate throws to the caller.
        double latitude = Double.valueOf(anchor.getLatitude());
        double longitude = Double.valueOf(anchor.getLongitude());

        // Calculate the distance to each entry:
        List<Attribute> rows = rowLists.get(tableId);
        for(Attribute row: rows){

            if (!filterFlags && !row.getGroup().equalsIgnoreCase("true")) continue;

            // Calculate the distance:
            try {
                double lat = Double.valueOf(row.getValueAt(lat_column));
                double lon = Double.valueOf(row.getValueAt(lon_column));
                double distance = Utils.distance(latitude, lat, longitude, lon, 0, 0);
                // A limit that is not a number throws inside the try for each row, so every row is
                // skipped and the list comes back empty.
                if (distance <= Double.valueOf(distanceLimit)) {
                    list.add(row);
                }
            } catch (Exception e) {
                // Ignore rows with invalid values
            }
        }

        return list;
    }

    /**
     * Determines the key value arguments for a candidate selection
     * @param primary Parent attribute definition
     * @param children List of child attribute definitions
     * @param cache Reference to the cached components
     * @return List of found keys
     */
    public final ArrayList<String> buildKeyValues(AttributeDefinition primary, ArrayList<AttributeDefinition> children, HashMap<String, ArrayList<Attribute>> cache){

        ArrayList<String> targetKeys = new ArrayList<>();

        // Dataset attributes: join the IDs (or descriptors) of the cached child rows
        String parentId = primary.getStyleClass();
        if(parentId != null && !primary.getStyleClass().equals("") && !primary.getStyleClass().equals("0")){

            boolean pivotPrimary = primary.isLinkToParent();
            String keys;
            for(int index=0; index < children.size(); index++){

                keys = null;
                // The cache is keyed by child name and must hold a list for every child. An empty
                // list leaves a null key for that child.
                List<Attribute> rows = cache.get(children.get(index).getName());
                for(Attribute child: rows){

                    String value;
                    // With isLinkToParent set, descriptions are joined instead of names.
                    if(pivotPrimary) value = child.getDescription();
                    else value = child.getName();
                    if(keys == null) keys= value;
                    else keys += "," + value;
                }
                targetKeys.add(keys);
            }
        }
        else if(primary.getIconName() != null && !primary.getIconName().equals("") && !primary.getIconName().equals("0")){

            // Retrieve the table information:
            Picklist table = getTable(primary.getIconName());

            // Determine the matching values:
            if(table == null || table.getSuffix() == null || table.getSuffix().equals("") || primary.loadSetValueFromParent()) {
                boolean pivotPrimary = primary.isLinkToParent();
                String keys;
                for(int index=0; index < children.size(); index++){

                    keys = null;
                    List<Attribute> rows = cache.get(children.get(index).getName());
                    for(Attribute child: rows){

                        String value;
                        if(pivotPrimary) value = child.getDescription();
                        else value = child.getName();
                        if(keys == null) keys= value;
                        else keys += "," + value;
                    }
                    targetKeys.add(keys);
                }
            }
            // Extract the correct target values based on the table suffix instructions:
            else{
                // The bar is escaped because split takes a regular expression.
                String[] suffix = table.getSuffix().split("\\|");
                // One key is added per suffix part, so there must be at least as many children as
                // parts. A part that is neither VALUE nor bracketed adds no key, while
                // getParentKeys still adds one key for it.
                for(int index = 0; index < suffix.length; index++){

                    String part = suffix[index];
                    List<Attribute> rows = cache.get(children.get(index).getName());
                    // A part starting with VALUE uses the name of the first cached row, so that
                    // child's cache list must not be empty.
                    if(part.startsWith("VALUE")){

                        targetKeys.add(rows.get(0).getName());
                    }
                    else if(part.contains("[") && part.contains("]")){

                        // For a part such as "[(TITLE)]", matchedFormat is "(TITLE)" and
                        // desiredFormat is "TITLE". Without parentheses, desiredFormat stays empty
                        // and row names are used.
                        String matchedFormat = part.substring(part.indexOf("[") + 1, part.indexOf("]"));

                        String desiredFormat = "";
                        if(matchedFormat.contains("(") && matchedFormat.contains(")")){

                            desiredFormat = matchedFormat.substring(matchedFormat.indexOf("(") + 1, matchedFormat.indexOf(")"));
                        }

                        String value = null;
                        for(Attribute row: rows){

                            // Get the requested representation of the value being processed
                            String binding;
                            if(!desiredFormat.isEmpty() && (primary.getType().equalsIgnoreCase("LookupList")
                                    || primary.getType().equalsIgnoreCase("MultiSelectList")
                                    || primary.getType().equalsIgnoreCase("DomainComment"))) {
                                binding = getDisplayValue(children.get(index), row, desiredFormat);
                            }
                            else{
                                binding = row.getName();
                            }

                            if(value == null) value = binding;
                            else value = value + "," + binding;
                        }
                        targetKeys.add(value);
                    }
                }
            }
        }
        return targetKeys;
    }

    /**
     * Retrieves all parent keys that need to be used in the key matching operation
     *
     * @param primary Parent attribute definition
     * @return Collection of all parent keys
     */
    public final ArrayList<String> getParentKeys(AttributeDefinition primary){

        ArrayList<String> parentKeys = new ArrayList<>();

        // Process the provided parent key as a Key Value:
        if (primary.getStyleClass() != null && !primary.getStyleClass().equals("") && !primary.getStyleClass().equals("0")) {

            // Without an enabled condition, a dataset primary gets no parent key, so
            // getIntersectedRows returns an empty list unless there are no children.
            if(primary.getEnabledCondition() != null &&  !primary.getEnabledCondition().equals("") && !primary.getEnabledCondition().equals("0")){

                parentKeys.add(primary.getParentDomainAttribute());
            }
        }
        // Load rows from a data table:
        else if (primary.getIconName() != null && !primary.getIconName().equals("") && !primary.getIconName().equals("0")) {

            // Retrieve the table information:
            Picklist table = getTable(primary.getIconName());

            if(table != null && table.getSuffix() != null && !table.getSuffix().equals("") && !primary.loadSetValueFromParent()){

                String[] suffix = table.getSuffix().split("\\|");

                // Capture all parent IDs
                for (String part : suffix) {

                    if (!part.contains(":")) {
                        // No column given: use the parent ID column
                        parentKeys.add("PARENT_ID_VALUE");
                    }
                    // Extract the PARENT ID column name:
                    else {

                        // For a part such as "VALUE:REGION_ID", the parent key is "REGION_ID". A
                        // trailing colon gives an empty key.
                        String parentKey = part.substring(part.indexOf(":") + 1);
                        if (parentKey.equals("")) {
                            parentKeys.add("");
                        }
                        else {
                            parentKeys.add(parentKey);
                        }
                    }
                }
            }
            else{
                if(primary.getEnabledCondition() != null &&  !primary.getEnabledCondition().equals("") && !primary.getEnabledCondition().equals("0")){

                    parentKeys.add(primary.getParentDomainAttribute());
                }
            }
        }
        // Add a key for the parent location, if one is set:
        if(primary.getParentLocationId() != null && !primary.getParentLocationId().equals("") && !primary.getParentLocationId().equals("0")){

            // Store a placeholder key value:
            parentKeys.add("");
        }

        return parentKeys;
    }

    /**
     * Determines if a specified value is used in a dataset
     * @param definition The attribute holding the value
     * @param value The value text
     */
    public boolean isValueUsed(AttributeDefinition definition, String value) {

        String datasetId = definition.getStyleClass();
        if (datasetId == null || datasetId.equals("") || datasetId.equals("0") || value == null || value.equals("") ) return false;
        if (!loadDataset(datasetId)) return false;

        HashMap<String, String> headers = datasetHeaders.get(datasetId);
        String usedId = headers.get("USED");
        if (usedId == null) return false;

        HashMap<Integer, Map<String, String>> rows = rowMaps.get(datasetId);
        for(int pos: rows.keySet()) {

            Map<String, String> row = rows.get(pos);
            String idValue = row.get("ID_VALUE");
            // The first row with a matching ID_VALUE decides the result.
            if (idValue != null && idValue.equals(value)) {

                // Reads the row map, which applyUsage keeps in step with the raw items.
                // parseBoolean accepts "true" in any case.
                String used = row.get("USED");
                if (used != null) {
                    return Boolean.parseBoolean(used);
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}
