package app.datefilter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.core2.SyncManager2;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Property;
import app.formula.Utils;
import app.location.LocationCallback;
import app.location.LocationTracker;
import app.taldatro.soap.ResultListener;
import geo.fix.LocationFix;

import com.google.android.material.navigation.NavigationView;
import com.welvavex.mobile.android.util.LocationForegroundService;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.EsriMapActivity;
import com.welvavex.urbanforestry.activity.MapActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base class necessary for map related activities
 */
public abstract class MapBaseActivity extends BaseRecordListActivity {

    public boolean isLoading = false;
    public TextView titleView = null; //Title text
    public TextView descView = null; //Description text
    public TextView gpsIndicatorView = null; //Displays the GPS indicator
    public ToggleButton fullscreenToggle = null; //The fullscreen toggle button
    public ToggleButton mapToggle = null;
    public ToggleButton layersToggle = null; //Layers toggle
    public RelativeLayout headerToolbar = null; //Header toolbar, hidden during fullscreen
    public ImageButton drawerButton = null; //The drawer button
    public ImageButton backButton = null; //The back button
    public ImageButton searchButton = null; //Search button
    public RelativeLayout filterLayout = null; //The filter layout
    public FrameLayout editToolbar = null; //Edit mode toolbar
    public ImageButton collectGpsButton = null; //GPS collect button
    public FrameLayout trackToolbar = null; //Track recording toolbar
    public ImageButton toggleTrackButton = null; //Play/Pause button for track
    public TextView trackRecordingText = null; //Track recording status text
    public RelativeLayout collectOverlay = null; //Overlay for collect mode
    public ImageView collectPointImage = null; //Point marker (collect mode)
    public ImageView collectMarkerImage = null; //Drop pin (collect mode)
    public Button collectButton = null; //Collect button (collect mode)
    public boolean collectPanelVisible = false; //Whether collect panel is shown
    public SyncManager2 gpsHelper = null; //GPS sync manager
    public SyncManager dataHelper = null; //Data sync manager
    public LocationTracker pointerHelper = null; //Location (pointer) tracker
    public boolean isEsriMap = false;
    public boolean isOnline = true; //Whether the selected layout item is online
    public boolean isRecording = false; //Whether recording is active

    public transient int trackCount; //Current track point count
    public transient String currentSectionId = ""; //Currently selected section id

    //Current record mode (Automatic/Manual)
    public Utils.MapControlMode recordMode = null;
    //Current feature type (Point, Line, Polygon)
    public Utils.GeometryType2 featureType = null;
    //Settings for current layout
    public AppSettings currentLayout = null;

    //List of sections for this layout
    public ArrayList<Property> sectionList = new ArrayList<Property>();

    public String mapType; //Map type (ESRI or OSM)
    public String selectedSectionId = null; //Selected section ID
    public String selectedSectionName = null; //Selected section name
    public String selectedLayoutItemId = null; //Selected attribute definition ID
    //Filtered section list
    public ArrayList<Property> filteredSections = new ArrayList<Property>();

    /**
     * Callback registered with the data sync manager
     */
    public ResultListener layerListener;
    /**
     * Receives the drawer's QUICKTIPS broadcast
     */
    public BroadcastReceiver tipReceiver = null;

    /** Receives SELECT_MAP_FEATURES (see initSelectReceiver) */
    public BroadcastReceiver selectReceiver = null;

    /**
     * Read mapType from implementing activity
     */
    public final void detectMapType() {
        // mapType is set only for these two subclasses. Any other subclass leaves it null, and the
        // methods below that call mapType.equals require it to be set.
        if (this instanceof MapActivity) {
            mapType = "OSM";
        } else if (this instanceof EsriMapActivity) {
            mapType = "ESRI";
        }

        //Get default trackCount from subclass
        trackCount = getDefaultTrackCount();
    }

    /**
     * Get default track count (implemented per map type)
     *
     * @return Default track count
     */
    public int getDefaultTrackCount() {
        return 0;
    }

