/*
 * Shows a two-level grid picker. In application view (type 2), each cell is an organisation unit,
 * and tapping one starts another instance of this activity in layout view (type 1) that lists the
 * unit's applications. Tapping an application opens ViewListItemActivity with its layouts. The
 * view type and cell labels arrive as intent extras: onCreate registers sync, deletion and logout
 * receivers and then runs LoadDataTask, whose onPreExecute reads the extras before execute
 * returns, so listViewType and spinList are already set when onCreate decides whether to navigate
 * automatically. After a sync completes or fails, and on each resume, the grid is rebuilt from
 * dataStore through fillItemList, setupGridAdapter and notifyDataSetChanged. A stored last-opened
 * path, or a level with a single entry, lets the screens skip ahead, except when the activity is
 * recreated from saved state.
 */
package com.welvavex.urbanforestry.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvavex.urbanforestry.R;
import app.datefilter.DrawerActivity;
import app.entity.Reference;
import app.taldatro.soap.ResultListener;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.util.Logger;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The activity is the refresh listener for both containers; emptySwipeContainer also serves as the
 * grid's empty view, so a pull works even when there are no cells.
 */
public class ViewGridItemActivity extends DrawerActivity implements SwipeRefreshLayout.OnRefreshListener {
    // Values of the "list_view_type" extra
    private static final int LAYOUT_VIEW = 1;
    private static final int APPLICATION_VIEW = 2;
    /**
     * This activity only sends this type to ViewListItemActivity; received here, it would take the
     * same path as any non-grid type.
     */
    private static final int DATASET_VIEW = 8;

    public GridAdapter gridAdapter = null;
    public GridView gridView = null;
    /**
     * Grid contents. fillItemList replaces the reference with a fresh copy of spinList, and
     * setupGridAdapter hands that reference to a new adapter.
     */
    public Vector<String> itemList = null;
    /**
     * Cell labels, first from the "spin_list" extra and later from dataStore lookups. In layout
     * view each entry holds a title and a description joined by \r\n.
     */
    public ArrayList<String> spinList = null;
    public TextView titleText = null;
    public TextView emptyText = null;
    /**
     * When the "spinner_val" extra is present, it overrides the position-based id lookup in
     * openApplicationList and openLayoutList.
     */
    public String spinnerValue = null;
    /**
     * Set only in onCreate, either from the "selected_org_unit" extra in layout view or from the
     * unit opened automatically in application view; otherwise it stays empty.
     */
    public String selectedOrgUnitId = "";
    /**
     * True when the activity is rebuilt from state written by onSaveInstanceState; it suppresses
     * the skip-ahead navigation in onCreate.
     */
    public boolean configChanged = false;
    /**
     * Static, so every instance of this activity shares it: onCreate clears it, setupGridAdapter
     * sets it, and datasetDeletedReceiver ignores broadcasts until it is set.
     */
    public static boolean gridReady;
    /**
     * Holds -1 until readIntentExtras runs; a missing extra then reads as 0, which matches neither
     * grid type.
     */
    public int listViewType = -1;
    /**
     * Position of the last tapped cell. The open methods use it as an index into dataStore lists,
     * so the grid order has to match theirs; it stays 0 until a cell is tapped.
     */
    public int spinPosition = 0;
    public String settingTitle = null;
    public BroadcastReceiver datasetDeletedReceiver = null;
    public BroadcastReceiver syncStartReceiver = null;
    public BroadcastReceiver listSyncCompleteReceiver = null;
    public BroadcastReceiver logoutReceiver = null;
    public SyncManager2 syncHelper = null;
    public SyncManager dataManager = null;
    public SwipeRefreshLayout swipeContainer = null;
    public SwipeRefreshLayout emptySwipeContainer = null;


    /**
     * Built by createSyncCallback in onCreate and handed to dataManager on every resume.
     */
    public ResultListener syncCallback = null;
    public ProgressDialog waitDialog = null;
    /**
     * Kept so that onResume can tell whether the first load is still running.
     */
    private LoadDataTask loadDataTask = null;

    /**
     * Loads the grid in three phases: onPreExecute reads the extras and binds the grid on the UI
     * thread, doInBackground copies spinList into itemList, and onPostExecute attaches the adapter
     * and hides the progress dialog.
     */
    public class LoadDataTask extends AsyncTask<String, Void, Boolean> {

