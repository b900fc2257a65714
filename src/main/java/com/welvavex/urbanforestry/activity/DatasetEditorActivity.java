/*
 * Runs the editor for one dataset record and shows each form group as a pager tab in one of three
 * modes: 0 is a single-row field view, 1 is a paged grid of rows and 2 is a one-field-at-a-time
 * wizard. onCreate reads the intent extras and resolves or creates the record id, then builds the
 * pager and listeners and starts LoadTask. LoadTask builds the form controllers and views in the
 * background and adds the tabs when it finishes. sectionModes and sections are indexed by group
 * position in formRepository.getGroups(), while tabs are found by title, because groups that are
 * not editable get no tab. Save, print and send requests go through applyActions, and finish() is
 * called only from finishEditing.
 */
package com.welvavex.urbanforestry.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.backup.FormController.EvalStep;
import app.backup.SelectionTracker;
import app.core2.AnalyticsEvents;
import app.core2.SettingsManager;
import app.core2.SyncManager2;
import app.datefilter.TabularFormActivity;
import app.dataset.DataSetManager;
import app.dataset.FeatureDataManager;
import app.dataset.FeatureLayerManager;
import app.dataset.FieldState;
import app.dataset.ImportTemplate;
import app.dataset.LookupCache;
import app.dialog.DialogHostFragment;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.Property;
import app.formula.CsvExporter;
import app.formula.FormPagerAdapter;
import app.formula.LayoutPrinter;
import app.formula.MenuAdapter;
import app.formula.SectionGrid;
import app.formula.Utils;
import app.formula.ValueImporter;
import app.lims.query.OptionBuilder;
import app.store2.DatabaseManager;

