package app.backup;

import java.util.ArrayList;

/**
 * Holds the state of one list filter. List setters store the caller's list itself, so later
 * changes to that list show here.
 */
public class QueryFilter {

    public static String TYPE_SEPARATOR = ",MB,";

    public ArrayList<String> hiddenIds;
    public ArrayList<String> selectedIds;
    public ArrayList<String> extraIds;
    public ArrayList<String> pinnedIds;
    public int sortIndex;
    public String sortField;
    public String searchText;
    public boolean enabled;
    public String name;
    public ArrayList<String> includeIds = new ArrayList<>();
    public ArrayList<String> excludeIds = new ArrayList<>();

    /**
     * A sortIndex of -1 and an empty sortField mean no sort. name stays null until set.
     */
    public QueryFilter() {
        hiddenIds = new ArrayList<>();
        selectedIds = new ArrayList<>();
        extraIds = new ArrayList<>();
        pinnedIds = new ArrayList<>();
        searchText = "";
        sortIndex = -1;
        sortField = "";
    }

    /***
     * Get the hidden IDs
     * @return The hidden IDs
     */
    public ArrayList<String> getHiddenIds() {
        return hiddenIds;
    }

    /***
     * Get the selected IDs
     * @return The selected IDs
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    /***
     * Get the sort index, -1 if not set
     * @return The sort index
     */
    public int getSortIndex() {
        return sortIndex;
    }

    /***
     * Get the search text
     * @return The search text
     */
    public String getSearchText() {
        return searchText;
    }

    /***
     * Get the name
     * @return The name
     */
    public String getName() {
        return name;
    }

    /***
     * Get the extra IDs
     */
    public ArrayList<String> getExtraIds() {
        return extraIds;
    }

    /***
     * Get the include ids
     */
    public ArrayList<String> getIncludeIds() {
        return includeIds;
    }

    /***
     * Get the exclude ids
     */
    public ArrayList<String> getExcludeIds() {
        return excludeIds;
    }

    /***
     * Get the pinned ids
     */
    public ArrayList<String> getPinnedIds() {
        return pinnedIds;
    }

    /***
     * Get the sort field
     */
    public String getSortField() {
        return sortField;
    }

    /***
     * Get whether this filter is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /***
     * Set the hidden IDs
     * @param ids The IDs
     */
    public void setHiddenIds(ArrayList<String> ids) {
        // A null is stored as given, unlike in the extra, include and exclude setters.
        hiddenIds = ids;

    }

    /***
     * Set the selected IDs
     * @param selectedIds The IDs
     */
    public void setSelectedIds(ArrayList<String> selectedIds) {
        this.selectedIds = selectedIds;

    }

    /***
     * Set the sort index
     * @param index The index
     */
    public void setSortIndex(int index) {
        this.sortIndex = index;

    }

    /***
     * Set the search text
     * @param searchText The text
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;

    }

    /***
     * Set whether to enable this filter
     * @param enabled true if enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

    }

    /***
     * Set the name
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /***
     * Set the extra ids, null clears them
     * @param extraIds The extra ids
     */
    public void setExtraIds(ArrayList<String> extraIds) {
        // A null empties the current list in place, so anyone holding that list sees it cleared. A
        // non-null list replaces the reference.
        if(extraIds == null)
            this.extraIds.clear();
        else
            this.extraIds = extraIds;
    }

    /***
     * Set the include ids, null clears them
     * @param ids The ids
     */
    public void setIncludeIds(ArrayList<String> ids) {
        if (ids == null)
            this.includeIds.clear();
        else
            this.includeIds = ids;
    }

    /***
     * Set the exclude ids, null clears them
     * @param ids The ids
     */
    public void setExcludeIds(ArrayList<String> ids) {
        if (ids == null)
            this.excludeIds.clear();
        else
            this.excludeIds = ids;
    }

    /***
     * Set the pinned ids
     * @param ids The ids
     */
    public void setPinnedIds(ArrayList<String> ids) {
        // There is no null handling; a null is stored as given.
        this.pinnedIds = ids;
    }

    /***
     * Set the sort field
     * @param sortField The sort field
     */
    public void setSortField(String sortField) {
        this.sortField = sortField;
    }
}