        public Context context;
        public ProgressDialog progressDialog;

        public LoadDataTask(ViewGridItemActivity activity) {
            this.context = activity;
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCancelable(false);
        }

        @Override
        public Boolean doInBackground(String... arg0) {

            // Runs off the UI thread and touches only itemList, no views; the result is always
            // true.
            fillItemList();
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Back on the UI thread, where the adapter can be attached to the grid view.
            setupGridAdapter();

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            // AsyncTask.execute calls onPreExecute on the calling thread before it returns, so
            // these calls run inside onCreate.
            readIntentExtras();
            // Must follow readIntentExtras, which sets the titleText, settingTitle and
            // listViewType read here.
            bindGridView();
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Stores the grid in the gridView field, which the adapter's getView later reads for the cell
     * width. The title is filled and the grid shown only for the two grid types.
     */
    public final void bindGridView() {

        gridView = (GridView) findViewById(R.id.gridview);
        if (listViewType == LAYOUT_VIEW || listViewType == APPLICATION_VIEW) {

            titleText.setText(settingTitle);
            gridView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Builds a new adapter over the current itemList on every call instead of updating the old
     * one, so callers run fillItemList first. It hides rl_wizard when present and marks the grid
     * ready even for other view types.
     */
    public final void setupGridAdapter() {


        rootLayout = (RelativeLayout) findViewById(R.id.rl_wizard);

        if (rootLayout != null) {
            rootLayout.setVisibility(View.INVISIBLE);
        }
        if (listViewType == APPLICATION_VIEW || listViewType == LAYOUT_VIEW) {
            gridAdapter = new GridAdapter(this, itemList);

            // An empty list hides the grid, and setEmptyView shows emptySwipeContainer in its
            // place, which still allows a pull to refresh.
            if (itemList != null && itemList.size() == 0) {
                gridView.setVisibility(View.INVISIBLE);
            }
            gridView.setAdapter(gridAdapter);
            gridView.setTextFilterEnabled(true);
            gridView.setEmptyView(emptySwipeContainer);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position is recorded before dispatching because the open methods read it
                    // from the field, not from a parameter.
                    spinPosition = position;
                    handleItemClick();
                }
            });

        }

        gridReady = true;

    }

    /**
     * Extract Spinner values from the Intent bundle for Fly-In spinner list
     */
    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is read: listViewType stays -1 and spinList stays null.
        if (extras == null) return;