import com.google.android.material.tabs.TabLayout;
import com.welvavex.mobile.android.util.AdvancedBarcodeManager;
import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DatasetEditorActivity extends TabularFormActivity {

    /**
     * Flags combined in an EnumSet and passed to applyActions. CLOSE_AFTER_PRINT only matters
     * together with PRINT. Outside fieldsMode 2, ADD_INSTANCE saves and then keeps the editor
     * open.
     */
    public enum SaveAction {PRINT, CLOSE_AFTER_PRINT, SEND_TO_DEVICE, ADD_INSTANCE}

    public FormPagerAdapter sectionsAdapter;

    public ViewPager viewPager;

    public TabLayout tabLayout;

    /**
     * Launch mode read from FIELDS_MODE; loadRecord also forces it to 2 when the record's creator
     * field holds the deleted status. Mode 2 hides Save, skips validation in applyActions and
     * discards unsaved records on back. Only modes 1 and 2 convert DATASET_INSTANCE_NO into
     * focusedInstanceNo.
     */
    public int fieldsMode;

    /**
     * Layout settings looked up by layoutId in readArguments. They supply the Esri map flag,
     * strict validation and the condition for the import menu entry.
     */
    public AppSettings layoutItem;

    /**
     * One SectionGrid per form group, in the same order as formRepository.getGroups().
     * createSectionViews clears and rebuilds the list.
     */
    public ArrayList<SectionGrid> sections = new ArrayList<>();

    /**
     * Grid callbacks built by setupSectionListener. They must exist before createSectionViews
     * hands them to each SectionGrid, which is why onCreate builds them before starting LoadTask.
     */
    public SectionGrid.GridActions sectionListener = null;

    public Toolbar toolbar = null;

    public MenuAdapter moreMenuAdapter = null;

    public GridView moreGrid = null;

    /**
     * Overlay shown behind the more-menu grid; tapping it closes the menu.
     */
    public View coverView = null;

    public Animation shrinkAnimation = null;

    public Animation growAnimation = null;

    /**
     * Bottom-bar button that opens or closes the more-menu grid.
     */
    public LinearLayout navMoreButton = null;

    /**
     * Visible only in full-screen mode, where it is the way out. Its visibility doubles as the
     * full-screen flag that isFabVisible reads.
     */
    public ImageButton customFab = null;

    /**
     * Control key from LAYOUT_ITEM_ID. When it is set, LoadTask calls focusSection to prefill that
     * control instead of focusing an instance. It is read only on a fresh launch, so it stays null
     * after a state restore.
     */
    public String layoutItemId = null;

    /**
     * Key from ESRI_GLOBALID. When set, loadRecord looks the dataset up by this key, and
     * focusSection writes it into the prefilled control when the layout uses an Esri map.
     */
    public String esriGlobalId = null;

    /**
     * Title of the tab to focus after loading; comes from SECTION_NAME or from the saved instance
     * state.
     */
    public String sectionName = null;

    /**
     * Origin tag from CREATED_FROM. It is logged on the first save, and the value "Map" keeps the
     * feature layer manager alive in finishEditing.
     */
    public String createdFrom = null;

    /**
     * Set by saveRecord, so finishEditing knows to sync the stored dataset if it is queued.
     */
    public boolean logSaved = false;

    /**
     * True only while a print started with CLOSE_AFTER_PRINT is outstanding. onResume and the
     * result of request 1001 then finish the editor.
     */
    public boolean printPending = false;

    /**
     * True when the record started without a stored id and got a temporary one from loadRecord.
     * onOptionsItemSelected uses it to decide whether Save also prints.
     */
    public boolean tempDataset = false;

    /**
     * Set when the wizard opens by itself after loading. While true, running past the last or
     * first item of a row moves to the neighbouring row instead of offering a new row or leaving
     * the section. resetSectionModes clears it.
     */
    public boolean autoAdvance = false;

    /**
     * One-based row number to focus once loading ends. A zero-based DATASET_INSTANCE_NO of 0
     * becomes 1.
     */
    public int focusedInstanceNo = 0;

    /**
     * Rows per page handed to each SectionGrid.
     */
    public int gridPageSize = 10;

    /**
     * Display mode per group (0 field view, 1 grid, 2 wizard), indexed like
     * formRepository.getGroups().
     */
    public ArrayList<Integer> sectionModes = new ArrayList<>();

    public FocusedSection focusedSection = null;

    public LayoutPrinter printManager = null;

    /**
     * Kept so that finishEditing can cancel the load if the editor closes while it is still
     * running.
     */
    public LoadTask loaderTask = null;

    /**
     * Builds the form state in the background, then adds tabs and sets focus on the UI thread.
     * isReadOnly stays true from construction until onPostExecute, so any code that checks it
     * treats the editor as still loading.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {

        public Context context;

        public RelativeLayout loaderView;

        /**
         * Runs on the thread that creates the task, which is onCreate, so the loader overlay
         * appears and input is blocked before background work begins.
         */
        public LoadTask(Context context) {
            this.context = context;
            loaderView = (RelativeLayout) findViewById(R.id.loader_view);
            setLoading(true);
        }

        @Override
        public Void doInBackground(Void... data) {
            // The managers below all take formRepository, so it must be built first. All of them
            // use lastSavedId, which readArguments and loadRecord have already settled.
            formRepository = new app.dataset.FormController(context, layoutId, lastSavedId);
            valueStore = new FeatureDataManager(context, formRepository, lastSavedId);
            domainSource = new LookupCache(context);
            // The option builder exists only for surveys with LIMS support; otherwise dataSource
            // is left unset here.
            if (formRepository.getSurvey().isEnableLimsSupport()) {
                dataSource = new OptionBuilder(context, formRepository);
            }

            initDataManager();
            restoreDeferredState();

            // A record whose creator field equals the deleted status is treated as closed. It
            // skips recalcAllCalc, and loadSectionData runs it without calculation steps.
            boolean closedRecord = false;
            DataSet dataset = dataStore.getDataSetByRef(lastSavedId);
            if (dataset != null && dataset.getCreatedBy() != null) {
                if (dataset.getCreatedBy().equalsIgnoreCase(DatabaseManager.getDataSetStatusDeleted())) {
                    closedRecord = true;
                }
            }

            if (!closedRecord) {
                instanceManager.recalcAllCalc();
            }
            // Values are recalculated before any view is built, so the grids and field views start
            // from computed data.
            instanceManager.recalcAllValues();

            loadSectionData(closedRecord);
            // A prefill target takes precedence over a section name. After a state restore
            // layoutItemId is null, so the saved section and row are refocused through
            // focusInstance instead.
            if (layoutItemId != null) {
                focusSection(sectionName, focusedInstanceNo);
            } else if (sectionName != null) {
                Property property = formRepository.findGroupByCode(sectionName);
                if (property != null) {
                    focusInstance(property, focusedInstanceNo);
                }
            }
            // Views are created only after the row data and current indexes are final. They are
            // then filled in order: grids, field views and wizard views.
            lifecycleHelper.start();
            createSectionViews();
            refreshAllInstances();
            refreshFieldViews();
            refreshSectionAdapters();
            return null;
        }

        /**
         * Tabs are added only here, by saveAllSections, so focusTag can only find a tab after that
         * call.
         */
        @Override
        public void onPostExecute(Void r) {
            super.onPostExecute(r);

            setupMoreMenu();
            saveAllSections();
            // A requested or restored section wins. Otherwise a wizard survey opens its first
            // wizard-mode editable section and turns on autoAdvance so the wizard walks through
            // rows.
            if (sectionName != null) {
                focusedSection.focusTag(sectionName);
            } else if (formRepository.getSurvey().isWizardEntry()) {
                Property property = findNextEditable(0, true);
                if (property != null) {
                    focusedSection.focusTag(property.getCategory());
                    autoAdvance = true;
                }
            }
            // findIndex is -1 when no tab was added, and updateFocusedSection needs a focused
            // group, so the refresh is skipped then.
            if (focusedSection.findIndex() != -1) {
                updateFocusedSection();
            }

            // Loading ends before a deferred result is replayed, so the result handler sees
            // isReadOnly as false.
            setLoading(false);

            // A result that arrived while loading was held in pendingActivityResult. It is
            // replayed once and cleared so it cannot run twice.
            if (pendingActivityResult != null) {
                handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData());
                pendingActivityResult = null;
            }

            // Only a record that has never been saved (lastGlobalId -1) asks for a location here,
            // and only when getAllControls is not empty.
            if (lastGlobalId == -1 && formRepository.getAllControls().size() > 0) {
                requestLocation(true);
                showLocationProgress(true);
            }
        }

        /**
         * Ties the overlay to isReadOnly, so input and instance view updates are blocked exactly
         * while the overlay is visible.
         */
        public final void setLoading(boolean loading) {
            if (loading) {
                loaderView.setVisibility(View.VISIBLE);
            } else {
                loaderView.setVisibility(View.GONE);
            }
            isReadOnly = loading;
        }

    }

    /**
     * Converts between the pager's current page and a tab title, which is a group category. Titles
     * are used because tab positions skip groups that are not editable and cannot be used as group
     * indexes.
     */
    public class FocusedSection {

        public FocusedSection() {
        }

        /**
         * Returns -1 when there are no tabs; otherwise it returns the adapter position of the
         * current title.
         */
        public final int findIndex() {
            String tag = findTag();
            if (tag.equals("")) {
                return -1;
            }
            return sectionsAdapter.indexOfTitle(tag);
        }

        /**
         * Returns an empty string when the adapter has no pages. Callers such as
         * onSaveInstanceState test for this before looking up a group.
         */
        public final String findTag() {
            if (sectionsAdapter.getCount() == 0) {
                return "";
            }
            return sectionsAdapter.getTitle(viewPager.getCurrentItem());
        }

        /**
         * A title that matches no tab is ignored and the current page stays.
         */
        public final void focusTag(String value) {
            int index = sectionsAdapter.indexOfTitle(value);
            if (index != -1) {
                findTag();
                viewPager.setCurrentItem(index);
            }
        }

        /**
         * Replaces the content of the tab with this title. applySectionMode uses it to swap
         * between field, grid and wizard views without rebuilding the tabs.
         */
        public final void bindSection(String tag, View rootView) {
            int index = sectionsAdapter.indexOfTitle(tag);
            if (index != -1) {
                sectionsAdapter.updateTab(rootView, index);
            }
        }

    }

    /**
     * Callbacks from the single-row field view. Most of them first call clearFocusedField and stop
     * if it returns false, so a field that will not give up focus blocks navigation.
     */
    public class InstanceListener extends TabularFormActivity.FieldListener {

        public InstanceListener() {
            super();
        }

        /**
         * Switches the focused group to grid mode.
         */
        @Override
        public void onToggleClicked() {
            if (!clearFocusedField()) {
                return;
            }
            setFocusedSectionMode(1);
        }

        /**
         * Adds a row to the focused group at the default position and selects it.
         */
        @Override
        public void onAddClicked() {
            if (!clearFocusedField()) {
                return;
            }
            Property property = formRepository.findGroupByCode(focusedSection.findTag());
            addInstance(property, -1, true, true);
        }

        /**
         * Asks for the row before the current one-based index. focusInstance changes nothing when
         * evalRowAt returns -1 for that index.
         */
        @Override
        public void onPreviousClicked() {
            if (!clearFocusedField()) {
                return;
            }
            Property property = formRepository.findGroupByCode(focusedSection.findTag());
            int collection = formRepository.indexOfGroupId(property.getRecordId());
            SelectionTracker rowFlags = instanceManager.getRowFlags(collection);
            focusInstance(property, rowFlags.getCurrentIndex() - 1);
        }

        @Override
        public void onNextClicked() {
            if (!clearFocusedField()) {
                return;
            }
            Property property = formRepository.findGroupByCode(focusedSection.findTag());
            int collection = formRepository.indexOfGroupId(property.getRecordId());
            SelectionTracker rowFlags = instanceManager.getRowFlags(collection);
            focusInstance(property, rowFlags.getCurrentIndex() + 1);
        }

        /**
         * Deletion waits for confirmation dialog 5. onResult then deletes the current row of the
         * focused group.
         */
        @Override
        public void onDeleteClicked() {
            if (!clearFocusedField()) {
                return;
            }
            showConfirmDialog(5, R.string.instance_delete, R.string.msg_instance_delete, R.string.delete, R.string.cancel);
        }

    }

    /**
     * Callbacks from the wizard view, which shows one field of the current row at a time and moves
     * between fields, rows and sections.
     */
    public class SectionWizardListener extends TabularFormActivity.ValueListener {

        public SectionWizardListener() {
            super();
        }

        /**
         * Leaves the wizard for every group in wizard mode, not just the focused one, and turns
         * off autoAdvance.
         */
        @Override
        public void onToggleClicked() {
            if (!clearFocusedField()) {
                return;
            }
            resetSectionModes();
        }

        @Override
        public void onAddClicked() {
            if (!clearFocusedField()) {
                return;
            }
            Property property = formRepository.findGroupByCode(focusedSection.findTag());
            addInstance(property, -1, true, true);
        }

        /**
         * Order of fallbacks: next valid field in this row, then the next row if autoAdvance is
         * on, then an offer to add a row for repeatable groups, then the next wizard section. If
         * no wizard section follows, it leaves the wizard. cancelAdd is true when the user skipped
         * dialog 6, so the offer is not shown again.
         */
        @Override
        public void onNavigateNext(boolean cancelAdd) {
            if (!clearFocusedField()) {
                return;
            }
            final int groupIndex = formRepository.indexOfGroupCode(focusedSection.findTag());
            SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
            FieldState currentField = valueViews.get(groupIndex).getItem();
            FieldState next = findNextValidItem(currentField);
            if (next != null) {
                // Looks one field further ahead so the view knows whether another field follows
                // the one it will show.
                FieldState afterNext = findNextValidItem(next);
                valueViews.get(groupIndex).showItem(next, rowFlags.getCurrentIndex(), rowFlags.size(), afterNext != null);
            } else {
                // Rows are one-based, so a current index below size means a later row exists. For
                // example, row 2 of 3 moves to row 3.
                if (autoAdvance && rowFlags.getCurrentIndex() < rowFlags.size()) {
                    Property property = formRepository.findGroupByCode(focusedSection.findTag());
                    focusInstance(property, rowFlags.getCurrentIndex() + 1);
                } else {
                    Property property = formRepository.findGroupByCode(focusedSection.findTag());
                    // A group whose getGroup is "true" gets dialog 6 asking whether to add a row,
                    // with {0} replaced by the section tag. Skip comes back here with cancelAdd
                    // true.
                    if (!cancelAdd && property.getGroup().equalsIgnoreCase("true")) {
                        String text = getString(R.string.msg_wizard_next_action).replace("{0}", focusedSection.findTag());
                        showConfirmDialogText(6, R.string.instance_add, text, R.string.add, R.string.skip);
                    } else {
                        // Searches forward from the group after this one for the next section that
                        // is in wizard mode and editable.
                        Property next2 = findNextEditable(groupIndex + 1, true);
                        if (next2 == null) {
                            // return the wizard to its initial state
                            resetSectionModes();
                        } else {
                            focusedSection.focusTag(next2.getCategory());
                        }
                    }
                }
            }
        }

        @Override
        public void onNavigatePrevious() {
            if (!clearFocusedField()) {
                return;
            }
            final int groupIndex = formRepository.indexOfGroupCode(focusedSection.findTag());
            SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
            FieldState currentField = valueViews.get(groupIndex).getItem();
            FieldState previous = findPreviousValidItem(currentField);
            // Going back always leaves a later field, so the view is told a next field exists.
            if (previous != null) {
                valueViews.get(groupIndex).showItem(previous, rowFlags.getCurrentIndex(), rowFlags.size(), true);
            } else {
                // Rows are one-based, so an index above 1 means there is a row before this one.
                if (autoAdvance && rowFlags.getCurrentIndex() > 1) {
                    Property property = formRepository.findGroupByCode(focusedSection.findTag());
                    focusInstance(property, rowFlags.getCurrentIndex() - 1);
                } else {
                    // Searches backward from the previous group. For the first group the start is
                    // -1, the loop does not run, and the wizard is reset.
                    Property prev = findNextEditable(groupIndex - 1, false);
                    if (prev == null) {
                        // return the wizard to its initial state
                        resetSectionModes();
                    } else {
                        focusedSection.focusTag(prev.getCategory());
                    }
                }
            }
        }

    }

    /**
     * Treats the toolbar navigation icon the same as the back key, including the discard prompt.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Builds the pager, its adapter and the tab strip. Tabs are added later by saveAllSections
     * once LoadTask has built the group views.
     */
    public final void setupViews() {
        // suppress restored states
        clearFragments();

        focusedSection = new FocusedSection();

        // When a dialog opened for a group closes, the group's field view reloads, but only if the
        // group is in field mode. The dialog tag is used as the group code.
        DialogHostFragment.DialogListener dialogListener = new DialogHostFragment.DialogListener() {
            @Override
            public void onDialogClosed(String tag) {
                int groupIndex = formRepository.indexOfGroupCode(tag);
                if (sectionModes.get(groupIndex) == 0) {
                    fieldViews.get(groupIndex).reloadFields();
                }
            }
        };
        sectionsAdapter = new FormPagerAdapter(getSupportFragmentManager(), this, dialogListener);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        LinearLayout tabHolder = (LinearLayout) findViewById(R.id.tabHolder);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // Each page change refreshes the newly shown group and recolours the tab indicator.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                updateFocusedSection();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        viewPager.setAdapter(sectionsAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Decides once whether the tabs should stretch or scroll, after their content first
        // changes the strip's width.
        tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // detect width change due to change in tab adapter content
            @Override
            public void onLayoutChange(View view, int l, int t, int r, int b, int lO, int tO, int rO, int bO) {
                // Layout passes that keep the same width are ignored; only a width change means
                // tabs were added or removed.
                boolean layoutChanged = (r - l) != (rO - lO);
                if (!layoutChanged) {
                    return;
                }
                // The listener removes itself, and the global layout listener below also removes
                // itself, so the fit is decided once. The global layout pass is awaited so the
                // measured width includes all tabs.
                tabLayout.removeOnLayoutChangeListener(this);
                tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int tabLayoutWidth = view.getWidth();
                            int parentWidth = getResources().getDisplayMetrics().widthPixels;

                            // Example: tabs measuring 900 px on a 1080 px screen are stretched in
                            // fixed mode, while 1400 px of tabs become scrollable. An exact match
                            // leaves the mode unchanged.
                            if (tabLayoutWidth < parentWidth) {
                                // if the tabs don't fill out the width of the screen, stretch them
                                tabLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                            } else if (tabLayoutWidth > parentWidth) {
                                // otherwise (if they wont fit) allow them to scroll
                                tabLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                            }
                            tabLayout.requestLayout();
                        }
                    });
            }
        });
    }

    /**
     * Grid view callbacks. onToggle switches back to field mode without clearing the focused
     * field, unlike the other callbacks.
     */
    public final void setupSectionListener() {
        sectionListener = new SectionGrid.GridActions() {

            @Override
            public void onAdd() {
                if (!clearFocusedField()) {
                    return;
                }
                Property property = formRepository.findGroupByCode(focusedSection.findTag());
                addInstance(property, -1, true, true);
            }

            @Override
            public void onDelete() {
                if (!clearFocusedField()) {
                    return;
                }
                showConfirmDialog(5, R.string.instance_delete, R.string.msg_instance_delete, R.string.delete,
                    R.string.cancel);
            }

            @Override
            public void onToggle() {
                setFocusedSectionMode(0);
            }

            @Override
            public void onPrevious() {
                if (!clearFocusedField()) {
                    return;
                }
                Property property = formRepository.findGroupByCode(focusedSection.findTag());
                int collection = formRepository.indexOfGroupId(property.getRecordId());
                // Moves the grid one page back or forward. The selected row does not change;
                // onRowSelected changes it.
                setInstanceIndex(property, sections.get(collection).getPage() - 1);
            }

            @Override
            public void onNext() {
                if (!clearFocusedField()) {
                    return;
                }
                Property property = formRepository.findGroupByCode(focusedSection.findTag());
                int collection = formRepository.indexOfGroupId(property.getRecordId());
                setInstanceIndex(property, sections.get(collection).getPage() + 1);
            }

            @Override
            public void onRowSelected(int rowIndex) {
                if (!clearFocusedField()) {
                    return;
                }
                Property property = formRepository.findGroupByCode(focusedSection.findTag());
                focusInstance(property, rowIndex);
            }

        };
    }

    /**
     * Builds the bottom more-menu. CSV, print and full screen are always listed; reassigning and
     * importing depend on the form and the record. Each click closes the menu with the shrink
     * animation.
     */
    public final void setupMoreMenu() {
        Vector<String> menuOptions = new Vector<>();

        menuOptions.add(getString(R.string.csv));
        menuOptions.add(getString(R.string.print));
        // Reassigning needs an assigned-user control on the form and the offline-send setting. It
        // is also hidden for a stored record whose creator field holds the deleted status.
        if (!formRepository.getControlsByName(getString(R.string.ASSIGNED_USER_NAME)).isEmpty() && SettingsManager.isOfflineSend(this)) {
            DataSet dataset = null;
            // A record that was never saved has no stored dataset, so it is not looked up and the
            // option stays available.
            if (lastGlobalId != -1) {
                dataset = dataStore.getDataSetByRef(lastSavedId);
            }
            if (dataset == null || dataset.getCreatedBy() == null || !dataset.getCreatedBy().equalsIgnoreCase(DatabaseManager.getDataSetStatusDeleted())) {
                menuOptions.add(getString(R.string.reassign_offline));
            }
        }
        // Import is listed only outside mode 2 and only when the layout reports isReadOnly.
        if (fieldsMode != 2 && layoutItem.isReadOnly()) {
            menuOptions.add(getString(R.string.import_data));
        }
        menuOptions.add(getString(R.string.full_screen));
        moreMenuAdapter = new MenuAdapter(this, menuOptions);
        moreGrid.setAdapter(moreMenuAdapter);
        moreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int i, long l) {
                // Each option is identified by comparing its view tag with the same label strings
                // used to build the list, ignoring case.
                if (view.getTag().toString().equalsIgnoreCase(getString(R.string.csv))) {
                    if (!clearFocusedField()) {
                        return;
                    }
                    // Exports the rows currently held in memory, not the stored copy.
                    ArrayList<DataSetItem> records = instanceManager.getTickets();
                    CsvExporter csvManager = new CsvExporter(DatasetEditorActivity.this);
                    csvManager.initFromRecords(layoutId, formRepository, records, exportName);
                } else if (view.getTag().toString().equalsIgnoreCase(getString(R.string.print))) {
                    if (!clearFocusedField()) {
                        return;
                    }
                    DataSet dataSet = dataStore.getDataSetByRef(lastSavedId);
                    // A record with the deleted status cannot be saved, so it is printed directly
                    // without the save step.
                    if (dataSet != null && dataSet.getCreatedBy() != null && dataSet.getCreatedBy().equalsIgnoreCase(DatabaseManager.getDataSetStatusDeleted())) {
                        printRecord(false);
                        return;
                    }
                    // Unsaved changes go through dialog 3, which saves and then prints. Otherwise
                    // applyActions still saves before printing.
                    if (hasUnsavedChangesCheck()) {
                        showConfirmDialog(3, R.string.warning, R.string.msg_save_print_record, R.string.ok, R.string.cancel);
                    } else {
                        applyActions(EnumSet.of(SaveAction.PRINT));
                    }
                } else if (view.getTag().toString().equalsIgnoreCase(getString(R.string.reassign_offline))) {
                    if (!clearFocusedField()) {
                        return;
                    }
                    if (hasUnsavedChangesCheck()) {
                        showConfirmDialog(4, R.string.warning, R.string.msg_save_send_record, R.string.ok, R.string.cancel);
                    } else {
                        applyActions(EnumSet.of(SaveAction.SEND_TO_DEVICE));
                    }
                } else if (view.getTag().toString().equalsIgnoreCase(getString(R.string.import_data))) {
                    // Import goes ahead whether or not the focused field was cleared.
                    clearFocusedField();
                    showImportDialog();
                } else if (view.getTag().toString().equalsIgnoreCase(getString(R.string.full_screen))) {
                    setFullScreenMode(true);
                }
                moreGrid.setVisibility(View.INVISIBLE);
                coverView.setVisibility(View.GONE);
                moreGrid.startAnimation(shrinkAnimation);
            }
        });
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreGrid.setVisibility(View.INVISIBLE);
                coverView.setVisibility(View.GONE);
                moreGrid.startAnimation(shrinkAnimation);
            }
        });
    }

    /**
     * Reads the launch extras. Saved state, when present, replaces only the focus values; section
     * name, prefill key, Esri key and instance number come from extras only on a fresh launch.
     */
    public final void readArguments(Bundle bundle, Bundle instanceBundle) {
        layoutId = bundle.getString("LAYOUT_ID");
        lastSavedId = bundle.getString("DATASET_ID");
        createdFrom = bundle.getString("CREATED_FROM");
        fieldsMode = bundle.getInt("FIELDS_MODE");

        if (instanceBundle != null) {
            // restore focused instance
            sectionName = instanceBundle.getString("focusedSectionTag");
            // The saved value is already one-based because onSaveInstanceState stores the current
            // index, so no conversion is needed.
            focusedInstanceNo = instanceBundle.getInt("focusedInstanceNo");
        } else {
            sectionName = bundle.getString("SECTION_NAME");
            layoutItemId = bundle.getString("LAYOUT_ITEM_ID");
            esriGlobalId = bundle.getString("ESRI_GLOBALID");
            if (fieldsMode == 1 || fieldsMode == 2) {
                // turn a zero-based instance to a one-based number
                focusedInstanceNo = bundle.getInt("DATASET_INSTANCE_NO") + 1;
            }
        }

        layoutItem = dataStore.getLayoutByName(layoutId);
        if (layoutItem != null) {
            // useEsriMap keeps its inherited value when the layout is not found.
            useEsriMap = layoutItem.isEsriMap();
        }

        // Runs after readArguments sets lastSavedId, which loadRecord may replace with a temporary
        // or resolved id.
        loadRecord(esriGlobalId);
    }

    public final void loadRecord(String esriGlobalId) {
        // Calls equals on lastSavedId, so DATASET_ID must be present; an empty value means a new
        // record. The temporary id is "TEMP_DATA_SET_" followed by the current epoch milliseconds.
        if (lastSavedId.equals("")) {
            tempDataset = true;
            lastSavedId = "TEMP_DATA_SET_" + new Date().getTime();
        } else {
            DataSet lastItem;
            if (esriGlobalId != null) {
                // An Esri key takes priority and selects the dataset by key instead of by
                // reference.
                lastItem = dataStore.getDataSetByKey(esriGlobalId);
            } else {
                lastItem = dataStore.getDataSetByRef(lastSavedId);
            }
            // An unknown record closes the editor as cancelled. The toast appears only when the
            // lookup was by Esri key.
            if (lastItem == null) {
                if (esriGlobalId != null) {
                    Toast.makeText(this, "No tabular data exists for this record.", Toast.LENGTH_SHORT).show();
                }
                finishEditing(Activity.RESULT_CANCELED);
            } else {
                lastGlobalId = lastItem.getId();
                if (esriGlobalId != null) {
                    // After an Esri lookup, the record's reference is taken from the dataset notes
                    // so later lookups by reference work.
                    lastSavedId = lastItem.getNotes();
                }
                // set list of instances and field set to read only inputs.
                if (lastItem.getCreatedBy() != null && lastItem.getCreatedBy().equalsIgnoreCase(DatabaseManager.getDataSetStatusDeleted())) {
                    fieldsMode = 2;
                }
            }
        }
    }

    /**
     * Despite its name, this changes the grid page of the group, not the selected row.
     */
    public final void setInstanceIndex(Property collection, int rowIndex) {
        int groupIndex = formRepository.indexOfGroupId(collection.getRecordId());
        sections.get(groupIndex).changePage(rowIndex);
    }

    /**
     * Adds a row and, once loading has finished, makes it current in the field view and grid and
     * possibly opens the wizard. Returns the new one-based row index, or -1 when the pre-save is
     * refused or addRow fails.
     */
    public int addInstance(Property groupLayout, int rowIndex, boolean selectInstance, boolean setNavigation) {
        // Surveys that save on each new instance save first. A validation block (applyActions
        // returning false) cancels the add.
        if (formRepository.getSurvey().isSaveOnNewInstance()) {
            if (!applyActions(EnumSet.of(SaveAction.ADD_INSTANCE))) {
                return -1;
            }
        }
        int groupIndex;
        int newRowIndex = instanceManager.addRow(groupLayout, rowIndex, selectInstance, setNavigation);
        if (newRowIndex == -1) {
            return -1;
        }
        SelectionTracker rowFlags;
        ArrayList<FieldState> validGroupEntries;
        boolean wizardEntry;
        // While loading, views do not exist yet, so only the first row (index 1) is made current.
        // LoadTask builds the views from that state.
        if (!isReadOnly) {
            groupIndex = formRepository.indexOfGroupId(groupLayout.getRecordId());
            rowFlags = instanceManager.getRowFlags(groupIndex);
            validGroupEntries = instanceManager.getCellsAt(groupLayout, newRowIndex);
            rowFlags.setCurrentIndex(newRowIndex);
            // The wizard opens for the new row only in wizard surveys whose group has an editable
            // item. It starts at the first valid field.
            wizardEntry = formRepository.getSurvey().isWizardEntry() && hasEditableItem(groupLayout);
            if (wizardEntry) {
                final FieldState first = findFirstValidItem(groupLayout);
                final FieldState next = findNextValidItem(first);
                setFocusedSectionMode(2);
                valueViews.get(groupIndex).showItem(first, rowFlags.getCurrentIndex(), rowFlags.size(), next != null);
            }
            fieldViews.get(groupIndex).setValues(validGroupEntries, newRowIndex, rowFlags.size());
            sections.get(groupIndex).scrollToRow(newRowIndex);
        } else if (newRowIndex == 1) {
            groupIndex = formRepository.indexOfGroupId(groupLayout.getRecordId());
            rowFlags = instanceManager.getRowFlags(groupIndex);
            rowFlags.setCurrentIndex(newRowIndex);
        }
        // Groups with automatic controls get a fresh location for the new row, but only after
        // loading.
        if (!isReadOnly && formRepository.getAutomaticControls(groupLayout).size() > 0) {
            requestLocation(true);
        }
        return newRowIndex;
    }

    /**
     * Deletes the given row. The row shown next is the index returned by deleteRow, and the grid
     * jumps from the deleted row to that one.
     */
    public int reloadInstance(Property property, int rowIndex) {
        int newRowIndex = instanceManager.deleteRow(property, rowIndex);
        int groupIndex = formRepository.indexOfGroupId(property.getRecordId());
        SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
        ArrayList<FieldState> validGroupEntries = instanceManager.getCellsAt(property, newRowIndex);
        rowFlags.setCurrentIndex(newRowIndex);
        // Pending items for the newly shown row are dropped before the field view displays it.
        removePendingItems(validGroupEntries);
        fieldViews.get(groupIndex).setValues(validGroupEntries, newRowIndex, rowFlags.size());
        sections.get(groupIndex).jumpToRow(rowIndex, newRowIndex);
        return newRowIndex;
    }

    /**
     * Pushes each group's rows and current index into its grid; used once after LoadTask builds
     * the views.
     */
    public void refreshAllInstances() {
        for (int groupIndex = 0; groupIndex < sections.size(); groupIndex++) {
            ArrayList<ArrayList<FieldState>> grpRowList = instanceManager.getRowList(groupIndex);
            SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
            sections.get(groupIndex).setData(grpRowList, rowFlags.getCurrentIndex());
        }
    }

    /**
     * Rebuilds sectionModes and sections together so both stay aligned with
     * formRepository.getGroups().
     */
    @Override
    public void createSectionViews() {
        super.createSectionViews();
        sectionModes.clear();
        sections.clear();
        List<Property> groups = formRepository.getGroups();
        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            Property groupLayout = groups.get(groupIndex);
            int mode;
            // A new record in a wizard survey opens each group with an editable item in wizard
            // mode. Otherwise a scope of "true" selects the grid and anything else the field view.
            // For example, a saved record whose group scope is "true" gets mode 1.
            if (lastGlobalId == -1 && formRepository.getSurvey().isWizardEntry() && hasEditableItem(groupLayout)) {
                mode = 2;
            } else {
                mode = groupLayout.getScope().equalsIgnoreCase("true") ? 1 : 0;
            }
            sectionModes.add(Integer.valueOf(mode));
            ArrayList<ArrayList<FieldState>> grpRowList = instanceManager.getRowList(groupIndex);
            SectionGrid sectionTable = new SectionGrid(this, groupLayout, grpRowList, formRepository, instanceManager, gridPageSize, sectionListener);
            sections.add(sectionTable);
        }
    }

    /**
     * Despite its name, this adds one tab per editable group, using the view that matches the
     * group's mode. Groups that are not editable are skipped, so tab positions can differ from
     * group indexes.
     */
    public final void saveAllSections() {
        List<Property> groups = formRepository.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            Property groupLayout = groups.get(i);
            if (!isSectionEditable(groupLayout)) {
                continue;
            }
            int groupMode = sectionModes.get(i);
            if (groupMode == 0) {
                sectionsAdapter.addTab(fieldViews.get(i).getView(), groupLayout.getCategory());
            } else if (groupMode == 1) {
                sectionsAdapter.addTab(sections.get(i).getRootView(), groupLayout.getCategory());
            } else if (groupMode == 2) {
                sectionsAdapter.addTab(valueViews.get(i).getRootView(), groupLayout.getCategory());
            }
        }
        sectionsAdapter.notifyDataSetChanged();
    }

    /**
     * Puts every wizard-mode group on the first valid field of its current row.
     */
    public void refreshSectionAdapters() {
        for (int i = 0; i < valueViews.size(); i++) {
            int mode = sectionModes.get(i);
            if (mode == 2) {
                final Property property = formRepository.getGroups().get(i);
                FieldState first = findFirstValidItem(property);
                FieldState next = findNextValidItem(first);
                SelectionTracker flags = instanceManager.getRowFlags(i);
                valueViews.get(i).showItem(first, flags.getCurrentIndex(), flags.size(), next != null);
            }
        }
    }

    /**
     * Example: with 6 colours in map_colors, group 8 wraps to colour 2, while groups 0 to 5 use
     * their own index.
     */
    public final void updateTabIndicator(int groupIndex) {
        TypedArray colorMap = getResources().obtainTypedArray(R.array.map_colors);
        int length = colorMap.length();
        if (groupIndex > length - 1) {
            // make sure the value wraps around to one of the existing colours
            groupIndex = groupIndex % length;
        }
        tabLayout.setSelectedTabIndicatorColor(colorMap.getColor(groupIndex, 0));
    }

    /**
     * Mode 2 shows a back arrow and other modes a clear icon, both tinted black.
     * invalidateOptionsMenu makes onPrepareOptionsMenu update the Save item.
     */
    public final void updateToolbarIcon() {

        if (fieldsMode == 2) {
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        } else {
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_clear));
        }
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);
        invalidateOptionsMenu();
    }

    /**
     * Updates every view of a changed cell. The field view is refreshed only if the cell's row is
     * current, the wizard only in mode 2, and the grid cell every time.
     */
    @Override
    public void refreshInstance(FieldState viewState) {
        int groupIndex = formRepository.indexOfControlGroup(viewState.getName());
        int fieldIndex = formRepository.indexOfControlByKey(viewState.getName());
        SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
        if (viewState.getPosition() == rowFlags.getCurrentIndex()) {
            fieldViews.get(groupIndex).refreshField(fieldIndex);
        }
        if (sectionModes.get(groupIndex) == 2) {
            valueViews.get(groupIndex).onItemChanged(viewState);
        }
        sections.get(groupIndex).fillCell(viewState.getPosition(), fieldIndex);
    }

    /**
     * Non-Action controls use the inherited editor. An Action control's description chooses print
     * or send, which take the same paths as the more-menu; any other description shows an
     * invalid-action toast.
     */
    @Override
    public void openFieldEditor(FieldState field) {
        AttributeDefinition control = formRepository.findControlByKey(field.getName());
        String controlType = control.getType();
        if (!controlType.equals("Action")) {
            super.openFieldEditor(field);
        } else if (control.getDescription() == null) {
            showToastResource(R.string.msg_action_invalid);
        } else if (control.getDescription().equalsIgnoreCase("#PRINT#")) {
            if (hasUnsavedChangesCheck()) {
                showConfirmDialog(3, R.string.warning, R.string.msg_save_print_record, R.string.ok, R.string.cancel);
            } else {
                applyActions(EnumSet.of(SaveAction.PRINT));
            }
        } else if (control.getDescription().equalsIgnoreCase("#SEND_TO_DEVICE#")) {
            if (hasUnsavedChangesCheck()) {
                showConfirmDialog(4, R.string.warning, R.string.msg_save_send_record, R.string.ok, R.string.cancel);
            } else {
                applyActions(EnumSet.of(SaveAction.SEND_TO_DEVICE));
            }
        } else {
            showToastResource(R.string.msg_action_invalid);
        }
    }

    /**
     * Example: a display value of "Oak\nPark St" shows "Oak" in bold and the rest at 70 percent
     * size. A single-line value is bold throughout.
     */
    public final void updateTitle(boolean isNewRecord, String dataSetId) {
        SpannableString s;
        if (isNewRecord) {
            s = new SpannableString(getString(R.string.new_record));
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        } else {
            String title = Utils.buildDisplayValue(this, dataSetId);
            s = new SpannableString(title);
            if (title.contains("\n")) {
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, title.indexOf("\n"), 0);
                s.setSpan(new RelativeSizeSpan(0.7f), title.indexOf("\n"), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            }
        }
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setText(s);
    }

    public final boolean isFabVisible() {
        return (customFab.getVisibility() == View.VISIBLE);
    }

    /**
     * Applies the mode to the group behind the current tab, so it needs a tab to be present.
     */
    public final void setFocusedSectionMode(int mode) {
        applySectionMode(formRepository.findGroupByCode(focusedSection.findTag()), mode);
    }

    /**
     * A group is left out of the tabs and wizard when its detail is "H", when its owner is not
     * "true", or when its detail is "R" with group and status "true" and it has no rows.
     */
    public final boolean isSectionEditable(Property groupLayout) {
        if (groupLayout.getDetail() != null && groupLayout.getDetail().equalsIgnoreCase("H")) {
            return false;
        }
        if (!groupLayout.getOwner().equalsIgnoreCase("true")) {
            return false;
        }
        // detect read-only group without any data
        if (groupLayout.getDetail() != null && groupLayout.getDetail().equalsIgnoreCase("R")) {
            if (groupLayout.getGroup().equalsIgnoreCase("true") && groupLayout.getStatus().equalsIgnoreCase("true")) {
                int groupIndex = formRepository.indexOfGroupId(groupLayout.getRecordId());
                if (instanceManager.getRowList(groupIndex).size() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Records the new mode and swaps the tab's content to the matching view. Field mode also
     * refreshes its fields, because values may have changed in another mode.
     */
    public final void applySectionMode(Property groupLayout, int mode) {
        int groupIndex = formRepository.indexOfGroupId(groupLayout.getRecordId());
        sectionModes.set(groupIndex, mode);
        if (mode == 0) {
            View rootView = fieldViews.get(groupIndex).getView();
            focusedSection.bindSection(groupLayout.getCategory(), rootView);
            fieldViews.get(groupIndex).refreshFields();
        } else if (mode == 1) {
            View rootView = sections.get(groupIndex).getRootView();
            focusedSection.bindSection(groupLayout.getCategory(), rootView);
        } else if (mode == 2) {
            View rootView = valueViews.get(groupIndex).getRootView();
            focusedSection.bindSection(groupLayout.getCategory(), rootView);
        }
    }

    public final int getSectionMode(Property groupLayout) {
        int groupIndex = formRepository.indexOfGroupId(groupLayout.getRecordId());
        return sectionModes.get(groupIndex);
    }

    /**
     * Returns every wizard-mode group to field mode and turns off autoAdvance, which puts the
     * wizard back to its starting state.
     */
    public final void resetSectionModes() {
        autoAdvance = false;
        List<Property> groups = formRepository.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            int mode = sectionModes.get(i);
            if (mode == 2) {
                applySectionMode(groups.get(i), 0);
            }
        }
    }

    /**
     * Scans from startIndex, forward or backward, and returns the first group that is in wizard
     * mode and editable. It returns null when the scan finds none, including when startIndex is
     * past either end.
     */
    public final Property findNextEditable(int startIndex, boolean findNext) {
        List<Property> groups = formRepository.getGroups();
        if (findNext) {
            for (int i = startIndex; i < groups.size(); i++) {
                if (sectionModes.get(i) == 2) {
                    Property g = groups.get(i);
                    if (isSectionEditable(g)) {
                        return g;
                    }
                }
            }
        } else {
            for (int i = startIndex; i >= 0; i--) {
                if (sectionModes.get(i) == 2) {
                    Property g = groups.get(i);
                    if (isSectionEditable(g)) {
                        return g;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called on page change and after loading. It needs a current tab, because the group is looked
     * up by the tab title without a null check.
     */
    public final void updateFocusedSection() {
        clearFocusedField();
        Property groupLayout = formRepository.findGroupByCode(focusedSection.findTag());
        int groupIndex = formRepository.indexOfGroupId(groupLayout.getRecordId());
        updateTabIndicator(groupIndex);
        refreshSectionView(groupIndex);
    }

    /**
     * In mode 0, the group gets a first row if it has none, and then the control named by
     * layoutItemId is prefilled. Prefill happens only if that control's page index is this group's
     * record id. Other modes only focus the requested row.
     */
    public final void focusSection(String focusSector, int rowIndex) {
        Property property = formRepository.findGroupByCode(focusSector);
        if (property == null) {
            return;
        }
        if (fieldsMode == 0) {
            int group = formRepository.indexOfGroupId(property.getRecordId());
            SelectionTracker rowFlags = instanceManager.getRowFlags(group);
            if (rowFlags.size() == 0) {
                addInstance(property, -1, true, false);
            }
            AttributeDefinition control = formRepository.findControlByKey(layoutItemId);
            if (control == null || !control.getPageIndex().equals(property.getRecordId())) {
                return;
            }
            FieldState field = instanceManager.getCellFor(control);
            // On an Esri map the control receives the Esri key; otherwise its computed value is
            // applied.
            if (useEsriMap) {
                applyValueAndRefresh(field, esriGlobalId);
            } else {
                applyComputedValue(field);
            }
        } else {
            focusInstance(property, rowIndex);
        }
    }

    /**
     * Makes the given row current and updates the views once loading is over. If evalRowAt returns
     * -1 nothing changes, not even the current index.
     */
    public void focusInstance(Property property, int rowIndex) {
        int newRowIndex = instanceManager.evalRowAt(property, rowIndex);
        if (newRowIndex == -1) {
            return;
        }
        int groupIndex = formRepository.indexOfGroupId(property.getRecordId());
        SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
        int oldRowIndex = rowFlags.getCurrentIndex();
        rowFlags.setCurrentIndex(newRowIndex);

        if (!isReadOnly) {
            ArrayList<FieldState> validGroupEntries = instanceManager.getCellsAt(property, newRowIndex);
            fieldViews.get(groupIndex).setValues(validGroupEntries, newRowIndex, rowFlags.size());
            sections.get(groupIndex).selectRow(newRowIndex);

            if (getSectionMode(property) == 2) {
                FieldState first;
                // Direction decides where the wizard starts. Moving forward, for example from row
                // 2 to 3, starts at the first field; moving back, from 3 to 2, starts at the last
                // field.
                if (oldRowIndex < newRowIndex) {
                    first = findFirstValidItem(property);
                } else {
                    first = findLastValidItem(property);
                }
                final FieldState next = findNextValidItem(first);
                valueViews.get(groupIndex).showItem(first, rowFlags.getCurrentIndex(), rowFlags.size(), next != null);
            }
        }
    }

    /**
     * Grid mode needs nothing here; its data is refreshed through refreshInstance and setData.
     */
    public final void refreshSectionView(int groupIndex) {
        int mode = sectionModes.get(groupIndex);
        if (mode == 0) {
            fieldViews.get(groupIndex).refreshFields();
        } else if (mode == 2) {
            valueViews.get(groupIndex).updateLabel();
        }
    }

    /**
     * Each fragment is removed in its own committed transaction, so none of them survive into the
     * rebuilt pager.
     */
    public final void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commit();
        }
    }

    /**
     * Hides the action bar and bottom navigation in full screen. The floating button is the only
     * visible control for leaving it.
     */
    public final void setFullScreenMode(boolean fullScreen) {
        if (fullScreen) {
            getSupportActionBar().hide();
            findViewById(R.id.view_bottom_nav).setVisibility(View.GONE);
            customFab.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().show();
            findViewById(R.id.view_bottom_nav).setVisibility(View.VISIBLE);
            customFab.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the bottom navigation while the soft keyboard is open and shows it again when the
     * keyboard closes. It does nothing in full screen, where the navigation must stay hidden.
     */
    public final void watchKeyboard() {
        final View mainContent = findViewById(R.id.main_content);
        mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (isFabVisible()) {
                    return;
                }

                // get keyboard state and screen height
                Rect r = new Rect();
                mainContent.getWindowVisibleDisplayFrame(r);
                final int screenHeight = mainContent.getRootView().getHeight();
                // Example: with a 2000 px root view and a visible frame ending at 1400 px, the gap
                // of 600 px exceeds 15 percent (300 px), so the keyboard counts as open.
                int keypadHeight = screenHeight - r.bottom;

                int visible = findViewById(R.id.view_bottom_nav).getVisibility();

                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    if (visible != View.GONE) {
                        findViewById(R.id.view_bottom_nav).setVisibility(View.GONE);
                    }
                } else {
                    // keyboard is closed
                    if (visible != View.VISIBLE)
                        findViewById(R.id.view_bottom_nav).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_editor);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no record to open, so the editor closes as cancelled before any
        // view lookup.
        if (bundle == null) {
            finishEditing(Activity.RESULT_CANCELED);
            return;
        }

        moreGrid = (GridView) findViewById(R.id.view_bottom_nav_more);
        coverView = findViewById(R.id.coverView);

        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_from_top);
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);

        customFab = (ImageButton) findViewById(R.id.custom_fab);
        customFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreenMode(false);
            }
        });

        navMoreButton = (LinearLayout) findViewById(R.id.btn_nav_more);
        navMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreGrid.getVisibility() == View.INVISIBLE) {
                    moreGrid.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                    moreGrid.startAnimation(growAnimation);
                } else {
                    moreGrid.setVisibility(View.INVISIBLE);
                    coverView.setVisibility(View.GONE);
                    moreGrid.startAnimation(shrinkAnimation);
                }
            }
        });

        // set action bar
        toolbar = (Toolbar) findViewById(R.id.header_toolbar);
        setSupportActionBar(toolbar);

        // readArguments needs the toolbar set first, because it may lead into finishEditing.
        // updateToolbarIcon needs the final fieldsMode, which loadRecord may change to 2.
        readArguments(bundle, savedInstanceState);
        updateToolbarIcon();

        // A saved record is marked stale while it is being edited; finishEditing removes the mark.
        if (lastGlobalId != -1) {
            SyncManager2.getInstance(this).addStaleId(lastSavedId);
        }
        updateTitle(lastGlobalId == -1, lastSavedId);
        setupViews();
        setupSectionListener();

        printManager = new LayoutPrinter(this);
        // sessionData must exist before loading finishes, because hasUnsavedChangesCheck and the
        // import paths use it.
        sessionData = new DataSetManager(this);

        loaderTask = new LoadTask(this);
        loaderTask.execute();

        watchKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Save item is handled here. It is ignored while loading or when the focused
        // field cannot be cleared.
        if (item.getItemId() != R.id.action_save) {
            return super.onOptionsItemSelected(item);
        }
        Utils.hideKeyboard(this);
        if (!isReadOnly && clearFocusedField()) {
            EnumSet<SaveAction> options;
            // A record created in this session prints and then closes on save if the
            // print-new-datasets setting is on. Otherwise the empty action set just saves and
            // finishes.
            if (tempDataset && SettingsManager.isPrintNewDatasets(this)) {
                options = EnumSet.of(SaveAction.PRINT, SaveAction.CLOSE_AFTER_PRINT);
            } else {
                options = EnumSet.noneOf(SaveAction.class);
            }
            applyActions(options);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (fieldsMode == 2) {
            menu.findItem(R.id.action_save).setVisible(false);
        } else {
            menu.findItem(R.id.action_save).setVisible(true);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is paired with printPending. An OK result finishes the editor only if
        // printing was meant to close it, and the flag is cleared either way.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (isPrintPending()) {
                    finishEditing(Activity.RESULT_OK);
                }
            }
            setPrintPending(false);
        } else if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                finishEditing(Activity.RESULT_OK);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from printing with a pending close checks the print job and finishes if the
        // check says so. The flag is cleared only when a print job exists.
        if (isPrintPending()) {
            if (printManager.hasPrintJob()) {
                boolean shouldDismiss = printManager.checkPrintJob(true);
                if (shouldDismiss) {
                    finishEditing(Activity.RESULT_OK);
                }
                setPrintPending(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While loading, back cancels the load and leaves. In full screen it only exits full
        // screen. Modes 0 and 1 ask before discarding changes; mode 2 discards unsaved records and
        // leaves.
        if (isReadOnly) {
            finishEditing(Activity.RESULT_CANCELED);
        } else if (isFabVisible()) {
            setFullScreenMode(false);
        } else {
            switch (fieldsMode) {
                case 0:
                case 1:
                    if (hasUnsavedChangesCheck()) {
                        showConfirmDialog(1, R.string.discard, R.string.msg_discard_changes, R.string.ok, R.string.cancel);
                    } else {
                        finishEditing(Activity.RESULT_CANCELED);
                    }
                    break;
                case 2:
                    valueStore.discardUnsavedRecords(false);
                    finishEditing(Activity.RESULT_CANCELED);
                    break;
            }
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode) {
        // Each code is the id passed to a confirm dialog, and resultCode 2 runs that dialog's
        // action. 1 discards, 2 saves despite warnings, 3 and 4 save and then print or send, 5
        // deletes the current row, 6 adds a row or skips.
        switch (requestCode) {
            case 1:
                if (resultCode == 2) {
                    valueStore.discardUnsavedRecords(false);
                    valueStore.syncPendingEdits(false);
                    finishEditing(Activity.RESULT_CANCELED);
                }
                break;
            case 2:
                if (resultCode == 2) {
                    saveRecord();
                    finishEditing(Activity.RESULT_OK);
                }
                break;
            case 3:
                if (resultCode == 2) {
                    applyActions(EnumSet.of(SaveAction.PRINT));
                }
                break;
            case 4:
                if (resultCode == 2) {
                    applyActions(EnumSet.of(SaveAction.SEND_TO_DEVICE));
                }
                break;
            case 5:
                if (resultCode == 2) {
                    Property property = formRepository.findGroupByCode(focusedSection.findTag());
                    int groupIndex = formRepository.indexOfGroupId(property.getRecordId());
                    SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
                    // Deletes the current row of the group behind the focused tab.
                    reloadInstance(property, rowFlags.getCurrentIndex());
                }
                break;
            case 6:
                if (resultCode == 2) {
                    // create new instance
                    valueListener.onAddClicked();
                } else if (resultCode == 3) {
                    // skip wizard item
                    valueListener.onNavigateNext(true);
                }
                break;
            default:
                super.onResult(requestCode, resultCode);
                break;
        }

    }

    @Override
    public void initFieldListener() {
        fieldListener = new InstanceListener();
    }

    @Override
    public void initValueListener() {
        valueListener = new SectionWizardListener();
    }

    @Override
    public void onGpsValueReported(int result, String message) {
        // GPS results 1 to 3 are shown as errors. While loading a plain dialog is used; afterwards
        // a message.
        if (result == 1 || result == 2 || result == 3) {
            if (isReadOnly) {
                showDialog(1, R.string.error, message, R.string.ok);
            } else {
                showMessage(R.string.error, message, R.string.dismiss);
            }
        } else {
            super.onGpsValueReported(result, message);
        }
    }

    public final boolean isPrintPending() {
        return printPending;
    }

    public final void setPrintPending(boolean isPending) {
        printPending = isPending;
    }

    /**
     * Returns true unless the stored record matches memory exactly. Every group must have the same
     * row count, every row the same number of items, and every field a stored item with the same
     * key and an equal value. A never-saved record or one with no stored items always counts as
     * changed.
     */
    public final boolean hasUnsavedChangesCheck() {
        if (lastGlobalId == -1) {
            return true;
        }
        List<DataSetItem> records = dataStore.getDataSetItems(lastGlobalId);

        if (records.size() == 0) {
            return true;
        }
        List<Property> groups = formRepository.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            Property groupLayout = groups.get(i);
            ArrayList<DataSetItem> items = sessionData.filterValuesByGroup(groupLayout, records, true);
            ArrayList<ArrayList<FieldState>> instances = instanceManager.getRowList(i);
            // disqualify differently sized collections -- cannot be equivalent
            int lastIndex = 0;
            if (items.size() > 0) {
                // Stored positions are zero-based and the walk below expects items in position
                // order. For example, positions 0, 0 and 1 give lastIndex 2, so memory must also
                // hold 2 rows.
                lastIndex = items.get(items.size() - 1).getPosition() + 1;
            }
            if (lastIndex != instances.size()) {
                return true;
            } else {
                int fromIndex = 0;
                for (int curIndex = 1; curIndex <= lastIndex; curIndex++) {
                    // collect the stored items of this row
                    ArrayList<DataSetItem> matchingItems = new ArrayList<>();
                    // Collects the run of items for this one-based row. With the example above,
                    // row 1 gets the two items at position 0.
                    while (fromIndex < items.size() && items.get(fromIndex).getPosition() + 1 == curIndex) {
                        matchingItems.add(items.get(fromIndex));
                        fromIndex++;
                    }
                    ArrayList<FieldState> matchingControls = instances.get(curIndex - 1);
                    // disqualify differently sized rows -- cannot be equivalent
                    if (matchingItems.size() != matchingControls.size()) {
                        return true;
                    } else {
                        // check each db source value against each field value for a matching
                        for (FieldState control : matchingControls) {
                            boolean foundEqual = false;
                            for (DataSetItem matchingItem : matchingItems) {
                                if (matchingItem.getKey().equals(control.getName())) {
                                    if (instanceManager.equalsNullable(matchingItem.getValue(), instanceManager.getValue(control))) {
                                        foundEqual = true;
                                    } else {
                                        return true;  // disqualify differing values
                                    }
                                    break;
                                }
                            }
                            if (!foundEqual) {
                                return true;  // disqualify missing record in database
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Evaluates only the first row of each group, and groups with no rows are skipped. A suspended
     * record runs conditions without calculation. Otherwise child steps are evaluated only when
     * row 0 is selected.
     */
    public void loadSectionData(boolean suspended) {
        List<Property> groups = formRepository.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            ArrayList<ArrayList<FieldState>> grpRowList = instanceManager.getRowList(i);
            if (grpRowList.size() == 0) { // no instance, no work
                continue;
            }
            if (suspended) {
                instanceManager.runStepsForAll(grpRowList.get(0), EnumSet.of(EvalStep.COND, EvalStep.CHLD_NO_EVAL));
            } else {
                boolean isSelected = instanceManager.getRowFlags(i).isSelected(0);
                instanceManager.runStepsForAll(grpRowList.get(0),
                    EnumSet.of(EvalStep.COND, EvalStep.CALC, isSelected ? EvalStep.CHLD : EvalStep.CHLD_NO_EVAL));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no tabs there is no focused group, so nothing is saved and a restore falls back to
        // the launch extras.
        String tag = focusedSection.findTag();
        if (tag.equals("")) {
            return;
        }
        Property property = formRepository.findGroupByCode(tag);
        int group = formRepository.indexOfGroupId(property.getRecordId());
        SelectionTracker rowFlags = instanceManager.getRowFlags(group);
        outState.putString("focusedSectionTag", tag);
        // Stores the one-based current index, which readArguments reads back without conversion.
        outState.putInt("focusedInstanceNo", rowFlags.getCurrentIndex());
    }

    /**
     * Returns false only when a validation message blocks the request; every other path returns
     * true, including the warning dialog path. In mode 2 nothing is saved: it prints and/or sends,
     * and finishes unless sending.
     */
    public final boolean applyActions(EnumSet<SaveAction> actions) {
        if (fieldsMode == 2) {
            if (actions.contains(SaveAction.PRINT)) {
                printRecord(false);
            }
            if (actions.contains(SaveAction.SEND_TO_DEVICE)) {
                sendToDevice();
            } else {
                finishEditing(Activity.RESULT_OK);
            }
            return true;
        }
        // A null error means validation passed and the record can be saved.
        String error = instanceManager.collectValidationErrors();
        if (error == null) {
            saveRecord();
            // After a save that has follow-up actions, row calculations are reset and re-run.
            // Conditions are then re-evaluated for the focused row so the editor reflects the
            // stored state.
            if (!actions.isEmpty()) {
                HashMap<Property, ArrayList<Integer>> selection = instanceManager.getRowMap();
                instanceManager.resetCalcs();
                instanceManager.recalcFalseRows(selection);
                if (!actions.equals(SaveAction.ADD_INSTANCE)) {
                    Property property = formRepository.findGroupByCode(focusedSection.findTag());
                    int groupIndex = formRepository.indexOfGroupId(property.getRecordId());
                    SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
                    ArrayList<FieldState> cells = instanceManager.getCellsAt(property, rowFlags.getCurrentIndex());
                    instanceManager.runStepsForAll(cells, EnumSet.of(EvalStep.COND));
                }
            }
            // Print and send refresh the title with the now-saved record and keep the editor open.
            // Without them, ADD_INSTANCE stays and anything else finishes with OK.
            if (actions.contains(SaveAction.PRINT)) {
                updateTitle(false, lastSavedId);
                printRecord(actions.contains(SaveAction.CLOSE_AFTER_PRINT));
            } else if (actions.contains(SaveAction.SEND_TO_DEVICE)) {
                updateTitle(false, lastSavedId);
                sendToDevice();
            } else {
                if (actions.contains(SaveAction.ADD_INSTANCE)) {
                    return true;
                }
                finishEditing(Activity.RESULT_OK);
            }
        } else {
            // An error starting with the 7-character "#ERROR!" prefix is always blocking and is
            // shown without the prefix. For example, "#ERROR!Value required" shows "Value
            // required".
            boolean isError = error.startsWith("#ERROR!");
            String message = isError ? error.substring(7) : error;
            // Strict layouts treat every validation message as blocking.
            if (layoutItem.isStrictValidation() || isError) {
                showMessage(R.string.warning, message, R.string.dismiss);
                return false;
            }
            // A plain save with warnings can be forced through dialog 2, which saves and finishes.
            // Print, send and add-instance requests only show the warning; add-instance also
            // returns false.
            if (!actions.contains(SaveAction.PRINT) && !actions.contains(SaveAction.SEND_TO_DEVICE)) {
                if (actions.contains(SaveAction.ADD_INSTANCE)) {
                    showMessage(R.string.warning, message, R.string.dismiss);
                    return false;
                }
                showConfirmDialogText(2, R.string.warning, message, R.string.ignore, R.string.cancel);
            } else {
                showMessage(R.string.warning, message, R.string.dismiss);
            }
        }
        return true;
    }

    /**
     * A feature id of -1 before saving marks the first save. The editor then takes the new
     * record's id and reference, marks it stale, broadcasts a search refresh and logs the creation
     * with its origin.
     */
    public final DataSet saveRecord() {
        long oldId = valueStore.getFeatureId();
        DataSet item = instanceManager.save();
        logSaved = true;
        if (oldId == -1) {
            lastGlobalId = item.getId();
            lastSavedId = item.getNotes();
            SyncManager2.getInstance(this).addStaleId(lastSavedId);
            broadcastSearch();
            AnalyticsEvents.logRecordCreate(this, createdFrom);
        }
        Toast.makeText(this, getString(R.string.msg_log_saved), Toast.LENGTH_LONG).show();
        return item;
    }

    /**
     * Broadcasts a search action with empty criteria so listeners can refresh after a record is
     * created.
     */
    public final void broadcastSearch() {
        Intent intent = new Intent();
        intent.setAction("com.welvavex.urbanforestry.SEARCH");
        intent.putExtra("search_criteria", "");
        intent.putExtra("show_searchbar", 8);
        sendBroadcast(intent);
    }

    /**
     * Every close path in this class ends here. The feature layer manager is destroyed unless the
     * editor came from the map. The backup is deleted, the stale mark is removed, and a saved
     * record is synced if it is queued.
     */
    public final void finishEditing(int resultCode) {
        if (isReadOnly) {
            loaderTask.cancel(true);
        }
        String createdFrom = this.createdFrom;
        if (createdFrom == null || !createdFrom.equalsIgnoreCase("Map")) {
            FeatureLayerManager.getInstance(this, layoutItem).destroy();
        }
        lifecycleHelper.deleteBackup(true);
        if (lastGlobalId != -1L) {
            SyncManager2.getInstance(this).removeStaleId(lastSavedId);
        }
        if (logSaved) {
            DataSet dataset = dataStore.getDataSetByRef(lastSavedId);
            sessionData.syncIfQueued(dataset);
        }
        Intent intent = new Intent();
        Utils.hideKeyboard(this);
        int mode = fieldsMode;
        // In mode 0 a record that exists in storage is reported as OK even when the user
        // cancelled. For example, a record saved by an earlier step and then backed out of still
        // returns OK with created_dataset_id.
        if (mode == 0 && lastGlobalId != -1L) {
            resultCode = Activity.RESULT_OK;
        }
        if (mode == 0 && resultCode == Activity.RESULT_OK) {
            intent.putExtra("created_dataset_id", lastSavedId);
        }
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Does nothing on forms without an assigned-user control. Otherwise it opens the recipient
     * list for this record only, with request 7, whose OK result closes the editor.
     */
    public final void sendToDevice() {
        if (formRepository.getControlsByName(getString(R.string.ASSIGNED_USER_NAME)).isEmpty()) {
            return;
        }
        ArrayList<String> targetId = new ArrayList<>();
        targetId.add(lastSavedId);
        Intent intent = new Intent(this, ViewListItemActivity.class);
        intent.putExtra("list_view_type", 16);
        intent.putExtra("setting_title", getString(R.string.send_to));
        intent.putExtra("filtered_datasets", targetId);
        intent.putExtra("layout_id", layoutId);
        ArrayList<String> list = new ArrayList<>();
        intent.putStringArrayListExtra("spin_list", list);
        startActivityForResult(intent, 7);
    }

    @Override
    public void importBarcode(String data, String type) {
        // Parses scanned data against this layout only. A parse failure is shown as an import
        // failure and nothing changes.
        AdvancedBarcodeManager barcodeManager = new AdvancedBarcodeManager(this);
        HashMap<String, List<DataSetItem>> barcodeRowList;
        try {
            ArrayList<AppSettings> layouts = new ArrayList<>();
            layouts.add(layoutItem);
            barcodeRowList = barcodeManager.importData(data, layouts, type, false);
        } catch (AdvancedBarcodeManager.AdvancedBarcodeException exc) {
            showMessage(R.string.import_failed, exc.getMessage(), R.string.dismiss);
            return;
        }
        List<AttributeDefinition> importGroupKeys = barcodeManager.getHeaderFields();
        // When the import defines header fields, the scanned rows of the header's group must match
        // an allowed sequence of key values. An empty result stops the import with a key mismatch
        // message.
        if (importGroupKeys != null && importGroupKeys.size() > 0) {
            Property barcodeGroup = formRepository.findGroupByControl(importGroupKeys.get(0).getName());
            ArrayList<DataSetItem> barcodeItems = sessionData.filterValuesByGroup(barcodeGroup, barcodeRowList.get(barcodeGroup.getSubtitle()), false);
            if (instanceManager.computeAllowedSequence(importGroupKeys, barcodeItems).size() == 0) {
                // key fields have not matched
                showMessage(R.string.import_data_failed, getString(R.string.msg_import_key_mismatch).replace("{0}", barcodeGroup.getCategory()), R.string.dismiss);
                return;
            }
        }
        if (barcodeRowList != null) {
            List<AttributeDefinition> pickedFields = barcodeManager.getDetailFields();

            // With the layout's do-not-overwrite option, empty imported values are skipped instead
            // of clearing fields.
            boolean skipEmpty = barcodeManager.getImportExpression().getFormatOptions().isDoNotOverwrite();

            // The instance manager is marked busy for the duration of the import and released
            // afterwards.
            instanceManager.adjustBusy(true);
            new ValueImporter(instanceManager, true, skipEmpty).importValues(barcodeRowList, pickedFields);
            instanceManager.adjustBusy(false);

            // show the last record of each imported group
            for (final String groupTitle : barcodeRowList.keySet()) {
                Property group = formRepository.findGroupByName(groupTitle);
                int groupIndex = formRepository.indexOfGroupId(group.getRecordId());
                ArrayList<ArrayList<FieldState>> rows = instanceManager.getRowsOf(group);
                SelectionTracker rowFlags = instanceManager.getRowFlags(groupIndex);
                // Rows are one-based, so the row count is also the index of the last row. Groups
                // that end up empty are skipped.
                int newRowIndex = rowFlags.size();
                if (newRowIndex == 0) { // list view is empty
                    continue;
                }
                rowFlags.setCurrentIndex(newRowIndex);
                fieldViews.get(groupIndex).setValues(rows.get(newRowIndex - 1), newRowIndex, newRowIndex);
                sections.get(groupIndex).setData(rows, newRowIndex);
            }
        }

        showToast(getString(R.string.import_success));
    }

    /**
     * Prints through the editor print templates of this layout. printPending records whether a
     * finished print should close the editor. With no template, a requested close happens at once
     * and a toast explains why nothing printed.
     */
    public final void printRecord(boolean doFinish) {
        if (dataStore.getPrintLayouts(layoutId, getString(R.string.editor)).size() > 0) { // found at least one print template
            setPrintPending(doFinish);
            ArrayList<String> layouts = new ArrayList<>();
            layouts.add(lastSavedId);
            printManager.printLayout(layoutId, layouts, getString(R.string.editor));
        } else {
            if (doFinish) {
                finishEditing(Activity.RESULT_OK);
            }
            showToastResource(R.string.msg_bulk_print_no_print_layout);
        }
    }

    /**
     * With one import type it is offered without filtering. With several, the IMPORT_TYPE_FILTER
     * controls narrow the list, and a toast appears if none remain.
     */
    public final void showImportDialog() {
        AppSettings layout = dataStore.getLayoutByName(layoutId);
        List<Feature2> importList = dataStore.getImportTypes(layout.getLocale(), layout.getName());
        if (importList.size() == 0) {
            showToastResource(R.string.msg_import_no_import_types);
        } else if (importList.size() == 1) {
            chooseImportType(importList);
        } else {
            importList = filterImportTypes(importList);
            if (importList.size() == 0) {
                showToastResource(R.string.import_not_found);
            } else {
                chooseImportType(importList);
            }
        }
    }

    /**
     * Collects type names from the default values of every IMPORT_TYPE_FILTER cell, split on
     * commas and stored upper-case. If none are found, the list is returned unchanged; otherwise
     * only types whose JSON definition loads and whose format code matches, ignoring case, are
     * kept.
     */
    public final List<Feature2> filterImportTypes(List<Feature2> importList) {
        // IMPORT_TYPE_FILTER controls restrict which import types are accepted
        ArrayList<AttributeDefinition> controls = formRepository.getControlsByName("IMPORT_TYPE_FILTER");
        List<String> acceptedImportTypes = new ArrayList<>();
        for (AttributeDefinition control : controls) {
            for (FieldState cell : instanceManager.getCellsFor(control, false)) {
                for (String typeName : sessionData.splitUnique(cell.getDefaultValue(), ",")) {
                    if (!acceptedImportTypes.contains(typeName)) {
                        acceptedImportTypes.add(typeName.toUpperCase());
                    }
                }
            }
        }
        if (acceptedImportTypes.size() > 0) {
            List<Feature2> quals = new ArrayList<>();
            for (Feature2 importType : importList) {
                String item = importType.getOwner();
                ImportTemplate definition = new ImportTemplate();
                // Types whose stored definition fails to parse are left out instead of stopping
                // the filter.
                if (!definition.loadFromJson(item)) {
                    continue;
                }
                if (acceptedImportTypes.contains(definition.getFormatOptions().getCode().toUpperCase())) {
                    quals.add(importType);
                }
            }
            return quals;
        }
        return importList;
    }

}
