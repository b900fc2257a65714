package app.datefilter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.core2.SettingsManager;
import app.dataset.DataSetManager;
import app.entity.AppSettings;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.entity.Setting;
import app.formula.MenuAdapter;
import app.store2.DatabaseManager;

import com.google.android.material.navigation.NavigationView;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.DatasetEditorActivity;
import com.welvavex.urbanforestry.activity.DomainLayoutActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The records of one layout (LAYOUT_ID): a list that can be searched and filtered by field values
 * and date ranges, a button for a new record, a bottom bar to switch to the map, and a "more" grid
 * with the actions on the listed or selected records (complete, reassign, CSV, import). A tap opens
 * a record in the editor, a long tap selects it. The map screens extend it with their own layout
 * (getLayoutId) and reuse its filter, bottom bar, more grid and new-record button.
 */
public class BaseRecordListActivity extends DrawerActivity {

    public static final int REQUEST_EDIT_RECORD = 3;
    public static final int REQUEST_MAP = 2;
    /** The pick list of Complete and Reassign (DrawerActivity.chooseRecords) */
    public static final int REQUEST_PICK_RECORDS = 22;

    public Context context = null;
    public View bottomToolbar = null;
    /** Layout (data set type) name of the listed records */
    public String layoutId = "";
    /** When set, only these record references are listed */
    public ArrayList<String> filteredDatasets = null;

    public ListView recordList = null;
    public ArrayList<String> recordIds = new ArrayList<String>();
    public ArrayList<String> recordNames = new ArrayList<String>();
    public View searchFrame = null;
    public EditText searchText = null;
    public View filterPanel = null;
    public FilterAdapter filterAdapter = null;
    public GridView moreGrid = null;
    public View coverView = null;
    public MenuAdapter moreAdapter = null;
    public View fab = null;
    public int navMode = 1;
    public BroadcastReceiver listReceiver = null;

    /** The date range being edited in the filter, as stored text (see FilterAdapter) */
    public String fromValue = "";
    public String toValue = "";

    public static String getFromValue(BaseRecordListActivity activity) {
        return activity.fromValue;
    }

    public static void setFromValue(BaseRecordListActivity activity, String value) {
        activity.fromValue = value;
    }

    public static String getToValue(BaseRecordListActivity activity) {
        return activity.toValue;
    }

    public static void setToValue(BaseRecordListActivity activity, String value) {
        activity.toValue = value;
    }

    /** The format dates are shown in, in the filter rows */
    public static DateFormat getDateFormat(BaseRecordListActivity activity) {
        return android.text.format.DateFormat.getDateFormat(activity);
    }

    /**
     * The filter rows: one per field of the layout that the record store can filter by. A date row
     * has a FROM and a TO field, whose pickers store "from,to" under the field name; the other rows
     * have a spinner of the values the records hold (display texts for lookups). The chosen values
     * are kept in selectedValues, in the form SettingsManager.saveFilters and
     * DatabaseManager.searchRecordIds take.
     */
    public static class FilterAdapter extends BaseAdapter {
        public final BaseRecordListActivity activity;
        public final ArrayList<AttributeDefinition> fields = new ArrayList<AttributeDefinition>();
        public final HashMap<String, String> selectedValues;

        public FilterAdapter(BaseRecordListActivity activity, HashMap<String, String> selectedValues) {
            this.activity = activity;
            this.selectedValues = selectedValues;
            for (Property section : activity.dataStore.getSections(activity.layoutId)) {
                for (AttributeDefinition field : activity.dataStore.getLayoutItems(section.getTitle())) {
                    if (isFilterable(field)) {
                        fields.add(field);
                    }
                }
            }
        }

        public static HashMap<String, String> getSelectedValues(FilterAdapter adapter) {
            return adapter.selectedValues;
        }

        public static boolean isFilterable(AttributeDefinition field) {
            String type = field.getType();
            return isDate(field) || type.equals("Text") || type.equals("LargeText") || type.equals("Integer")
                    || type.equals("Decimal") || type.equals("Calculation") || type.equals("Boolean")
                    || type.equals("LookupList") || type.equals("MultiSelectList") || type.equals("BarcodeScan");
        }