        // getInt returns 0 when the key is absent, so a missing type falls into the non-grid path.
        listViewType = extras.getInt("list_view_type");
        if (listViewType == LAYOUT_VIEW || listViewType == APPLICATION_VIEW) {

            TypedValue typedValue = new TypedValue();
            RelativeLayout rl_grid = (RelativeLayout) findViewById(R.id.rl_list);
            // The card background is a theme attribute, so it is resolved at run time to a
            // resource id.
            getTheme().resolveAttribute(R.attr.backgroundColorCards, typedValue, true);
            rl_grid.setBackgroundResource(typedValue.resourceId);

            swipeContainer.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                    getResources().getColor(android.R.color.holo_green_light),
                    getResources().getColor(android.R.color.holo_orange_light),
                    getResources().getColor(android.R.color.holo_red_light));
            emptySwipeContainer.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                    getResources().getColor(android.R.color.holo_green_light),
                    getResources().getColor(android.R.color.holo_orange_light),
                    getResources().getColor(android.R.color.holo_red_light));
        }
        spinnerValue = extras.getString("spinner_val");

        // Depends on listViewType, so it has to come after the getInt above.
        updateDrawerLock();

        if (listViewType == APPLICATION_VIEW) {
            spinList = extras.getStringArrayList("spin_list");
            settingTitle = extras.getString("setting_title");
            emptyText = (TextView) findViewById(R.id.emptyView);
            emptyText.setText(getString(R.string.no_orgs));
            // An empty list only shows a centred toast here; setupGridAdapter hides the grid
            // later.
            if (spinList.size() == 0) {
                Toast toast = Toast.makeText(ViewGridItemActivity.this, getString(R.string.msg_no_applications), Toast.LENGTH_LONG);
                LinearLayout toastLayout = (LinearLayout) toast.getView();
                if (toastLayout.getChildCount() > 0) {
                    TextView toastTV = (TextView) toastLayout.getChildAt(0);
                    toastTV.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        } else if (listViewType == LAYOUT_VIEW) {

            spinList = extras.getStringArrayList("spin_list");
            settingTitle = extras.getString("setting_title");
            emptyText = (TextView) findViewById(R.id.emptyView);
            emptyText.setText(getString(R.string.no_applications));
            if (spinList.size() == 0) {
                Toast toast = Toast.makeText(ViewGridItemActivity.this, getString(R.string.msg_no_layouts), Toast.LENGTH_LONG);
                LinearLayout toastLayout = (LinearLayout) toast.getView();
                if (toastLayout.getChildCount() > 0) {
                    TextView toastTV = (TextView) toastLayout.getChildAt(0);
                    toastTV.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        }

        titleText = (TextView) findViewById(R.id.titletext);
        GridView gridView = (GridView) findViewById(R.id.gridview);
        // A local lookup of the same grid view; an alpha of 150 out of 255 makes its background
        // partly transparent.
        gridView.getBackground().setAlpha(150);

    }

    /**
     * Puts spinList's entries into a new Vector in the same order. The previous vector is not
     * changed, so an existing adapter keeps its old reference until setupGridAdapter builds a new
     * one.
     */
    public final void fillItemList() {

        itemList = new Vector<>();
        itemList.clear();

        // spinList must be non-null here; readIntentExtras sets it, or a dataStore lookup replaces
        // it, before each call.
        for (int i = 0; i < spinList.size(); i++) {
            itemList.add(spinList.get(i).toString());

        }

    }

    /**
     * In layout view the org unit comes from the field set in onCreate, not from the tapped cell;
     * the cell picks the application through spinPosition.
     */
    public final void handleItemClick() {

        if (listViewType == APPLICATION_VIEW) {
            openApplicationList();
        } else if (listViewType == LAYOUT_VIEW) {
            openLayoutList(selectedOrgUnitId);
        }
    }

    /**
     * Other view types get the drawer locked closed; the two grid types get menu 4 from setupMenu.
     */
    public final void updateDrawerLock() {
        if (listViewType != APPLICATION_VIEW && listViewType != LAYOUT_VIEW) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            setupMenu(4);
        }
    }

    /**
     * Both results are posted with runOnUiThread because they touch dialogs and views.
     */
    public void createSyncCallback() {
        syncCallback = new ResultListener() {

            @Override
            public void onSuccess(final String result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (waitDialog != null) {
                            if (waitDialog.isShowing())
                                waitDialog.dismiss();
                        }
                        // A successful sync shows its message but does not reload the grid here.
                        showAlertMessage(result);
                    }
                });
            }

            @Override
            public void onFailure(String result) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (waitDialog != null) {
                            if (waitDialog.isShowing())
                                waitDialog.dismiss();
                        }

                        // On failure the grid is rebuilt from whatever dataStore holds, using the
                        // same steps as listSyncCompleteReceiver, and both refresh spinners are
                        // stopped.
                        if (listViewType == APPLICATION_VIEW) {
                            spinList.clear();
                            spinList = dataStore.getOrgUnitDisplayNames();
                        } else if (listViewType == LAYOUT_VIEW) {
                            spinList.clear();
                            spinList = dataStore.getApplicationDisplayNames(selectedOrgUnitId);
                        }

                        fillItemList();
                        setupGridAdapter();

                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }

                        swipeContainer.setRefreshing(false);
                        emptySwipeContainer.setRefreshing(false);
                        // An empty result also shows a centred toast.
                        if (spinList.size() == 0) {
                            Toast toast = Toast.makeText(ViewGridItemActivity.this, getString(R.string.msg_no_layouts), Toast.LENGTH_LONG);
                            LinearLayout toastLayout = (LinearLayout) toast.getView();
                            if (toastLayout.getChildCount() > 0) {
                                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                                toastTV.setGravity(Gravity.CENTER);
                            }
                            toast.show();
                        }
                    }
                });
            }
        };
    }

    /**
     * Open the application selection page for the chosen organisation.
     */
    public final void openApplicationList() {
        ArrayList<String> appNames = null;

        String orgUnitId;
        // With no spinner value, the tapped position indexes dataStore.getOrgUnitNames(); for
        // example, tapping the third cell (position 2) picks the third name in that list.
        if (spinnerValue == null) {
            ArrayList<String> userNames = dataStore.getOrgUnitNames();
            orgUnitId = userNames.get(spinPosition);
        } else {
            orgUnitId = spinnerValue;
        }
        appNames = dataStore.getApplicationDisplayNames(orgUnitId);
        waitDialog.dismiss();
        // Opens another instance of this activity one level down, in layout view, listing the
        // chosen unit's applications.
        Intent intent = new Intent(this, ViewGridItemActivity.class);

        String settingsTitle = this.getResources().getString(R.string.select_application);

        intent.putExtra("list_view_type", LAYOUT_VIEW);
        intent.putExtra("setting_title", settingsTitle);
        intent.putExtra("selected_org_unit", orgUnitId);
        intent.putStringArrayListExtra("spin_list", appNames);
        startActivity(intent);
    }

    /**
     * Open the layout selection page for the chosen application.
     */
    public final void openLayoutList(String orgUnit) {
        ArrayList<String> dataSetNames = null;
        ArrayList<String> dataSetLabels = null;

        String applicationId;
        // The application id comes from getApplicationIds(orgUnit) at the tapped position unless a
        // spinner value overrides it.
        if (spinnerValue == null) {
            ArrayList<String> applicationNames = dataStore.getApplicationIds(orgUnit);
            applicationId = applicationNames.get(spinPosition);
        } else {
            applicationId = spinnerValue;
        }

        // The label is the first line of the display name at the same position; for example,
        // "Trees\r\nStreet inventory" gives "Trees", and a name without \r\n is kept whole.
        String appLabelString = dataStore.getApplicationDisplayNames(orgUnit).get(this.spinPosition);
        String[] lines = appLabelString.split("\r\n");
        String applicationLabel = lines[0];


        Intent intent = new Intent(this, ViewListItemActivity.class);
        // & get all datasets for this application
        dataSetLabels = dataStore.getLayoutDisplayNames(applicationId, selectedOrgUnitId);
        // The layout lookups use selectedOrgUnitId while the extras carry orgUnit; both callers
        // pass selectedOrgUnitId, so the two agree.
        dataSetNames = dataStore.getLayoutTitles(applicationId, selectedOrgUnitId);
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // DATASET_VIEW is the type sent to ViewListItemActivity; the labels and titles go as two
        // lists fetched with the same arguments.
        intent.putExtra("list_view_type", DATASET_VIEW);
        intent.putExtra("setting_title", applicationLabel);
        intent.putExtra("application_id", applicationId);
        intent.putExtra("selected_org_unit_id", orgUnit);
        intent.putStringArrayListExtra("spin_list", dataSetLabels);
        intent.putStringArrayListExtra("spin_list_id", dataSetNames);
        startActivity(intent);
    }

    // Process result of a dialog; request 3 is the exit confirmation shown from onKeyDown
    @Override
    public void onResult(int requestCode, int resultCode) {
        switch (requestCode) {
            case 3:
                // Only result code 2 finishes the activity with RESULT_OK; any other code leaves
                // it open.
                if (resultCode == 2) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onResult(requestCode, resultCode);
        }
    }

    /**
     * Cached child views of one grid cell, stored in the cell's tag so that recycled cells skip
     * the findViewById lookups.
     */
    public class ViewHolder {

        public TextView entryText = null;
        public TextView descriptionText = null;
        public RelativeLayout itemLayout = null;

    }


    @Override
    public void onRefresh() {
        // When isTrueForUserFalseForDemo is false, the register error is shown and both spinners
        // are stopped, because the pull gesture has already started them.
        if (!SettingsManager.isTrueForUserFalseForDemo(this)) {
            Toast.makeText(this, getString(R.string.register_error_msg), Toast.LENGTH_LONG).show();
            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
            return;
        }

        // If syncHelper reports a sync in progress, no second one is started.
        if (syncHelper.isSyncing()) {

            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
            return;
        }

        // Non-grid view types do not sync from a pull.
        if (listViewType != LAYOUT_VIEW && listViewType != APPLICATION_VIEW) {
            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
            return;

        }
        // syncNow runs on a new thread, off the UI thread. The spinners keep turning until
        // listSyncCompleteReceiver or the failure callback stops them.
        Thread syncThread = new Thread() {
            public void run() {

                dataManager.syncNow();
            }
        };

        syncThread.start();

    }

    /**
     * Maps a vector of strings to grid cells. When binding, it reads the activity's listViewType,
     * gridView and dataStore, so it only works inside this activity.
     */
    public class GridAdapter extends BaseAdapter {

        public Vector<String> items = null;
        public LayoutInflater inflater;

        public GridAdapter(Context context, Vector<String> list) {

            inflater = LayoutInflater.from(context);
            this.items = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;

        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; clicks use the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // The cell width is the grid's measured width split evenly across its columns; for
                // example, 1080 px over 3 columns gives 360 px. It is set only when a cell is
                // first inflated.
                convertView = inflater.inflate(R.layout.ref_data_grid_item, null);
                // holder holds all of the UI elements in our list items
                ViewHolder holder = new ViewHolder();
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.ll_grid_item);
                ViewGroup.LayoutParams params = holder.itemLayout.getLayoutParams();
                params.width = (gridView.getMeasuredWidth() / gridView.getNumColumns());
                holder.itemLayout.setLayoutParams(params);

                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.ll_grid_item);
                holder.entryText = (TextView) convertView.findViewById(R.id.tv_entry);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);

                convertView.setTag(holder);
                bindViewHolder(holder, position);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();

                bindViewHolder(holder, position);

            }

            return convertView;
        }

        /**
         * Fills one cell. Layout view splits the entry into a coloured, enlarged title and a
         * two-line description; application view shows the whole entry as the title and a count of
         * that unit's applications as the description. Other view types leave the cell unchanged.
         */
        public final void bindViewHolder(ViewHolder holder, int position) {

            SpannableString itemStr = null;
            String textStr = null;

            if (listViewType == LAYOUT_VIEW || listViewType == APPLICATION_VIEW) {

                if (items != null && items.size() >= position) {

                    String content = items.get(position);

                    // A null entry leaves the cell's views as they were, which on a recycled cell
                    // means the previous item's text.
                    if (content == null) return;

                    if (listViewType == LAYOUT_VIEW) {

                        // The title is the text before the first \r\n and the description the text
                        // after the last one; for example, "Parks\r\nCity\r\nOwned by council"
                        // gives "Parks" and "Owned by council". Entries must contain \r\n: without
                        // it, indexOf returns -1 and substring throws.
                        textStr = content.substring(0, content.indexOf("\r\n"));
                        itemStr = new SpannableString(textStr);
                        TypedValue typedValue = new TypedValue();
                        // The text colour comes from the theme attribute primaryTextColor,
                        // resolved to a colour resource.
                        getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
                        ForegroundColorSpan fcsWhite = new ForegroundColorSpan(getResources().getColor(typedValue.resourceId));
                        itemStr.setSpan(fcsWhite, 0, content.indexOf("\r\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The title is drawn at 1.3 times the view's text size.
                        itemStr.setSpan(new RelativeSizeSpan(1.3f), 0, content.indexOf("\r\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String longdesc = content.substring(content.lastIndexOf("\r\n") + 2);
                        holder.descriptionText.setText(longdesc);
                        holder.descriptionText.setLines(2);
                        holder.descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        textStr = content;
                        itemStr = new SpannableString(textStr);
                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
                        ForegroundColorSpan fcsWhite = new ForegroundColorSpan(getResources().getColor(typedValue.resourceId));
                        itemStr.setSpan(fcsWhite, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        itemStr.setSpan(new RelativeSizeSpan(1.3f), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String applicationCount = "0";
                        // The count is looked up by position in getOrgUnitNames(), so cells past
                        // its end show "0". A unit with 3 applications shows "3 " followed by the
                        // select_application text.
                        if (dataStore.getOrgUnitNames().size() > position)
                            applicationCount = String.valueOf(dataStore.getApplicationDisplayNames(dataStore.getOrgUnitNames().get(position)).size());
                        String text = applicationCount + " " + getString(R.string.select_application);

                        holder.descriptionText.setText(text);
                        holder.descriptionText.setGravity(Gravity.RIGHT);
                        holder.descriptionText.setVisibility(View.VISIBLE);
                    }

                    // SPANNABLE keeps the colour and size spans attached to the text.
                    holder.entryText.setText(itemStr, TextView.BufferType.SPANNABLE);
                }
            }

        }
    }


    /**
     * Initial activity setup and resource creation
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state exists only when the activity is being recreated, and onSaveInstanceState
        // always writes true, so configChanged is then true.
        if (savedInstanceState != null) {
            configChanged = savedInstanceState.getBoolean("CONFIG_CHANGED", false);
        }
        setContentView(R.layout.view_grid_items);
        // Cleared before the load so that datasetDeletedReceiver ignores broadcasts until an
        // adapter exists.
        gridReady = false;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ExpandableListView) findViewById(R.id.left_drawer);

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        View headerView = navigationView.getHeaderView(0);


        TextView nav_user = (TextView) headerView.findViewById(R.id.nav_header_title);
        String userName = SettingsManager.getUserName(this);
        nav_user.setText(userName.contains("\\") ? userName.split("\\\\")[1] : userName);

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(this);

        emptySwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_emptyContainer);
        // Setup refresh listener which triggers new data loading
        emptySwipeContainer.setOnRefreshListener(this);

        // Registers a broadcast receiver to listen to the sync start event
        syncStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinners are turned on whenever the SYNCSTART broadcast arrives, whatever
                // started the sync.
                swipeContainer.setRefreshing(true);
                emptySwipeContainer.setRefreshing(true);
            }
        };
        IntentFilter syncStartfilter = new IntentFilter("com.welvavex.urbanforestry.SYNCSTART");
        registerReceiver(syncStartReceiver, syncStartfilter);

        // Registers a broadcast receiver to listen to the sync complete event
        listSyncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (waitDialog != null) {
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                }

                // Reloads the list for the current level from dataStore: organisation names in
                // application view, and the selected unit's applications in layout view.
                if (listViewType == APPLICATION_VIEW) {
                    spinList.clear();
                    spinList = dataStore.getOrgUnitDisplayNames();
                } else if (listViewType == LAYOUT_VIEW) {
                    spinList.clear();
                    spinList = dataStore.getApplicationDisplayNames(selectedOrgUnitId);
                }
                fillItemList();
                setupGridAdapter();
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
                swipeContainer.setRefreshing(false);
                emptySwipeContainer.setRefreshing(false);
                if (spinList.size() == 0) {
                    Toast toast = Toast.makeText(ViewGridItemActivity.this, getString(R.string.msg_no_layouts), Toast.LENGTH_LONG);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    if (toastLayout.getChildCount() > 0) {
                        TextView toastTV = (TextView) toastLayout.getChildAt(0);
                        toastTV.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
                swipeContainer.setRefreshing(false);
                emptySwipeContainer.setRefreshing(false);
                // The drawer lock is applied again after every completed sync.
                updateDrawerLock();
            }
        };
        IntentFilter syncfilter = new IntentFilter("com.welvavex.urbanforestry.SYNCCOMPLETE");
        registerReceiver(listSyncCompleteReceiver, syncfilter);

        // Registers a broadcast receiver to listen to the dataset deletion event.
        datasetDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Avoid the case when gridAdapter is not ready yet.
                if (!gridReady) return;

                // Rebuilds itemList from the current spinList without reading dataStore again.
                fillItemList();
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
            }
        };

        syncHelper = SyncManager2.getInstance(this);
        dataManager = SyncManager.getInstance(this);

        IntentFilter datasetDeletedFilter = new IntentFilter("com.welvavex.urbanforestry.DELETEDATASET");
        registerReceiver(datasetDeletedReceiver, datasetDeletedFilter);

        loadDataTask = new LoadDataTask(this);
        // waitDialog is created only after this call, so onPreExecute cannot use it.
        loadDataTask.execute();
        waitDialog = new ProgressDialog(this);

        // Registers a broadcast receiver to listen to the logout event.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every instance registers its own receiver, so a logout broadcast finishes each
                // stacked level.
                finish();
            }

        };

        IntentFilter logoutFilter = new IntentFilter("com.welvavex.urbanforestry.LOGOUT");
        registerReceiver(logoutReceiver, logoutFilter);

        // Built here and attached to dataManager in onResume, which runs after onCreate.
        createSyncCallback();

        if (listViewType == APPLICATION_VIEW) {
            GridView gridView = (GridView) findViewById(R.id.gridview);
            Integer maxWidth = (int) getResources().getDimension(R.dimen.orgs_grid_item_width);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            // Integer division gives the column count; for example, a 1080 px screen with 320 px
            // items gives 3 columns.
            int numCol = screenWidth / maxWidth;
            gridView.setNumColumns(numCol);

            String lastOpened = SettingsManager.getLastOpenedLayout(this);
            String orgUnitId = "";
            if (lastOpened != null) {
                // The stored path is newline-separated: organisation unit, application, then data
                // set name. All three must still exist for the unit to be reopened; otherwise the
                // stored value is cleared.
                String[] lines = lastOpened.split("\n");
                if (dataStore.hasOrgUnit(lines[0]) && dataStore.hasApplication(lines[1]) && dataStore.hasDataSetWithName(lines[2])) {
                    orgUnitId = lines[0];
                } else {
                    SettingsManager.setLastOpenedLayout(null, this);
                    lastOpened = null;
                }
            } else {
                // With no stored path and a single organisation, that organisation is opened using
                // the first entry of getOrgUnitNames().
                if (spinList.size() == 1)
                    orgUnitId = dataStore.getOrgUnitNames().get(0);
            }
            /******************************************
             * If the last opened layout is still valid, or there is only one org unit, go
             * directly to its app list, unless there is a config change (eg, rotation, etc.).
             * If there is a config change, do nothing.
             ******************************************/
            if (!orgUnitId.equals("") && !configChanged) {
                // waitDialog is always non-null here, because it is created just before this
                // branch.
                waitDialog.dismiss();
                // store the selected org unit reference
                selectedOrgUnitId = orgUnitId;
                String settingsTitle = this.getResources().getString(R.string.select_application);
                Intent intent = new Intent(this, ViewGridItemActivity.class);
                ArrayList<String> appLabels = dataStore.getApplicationDisplayNames(selectedOrgUnitId);
                intent.putExtra("list_view_type", LAYOUT_VIEW);
                intent.putExtra("setting_title", settingsTitle);
                intent.putExtra("selected_org_unit", selectedOrgUnitId);
                // The checked path is passed on so that the next level can continue the jump to
                // the data set list.
                intent.putExtra("last_opened_layout", lastOpened);
                intent.putStringArrayListExtra("spin_list", appLabels);
                startActivity(intent);
            }

        } else if (listViewType == LAYOUT_VIEW) {
            GridView gridView = (GridView) findViewById(R.id.gridview);
            Integer maxWidth = (int) getResources().getDimension(R.dimen.apps_grid_item_width);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int numCol = screenWidth / maxWidth;
            gridView.setNumColumns(numCol);

            Bundle extras = ViewGridItemActivity.this.getIntent().getExtras();

            // The unit chosen one level up; every later dataStore lookup in this instance uses it.
            String orgUnitId = extras.getString("selected_org_unit");
            selectedOrgUnitId = orgUnitId; // Save in variable for use later in this class.
            Reference ref = dataStore.getOrgUnit(selectedOrgUnitId);
            // We're entering an organisation, so store its name as a crash reporting parameter.
            FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_org_name),
                    ref == null ? selectedOrgUnitId : ref.getValue());
            // When the unit is not found, both the crash key and the log line fall back to the raw
            // id.
            Logger.log(1, ViewGridItemActivity.class.getSimpleName(), "Selected Organisation - " +
                    (ref == null ? selectedOrgUnitId : ref.getValue()));
            String lastOpened = extras.getString("last_opened_layout");
            if (lastOpened != null && !configChanged) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                // The second line of the path is the application id; for example,
                // "unitA\napp7\nset2" gives "app7". One level up checked this line with
                // hasApplication before passing the path on.
                String applicationId = lastOpened.split("\n")[1];
                ArrayList<String> dsLabels = dataStore.getLayoutDisplayNames(applicationId, selectedOrgUnitId);
                ArrayList<String> dsNames = dataStore.getLayoutTitles(applicationId, selectedOrgUnitId);
                String label = dataStore.getApplicationByName(applicationId).getName();
                Intent intent = new Intent(this, ViewListItemActivity.class);
                intent.putExtra("list_view_type", DATASET_VIEW);
                intent.putExtra("setting_title", label);
                intent.putExtra("application_id", applicationId);
                intent.putExtra("selected_org_unit_id", selectedOrgUnitId);
                intent.putExtra("last_opened_layout", lastOpened);
                intent.putStringArrayListExtra("spin_list", dsLabels);
                intent.putStringArrayListExtra("spin_list_id", dsNames);
                startActivity(intent);
            } else {
                // if this org unit has only one app, go directly to its layout list, unless there
                // is a config change (eg, rotation, etc.). If there is a config change, do nothing.
                if (spinList.size() == 1 && !configChanged) {
                    // Skips a single-application grid and goes straight to its layouts;
                    // spinPosition is still 0 here, so index 0 is used.
                    openLayoutList(orgUnitId);
                }
            }
        }
        // cancelTimer runs every time, and periodic sync is scheduled again only for the two grid
        // types; onResume repeats the same pair, and onPause only cancels.
        dataManager.cancelTimer();
        if (listViewType == LAYOUT_VIEW || listViewType == APPLICATION_VIEW)
            dataManager.schedulePeriodicSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here, so none of them outlives the
        // activity.
        if (datasetDeletedReceiver != null) unregisterReceiver(datasetDeletedReceiver);
        if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
        if (syncStartReceiver != null) unregisterReceiver(syncStartReceiver);
        if (listSyncCompleteReceiver != null) unregisterReceiver(listSyncCompleteReceiver);
        if (waitDialog != null) {
            if (waitDialog.isShowing()) waitDialog.dismiss();
        }
        /**************************************************************
         * If we are showing the layout list, we are exiting this organisation.
         * Erase the organisation as a Crashlytics key.
         **************************************************************/
        if (listViewType == LAYOUT_VIEW) {
            FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_org_name), null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; repeated events from a held key fall through and
        // return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // An open drawer is closed first instead of leaving the screen.
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            } else if (listViewType == APPLICATION_VIEW) {
                // Request 3 is handled in onResult
                showConfirmDialog(3, R.string.exit_title, R.string.exit_message, R.string.yes, R.string.no);
                return true;
            } else {
                // Lower levels close with RESULT_CANCELED and return to the previous level.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }

        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // No periodic sync is scheduled while this screen is paused.
        dataManager.cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the instance in front is the last one passed to dataManager.
        dataManager.setListener(syncCallback);
        // The list is reloaded on every resume once the initial load has finished, so changes
        // made on the screens opened from here show on return.
        boolean loading = loadDataTask != null && loadDataTask.getStatus() != AsyncTask.Status.FINISHED;
        // While the first load is still running, its onPostExecute builds the grid, so the reload
        // is left to it; the resume that directly follows onCreate is such a case.
        if (!loading && listViewType == APPLICATION_VIEW) {
            spinList.clear();
            spinList = dataStore.getOrgUnitDisplayNames();
            fillItemList();
            setupGridAdapter();
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
        } else if (!loading && listViewType == LAYOUT_VIEW) {
            spinList.clear();
            spinList = dataStore.getApplicationDisplayNames(selectedOrgUnitId);
            fillItemList();
            setupGridAdapter();
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
            swipeContainer.setRefreshing(false);
            emptySwipeContainer.setRefreshing(false);
        }
        dataManager.cancelTimer();
        if (listViewType == LAYOUT_VIEW || listViewType == APPLICATION_VIEW)
            dataManager.schedulePeriodicSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set unconditionally, so any restore from saved state turns off the automatic navigation
        // in onCreate.
        outState.putBoolean("CONFIG_CHANGED", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        // Handle the navigation drawer
        int viewId = view.getId();
        // Toggles the drawer from its button; clicks on other views are ignored.
        if (viewId == R.id.btn_drawer) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }

}