    /**
     * Initialize UI widgets and restore state from intent
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before super.onCreate, which clears the quick-tips flag of the screen; Complete and
        // Reassign of the "more" grid broadcast SELECT_MAP_FEATURES on this screen.
        currentScreen = "Map";
        super.onCreate(savedInstanceState);

        // This must precede any use of setSearchFilterVisible or the toolbar updates, because they
        // read mapType.
        detectMapType();

        //Initialize UI references
        headerToolbar = (RelativeLayout) findViewById(R.id.headertoolbar);
        titleView = (TextView) findViewById(R.id.titletext);
        descView = (TextView) findViewById(R.id.desctext);
        searchButton = (ImageButton) findViewById(R.id.btn_search);
        filterLayout = (RelativeLayout) findViewById(R.id.btn_filter);

        collectOverlay = (RelativeLayout) findViewById(R.id.rl_collectOverlay);
        collectPointImage = (ImageView) findViewById(R.id.collectPoint);
        collectMarkerImage = (ImageView) findViewById(R.id.collectMarker);
        collectButton = (Button) findViewById(R.id.collectButton);
        // The collect views must be looked up before this call, because it attaches listeners to
        // them.
        bindCollectButtons();

        editToolbar = (FrameLayout) findViewById(R.id.edit_toolbar);
        collectGpsButton = (ImageButton) findViewById(R.id.btn_collect_gps);
        trackToolbar = (FrameLayout) findViewById(R.id.track_toolbar);
        toggleTrackButton = (ImageButton) findViewById(R.id.btn_toggle_track);
        trackRecordingText = (TextView) findViewById(R.id.tv_recording_track);
        trackRecordingText.setText(
                String.format(getString(R.string.recording_track), "0"));
        layersToggle = (ToggleButton) findViewById(R.id.layers_button);
        gpsIndicatorView = (TextView) findViewById(R.id.gpsindicator);

        drawerButton = (ImageButton) findViewById(R.id.btn_drawer);
        backButton = (ImageButton) findViewById(R.id.btn_back);

        bindFullscreenButton();

        //Initialize sync helpers
        gpsHelper = SyncManager2.getInstance(this);
        dataHelper = SyncManager.getInstance(this);
        // The listener is registered right after construction, before any start() call can
        // deliver fixes.
        pointerHelper = new LocationTracker(this, 2);

        //Register track listener
        registerTrackListener(pointerHelper);

        //Restore layout and selection from Intent
        restoreFromIntent(getIntent());

        //Initialize the sync callback
        initLayerListener();
        initSelectReceiver();
        //Setup drawer and menu
        initDrawer();
        initDialogs();

        setupBottomNav(2);
        setupMoreGrid(2);
        setupFabOptions();
        initQuickTips();
    }


    /**
     * Restore state from previous activity Intent
     */
    public final void restoreFromIntent(Intent intent) {
        // LAYOUT_ID must be present, because setLayoutId calls equals on it.
        String layoutId = intent.getStringExtra("LAYOUT_ID");
        //Set layout from extra
        setLayoutId(layoutId);
        // Filtered sections come from spatial records, while loadSections reads the data store.
        // These are two separate lists.
        loadFilteredSections(layoutId);
        //Load sections for current layout
        loadSections(layoutId);

        // This local shadows the field of the same name. The field changes only through
        // setSelectedSection when a matching title is found. If nothing matches, the previous
        // selection stays.
        String selectedSectionId = intent.getStringExtra("SECTION_ID");

        ArrayList<Property> sectionList = getSections();
        for (int i = 0; i < sectionList.size(); i++) {
            if (sectionList.get(i).getTitle().equals(selectedSectionId)) {
                this.setSelectedSection(sectionList.get(i));
                break;
            }
        }

        //Set selected layout item/column
        setLayoutItemId(intent.getStringExtra("LAYOUT_ITEM_ID"));

        // This is null when the extra is absent.
        filteredDatasets = intent.getStringArrayListExtra("filtered_datasets");
    }