        public static boolean isDate(AttributeDefinition field) {
            return field.getType().equals("Date") || field.getType().equals("DateTime");
        }

        /** The stored form of dates, which the filter values use too */
        public DateFormat newValueFormat() {
            DateFormat format = new SimpleDateFormat(activity.getString(R.string.simple_datetime_format));
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public int getCount() {
            return fields.size();
        }

        @Override
        public AttributeDefinition getItem(int position) {
            return fields.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AttributeDefinition field = fields.get(position);
            View row = LayoutInflater.from(activity).inflate(R.layout.filter_row, parent, false);
            FilterRowHolder holder = new FilterRowHolder(row);
            holder.labelView.setText(field.getDataType());
            holder.dateLayout.setTag(field.getName());
            holder.filterSpinner.setTag(field.getName());
            String selected = selectedValues.get(field.getName());
            if (isDate(field)) {
                holder.filterSpinner.setVisibility(View.GONE);
                holder.dateLayout.setVisibility(View.VISIBLE);
                // The range of this row becomes the one the pickers edit.
                String[] range = (selected == null ? "," : selected + " ").split(",", -1);
                setFromValue(activity, range[0].trim());
                setToValue(activity, range.length > 1 ? range[1].trim() : "");
                DateFormat valueFormat = newValueFormat();
                holder.fromDateText.setText(displayText(getFromValue(activity), valueFormat));
                holder.toDateText.setText(displayText(getToValue(activity), valueFormat));
                holder.fromDateText.setOnClickListener(new DateFieldClickListener(this, Calendar.getInstance(), valueFormat, holder, valueFormat));
                holder.toDateText.setOnClickListener(new DatePickerClickListener(this, Calendar.getInstance(), valueFormat, holder, valueFormat));
            } else {
                holder.dateLayout.setVisibility(View.GONE);
                holder.filterSpinner.setVisibility(View.VISIBLE);
                final ArrayList<String> choices = new ArrayList<String>();
                choices.add("");
                choices.addAll(activity.getFilterChoices(field));
                if (selected != null && !choices.contains(selected)) {
                    choices.add(selected);
                }
                ArrayAdapter<String> choiceAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, choices);
                choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.filterSpinner.setAdapter(choiceAdapter);
                holder.filterSpinner.setSelection(selected == null ? 0 : choices.indexOf(selected), false);
                holder.filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                        if (index == 0) {
                            selectedValues.remove(field.getName());
                        } else {
                            selectedValues.put(field.getName(), choices.get(index));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            return row;
        }

        /** A stored date as shown; a preset word (such as "Today") as it is. */
        public final String displayText(String value, DateFormat valueFormat) {
            if (value == null || value.equals("")) {
                return "";
            }
            try {
                return getDateFormat(activity).format(valueFormat.parse(value));
            } catch (java.text.ParseException e) {
                return value;
            }
        }
    }

    /** The views of one filter row */
    public static class FilterRowHolder {
        public final TextView labelView;
        public final Spinner filterSpinner;
        public final View dateLayout;
        public final TextView fromDateText;
        public final TextView toDateText;

        public FilterRowHolder(View row) {
            labelView = (TextView) row.findViewById(R.id.tv_label);
            filterSpinner = (Spinner) row.findViewById(R.id.filter_spinner);
            dateLayout = row.findViewById(R.id.date_layout);
            fromDateText = (TextView) row.findViewById(R.id.tv_from_date);
            toDateText = (TextView) row.findViewById(R.id.tv_to_date);
        }

        public static TextView getFromDateText(FilterRowHolder holder) {
            return holder.fromDateText;
        }

        public static TextView getToDateText(FilterRowHolder holder) {
            return holder.toDateText;
        }

        /** Tagged with the field name that the row's range is stored under */
        public static View getDateLayout(FilterRowHolder holder) {
            return holder.dateLayout;
        }
    }

    /** The content layout; the map screens give theirs. */
    public int getLayoutId() {
        return R.layout.record_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutId());
        Intent intent = getIntent();
        if (intent.getStringExtra("LAYOUT_ID") != null) {
            layoutId = intent.getStringExtra("LAYOUT_ID");
        }
        selectedItemType = layoutId;
        filteredDatasets = intent.getStringArrayListExtra("filtered_datasets");
        bottomToolbar = findViewById(R.id.view_bottom_nav);

        // A record saved in the editor, an import or a sync lists the records anew; logging out
        // closes the list.
        listReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.welvavex.urbanforestry.LOGOUT".equals(intent.getAction())) {
                    finish();
                    return;
                }
                if ("com.welvavex.urbanforestry.SEARCH".equals(intent.getAction())) {
                    if (searchText != null && intent.getStringExtra("search_criteria") != null) {
                        searchText.setText(intent.getStringExtra("search_criteria"));
                    }
                    if (searchFrame != null) {
                        searchFrame.setVisibility(intent.getIntExtra("show_searchbar", View.GONE));
                    }
                }
                refreshUi();
            }
        };
        IntentFilter filter = new IntentFilter("com.welvavex.urbanforestry.REFRESH");
        filter.addAction("com.welvavex.urbanforestry.SEARCH");
        filter.addAction("com.welvavex.urbanforestry.SYNCCOMPLETE");
        filter.addAction("com.welvavex.urbanforestry.LOGOUT");
        registerAppReceiver(listReceiver, filter);

        recordList = (ListView) findViewById(R.id.record_list);
        if (recordList != null) {
            currentScreen = "List";
            initList();
        }
    }

    /** Sets up the record list screen of getLayoutId() == record_list. */
    public void initList() {
        AppSettings layout = dataStore.getLayoutByName(layoutId);
        ((TextView) findViewById(R.id.titletext)).setText(layout != null ? layout.getOwner() : layoutId);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ExpandableListView) findViewById(R.id.left_drawer);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_title)).setText(SettingsManager.getUserName(this));
        setupMenu(1);

        searchFrame = findViewById(R.id.search_frame);
        searchText = (EditText) findViewById(R.id.txt_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadRecords();
            }
        });
        filterPanel = findViewById(R.id.filter_panel);

        recordList.setEmptyView(findViewById(R.id.emptyView));
        recordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the record; it does not change the selection.
                recordList.setItemChecked(position, !recordList.isItemChecked(position));
                openRecord(recordIds.get(position));
            }
        });
        recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                recordList.setItemChecked(position, !recordList.isItemChecked(position));
                return true;
            }
        });

        setupBottomNav(1);
        setupMoreGrid(1);
        setupFabOptions();
        loadRecords();
    }

    /**
     * Lists the layout's records that match the search text and the saved filters, limited to
     * filteredDatasets when given.
     */
    public void loadRecords() {
        if (recordList == null) {
            return;
        }
        String query = searchText != null ? searchText.getText().toString().trim() : "";
        ArrayList<String> ids = query.equals("") ? dataStore.getRecordIdsForLayout(layoutId) : dataStore.searchRecordIds(layoutId, query);
        if (filteredDatasets != null) {
            ids.retainAll(filteredDatasets);
        }
        HashMap<String, String> filters = getFieldFilters();
        if (!filters.isEmpty()) {
            ids = dataStore.searchRecordIds(layoutId, ids, filters);
        }
        recordIds = ids;
        recordNames = new ArrayList<String>();
        for (String id : recordIds) {
            DataSet dataSet = dataStore.getDataSetByRef(id);
            String name = dataSet != null ? dataSet.getUpdatedBy() : null;
            recordNames.add(name == null || name.trim().equals("") ? getString(R.string.unnamed) : name.trim());
        }
        recordList.clearChoices();
        recordList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, recordNames));
        selectedIds = new ArrayList<String>(recordIds);
    }

    /** The saved filter values of the layout that name its fields (not sort, status or preset). */
    public final HashMap<String, String> getFieldFilters() {
        HashMap<String, String> filters = SettingsManager.getFilters(this, layoutId);
        filters.remove(getString(R.string.sort));
        filters.remove(getString(R.string.record_status));
        filters.remove(getString(R.string.filter_preset));
        filters.remove(getString(R.string.custom));
        return filters;
    }

    /** The values a filter row offers: lookup display texts, or the values the records hold. */
    public ArrayList<String> getFilterChoices(AttributeDefinition field) {
        LinkedHashSet<String> choices = new LinkedHashSet<String>();
        if (field.getType().equals("LookupList") || field.getType().equals("MultiSelectList")) {
            for (Attribute value : dataStore.getLookupList(field.getIconName(), field.getStyleClass())) {
                choices.add(value.getTitle());
            }
        } else if (field.getType().equals("Boolean")) {
            choices.add("True");
            choices.add("False");
        } else {
            for (DataSetItem item : dataStore.getDataSetItemsByKey(layoutId, field.getName())) {
                if (item.getValue() != null && !item.getValue().equals("")) {
                    choices.add(item.getValue());
                }
            }
        }
        return new ArrayList<String>(choices);
    }

    /** The checked records, or all listed records when none is checked */
    public final ArrayList<String> getSelectedRecordIds() {
        ArrayList<String> ids = new ArrayList<String>();
        if (recordList != null) {
            for (int i = 0; i < recordIds.size(); i++) {
                if (recordList.isItemChecked(i)) {
                    ids.add(recordIds.get(i));
                }
            }
        }
        return ids.isEmpty() ? new ArrayList<String>(recordIds) : ids;
    }

    /**
     * Opens a record in the editor; a null reference starts a new record. A lookup layout's
     * record, numbered rows of one group, opens in the row editor.
     */
    public void openRecord(String recordId) {
        AppSettings layout = dataStore.getLayoutByName(layoutId);
        if (layout != null && layout.isActive()) {
            Intent rows = new Intent(this, DomainLayoutActivity.class);
            rows.putExtra("layout_id", layoutId);
            rows.putExtra("dataset_id", recordId == null ? "" : recordId);
            startActivityForResult(rows, REQUEST_EDIT_RECORD);
            return;
        }
        Intent intent = new Intent(this, DatasetEditorActivity.class);
        intent.putExtra("LAYOUT_ID", layoutId);
        intent.putExtra("DATASET_ID", recordId == null ? "" : recordId);
        intent.putExtra("FIELDS_MODE", recordId == null ? 0 : 1);
        intent.putExtra("CREATED_FROM", "List");
        startActivityForResult(intent, REQUEST_EDIT_RECORD);
    }

    /**
     * The bottom bar: list, map and "more". mode 1 is the list screen, 2 a map screen; the button
     * of the current screen is shown selected.
     */
    public void setupBottomNav(int mode) {
        navMode = mode;
        bottomToolbar = findViewById(R.id.view_bottom_nav);
        int[] buttons = {R.id.btn_nav_list, R.id.btn_nav_map, R.id.btn_nav_more};
        for (int id : buttons) {
            View button = findViewById(id);
            if (button != null) {
                button.setSelected((id == R.id.btn_nav_list && mode == 1) || (id == R.id.btn_nav_map && mode == 2));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseRecordListActivity.this.onClick(v);
                    }
                });
            }
        }
    }

    /** The "more" grid of the bottom bar, with the options of buildMoreOptions. */
    public void setupMoreGrid(int mode) {
        moreGrid = (GridView) findViewById(R.id.view_bottom_nav_more);
        coverView = findViewById(R.id.coverView);
        if (moreGrid == null) {
            return;
        }
        moreAdapter = new MenuAdapter(this, buildMoreOptions(mode));
        moreGrid.setAdapter(moreAdapter);
        moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setMoreGridVisible(false);
                onMoreOptionClick(view);
            }
        });
        if (coverView != null) {
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMoreGridVisible(false);
                }
            });
        }
    }

    public final void setMoreGridVisible(boolean visible) {
        if (moreGrid != null) {
            moreGrid.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (coverView != null) {
            coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The actions of the "more" grid; the map screens add theirs. */
    public Vector<String> buildMoreOptions(int trackCount) {
        Vector<String> options = new Vector<String>();
        options.add(getString(R.string.complete));
        options.add(getString(R.string.reassign));
        options.add(getString(R.string.csv));
        options.add(getString(R.string.import_data));
        return options;
    }

    /**
     * A "more" grid cell (tagged with its label): complete, reassign and CSV act on the selected
     * records as the drawer's actions do, import reads a barcode into records, new record opens the
     * editor.
     */
    public void onMoreOptionClick(View view) {
        String tag = view.getTag().toString();
        if (tag.equalsIgnoreCase(getString(R.string.import_data))) {
            AppSettings layout = dataStore.getLayoutByName(layoutId);
            List<app.entity.Feature2> importTypes = layout == null ? new ArrayList<app.entity.Feature2>() : dataStore.getImportTypes(layout.getLocale(), layout.getName());
            if (importTypes.isEmpty()) {
                showToastResource(R.string.msg_import_no_import_types);
            } else {
                chooseImportType(importTypes);
            }
        } else if (tag.equalsIgnoreCase(getString(R.string.new_record))) {
            onFabOptionClick(view);
        } else {
            selectedIds = getSelectedRecordIds();
            onChildClick(menuList, view, 0, 0, 0);
        }
    }

    /** The new-record button, shown while hasNewRecordOption. */
    public void setupFabOptions() {
        fab = findViewById(R.id.fab);
        if (fab == null) {
            return;
        }
        fab.setTag(getString(R.string.new_record));
        fab.setVisibility(hasNewRecordOption() ? View.VISIBLE : View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabOptionClick(v);
            }
        });
    }

    /** Records can be added to a layout that allows it (its "can create" flag). */
    public boolean hasNewRecordOption() {
        AppSettings layout = dataStore.getLayoutByName(layoutId);
        return layout != null && "true".equalsIgnoreCase(layout.getUnits());
    }

    public void onFabOptionClick(View view) {
        if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase(getString(R.string.new_record))) {
            openRecord(null);
        }
    }

    /**
     * list_view goes back to the list under a map screen; map_view opens the map of the records
     * (the ArcGIS map for a layout that uses one).
     */
    public void onMenuSelected(String item) {
        if (item.equals(getString(R.string.list_view))) {
            if (navMode == 2) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (item.equals(getString(R.string.map_view)) && navMode == 1) {
            AppSettings layout = dataStore.getLayoutByName(layoutId);
            OutdoorsApplication app = (OutdoorsApplication) getApplication();
            Intent intent = new Intent(this, layout != null && layout.isEsriMap() ? app.getEsriMapActivityClass() : app.getMapActivityClass());
            intent.putExtra("LAYOUT_ID", layoutId);
            intent.putStringArrayListExtra("filtered_datasets", new ArrayList<String>(recordIds));
            startActivityForResult(intent, REQUEST_MAP);
        }
    }

    public boolean isSearchPanelVisible() {
        return searchFrame != null && searchFrame.getVisibility() == View.VISIBLE;
    }

    public void setSearchPanelVisible(boolean visible) {
        if (searchFrame == null) {
            return;
        }
        searchFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && searchText != null && !searchText.getText().toString().equals("")) {
            searchText.setText("");
        }
    }

    /** Shows the filter rows with the saved filter values. */
    public void setFilterPanelVisible(boolean visible) {
        if (filterPanel == null) {
            return;
        }
        if (visible) {
            filterAdapter = new FilterAdapter(this, SettingsManager.getFilters(this, layoutId));
            ((ListView) findViewById(R.id.filter_list)).setAdapter(filterAdapter);
        }
        filterPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Saves the chosen filter values and lists the records again. */
    public void applyFilter(boolean clear) {
        HashMap<String, String> filters = clear || filterAdapter == null ? new HashMap<String, String>() : FilterAdapter.getSelectedValues(filterAdapter);
        // An empty range (",") filters nothing.
        for (String key : new ArrayList<String>(filters.keySet())) {
            if (filters.get(key) == null || filters.get(key).equals(",")) {
                filters.remove(key);
            }
        }
        SettingsManager.saveFilters(this, layoutId, filters, currentScreen);
        setFilterPanelVisible(false);
        loadRecords();
    }

    /** A sync or other server answer: the records may have changed. */
    public void handleResponse(String response) {
        refreshUi();
    }

    public void refreshUi() {
        loadRecords();
    }

    /** Sets up the bottom bar and the "more" grid again for screen mode. */
    public void refreshToolbars(int mode) {
        setupBottomNav(mode);
        setupMoreGrid(mode);
    }

    /** While a record is being edited on the screen, the drawer, bottom bar and new button rest. */
    public void setEditorLocked(boolean locked) {
        if (drawerLayout != null) {
            setDrawerLocked(locked);
        }
        if (bottomToolbar != null) {
            bottomToolbar.setEnabled(!locked);
        }
        if (fab != null) {
            fab.setVisibility(!locked && hasNewRecordOption() ? View.VISIBLE : View.GONE);
        }
    }

    public void updateEditorState() {
        setEditorLocked(false);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_drawer:
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.btn_nav_map:
                onMenuSelected(getString(R.string.map_view));
                break;
            case R.id.btn_nav_list:
                onMenuSelected(getString(R.string.list_view));
                break;
            case R.id.btn_nav_more:
                setMoreGridVisible(moreGrid != null && moreGrid.getVisibility() != View.VISIBLE);
                break;
            case R.id.btn_search:
                setSearchPanelVisible(!isSearchPanelVisible());
                break;
            case R.id.btn_clear_search:
                searchText.setText("");
                break;
            case R.id.btn_filter:
                setFilterPanelVisible(filterPanel != null && filterPanel.getVisibility() != View.VISIBLE);
                break;
            case R.id.btn_apply_filter:
                applyFilter(false);
                break;
            case R.id.btn_clear_filter:
                applyFilter(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_RECORD || requestCode == REQUEST_MAP) {
            refreshUi();
        } else if (requestCode == REQUEST_PICK_RECORDS && resultCode == RESULT_OK) {
            ArrayList<String> picked = data.getStringArrayListExtra("selected_ids");
            if (data.getIntExtra("list_view_type", 0) == 12) {
                // The completed status: the value of the status field's domain with the id
                // IS_COMPLETED.
                updateRecords(picked, dataStore.getAssignedStatusItem(layoutId), String.valueOf(DatabaseManager.getIsCompleted()));
            } else {
                chooseUser(picked);
            }
        }
    }

    /** Reassign: the records go to the user picked from those the sync stored (by user name). */
    public void chooseUser(final ArrayList<String> records) {
        final List<Setting> users = dataStore.getUsers();
        String[] names = new String[users.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = users.get(i).getValue();
        }
        new AlertDialog.Builder(this).setTitle(R.string.reassign).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateRecords(records, dataStore.getAssignedUserItem(layoutId), users.get(which).getValue());
            }
        }).show();
    }

    /**
     * Writes value into the field of each record, which is then stored and sent as the editor
     * stores and sends an edited record, and lists the records anew.
     */
    public void updateRecords(ArrayList<String> records, String field, String value) {
        DataSetManager manager = new DataSetManager(this);
        for (String record : records) {
            dataStore.updateItemValue(record, field, value);
            DataSet dataSet = dataStore.getDataSetByRef(record);
            manager.updateDataSetState(dataSet, false);
            manager.syncIfQueued(dataSet);
        }
        refreshUi();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (moreGrid != null && moreGrid.getVisibility() == View.VISIBLE) {
            setMoreGridVisible(false);
        } else if (filterPanel != null && filterPanel.getVisibility() == View.VISIBLE) {
            setFilterPanelVisible(false);
        } else if (isSearchPanelVisible()) {
            setSearchPanelVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listReceiver != null) {
            unregisterReceiver(listReceiver);
        }
    }
}