    /**
     * Bind collect button interactions (collect mode overlay)
     */
    public final void bindCollectButtons() {
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCollectOverlay();
            }
        });

        collectMarkerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCollectOverlay();
            }
        });

        collectPointImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCollectOverlay();
            }
        });
    }

    /**
     * Bind the fullscreen button (hide/show UI)
     */
    public void bindFullscreenButton() {
        fullscreenToggle = (ToggleButton) findViewById(R.id.fullscreen_button);

        // Some layouts may lack the fullscreen button, so binding is skipped.
        // resetFullscreenToggle and setFullscreenToggleVisible still expect it to exist.
        if (fullscreenToggle != null) {
            fullscreenToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state before onClick runs, so true here
                    // means fullscreen was just turned on.
                    if (fullscreenToggle.isChecked()) {
                        //Hide header, footer, indicators on fullscreen
                        headerToolbar.setVisibility(View.GONE);
                        // The bottom toolbar becomes INVISIBLE and keeps its layout space, while
                        // the header and GPS indicator become GONE.
                        bottomToolbar.setVisibility(View.INVISIBLE);
                        gpsIndicatorView.setVisibility(View.GONE);
                    } else {
                        //Show UI elements again
                        headerToolbar.setVisibility(View.VISIBLE);
                        bottomToolbar.setVisibility(View.VISIBLE);
                        gpsIndicatorView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Initialize the callback for the data sync manager
     */
    public final void initLayerListener() {
        layerListener = new ResultListener() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            // Sync failures are ignored here. Only successful results reach handleResponse.
            @Override
            public void onFailure(String message) {
            }
        };
    }

    /**
     * Complete (SELECT_MAP_FEATURES_MODE 1) and Reassign (2) act on the records the map shows: the
     * ones the record list handed over, or all of the layout's.
     */
    public final void initSelectReceiver() {
        selectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                selectedIds = filteredDatasets;
                chooseRecords(intent.getIntExtra("SELECT_MAP_FEATURES_MODE", 1) == 1 ? 12 : 13);
            }
        };
        registerAppReceiver(selectReceiver, new IntentFilter("com.welvavex.urbanforestry.SELECT_MAP_FEATURES"));
    }

    /**
     * Setup navigation drawer and header
     */
    public final void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ExpandableListView) findViewById(R.id.left_drawer);

        navigationView = (NavigationView) findViewById(R.id.navigationView);

        View navHeader = navigationView.getHeaderView(0);

        TextView tvEmail = (TextView) navHeader
                .findViewById(R.id.nav_header_title);
        String userMail = SettingsManager.getUserName(this);
        //Show only the part after the domain separator
        if (userMail.contains("\\")) {
            tvEmail.setText(userMail.split("\\\\")[1]);
        } else {
            tvEmail.setText(userMail);
        }


    }

    /**
     * Register a listener for track point changes (recording)
     */
    public void registerTrackListener(LocationTracker locTracker) {
        locTracker.setListener(new LocationCallback() {
            @Override
            public void onLocation(LocationFix location) {
                Utils.MapControlMode mode = getRecordMode();
                Utils.GeometryType2 type = getFeatureType();

                //Only record position for line/poly in automatic mode
                if (type == Utils.GeometryType2.Line || type == Utils.GeometryType2.Polygon) {
                    if (mode == Utils.MapControlMode.Automatic) {
                        if (isRecording) {
                            boolean validLocation = shouldRecordLocation(location);
                            if (validLocation) {
                                onTrackPointRecorded(type, location);
                                // The displayed count comes from getPointCount, which returns -1
                                // unless a subclass overrides it.
                                trackRecordingText.setText(String.format(getString(R.string.recording_track),
                                        String.valueOf(getPointCount(type))));
                                sendServiceAction("feature_recordings", "ACTION_TRACK_RECORDING", null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true if the location should be recorded (override in subclasses)
     */
    public boolean shouldRecordLocation(LocationFix location) {
        return true;
    }

    /**
     * Called when a track point is recorded (override in subclasses)
     */
    public void onTrackPointRecorded(Utils.GeometryType2 type, LocationFix location) {
        //To be overridden in the subclasses
    }

    /**
     * Returns the point count for the given feature type (override in subclasses)
     */
    public int getPointCount(Utils.GeometryType2 type) {
        //To be overridden in the subclasses
        return -1;
    }

    /**
     * Set up the menu
     */
    public void initDialogs() {
        setupMenu(2);
    }

    /**
     * Show or hide the collect overlay, update toolbars
     */
    public void updateCollectOverlay(boolean show) {
        //If in online mode and editing (point capture), show/hide collect overlay
        if (show) {
            // The overlay appears only in online Manual mode. In every other case both the overlay
            // and the collect button are hidden.
            if (isOnline && recordMode == Utils.MapControlMode.Manual) {
                collectOverlay.setVisibility(View.VISIBLE);
                showCollectPanel();
            } else {
                collectOverlay.setVisibility(View.INVISIBLE);
                collectButton.setVisibility(View.INVISIBLE);
            }
        } else {
            collectOverlay.setVisibility(View.INVISIBLE);
            collectButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Update toolbars and view state depending on online/edit mode
     */
    public void updateToolbarsState(boolean isEditing) {
        if (isEditing) {
            //Toggle edit/track toolbars based on edit mode
            if (isOnline) {
                editToolbar.setVisibility(View.VISIBLE);
                bottomToolbar.setVisibility(View.INVISIBLE);
                descView.setVisibility(View.GONE);
                setSearchFilterVisible(false);
            } else {
                editToolbar.setVisibility(View.INVISIBLE);
                bottomToolbar.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                setSearchFilterVisible(true);
            }
        } else {
            editToolbar.setVisibility(View.INVISIBLE);

            // If the track toolbar is hidden, show the default tool bar
            if (trackToolbar.getVisibility() == View.INVISIBLE) {
                bottomToolbar.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                setSearchFilterVisible(true);


                // Pending data is sent only when both the flag and mapType say the map is not
                // ESRI.
                if (!isEsriMap && !mapType.equals("ESRI")) {
                    //Clear any stale IDs and send pending data
                    gpsHelper.clearStaleIds();
                    dataHelper.sendPendingDataSets();
                }
            }
        }

        //Show/hide collect overlay as needed
        updateCollectOverlay(isEditing);
    }

    public void setSearchFilterVisible(boolean isVisible) {
        // On ESRI maps the search and filter controls are never changed here.
        if (mapType.equals("ESRI")) {
            return;
        }

        if (isVisible) {
            searchButton.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the view visibility based on track state
     */
    public void updateTrackToolbar(boolean isTracking) {
        if (isTracking) {
            //If online, show the track toolbar and hide the default bottom bar
            if (isOnline) {
                trackToolbar.setVisibility(View.VISIBLE);
                bottomToolbar.setVisibility(View.INVISIBLE);
                descView.setVisibility(View.GONE);
                setSearchFilterVisible(false);
            } else {
                //If offline mode, show bottom bar and description
                trackToolbar.setVisibility(View.INVISIBLE);
                bottomToolbar.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                setSearchFilterVisible(true);
            }
        } else {
            trackToolbar.setVisibility(View.INVISIBLE);

            // If edit toolbar is inactive display default bottom bar
            if (editToolbar.getVisibility() == View.INVISIBLE) {
                bottomToolbar.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                setSearchFilterVisible(true);

                if (!isEsriMap && !mapType.equals("ESRI")) {
                    gpsHelper.clearStaleIds();
                    dataHelper.sendPendingDataSets();
                }
            }

            //Stop recording only when the location permission is granted
            if (!mapType.equals("ESRI")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    stopRecording();
                }
            }
        }
    }

    /**
     * Handles logic when track recording is started
     */
    public void startRecording() {
        //Change toggle button icon and state
        updateTrackToggleIcon(true);
        // isRecording must be true before sendServiceAction runs, because the start action is
        // dropped while it is false.
        isRecording = true;
        pointerHelper.start(); // Start pointer tracking
        sendServiceAction("feature_recordings", "ACTION_START_FOREGROUND_SERVICE", null);
    }

    /**
     * Stops recording
     */
    public void stopRecording() {
        //Change button icon and state
        updateTrackToggleIcon(false);
        // This must be cleared before sending, because the stop action is dropped while
        // isRecording is true.
        isRecording = false;
        pointerHelper.pause(); // Stop pointer tracking
        sendServiceAction("feature_recordings", "ACTION_STOP_FOREGROUND_SERVICE", null);
    }

    /**
     * Handles toggle button click for recording/pause
     */
    public void onToggleTrackClicked() {
        //When starting recording (from stopped state)
        Object buttonTag = toggleTrackButton.getTag();

        // The tag holds the localized play or pause string set by updateTrackToggleIcon. The tag
        // must be non-null, and comparing with the play string decides whether this click starts
        // recording.
        if (buttonTag.equals(getString(R.string.play))) {

            // Check if GPS or network provider is available
            app.formula.LocationTracker providerChecker = new app.formula.LocationTracker();
            // With no location provider available, the user is prompted and recording does not
            // start.
            if (!providerChecker.checkProviders(getApplicationContext())) {
                showGpsPrompt(51);
                return;
            }

            //Determine if this should replace existing points
            boolean shouldShowDialog = isRecordingAllowed();
            // When true, the choice is handed to a dialog and nothing starts here.
            if (shouldShowDialog) {
                showNeutralDialog(12,
                        R.string.warning, R.string.replace_track,
                        R.string.track_continue, R.string.track_new, R.string.cancel);
                return;
            }

            onRecordingModeChanged(true);
            startRecording();
        } else {
            //When pausing recording (from recording state)
            stopRecording();
        }
    }

    /**
     * Checks if recording overwrites existing points (override to implement)
     */
    public boolean isRecordingAllowed() {
        return false;
    }


    /**
     * Called before recording starts (implemented in subclasses)
     */
    public void onRecordingModeChanged(boolean isAppending) {
    }

    /**
     * Update the toggle button icon/label for play/pause
     */
    public final void updateTrackToggleIcon(boolean isPlay) {
        // true means recording is active: the button shows pause, and its tag makes the next click
        // stop recording.
        if (isPlay) {
            toggleTrackButton.setImageResource(R.drawable.ic_track_pause);
            toggleTrackButton.setTag(getString(R.string.pause));
        } else {
            toggleTrackButton.setImageResource(R.drawable.ic_track_play);
            toggleTrackButton.setTag(getString(R.string.play));
        }
    }

    /**
     * Reset the fullscreen toggle to false and restore UI if needed
     */
    public void resetFullscreenToggle() {
        if (fullscreenToggle.isChecked()) {
            fullscreenToggle.setChecked(false);
            headerToolbar.setVisibility(View.VISIBLE);
            bottomToolbar.setVisibility(View.VISIBLE);
            gpsIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show/hide fullscreen toggle UI
     */
    public void setFullscreenToggleVisible(boolean isVisible) {
        if (isVisible) {
            fullscreenToggle.setVisibility(View.VISIBLE);
        } else {
            resetFullscreenToggle();
            fullscreenToggle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show and animate the collect panel (used in manual capture mode)
     */
    public void showCollectPanel() {
        if (!collectPanelVisible) {
            // Each view slides up by its own height over 150 ms. The flag keeps repeated calls
            // from stacking the offset.
            collectMarkerImage.animate().translationY(-collectMarkerImage.getHeight())
                    .setDuration(150);
            collectButton.animate().translationY(-collectButton.getHeight()).setDuration(150);
            collectPanelVisible = true;
            collectPointImage.setVisibility(View.VISIBLE);
        }
        // The button is made visible even when the panel was already up.
        collectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Prepare capturing depending on record mode and feature type
     */
    public void prepareCapture() {
        Utils.GeometryType2 type = getFeatureType();
        Utils.MapControlMode mode = getRecordMode();
        if (mode == Utils.MapControlMode.Manual) {
            showCollectPanel();
        } else if (mode == Utils.MapControlMode.Automatic && (type == Utils.GeometryType2.Line || type == Utils.GeometryType2.Polygon)) {
            trackRecordingText.setText(String.format(getString(R.string.recording_track), "0"));
            // An automatic track is reset: the counter goes back to "0" and any visible recording
            // is stopped.
            if (trackToolbar.getVisibility() == View.VISIBLE) {
                stopRecording();
            }
        }
    }

    /**
     * Hide the collect panel and reset animation state
     */
    public void hideCollectPanel() {
        if (collectPanelVisible) {
            // Translation 0 returns the views to their layout positions.
            collectMarkerImage.animate().translationY(0).setDuration(150);
            collectButton.animate().translationY(0).setDuration(150);
            collectPanelVisible = false;
            collectPointImage.setVisibility(View.INVISIBLE);
        }
        collectButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hide the collect overlay using hideCollectPanel
     */
    public void hideCollectOverlay() {
        hideCollectPanel();
    }

    /**
     * Show or hide the collect button
     */
    public void setCollectButtonVisible(boolean isVisible) {
        if (isVisible) {
            collectButton.setVisibility(View.VISIBLE);
        } else {
            collectButton.setVisibility(View.INVISIBLE);
        }
    }

    public void sendServiceAction(String channel, String action,
                                     Bundle args) {
        // Only "feature_recordings" is handled, and other channels do nothing. Start and track
        // actions are sent only while recording, and stop only while not recording. Any other
        // pairing is dropped.
        switch (channel) {
            case "feature_recordings":
                Intent serviceIntent = new Intent(this,
                        LocationForegroundService.class);
                if (isRecording) {
                    switch (action) {
                        case "ACTION_START_FOREGROUND_SERVICE":
                            serviceIntent.setAction(action);
                            // A null selectedSectionName is concatenated as the text "null".
                            serviceIntent.putExtra("CONTENT_TITLE", getString(R.string.recording) + " '" + selectedSectionName + "'");
                            serviceIntent.putExtra("TICKER", getString(R.string.recording) + " '" + selectedSectionName + "'");
                            // currentLayout must be set here, which happens only after setLayoutId
                            // received a non-empty id.
                            serviceIntent.putExtra("CONTENT_TEXT", currentLayout.getOwner());
                            serviceIntent.putExtra("NOTIFICATION_CHANNEL", channel);
                            startService(serviceIntent);
                            break;
                        case "ACTION_TRACK_RECORDING":
                            serviceIntent.setAction(action);
                            serviceIntent.putExtra("POINTCOUNT", getPointCount(getFeatureType()));
                            startService(serviceIntent);
                            break;
                    }

                } else {
                    switch (action) {
                        case "ACTION_STOP_FOREGROUND_SERVICE":
                            serviceIntent.setAction(action);
                            startService(serviceIntent);
                            break;

                    }
                }
                break;

        }
    }

    /**
     * Get the current layout Id
     */
    public String getCurrentLayoutId() {
        return layoutId;
    }

    /**
     * Get the current section id (instance-level)
     */
    public String getCurrentSectionId() {
        return currentSectionId;
    }

    public void setCurrentSectionId(String sectionId) {
        this.currentSectionId = sectionId;
    }

    /**
     * Get the selected section id
     */
    public String getSelectedSectionId() {
        return selectedSectionId;
    }

    /**
     * Get the selected section name
     */
    public String getSelectedSectionName() {
        return selectedSectionName;
    }

    /**
     * Returns the active section list for the current layout
     */
    public ArrayList<Property> getSections() {
        // A new list is returned, so callers cannot change sectionList itself. The Property
        // objects are still shared.
        return new ArrayList<Property>(sectionList);
    }

    /**
     * Loads all sections for a given layout
     */
    public void loadSections(String layoutId) {
        sectionList = new ArrayList<Property>(dataStore.getSections(layoutId));
    }

    /**
     * Get the selected layout item id
     */
    public String getSelectedLayoutItemId() {
        return selectedLayoutItemId;
    }

    /**
     * Set the current layout and load the settings object
     */
    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;

        // An empty id leaves currentLayout at its previous value. A null id throws.
        if (!layoutId.equals("")) {
            currentLayout = dataStore.getLayoutByName(layoutId);
        }
    }

    /**
     * Set the current layout item id and load additional selected item properties
     */
    public void setLayoutItemId(String layoutItemId) {
        selectedLayoutItemId = layoutItemId;
        loadSelectedItem();
    }

    /**
     * Load the selected item
     */
    public final void loadSelectedItem() {
        if (selectedLayoutItemId != null) {
            AttributeDefinition selectedItem = dataStore.getLayoutItemByName(selectedLayoutItemId);
            selectedItem.getDataType();
        }
    }

    /**
     * Apply online flag, feature type and record mode of the selected layout item
     */
    public void applyLayoutItemSettings() {
        String layoutItemId = getSelectedLayoutItemId();
        if (layoutItemId != null) {
            AttributeDefinition layoutItem = dataStore.getLayoutItemByName(layoutItemId);
            // Boolean.valueOf(String) is true only for "true", ignoring case. Anything else,
            // including null, gives false.
            isOnline = Boolean.valueOf(layoutItem.getNameAlias());
            setFeatureType(Utils.getGeometryType(layoutItem));
            setRecordMode(Utils.getMapControlMode(layoutItem));
        } else {
            // With no item selected, the activity goes offline and type and mode become null. The
            // track callback and collect overlay then stay inactive.
            isOnline = false;
            setFeatureType(null);
            setRecordMode(null);
        }
    }

    /**
     * Load the spatial records of a layout (used for filtering)
     */
    public void loadFilteredSections(String layoutId) {
        filteredSections = dataStore.getMapSections(layoutId);
    }

    /**
     * Returns the filtered section list
     */
    public ArrayList<Property> getFilteredSections() {
        return new ArrayList<Property>(filteredSections);
    }

    /**
     * The quick tips overlay (rl_wizard, on layouts that have one): shown at once when the tips
     * flag of currentScreen is set, and again when the drawer's Quick tips broadcasts QUICKTIPS.
     */
    public final void initQuickTips() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_wizard);

        if (rootLayout != null) {

            // hidden by default
            rootLayout.setVisibility(View.INVISIBLE);

            showQuickTips();

            tipReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showQuickTips();
                }
            };
            registerAppReceiver(tipReceiver, new IntentFilter("com.welvavex.urbanforestry.QUICKTIPS"));
        }
    }

    /**
     * The first tip (the drawer) when the tips flag of currentScreen is set; a swipe or a tap steps
     * through the rest (showTip).
     */
    public final void showQuickTips() {
        if (SettingsManager.isQuickTipShown(currentScreen, getApplicationContext())) {
            // Leaves fullscreen before showing tips again.
            if (fullscreenToggle.isChecked()) {
                resetFullscreenToggle();
            }

            int m = Utils.dpToPx(8, getApplicationContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMargins(m, 0, 0, 0);

            TextView tv = (TextView) findViewById(R.id.tv_tip_callout);
            tv.setLayoutParams(layoutParams);
            tv.setText(getString(R.string.tips_swipe_navigation_menu));

            Utils.setBadgeBackground(0, tv);

            rootLayout.setVisibility(View.VISIBLE);

            rootLayout.setOnTouchListener(new SwipeListener(this) {
                @Override
                public void onSingleTap() {
                    showTip(true);
                }

                @Override
                public void onSwipeLeft() {
                    showTip(true);
                }

                @Override
                public void onSwipeRight() {
                    showTip(false);
                }
            });

            // An empty handler still consumes taps so they do not reach the map under the tip
            // overlay.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // consume all other touch events other than the buttons below
                }
            });
        }
    }

    // Moves the quick tip forward (status true) or back through the tips sequence
    public final void showTip(boolean status) {
        int topMargin = Utils.dpToPx(40, getApplicationContext());
        int m = Utils.dpToPx(8, getApplicationContext());
        int rightMargin = Utils.dpToPx(8, getApplicationContext());
        int bottomMargin = Utils.dpToPx(50, getApplicationContext());
        TextView myTipView = (TextView) findViewById(R.id.tv_tip_callout);
        int screenOrientation = getResources().getConfiguration().orientation;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int margin2;
        // When search is shown, bottom-right tips sit 50 dp higher; for example the follow-me tip
        // uses 50 + 80 = 130 dp.
        if (isSearchPanelVisible()) {
            margin2 = 50;
        }
        else {
            margin2 = 0;
        }

        if (status) {
            if (myTipView.getVisibility() != View.INVISIBLE && !myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_swipe_navigation_menu))) {
                if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_access_location))) {
                    int y;
                    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        // In portrait, half the root height minus the title; 1600 / 2 - 120 gives
                        // 680, then 455 after the 225 px shift below.
                        y = rootLayout.getHeight() / 2 - titleView.getHeight();
                    }
                    else {
                        y = topMargin + Utils.dpToPx(50, getApplicationContext());
                    }
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    y -= 225;
                    layoutParams.setMargins(0, y, 0, 0);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_center_location));

                    Utils.setBadgeBackground(5, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_center_location))) {
                    int y = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() / 2 - titleView.getHeight()
                            : topMargin + Utils.dpToPx(50, getApplicationContext());
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.setMargins(0, y + 5, 0, 0);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_pinch_zoom));

                    Utils.setBadgeBackground(0, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_pinch_zoom))) {
                    int y = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() / 2 - titleView.getHeight()
                            : topMargin + Utils.dpToPx(50, getApplicationContext());
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.setMargins(0, y - 5, 0, 0);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_pan));

                    Utils.setBadgeBackground(0, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_pan))) {
                    int y = Utils.dpToPx(margin2 + 30, getApplicationContext());
                    int x = Utils.dpToPx(30, getApplicationContext());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.setMargins(0, 0, x, y);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_layers));

                    Utils.setBadgeBackground(3, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_layers))) {
                    margin2 += 80;
                    int y = Utils.dpToPx(margin2, getApplicationContext());
                    int x = Utils.dpToPx(30, getApplicationContext());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.setMargins(0, 0, x, y);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_follow_me));

                    Utils.setBadgeBackground(3, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_follow_me))) {
                    margin2 += 230;
                    int y = Utils.dpToPx(margin2, getApplicationContext());
                    int x = Utils.dpToPx(30, getApplicationContext());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.setMargins(0, 0, x, y);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_full_screen));

                    Utils.setBadgeBackground(6, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_full_screen))) {
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.setMargins(0, 0, 0, bottomMargin);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_map_create_new));

                    Utils.setBadgeBackground(5, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_create_new))) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.setMargins(3, topMargin + Utils.dpToPx(30, getApplicationContext()),
                            rightMargin + Utils.dpToPx(5, getApplicationContext()), 0);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_search));

                    Utils.setBadgeBackground(3, myTipView);
                }
                else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_search))) {
                    int y = rootLayout.getHeight() / 2 - titleView.getHeight();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.setMargins(m, y, 0, 0);
                    myTipView.setLayoutParams(layoutParams);
                    myTipView.setText(getString(R.string.tips_swipe_navigation_menu));

                    Utils.setBadgeBackground(0, myTipView);
                }
            }
            else {
                int y = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() / 2 - titleView.getHeight()
                        : topMargin + Utils.dpToPx(50, getApplicationContext());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(0, y, 0, 0);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_access_location));

                Utils.setBadgeBackground(0, myTipView);
            }
        }
        else if (myTipView.getVisibility() != View.INVISIBLE && !myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_swipe_navigation_menu))) {
            if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_access_location))) {
                int y = rootLayout.getHeight() / 2 - titleView.getHeight();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(m, y, 0, 0);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_swipe_navigation_menu));

                Utils.setBadgeBackground(0, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_center_location))) {
                int y = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() / 2 - titleView.getHeight()
                        : topMargin + Utils.dpToPx(50, getApplicationContext());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(0, y, 0, 0);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_access_location));

                Utils.setBadgeBackground(0, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_pinch_zoom))) {
                int y;
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    y = rootLayout.getHeight() / 2 - titleView.getHeight();
                }
                else {
                    y = topMargin + Utils.dpToPx(50, getApplicationContext());
                }
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                y -= 225;
                layoutParams.setMargins(0, y, 0, 0);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_center_location));

                Utils.setBadgeBackground(5, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_pan))) {
                int y = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() / 2 - titleView.getHeight()
                        : topMargin + Utils.dpToPx(50, getApplicationContext());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(0, y + 5, 0, 0);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_pinch_zoom));

                Utils.setBadgeBackground(0, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_layers))) {
                int y = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() / 2 - titleView.getHeight()
                        : topMargin + Utils.dpToPx(50, getApplicationContext());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(0, y - 5, 0, 0);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_pan));

                Utils.setBadgeBackground(0, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_follow_me))) {
                int y = Utils.dpToPx(margin2 + 30, getApplicationContext());
                int x = Utils.dpToPx(30, getApplicationContext());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins(0, 0, x, y);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_layers));

                Utils.setBadgeBackground(3, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_full_screen))) {
                margin2 += 80;
                int y = Utils.dpToPx(margin2, getApplicationContext());
                int x = Utils.dpToPx(30, getApplicationContext());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins(0, 0, x, y);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_follow_me));

                Utils.setBadgeBackground(3, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_create_new))) {
                margin2 += 230;
                int y = Utils.dpToPx(margin2, getApplicationContext());
                int x = Utils.dpToPx(30, getApplicationContext());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins(0, 0, x, y);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_full_screen));

                Utils.setBadgeBackground(6, myTipView);
            }
            else if (myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_search))) {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.setMargins(0, 0, 0, bottomMargin);
                myTipView.setLayoutParams(layoutParams);
                myTipView.setText(getString(R.string.tips_map_create_new));

                Utils.setBadgeBackground(5, myTipView);
            }
        }
        else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(3, topMargin + Utils.dpToPx(30, getApplicationContext()),
                    rightMargin + Utils.dpToPx(5, getApplicationContext()), 0);
            myTipView.setLayoutParams(layoutParams);
            myTipView.setText(getString(R.string.tips_search));

            Utils.setBadgeBackground(3, myTipView);
        }

        // A map without a follow-me button (the OSM map) passes over its tip.
        if (findViewById(R.id.followme_button) == null
                && myTipView.getText().toString().equalsIgnoreCase(getString(R.string.tips_map_follow_me))) {
            showTip(status);
        }
    }

    /**
     * Handles click events for UI controls
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete:
                //Message to delete item
                if (featureType == Utils.GeometryType2.Point)
                    showConfirmDialog(13, R.string.confirm, R.string.msg_delete_location, R.string.yes, R.string.no);
                else
                    showConfirmDialog(13, R.string.confirm, R.string.msg_delete_shape, R.string.yes, R.string.no);
                break;

            case R.id.btn_toggle_track:
                //Toggle track recording state (play/pause)
                onToggleTrackClicked();
                break;

            case R.id.btn_delete_track:
                //Clear current track manually
                showConfirmDialog(11, R.string.confirm, R.string.clear_track, R.string.yes, R.string.no);
                break;

            // This case is consumed here and deliberately does not fall through to super.onClick.
            case R.id.btn_nav_map:
                break;
            case R.id.btn_dismissTips:
                rootLayout.setVisibility(View.INVISIBLE);
                // Stores the flag so the tips overlay stays hidden.
                SettingsManager.setQuickTipShown(false, currentScreen, getApplicationContext());
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Cleanup resources on activity destruction
     */
    @Override
    public void onDestroy() {
        //Stop pointer tracking
        pointerHelper.stop();
        if (selectReceiver != null) {
            unregisterReceiver(selectReceiver);
        }
        if (tipReceiver != null) {
            unregisterReceiver(tipReceiver);
        }
        super.onDestroy();
    }

    /**
     * Register listener on activity resume (for sync callbacks)
     */
    @Override
    public void onResume() {
        super.onResume();
        dataHelper.setListener(layerListener);
    }

    /**
     * Returns the current recording mode (Manual/Automatic)
     */
    public Utils.MapControlMode getRecordMode() {
        return recordMode;
    }

    /**
     * Set the current record mode
     */
    public void setRecordMode(Utils.MapControlMode recordMode) {
        this.recordMode = recordMode;
    }

    /**
     * Get the current feature type
     */
    public Utils.GeometryType2 getFeatureType() {
        return featureType;
    }

    /**
     * Set the current feature type
     */
    public void setFeatureType(Utils.GeometryType2 featureType) {
        this.featureType = featureType;
    }

    /**
     * Returns true if the widget/feature is online
     */
    public boolean isOnlineMode() {
        return isOnline;
    }

    /**
     * Set whether the widget/feature is online
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    /**
     * Get the current selected track count
     */
    public int getTrackCount() {
        return trackCount;
    }

    /**
     * Set current track point count and section id
     */
    public void setTrackCountAndSection(int trackCount, String currentSectionId) {
        this.trackCount = trackCount;
        this.currentSectionId = currentSectionId;
    }

    /**
     * Set selected section (id and name)
     */
    public void setSelectedSection(Property sectionProperty) {
        if (sectionProperty == null) {
            selectedSectionId = null;
            selectedSectionName = null;
        } else {
            selectedSectionId = sectionProperty.getTitle();
            selectedSectionName = sectionProperty.getCategory();
        }
    }

    /**
     * No new record option without filtered sections
     */
    @Override
    public boolean hasNewRecordOption() {
        // Without filtered sections the new-record option is always off, whatever the superclass
        // allows.
        if (getFilteredSections().size() == 0) {
            return false;
        } else {
            return super.hasNewRecordOption();
        }
    }

    /**
     * Find the filtered section with the given id
     */
    public Property findSectionById(String sectionId) {
        ArrayList<Property> sections = getFilteredSections();
        for (Property section : sections) {
            // Sections are matched by title, which holds the section id.
            if (section.getTitle().equals(sectionId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Build full display title for item (section, name/date, etc.)
     * if the record name is null or empty, to use the combination
     * of feature name and date as record title
     */
    public String buildItemTitle(DataSetItem recordItem) {

        String sectionName = "";
        // The record's description is looked up as a section id. If there is no match, the section
        // name stays "", so the title starts with "-".
        if (findSectionById(recordItem.getDescription()) != null) {
            sectionName = findSectionById(recordItem.getDescription()).getCategory();
        }

        String recordName = dataStore.getDataSetNameForItem(recordItem.getId());

        String title;
        // For section "Trees" with no record name and a date, this gives "Trees-<unnamed>-<date>".
        // With name " Oak " it gives "Trees-Oak".
        if (recordName == null || recordName.equals("")) {
            title = (sectionName + "-" + getString(R.string.unnamed));
            Date recordDate = dataStore.getModifiedDateForItem(recordItem.getId());

            if (recordDate != null) {
                // This uses the device's short date format for the current locale.
                final java.text.DateFormat df_date = DateFormat.getDateFormat(this);
                title = title + "-" + df_date.format(recordDate);
            }
        } else {
            title = sectionName + "-" + recordName.trim();
        }

        return title;
    }

}
