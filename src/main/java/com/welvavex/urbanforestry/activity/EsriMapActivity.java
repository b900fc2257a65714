/*
 * Hosts an ArcGIS Runtime map screen for viewing, drawing and saving features tied to dataset
 * records, switching between online feature services and a checked-out local geodatabase. onStart
 * picks a basemap type code, applyBasemapType builds that basemap, and after the first successful
 * load onMapLoaded adds the feature layers, touch handling, location display and follow toggle. In
 * add_tree_mode 1, taps identify features and enter view mode. startEditing enters edit mode,
 * where points from taps, the map centre or GPS readings collect into selectedPoint or vertices
 * and are redrawn on featureOverlay. The done button creates or updates the feature through
 * FeatureLayerManager, then opens the record editor or stores the geometry on the matching record;
 * editMode, editing, offlineMode and the SyncState pair are shared state most handlers read before
 * acting.
 */
package com.welvavex.urbanforestry.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.datefilter.MapBaseActivity;
import app.entity.AppSettings;
import app.entity.Assignment;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.dataset.FeatureLayerManager;
import app.export.xml.LayoutParser;
import app.core2.AnalyticsEvents;
import app.core2.BasemapManager;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.formula.Utils;
import app.formula.Utils.GeometryType2;
import app.formula.Utils.MapControlMode;
import geo.fix.LocationFix;
import app.geo.GeodeticCoordinate;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AngularUnitId;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.esri.arcgisruntime.mapping.view.Callout;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;

import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * Extends MapBaseActivity, overriding its basemap, collect overlay, toolbar, menu and
 * dialog-result hooks; dataStore, progressDialog, the toolbar buttons and section selection used
 * throughout come from the base.
 */
public class EsriMapActivity extends MapBaseActivity {

    public static final String TAG = EsriMapActivity.class.getSimpleName();
    /**
     * Created in setupLocation during onMapLoaded; onRecordingModeChanged and the permission
     * result dereference it, so they must not run before that.
     */
    public LocationDisplay locationDisplay;
    /**
     * Latest device position in WGS84, null until the first location event; centerOnLastLocation
     * and addLastLocationPoint do nothing while it is null.
     */
    public Point lastLocation;
    /**
     * Overlay from the latest drawExtentOverlay call, holding the checkout extent outline;
     * removeExtentOverlay takes this overlay off the map view.
     */
    public GraphicsOverlay extentOverlay;
    /**
     * Sketch overlay, created once in onMapLoaded and kept on the map view across basemap swaps;
     * the draw methods reuse the graphic whose geometry class matches, so redraws do not stack
     * graphics.
     */
    public GraphicsOverlay featureOverlay;
    /**
     * Feature that the edit, route, update and delete actions work on; set by selectFeature and
     * cleared by clearSelection or when unselectFeature empties selectedFeatures.
     */
    public ArcGISFeature selectedFeature;
    /**
     * currentState and previousState form a one-step history kept by setState; stopEditing
     * restores previousState when an edit session ends.
     */
    public SyncState currentState;
    public SyncState previousState;
    public MapView mapView;
    public FeatureLayerManager dataManager;
    /**
     * Sketch for point features: null until a point is collected, and replaced by each new point
     * rather than added to.
     */
    public Point selectedPoint = null;
    /**
     * Sketch vertices for lines and polygons in the order collected, in WGS84; setEditGeometry
     * swaps in a whole new list.
     */
    public ArrayList<Point> vertices = new ArrayList<>();
    /**
     * True while a feature is selected; the done button updates the selected feature when true and
     * creates a new one when false.
     */
    public boolean featureSelected = false;
    /**
     * Every feature highlighted through selectFeature, without duplicates, so clearSelection can
     * unselect each on its own layer.
     */
    public List<Feature> selectedFeatures = new ArrayList<>();
    /**
     * GlobalID passed by the caller; searched for once, when feature layers first finish loading
     * on a screen opened from the list.
     */
    public String initialGlobalId = null;
    public RelativeLayout searchFrame = null;
    public ImageButton doneButton = null;
    /**
     * Taken from the add_tree_mode extra. With 1, taps identify features and openDatasetEditor
     * opens the record editor; with 4, openDatasetEditor hands the GlobalID back to the caller and
     * finishes.
     */
    public int addTreeMode = 1;
    /**
     * One of the EditMode_ constants; changed only through setEditMode, which also updates
     * toolbars and layer visibility.
     */
    public int editMode = EditMode_None;
    /**
     * True until onFeatureLayersLoaded first runs. While true, each finished basemap load calls
     * onMapLoaded; once false, later basemap swaps leave layers, listeners and the view alone.
     */
    public boolean zoomPending = true;
    /**
     * True between a successful startEditing and stopEditing; collectPoint drops every point while
     * it is false, and map taps skip identify while it is true.
     */
    public boolean editing = false;
    /**
     * True while feature layers come from the local geodatabase; loadGeodatabase sets it,
     * loadServiceLayers clears it, and the layers dialog and more-options menu read it.
     */
    public boolean offlineMode = false;
    /**
     * Basemap name to map service URL, used by basemap type 4; insertion order sets the order the
     * names appear in the layers dialog.
     */
    public LinkedHashMap<String, String> basemapUrls = new LinkedHashMap<>();
    /**
     * Mobile map packages keyed by category. The note is passed to MobileMapPackage as the package
     * path and the title is sent as the basemap id when downloading.
     */
    public LinkedHashMap<String, Assignment> offlinePackages = new LinkedHashMap<>();
    /**
     * Layers kept through syncOperationalLayers and left out of setLayersVisible and
     * getNonFeatureLayers; setBasemapAndLoad removes them from the map and empties the list.
     */
    public List<Layer> userLayers = new ArrayList<>();

    /**
     * View modes: None has no selection or sketch, Edit is an active drawing session, View shows a
     * selected feature with its callout.
     */
    private static final int EditMode_None = 0;
    private static final int EditMode_Edit = 1;
    private static final int EditMode_View = 2;

    /**
     * Checkout is offered only in NotReady (online service layers) and check-in only in Ready
     * (local geodatabase loaded); Editing blocks both until stopEditing restores the previous
     * state.
     */
    public enum SyncState {
        NotReady, Editing, Ready
    }

    /**
     * Basemap type 5, which applyBasemapType draws as the topographic basemap; its default branch
     * falls back to this value for unknown types.
     */
    @Override
    public int getDefaultTrackCount() {
        return 5;
    }

    @Override
    public int getLayoutId() {
        return R.layout.esri_map;
    }

    /**
     * Reads launch extras, sets up the title, basemap choices and layers button, and gets the
     * FeatureLayerManager; the map itself is built later in onStart through initializeMap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        i.getIntExtra("SECTION_INDEX", 0);
        // Set when launched from the tabular list: onDestroy then keeps the manager,
        // saveMapSettings keeps the saved extent, the editor stays locked and finished edits
        // reopen the record editor.
        isLoading = i.getBooleanExtra("LOADED_FROM_TABULAR", false);
        initialGlobalId = i.getStringExtra("ESRI_GLOBALID");

        doneButton = (ImageButton) findViewById(R.id.btn_done);

        gpsIndicatorView.setVisibility(View.GONE);

        searchFrame = (RelativeLayout) findViewById(R.id.search_frame);
        searchFrame.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.titletext);

        // Starts in NotReady with no previous state; loadServiceLayers or loadGeodatabase later
        // set the state to match the layers actually shown.
        setState(SyncState.NotReady);

        // The configured value is only tested for emptiness; the names and URLs themselves come
        // from LayoutParser.
        String url = SettingsManager.getBasemapUrls(getApplicationContext());
        if (!url.equals("")) {
            basemapUrls = new LayoutParser(getApplicationContext()).getLayerUrls();
        }

        // Keyed by category: two packages with the same category keep the later assignment at the
        // position of the first.
        for (Assignment assignment : dataStore.getMobileBasemaps(currentLayout.getLocale())) {
            offlinePackages.put(assignment.getCategory(), assignment);
        }

        drawerButton.setVisibility(View.VISIBLE);

        // The toolbar back button takes the same path as the last step of the hardware back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mapView = (MapView) findViewById(R.id.esriMapView);

        // The layout settings may be missing, in which case the title is not set here.
        AppSettings settings = dataStore.getLayoutByName(selectedItemType);
        if (settings != null) {
            titleView.setText(settings.getOwner());
        }

        setupLayersButton();

        // Restores the basemap name last saved for this item type, which the layers dialog uses to
        // preselect types 4 and 6.
        setCurrentSectionId(SettingsManager.getBasemapName(this, selectedItemType));

        addTreeMode = i.getIntExtra("add_tree_mode", 1);

        // All layer loading, geodatabase, edit and sync calls below go through this manager.
        dataManager = FeatureLayerManager.getInstance(this, settings);
    }

    @Override
    public void onDestroy() {
        // Releases the map view; a screen opened from the list leaves the manager alive, and only
        // other screens destroy it.
        mapView.dispose();

        if (!isLoading) {
            dataManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Map view rendering and location follow the activity's pause and resume.
        mapView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen rebuilds the basemap and jumps back to
        // the saved extent.
        initializeMap();
    }

    @Override
    public void onStop() {
        // Drops cached service credentials and saves the basemap choice, offline flag and extent
        // while mapView still holds its map.
        AuthenticationManager.CredentialCache.clear();
        saveMapSettings();
        super.onStop();
    }

    /**********************************************************************************************/
    //
    // Initializations
    //
    /**********************************************************************************************/

    public final void initializeMap() {
        // Reconciles the stored basemap type with the custom map URL. Example: a stored -1 with a
        // custom URL configured becomes 3; a stored 3 whose URL was removed becomes -1, which
        // applyBasemapType sends to its default branch and so to type 5.
        int basemapType = SettingsManager.getMapType(this, selectedItemType);
        String basemapName = SettingsManager.getBasemapName(this, selectedItemType);
        setCurrentSectionId(basemapName);

        // Use the custom map service only when one is configured
        if (basemapType == -1) {
            AppSettings settings = dataStore.getLayoutByName(selectedItemType);
            if (settings != null && settings.getCustomMapUrl() != null && !settings.getCustomMapUrl().equals("")) {
                basemapType = 3;
            }
        }
        else if (basemapType == 3) {
            AppSettings settings = dataStore.getLayoutByName(selectedItemType);
            if (settings != null && (settings.getCustomMapUrl() == null || settings.getCustomMapUrl().isEmpty())) {
                basemapType = -1;
            }
        }

        // Goes through the overridden setTrackCountAndSection, so the basemap is built with no
        // progress flag; zoomTo(null) then moves to the extent saved last.
        setTrackCountAndSection(basemapType, basemapName);
        zoomTo(null);
    }

    public final void saveMapSettings() {
        // Persists the offline flag, basemap type and basemap name per item type so initializeMap
        // and loadFeatureLayers can restore them.
        SettingsManager.setEsriOfflineMap(offlineMode, selectedItemType, getApplicationContext());
        SettingsManager.setMapType(this, selectedItemType, getTrackCount());
        SettingsManager.setBasemapName(this, selectedItemType, getCurrentSectionId());

        // The visible extent is saved only by a screen not opened from the list, and only once the
        // map has loaded and reports a visible area.
        if (!isLoading && mapView.getMap().getLoadStatus() == LoadStatus.LOADED && mapView.getVisibleArea() != null) {
            Envelope extent = mapView.getVisibleArea().getExtent();
            if (extent != null) {
                SettingsManager.saveExtent(extent.getCenter(), extent.getHeight(), extent.getWidth(), getApplicationContext());
            }
        }
    }

    /**
     * Starts the device location display with panning off, requests location permissions when the
     * source fails without them, and feeds new positions into lastLocation.
     */
    public final void setupLocation() {
        locationDisplay = mapView.getLocationDisplay();

        // Listen to changes in the status of the location data source.
        locationDisplay.addDataSourceStatusChangedListener(new LocationDisplay.DataSourceStatusChangedListener() {
            @Override
            public void onStatusChanged(LocationDisplay.DataSourceStatusChangedEvent dataSourceStatusChangedEvent) {

                // If LocationDisplay started OK, then continue.
                if (dataSourceStatusChangedEvent.isStarted())
                    return;

                // No error is reported, then continue.
                if (dataSourceStatusChangedEvent.getError() == null)
                    return;

                // If an error is found, check permissions to see if failure may be due to lack of permissions.
                String[] permissions = new String[]{
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"};

                // Both fine and coarse access must be granted; if either is missing both are
                // requested with code 2, which onRequestPermissionsResult answers by restarting
                // the display.
                boolean permissionCheck1 = ContextCompat.checkSelfPermission(EsriMapActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
                boolean permissionCheck2 = ContextCompat.checkSelfPermission(EsriMapActivity.this, permissions[1]) == PackageManager.PERMISSION_GRANTED;

                if (!(permissionCheck1 && permissionCheck2)) {
                    // If permissions are not already granted, request permission from the user.
                    ActivityCompat.requestPermissions(EsriMapActivity.this, permissions, 2);
                }
                else {
                    // Report other failure types to the user.
                    String message = "Error in DataSourceStatusChangedListener: " + dataSourceStatusChangedEvent.getSource().getLocationDataSource().getError().getMessage();
                    // With permissions present the failure has another cause, so it is logged and
                    // shown as a toast without a new request.
                    Log.e(TAG, message);
                    Toast.makeText(EsriMapActivity.this, getString(R.string.msg_esri_location_provider_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Panning stays off until the follow toggle switches to NAVIGATION mode in
        // onRecordingModeChanged.
        locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
        locationDisplay.startAsync();
        locationDisplay.addLocationChangedListener(new LocationDisplay.LocationChangedListener() {
            @Override
            public void onLocationChanged(LocationDisplay.LocationChangedEvent locationChangedEvent) {
                // Get the current location from the display.
                Point p = locationChangedEvent.getLocation().getPosition();
                // Rebuilt from x and y with a WGS84 reference, so any z value is dropped before
                // the point is stored or collected.
                lastLocation = new Point(p.getX(), p.getY(), SpatialReferences.getWgs84());

                // In automatic mode, reposition the point as location changes.
                if (editing && getRecordMode() != null && getRecordMode().equals(MapControlMode.Automatic)
                        && getFeatureType().equals(GeometryType2.Point)) {
                    // Each new position replaces the single point sketch, so the point tracks the
                    // device; lines and polygons get their points through onTrackPointRecorded
                    // instead.
                    addLastLocationPoint();
                }
            }
        });
    }

    /**
     * Wraps the default map gestures: a pan leaves follow mode and shows the collect panel, and a
     * tap outside editing either closes the open feature or identifies features under the finger.
     */
    public final void setupTouch() {
        mapView.setOnTouchListener(new DefaultMapViewOnTouchListener(this, mapView) {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                showCollectPanel();
                mapToggle.setChecked(false); // Disable followme mode when navigating around the map
                // The gesture still reaches the default handler so the map pans; setChecked does
                // not fire the toggle's click listener, so onRecordingModeChanged is not called
                // here.
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Identify runs only in add_tree_mode 1 and outside an edit session; with a
                // callout open, the tap ends view mode through stopEditing instead of identifying.
                if (addTreeMode == 1 && !editing) {
                    if (mapView.getCallout().isShowing()) {
                        stopEditing();
                    }
                    else {
                        identifyFeatures(e);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    /**
     * Applies the toggle's current state at once, then again on every click; it relies on
     * setupLocation having run first, as onMapLoaded orders them.
     */
    public final void setupFollowButton() {
        // set up use GPS to keep map centered on current location
        ToggleButton button = (ToggleButton) findViewById(R.id.followme_button);
        mapToggle = button;

        if (button != null) {
            onRecordingModeChanged(button.isChecked());

            mapToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecordingModeChanged(mapToggle.isChecked());
                }
            });
        }
    }

    /**
     * Builds and shows the basemap dialog when the layers toggle is clicked, then applies the
     * chosen basemap type and the offline switch when Done is pressed.
     */
    public void setupLayersButton() {
        ToggleButton button = layersToggle;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dialog to choose Map Type
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EsriMapActivity.this);

                    final View dialogView = getLayoutInflater().inflate(R.layout.layers, null);
                    final Spinner mapTypeSpinner = (Spinner) dialogView.findViewById(R.id.mapTypeSpinner);

                    // Resource entries form the base list; the entries added below are inserted
                    // from position 3 on, pushing later resource entries toward the end.
                    List<String> maps = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.esri_map_types)));

                    final AppSettings settings = dataStore.getLayoutByName(selectedItemType);

                    int offset; // index at which the next basemap entry will be inserted
                    // Example: with a custom URL, basemap names A and B, and a package P with a
                    // note, positions 3 to 6 become Custom, A, B and [MMPK] P.
                    if (settings.getCustomMapUrl() != null && !settings.getCustomMapUrl().equals("")) {
                        maps.add(3, getString(R.string.custom));
                        offset = 4;
                    }
                    else {
                        offset = 3;
                    }

                    for (Map.Entry<String, String> entry : basemapUrls.entrySet()) {
                        maps.add(offset, entry.getKey());
                        offset++;
                    }

                    for (Map.Entry<String, Assignment> entry : offlinePackages.entrySet()) {
                        String category = entry.getKey();
                        // Only packages with a note are listed, the same check applyBasemapType
                        // case 6 makes before loading one.
                        if (entry.getValue().getNote() != null && !entry.getValue().getNote().equals("")) {
                            maps.add(offset, "[MMPK] " + category);
                            offset++;
                        }
                    }

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(dialogView.getContext(), android.R.layout.simple_spinner_dropdown_item, maps);
                    mapTypeSpinner.setAdapter(arrayAdapter);

                    // Preselects the current type; types 4 and 6 are found by the stored section
                    // id, which for packages includes the [MMPK] prefix set when one was chosen.
                    if (getTrackCount() == 0) {
                        mapTypeSpinner.setSelection(maps.indexOf(getString(R.string.streets)));
                    }
                    else if (getTrackCount() == 2) {
                        mapTypeSpinner.setSelection(maps.indexOf(getString(R.string.satellite)));
                    }
                    else if (getTrackCount() == 5) {
                        mapTypeSpinner.setSelection(maps.indexOf(getString(R.string.topographic)));
                    }
                    else if (getTrackCount() == 3) {
                        mapTypeSpinner.setSelection(maps.indexOf(getString(R.string.custom)));
                    }
                    else if (getTrackCount() == 4 || getTrackCount() == 6) {
                        mapTypeSpinner.setSelection(maps.indexOf(getCurrentSectionId()));
                    }

                    RelativeLayout rlWms = (RelativeLayout) dialogView.findViewById(R.id.rlWms);
                    rlWms.setVisibility(View.GONE);

                    LinearLayout llSections = (LinearLayout) dialogView.findViewById(R.id.llSections); // Sections
                    llSections.setVisibility(View.GONE);

                    RelativeLayout rlDownloadFeatures = (RelativeLayout) dialogView.findViewById(R.id.rl_downloaded_features);
                    rlDownloadFeatures.setVisibility(View.VISIBLE);

                    final SwitchCompat swtchDownloadFeatures = (SwitchCompat) dialogView.findViewById(R.id.downloadedSwitch);
                    swtchDownloadFeatures.setChecked(offlineMode);

                    // The offline switch can only be changed when a local geodatabase already
                    // exists.
                    if (dataManager.hasLocalGeodatabase()) {
                        swtchDownloadFeatures.setEnabled(true);
                    }
                    else {
                        swtchDownloadFeatures.setEnabled(false);
                    }

                    dialogBuilder.setView(dialogView);
                    dialogBuilder.setTitle(getString(R.string.layers))
                            .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Download available features switch
                            if (swtchDownloadFeatures.isChecked() && !offlineMode
                                    || !swtchDownloadFeatures.isChecked() && offlineMode) {
                                toggleOfflineMode();
                            }

                            String mapType = mapTypeSpinner.getSelectedItem().toString();

                            // Each branch acts only when the type actually changes, so picking the
                            // current basemap again does nothing and logs no analytics. Custom is
                            // taken only from position 3, where it was inserted; an entry with the
                            // same text elsewhere falls through to the last branch.
                            if (mapType.equals(getString(R.string.streets)) && getTrackCount() != 0) {
                                setTrackCountAndSection(0, "");
                                AnalyticsEvents.logMapTypeChange(EsriMapActivity.this, getTrackCount());
                            }
                            else if (mapType.equals(getString(R.string.satellite)) && getTrackCount() != 2) {
                                setTrackCountAndSection(2, "");
                                AnalyticsEvents.logMapTypeChange(EsriMapActivity.this, getTrackCount());
                            }
                            else if (mapType.equals(getString(R.string.topographic)) && getTrackCount() != 5) {
                                setTrackCountAndSection(5, "");
                                AnalyticsEvents.logMapTypeChange(EsriMapActivity.this, getTrackCount());
                            }
                            else if (mapType.equals(getString(R.string.custom)) &&
                                    mapTypeSpinner.getSelectedItemPosition() == 3 &&
                                    settings.getCustomMapUrl() != null && !settings.getCustomMapUrl().equals("") &&
                                    getTrackCount() != 3) {
                                setTrackCountAndSection(3, "");
                                AnalyticsEvents.logMapTypeChange(EsriMapActivity.this, getTrackCount());
                            }
                            else if (!mapType.equals(getCurrentSectionId()) && mapTypeSpinner.getSelectedItemPosition() > 1) {
                                // Package names keep the [MMPK] prefix as section id and go
                                // straight to applyBasemapType with progress shown; other names
                                // become type 4.
                                if (mapType.startsWith("[MMPK] ")) {
                                    setCurrentSectionId(mapType);
                                    applyBasemapType(6, mapType, true);
                                } else {
                                    setCurrentSectionId(mapType);
                                    setTrackCountAndSection(4, mapType);
                                }
                                AnalyticsEvents.logMapTypeChange(EsriMapActivity.this, getTrackCount());
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    // Not cancelable, so the dialog closes only through Done or Cancel.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Shows a horizontal progress dialog tied to a runtime Job: each progress change sets the bar
     * and the job's done event dismisses it, whatever the outcome.
     */
    public final void showJobProgress(Job job, String title) {

        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.show();

        job.addProgressChangedListener(() -> dialog.setProgress(job.getProgress()));

        job.addJobDoneListener(dialog::dismiss);
    }

    /**********************************************************************************************/
    //
    // Map UI state
    //
    /**********************************************************************************************/

    @Override
    public Vector<String> buildMoreOptions(int trackCount) {
        // Appends the map cache entry and exactly one of checkout or check-in, chosen by
        // offlineMode, to the base menu; onMoreOptionClick matches these labels by text.
        Vector<String> menu = super.buildMoreOptions(trackCount);
        menu.add(getString(R.string.map_cache));
        if (!offlineMode) {
            menu.add(getString(R.string.checkout_features));
        }
        else {
            menu.add(getString(R.string.checkin_features));
        }
        return menu;
    }

    @Override
    public void onClick(View v) {

        // Handles this screen's buttons and passes any other id to the base handler.
        switch (v.getId()) {
            case R.id.btn_done:
                // The point-count check comes first: a polygon sketch with 2 vertices shows the
                // at-least-3 toast and stops here, while an empty sketch passes.
                if (!hasEnoughPoints()) {
                    Toast.makeText(this, "Feature must contain at least " + minPointCount(getFeatureType()) + " points.", Toast.LENGTH_LONG).show();
                    break;
                }

                if (!editing) {
                    break;
                }

                // A selected feature means its geometry is being changed; otherwise the sketch
                // becomes a new feature.
                if (featureSelected) {
                    updateSelectedFeature(selectedFeature);
                } else {
                    createFeature();
                }
                break;
            case R.id.btn_edit:
                if (selectedFeature != null) {
                    // The callout edit button opens the existing record keyed by the feature's
                    // uppercase GlobalID.
                    Object globalId = dataManager.getAttributeValue(selectedFeature, "GlobalID");
                    if (globalId != null) {
                        openDatasetEditor(selectedFeature, globalId.toString().toUpperCase(), false);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.msg_no_globalid_found), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_route:
                if (selectedFeature != null) {
                    openDirections(selectedFeature);
                }
                break;
            case R.id.btn_collect_gps:
                // The same button starts editing from view mode and, during an edit, centres on
                // the last position and collects it as a point.
                if (getEditModeValue() == EditMode_View) {
                    startEditing(findSectionById(getSelectedSectionId()));
                }
                else if (getEditModeValue() == EditMode_Edit) {
                    centerOnLastLocation();
                    hideCollectPanel();
                    addLastLocationPoint();
                }
                break;
            case R.id.btn_drawer:
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches dialog answers by dialog code; codes not listed here go to the base class.
     */
    @Override
    public void onResult(int code, int result) {
        switch (code) {
            // Code 1 comes from startCheckout: result 2 reopens the stored geodatabase on its
            // stored extent and 3 picks a new checkout area.
            case 1:
                if (result == 2) {
                    openLocalGeodatabase(true);
                }
                else if (result == 3) {
                    chooseCheckoutArea();
                }
                break;
            // Code 11 with result 2 clears the sketch.
            case 11:
                if (result == 2) {
                    prepareCapture();
                }
                break;
            // Code 13 with result 2 clears the sketch during an edit; outside one it deletes the
            // selected feature and leaves view mode.
            case 13:
                if (result == 2) {
                    if (editing) {
                        prepareCapture();
                    }
                    else {
                        deleteFeature(selectedFeature);
                        stopEditing();
                    }
                }
                break;
            // Code 21: result 2 reloads the online layers, 4 reopens the local geodatabase, and 3
            // takes the base back action, skipping this class's mode handling.
            case 21:
                if (result == 2) {
                    loadServiceLayers();
                }
                else if (result == 4) {
                    openLocalGeodatabase(true);
                }
                else if (result == 3) {
                    super.onBackPressed();
                }
                break;
            // Code 22 is the basemap load failure dialog from setBasemapAndLoad; result 2 retries
            // the current basemap.
            case 22:
                if (result == 2) {
                    reloadBasemap();
                }
                break;
            // Code 23 is the error dialog that startEditing and loadFeatureLayers show when opened
            // from the list; any answer closes the screen.
            case 23:
                finish();
                break;
            default:
                super.onResult(code, result);
                break;
        }
    }

    /**
     * Steps back out of the current mode before leaving the screen; in edit mode with no active
     * session nothing happens.
     */
    @Override
    public void onBackPressed() {
        // A feature is selected for viewing
        if (editMode == EditMode_View) {
            unselectFeature(selectedFeature);
            stopEditing();
        }
        // Or the map is in edit mode
        else if (editMode == EditMode_Edit) {
            if (editing) {
                // The sketch is cleared first; a screen opened from the list then returns
                // RESULT_CANCELED to its caller.
                prepareCapture();
                // If this view was launched from a list view
                if (isLoading) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                else {
                    if (featureSelected) {
                        // Unlocking removes the record's stale mark set when editing began, before
                        // the selection is dropped.
                        setFeatureLocked(selectedFeature, false);
                        unselectFeature(selectedFeature);
                    }

                    stopEditing();
                }
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Ignores held-key repeats and consumes the first press, closing the drawer, the quick tip
        // overlay or the search panel in that order before the mode handling in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            }

            if (rootLayout.getVisibility() == View.VISIBLE) {
                rootLayout.setVisibility(View.INVISIBLE);
                // Closing the quick tip stores false as its shown flag for this screen.
                SettingsManager.setQuickTipShown(false, currentScreen, getApplicationContext());
                return true;
            }

            if (isSearchPanelVisible()) {
                setSearchPanelVisible(false);
                return true;
            }

            // Defer to onBackPressed() override for remaining logic
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps one step of history: NotReady then Editing leaves previousState NotReady, which
     * stopEditing restores.
     */
    public final void setState(SyncState s) {
        previousState = currentState;
        currentState = s;
    }

    public final SyncState getSyncState() {
        return currentState;
    }

    @Override
    public void onMenuSelected(String item) {
        // Leaving for the list view finishes with RESULT_CANCELED after posting the please-wait
        // dialog to the UI thread.
        if (item.equals(getString(R.string.list_view))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                    progressDialog.show();
                }
            });

            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            super.onMenuSelected(item);
        }
    }

    @Override
    public void onMoreOptionClick(View view) {
        String tag = view.getTag().toString();

        // Checkout and check-in run only in the matching state, so both are ignored while an edit
        // session holds the Editing state.
        if (tag.equalsIgnoreCase(getString(R.string.checkout_features))) {
            if (getSyncState() == SyncState.NotReady) {
                startCheckout();
            }
        }
        else if (tag.equalsIgnoreCase(getString(R.string.checkin_features))) {
            if (getSyncState() == SyncState.Ready) {
                startCheckin();
            }
        }
        else if (tag.equalsIgnoreCase(getString(R.string.map_cache))) {
            // Downloads the org unit's mobile basemaps (by basemap id) into the files the layers
            // dialog offers.
            ArrayList<String> basemapIds = new ArrayList<>();
            // Titles of every package are sent, including packages without a note that the layers
            // dialog hides.
            for (Assignment assignment : offlinePackages.values()) {
                basemapIds.add(assignment.getTitle());
            }
            BasemapManager.getInstance(this).downloadBasemaps(this, basemapIds);
        }
        else {
            super.onMoreOptionClick(view);
        }
    }

    @Override
    public void hideCollectOverlay() {
        // Collects the map centre as a point once the base hides the overlay; collectPoint ignores
        // it outside an edit session.
        super.hideCollectOverlay();
        collectPoint(getMapCenter());
    }

    @Override
    public void updateEditorState() {
        super.updateEditorState();
        // A screen opened from the list keeps the editor locked whatever the base state.
        if (isLoading) {
            setEditorLocked(true);
        }
    }

    /**********************************************************************************************/
    //
    // Drawing
    //
    /**********************************************************************************************/

    public final boolean hasEnoughPoints() {
        // True for types other than line and polygon, for an empty vertex list, and once the
        // minimum is reached. Example: a line with 1 vertex fails, while one with 0 passes and
        // reaches createFeature, which then opens the editor without a feature.
        GeometryType2 type = getFeatureType();
        return (!(type == GeometryType2.Line || type == GeometryType2.Polygon)
                || vertices.size() <= 0
                || vertices.size() >= minPointCount(type));
    }

    /**
     * Points replace the single point sketch and lines or polygons append a vertex; other types
     * collect nothing, yet the graphic is still redrawn.
     */
    public final void addGeometryPoint(Point p) {
        GeometryType2 type = getFeatureType();
        if (type == GeometryType2.Point) {
            selectedPoint = p;
        }
        else if (type == GeometryType2.Line || type == GeometryType2.Polygon) {
            vertices.add(p);
        }
        redrawGraphic();
    }

    /**
     * Minimum vertices for a line (2) or polygon (3); -1 for other types, which hasEnoughPoints
     * never compares against.
     */
    public final int minPointCount(GeometryType2 type) {
        if (type == GeometryType2.Line) {
            return 2;
        }
        if (type == GeometryType2.Polygon) {
            return 3;
        }
        return -1;
    }

    /**
     * Vertex count reported to the base; point sketches report 0 whether or not a point exists.
     */
    @Override
    public int getPointCount(GeometryType2 type) {
        return type != GeometryType2.Point ? vertices.size() : 0;
    }

    /**
     * Redraws only the graphic for the current feature type; graphics of other classes in the
     * overlay stay as they were.
     */
    public final void redrawGraphic() {
        GeometryType2 type = getFeatureType();

        // Draw a graphic for the type we are currently working on
        if (type == GeometryType2.Point) {
            drawPoint(featureOverlay);
        }
        else if (type == GeometryType2.Line) {
            drawLine(featureOverlay);
        }
        else if (type == GeometryType2.Polygon) {
            drawPolygon(featureOverlay);
        }
    }

    /**
     * Creates the polygon graphic on first draw and afterwards only swaps its geometry, so
     * repeated redraws never stack graphics.
     */
    public final void drawPolygon(GraphicsOverlay graphicsOverlay) {

        Polygon polygon = (Polygon) getCurrentGeometry();
        Graphic g = findGraphic(GeometryType2.Polygon);

        if (g == null) {
            // Fill Symbol for polygons
            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(
                    SimpleLineSymbol.Style.SOLID, Color.BLUE, 2);
            SimpleFillSymbol fillSymbol = new SimpleFillSymbol(
                    SimpleFillSymbol.Style.SOLID, Color.rgb(226, 119, 40),
                    lineSymbol);

            // Create graphic object for the polygon
            Graphic polygonGraphic = new Graphic(polygon, fillSymbol);

            // Add graphic to the graphic layer
            graphicsOverlay.getGraphics().add(polygonGraphic);
        }
        else {
            g.setGeometry(polygon);
        }
    }

    /**
     * Same create-once, update-after pattern as drawPolygon, with a solid blue line of width 3.
     */
    public final void drawLine(GraphicsOverlay graphicsOverlay) {

        Polyline polyline = (Polyline) getCurrentGeometry();

        Graphic g = findGraphic(GeometryType2.Line);

        if (g == null) {

            // Create a symbol for polyline
            SimpleLineSymbol simpleLineSymbol = new SimpleLineSymbol(
                    SimpleLineSymbol.Style.SOLID, Color.BLUE, 3);

            // Create graphic object for the line
            Graphic g2 = new Graphic(polyline, simpleLineSymbol);

            graphicsOverlay.getGraphics().add(g2);
        }
        else {
            g.setGeometry(polyline);
        }

    }

    /**
     * Same pattern for points: a size-12 circle marker with a blue outline of width 2.
     */
    public final void drawPoint(GraphicsOverlay graphicsOverlay) {

        Point point = (Point) getCurrentGeometry();

        Graphic g = findGraphic(GeometryType2.Point);

        if (g == null) {

            SimpleMarkerSymbol simpleMarkerSymbol =
                    new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.rgb(226, 119, 40), 12);
            SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 2);
            simpleMarkerSymbol.setOutline(outlineSymbol);

            // Add graphic to the graphicsOverlay
            Graphic g2 = new Graphic(point, simpleMarkerSymbol);

            graphicsOverlay.getGraphics().add(g2);
        }
        else {
            g.setGeometry(point);
        }
    }

    /**
     * Matches on the exact geometry class and returns the first graphic found, or null; Point is
     * the class used for any type other than line or polygon.
     */
    public final Graphic findGraphic(GeometryType2 type) {
        Class clazz = Point.class;
        if (type == GeometryType2.Line) {
            clazz = Polyline.class;
        }
        else if (type == GeometryType2.Polygon) {
            clazz = Polygon.class;
        }

        for (Graphic g : featureOverlay.getGraphics()) {
            if (g.getGeometry().getClass().equals(clazz)) {
                return g;
            }
        }

        return null;
    }

    /**
     * Going offline opens the stored geodatabase on its stored extent when one exists, otherwise
     * stays online; going online reloads the service layers and removes the checkout outline.
     */
    public final void toggleOfflineMode() {

        if (!offlineMode) {
            if (dataManager.hasLocalGeodatabase()) {
                openLocalGeodatabase(true);
            }
            else {
                offlineMode = false;
            }
        }
        else {
            loadServiceLayers();
            removeExtentOverlay();
            offlineMode = false;
        }
    }

    /**
     * Resolves the feature to its dataset through the GlobalID: without a GlobalID a toast is
     * shown, and without a matching data set item nothing changes.
     */
    public final void setFeatureLocked(Feature feature, boolean locked) {

        if (feature == null) {
            return;
        }
        if (dataManager.getAttributeValue(feature, "GlobalID") == null) {
            Toast.makeText(this, getString(R.string.msg_no_globalid_found), Toast.LENGTH_SHORT).show();
            return;
        }
        String globalId = dataManager.getAttributeValue(feature, "GlobalID").toString().toUpperCase();
        DataSetItem item = dataStore.getDataSetItemByValue(globalId);
        if (item == null) {
            return;
        }

        DataSet dataset = dataStore.getDataSetById(item.getDataSetId());
        // Locks and unlocks mark the record (by its notes) stale in SyncManager2. startEditing
        // locks through loadFeatureGeometry, and back, update or save unlocks.
        if (locked) {
            SyncManager2.getInstance(this).addStaleId(dataset.getNotes());
        }
        else {
            SyncManager2.getInstance(this).removeStaleId(dataset.getNotes());
        }
    }

    /**
     * Besides the base reset, removes the sketch graphic of the current type and empties that
     * type's sketch, leaving the other sketch field untouched.
     */
    @Override
    public void prepareCapture() {
        super.prepareCapture();

        Graphic g = findGraphic(getFeatureType());
        if (g != null) {
            featureOverlay.getGraphics().remove(g);
        }

        if (getFeatureType() == GeometryType2.Point) {
            selectedPoint = null;
        }
        else {
            vertices.clear();
        }
    }

    /**
     * Does nothing before the first location event.
     */
    public final void centerOnLastLocation() {
        Point p = lastLocation;
        if (p != null) {
            centerOn(p);
        }
    }

    public final void centerOn(Point p) {
        mapView.setViewpointCenterAsync(p);
    }

    /**
     * Collects the last known position; nothing happens before the first location event or outside
     * an edit session.
     */
    public final void addLastLocationPoint() {
        Point p = lastLocation;
        if (p == null) {
            return;
        }

        collectPoint(p);
    }

    /**
     * Generates a local geodatabase for the area with job progress. With download true the area is
     * saved as the checkout extent and the geodatabase opens on it with a zoom; with false
     * loadGeodatabase saves the visible extent itself, so both paths end with a stored extent.
     */
    public final void requestCheckout(Envelope area, boolean download) {

        dataManager.requestGeodatabase(area, new FeatureLayerManager.GenerateCallback() {
            @Override
            public void onGenerateStarted(Job job) {
                showJobProgress(job, getString(R.string.checkout_features));
            }

            @Override
            public void onGenerated(Geodatabase geodatabase, String error) {
                // An empty error string marks success; any other text is shown as a toast and no
                // geodatabase is opened.
                if (error.isEmpty()) {
                    if (download) {
                        SettingsManager.saveCheckoutExtent(getCurrentLayoutId(), area.getXMin(), area.getYMin(), area.getXMax(), area.getYMax(), EsriMapActivity.this);
                    }
                    openLocalGeodatabase(download);
                }
                else {
                    Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Null goes to the last saved extent, a point gets an envelope of the last saved size centred
     * on it, and any other geometry its own extent with padding 50. Example: a saved 200 by 100
     * extent and a point give a 200 by 100 envelope around that point. With no extent available
     * the view stays put.
     */
    public final void zoomTo(Geometry geometry) {
        double bufferSize = 0;
        Envelope env;

        if (geometry == null) {
            env = SettingsManager.getLastExtentEnvelope(getApplicationContext());
        }
        else if (geometry.getGeometryType() == GeometryType.POINT) {
            double height = SettingsManager.getLastExtentHeight(getApplicationContext());
            double width = SettingsManager.getLastExtentWidth(getApplicationContext());
            env = new Envelope((Point) geometry, width, height);
        }
        else {
            env = geometry.getExtent();
            bufferSize = 50;
        }

        if (env != null) {
            mapView.setViewpointGeometryAsync(env, bufferSize);
        }
    }

    /**
     * Applies an edit: 0 adds, 1 updates and 2 deletes the feature.
     */
    public final void applyEdit(Feature feature, final int action) {
        String message = null;
        switch (action) {
            case 0:
                message = "Saving Feature";
                break;
            case 1:
                message = "Updating Feature";
                break;
            case 2:
                message = "Deleting Feature";
                break;
        }

        progressDialog.setMessage(message);
        progressDialog.show();

        // The manager applies the edit and answers through EditCallback; the progress dialog is
        // dismissed on both outcomes.
        dataManager.applyEdit(feature, action, new FeatureLayerManager.EditCallback() {
            @Override
            public void onFailure(Feature failedFeature, String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Feature editedFeature, String globalId) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Updates and deletes on a screen not opened from the list store the geometry on
                // the record, clear the sketch and end the session. Example: action 1 with
                // GlobalID G saves G's geometry, while action 0 opens the editor for the new
                // record.
                if (!isLoading && action != 0) {
                    if (globalId != null) {
                        saveDataSetGeometry(globalId);
                    }
                    prepareCapture();
                    stopEditing();
                }
                else {
                    // Adds, and every edit from the list, go to the record editor; a delete opens
                    // it as a new record with no GlobalID.
                    if (action == 0 || action == 1) {
                        if (globalId != null) {
                            openDatasetEditor(editedFeature, globalId, action == 0);
                        }
                    }
                    else if (action == 2) {
                        openDatasetEditor(null, "", true);
                    }
                }
            }
        });
    }

    public final void removeExtentOverlay() {
        mapView.getGraphicsOverlays().remove(extentOverlay);
    }

    @Override
    public void onRecordingModeChanged(boolean enabled) {
        if (enabled) {
            locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.NAVIGATION);
            if (editing) {
                showCollectPanel();
            }
            if (lastLocation == null) {
                // The toast only warns; panning begins once positions arrive.
                Toast.makeText(this, getString(R.string.msg_waiting_for_location), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
        }
    }

    /**
     * The assignment's note is the package path; loading is asynchronous and
     * EsriMapPackageRunnable receives the finished package. Without a path the basemap falls back
     * to type 5.
     */
    public final void loadMobileMapPackage(Assignment assignment, boolean showProgress) {
        if (assignment != null && assignment.getNote() != null && !assignment.getNote().equals("")) {
            if (showProgress) {
                progressDialog.setMessage(getString(R.string.loading_offline_map));
                progressDialog.show();
            }

            MobileMapPackage mmp = new MobileMapPackage(assignment.getNote());
            mmp.addDoneLoadingListener(new EsriMapPackageRunnable(this, mmp, assignment, showProgress));
            mmp.loadAsync();
            return;
        }

        setTrackCountAndSection(5, "");
    }

    /**
     * Drops the selected section and layout item, reapplies the now-empty settings, and calls
     * setNavigationEnabled(false), which changes nothing.
     */
    public final void clearSectionSelection() {
        setSelectedSection(null);
        setLayoutItemId(null);
        applyLayoutItemSettings();
        setNavigationEnabled(false);
    }

    /**
     * Turns the recorded LocationFix into a WGS84 point, longitude as x and latitude as y, and
     * collects it.
     */
    @Override
    public void onTrackPointRecorded(GeometryType2 type, LocationFix fix) {
        collectPoint(new Point(fix.getLongitude(), fix.getLatitude(), SpatialReferences.getWgs84()));
    }

    @Override
    public boolean shouldRecordLocation(LocationFix fix) {
        GeometryType2 type = getFeatureType();
        if (type == GeometryType2.Line || type == GeometryType2.Polygon) {
            Point p = getLastVertex();
            if (p == null) {
                return true;
            }

            Point p2 = new Point(fix.getLongitude(), fix.getLatitude(), SpatialReferences.getWgs84());

            // Geodesic distance returned in metres, with degrees as the angular unit, whatever the
            // map projection.
            double dist = GeometryEngine.distanceGeodetic(p, p2, new LinearUnit(LinearUnitId.METERS),
                    new AngularUnit(AngularUnitId.DEGREES), GeodeticCurveType.GEODESIC).getDistance();
            if (dist < SettingsManager.getUpdateDistance(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null when no vertex has been collected.
     */
    public final Point getLastVertex() {
        Point last = null;
        if (vertices.size() > 0) {
            last = vertices.get(vertices.size() - 1);
        }
        return last;
    }

    @Override
    public void updateToolbarsState(boolean isVisible) {

        super.updateToolbarsState(isVisible);

        if (isVisible && isOnlineMode()) {
            collectGpsButton.setVisibility(View.VISIBLE);
            if (getEditModeValue() == EditMode_Edit) {
                collectGpsButton.setImageResource(R.drawable.ic_collect_gps);
            }
            else if (getEditModeValue() == EditMode_View) {
                collectGpsButton.setImageResource(R.drawable.ic_edit);
            }
        }
    }

    @Override
    public void updateCollectOverlay(boolean isOnLand) {

        if (getEditModeValue() == EditMode_View) {
            super.updateCollectOverlay(false);
        }
        else {
            super.updateCollectOverlay(isOnLand);
        }
    }

    /**
     * Single gate for taps, the map centre, the GPS button, automatic positions and track
     * readings: nothing is added outside an edit session.
     */
    public final void collectPoint(Point where) {

        if (!editing) {
            return;
        }

        addGeometryPoint(where);
    }

    // Hides the operational layers (except the user layers) by opacity
    public final void setLayersVisible(boolean isVisible) {
        // Opacity is used rather than removal, so the layers stay in the map's list and
        // setEditMode(EditMode_None) shows them again at opacity 1.
        for (final Layer layer : mapView.getMap().getOperationalLayers()) {
            if (userLayers.contains(layer)) {
                continue;
            }
            layer.setOpacity(isVisible ? 1 : 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2: // Location permissions
                // If permission granted, start LocationDisplay.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationDisplay.startAsync();
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    int result = grantResults[1];
                }
                break;
            default:
                break;
        }
    }

    public final int getEditModeValue() {
        return editMode;
    }

    /**
     * Unselects every tracked feature on its own layer, skipping features whose table has no
     * layer, then empties the list, resets the selection fields and closes the callout.
     */
    public final void clearSelection() {
        for (Feature f : selectedFeatures) {
            FeatureLayer featureLayer = f.getFeatureTable().getFeatureLayer();
            if (featureLayer != null) {
                featureLayer.unselectFeature(f);
            }
        }

        selectedFeatures.clear();
        selectedFeature = null;
        featureSelected = false;

        dismissCallout();
    }

    /**
     * Writes the sketch into the feature, then saves online, stores it on the record offline, or
     * opens the editor; an empty sketch removes the feature instead.
     */
    public final void updateSelectedFeature(ArcGISFeature feature) {

        Geometry g = getCurrentGeometry();
        if (g != null && !g.isEmpty()) {
            dataManager.updateFeatureGeometry(feature, g, new FeatureLayerManager.UpdateCallback() {

                @Override
                public void onUpdated(String error) {

                    if (error.isEmpty()) {

                        // Online, the change is sent through applyEdit as an update, whose success
                        // handler finishes the flow.
                        if (!offlineMode) {
                            applyEdit(feature, 1);
                        }
                        else if (dataManager.getAttributeValue(feature, "GlobalID") != null) {
                            String id = dataManager.getAttributeValue(feature, "GlobalID").toString().toUpperCase();
                            if (isLoading) {
                                openDatasetEditor(feature, id, false);
                            }
                            else {
                                saveDataSetGeometry(id);
                                prepareCapture();
                                unselectFeature(feature);
                                stopEditing();
                            }
                        }
                        else {
                            prepareCapture();
                            unselectFeature(feature);
                            stopEditing();
                        }
                    } else {
                        Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }

        // An empty sketch: from the list the editor opens as a new record; otherwise the selected
        // feature is deleted and view mode ends. Example: pressing done on a line with no vertices
        // deletes that line.
        if (isLoading) {
            openDatasetEditor(null, "", true);
        }
        else {
            deleteFeature(selectedFeature);
            stopEditing();
        }
    }

    /**
     * Adds the sketch as a new feature; online it is saved through applyEdit, offline the editor
     * opens on its GlobalID. An offline feature without a GlobalID gets no further step and the
     * session stays open.
     */
    public final void createFeature() {
        Geometry g = getCurrentGeometry();
        if (g != null && !g.isEmpty()) {
            dataManager.addNewFeature(g, new FeatureLayerManager.AddCallback() {
                @Override
                public void onAdded(Feature feature, String error) {
                    if (error.isEmpty()) {
                        if (!offlineMode) {
                            applyEdit(feature, 0);
                        }
                        else if (dataManager.getAttributeValue(feature, "GlobalID") != null) {
                            String id = dataManager.getAttributeValue(feature, "GlobalID").toString().toUpperCase();
                            openDatasetEditor(feature, id, true);
                        }
                    }
                    else {
                        Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }

        // An empty sketch opens the editor for a new record with no feature.
        openDatasetEditor(null, "", true);
    }

    /**
     * Builds a fresh WGS84 geometry from the sketch on each call; for points it returns
     * selectedPoint itself, which may be null, and other types give null.
     */
    public final Geometry getCurrentGeometry() {
        GeometryType2 type = getFeatureType();
        if (type == GeometryType2.Point) {
            return selectedPoint;
        }

        PointCollection path = new PointCollection(SpatialReferences.getWgs84());
        path.addAll(vertices);

        if (type == GeometryType2.Line) {
            return new Polyline(path);
        }

        if (type == GeometryType2.Polygon) {
            return new Polygon(path);
        }

        return null;
    }

    /**
     * Loads a feature's geometry into the sketch after projecting to WGS84. Multi-part lines or
     * polygons are flattened into one vertex list; for points only the first point is used and an
     * empty result keeps the old point.
     */
    public final void setEditGeometry(Geometry geometry) {
        ArrayList<Point> points = geometryToPoints(geometry);
        GeometryType2 type = getFeatureType();
        if (type == GeometryType2.Point) {
            if (points.size() > 0) {
                selectedPoint = points.get(0);
            }
        }
        else if (type == GeometryType2.Line || type == GeometryType2.Polygon) {
            vertices = points;
        }
        redrawGraphic();
    }

    /**
     * A null feature, as for a new record, leaves the sketch unchanged; only a screen not opened
     * from the list locks the record.
     */
    public final void loadFeatureGeometry(Feature feature) {
        if (feature != null) {
            setEditGeometry(feature.getGeometry());
            if (!isLoading) {
                setFeatureLocked(feature, true);
            }
        }
    }

    /**
     * Highlights the feature on its layer, records it once in selectedFeatures, and makes it the
     * current feature.
     */
    public final void selectFeature(Feature feature) {
        feature.getFeatureTable().getFeatureLayer().selectFeature(feature);
        if (!selectedFeatures.contains(feature)) {
            selectedFeatures.add(feature);
        }
        selectedFeature = (ArcGISFeature) feature;
        featureSelected = true;
    }

    /**
     * The new record entry starts createNewRecord; other entries go to the base handler.
     */
    @Override
    public void onFabOptionClick(View view) {
        String tag = view.getTag().toString();

        if (tag.equalsIgnoreCase(getString(R.string.new_record))) {
            createNewRecord();
        }
        else {
            super.onFabOptionClick(view);
        }
    }

    /**
     * Needs at least one operational layer outside userLayers. stopEditing first clears any
     * selection, so the session that follows has no selected feature and done creates rather than
     * updates. One section starts at once, several show a chooser, none does nothing.
     */
    public final void createNewRecord() {
        if (getNonFeatureLayers().size() == 0) {
            showMessage(R.string.error, getString(R.string.msg_feature_layers_not_found), R.string.dismiss);
            return;
        }

        stopEditing();
        ArrayList<Property> sections = getFilteredSections();
        if (sections.size() == 1) {
            startEditing(sections.get(0)); // if only one section, don't show dialog
        }
        else if (sections.size() > 1) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EsriMapActivity.this);
            dialogBuilder.setTitle(getResources().getString(R.string.create));

            ArrayList<String> layerTitles = new ArrayList<>();
            for (Property section : sections) {
                layerTitles.add(section.getCategory());
            }

            dialogBuilder.setItems(layerTitles.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    Property section = sections.get(whichButton);
                    startEditing(section);
                }
            });
            dialogBuilder.show();
        }
    }

    /**
     * Fills the section and layout item, then checks that a layer exists for the section and that
     * its geometry type matches the feature type. A failure shows dialog 23, which closes the
     * screen, when opened from the list, or a plain message otherwise, then clears the section and
     * returns false.
     */
    public final boolean startEditing(Property section) {
        prepareSection(section);

        if (dataManager.getLayerForConfig(section) == null) {
            String msg = getString(R.string.msg_feature_layer_edit_failed);
            if (isLoading) {
                showDialog(23, R.string.error, msg, R.string.back);
            }
            else {
                showMessage(R.string.error, msg, R.string.ok);
            }

            clearSectionSelection();

            return false;
        }

        if (dataManager.getLayerForConfig(section).getFeatureTable().getGeometryType() != dataManager.toGeometryType(getFeatureType())) {
            String msg = getString(R.string.msg_esri_invalid_layer_config);
            if (isLoading) {
                showDialog(23, R.string.error, msg, R.string.back);
            }
            else {
                showMessage(R.string.error, msg, R.string.ok);
            }

            clearSectionSelection();

            return false;
        }

        // editing is set before the geometry loads and the mode switches, so points collected from
        // here on are accepted; setState records the prior state for stopEditing.
        editing = true;
        loadFeatureGeometry(selectedFeature);
        setState(SyncState.Editing);
        setEditMode(EditMode_Edit);
        dismissCallout();
        return true;
    }

    /**
     * Takes the middle of the map view's bounds, rounds it to whole pixels, converts it to a map
     * location and projects that to WGS84. Example: a 1080 by 1920 view placed at 0,0 gives screen
     * point 540,960.
     */
    public final Point getMapCenter() {
        float x_center = mapView.getX() + (mapView.getWidth() / 2.0f);
        float y_center = mapView.getY() + (mapView.getHeight() / 2.0f);

        android.graphics.Point screenCoordinate =
                new android.graphics.Point(Math.round(x_center), Math.round(y_center));

        return (Point) GeometryEngine.project(mapView.screenToLocation(screenCoordinate), SpatialReferences.getWgs84());
    }

    /**
     * Offers the predefined checkout areas plus the current extent, or checks out the current
     * extent directly when none are defined.
     */
    public final void chooseCheckoutArea() {
        HashMap<String, Envelope> extents = dataManager.parseExtentsFromJson(mapView.getSpatialReference());

        if (extents != null && extents.size() > 0) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.choose_a_checkout_area));

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Envelope> envs = new ArrayList<>();

            // keySet and values of the same unchanged map iterate in matching order, so labels[i]
            // pairs with envs[i]; the current-extent label is appended last with no envelope.
            labels.addAll(extents.keySet());
            envs.addAll(extents.values());
            labels.add(getResources().getString(R.string.current_extent));

            dialogBuilder.setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {

                    // copyData becomes requestCheckout's download flag: true for a predefined
                    // area, false for the current extent. Example: with areas A and B the labels
                    // are A, B and current extent, and index 2 requests the visible extent with
                    // false.
                    boolean copyData = true;
                    Envelope extent;

                    if (index == labels.size() - 1) { // The last item in the list is always, "Current Extent"
                        extent = mapView.getVisibleArea().getExtent();
                        copyData = false;
                    }
                    else {
                        extent = envs.get(index);
                    }

                    requestCheckout(extent, copyData);
                }
            });

            dialogBuilder.show();
        }
        else {
            requestCheckout(mapView.getVisibleArea().getExtent(), false);
        }
    }

    /**
     * An existing local geodatabase raises dialog 1 to reuse it or make a new one; otherwise the
     * area chooser opens directly.
     */
    public final void startCheckout() {
        if (dataManager.hasLocalGeodatabase()) {
            showNeutralDialog(1, R.string.checkout_features, R.string.msg_existing_geodb,
                    R.string.existing_geodb, R.string.new_geodb, R.string.cancel);
        }
        else {
            chooseCheckoutArea();
        }
    }

    /**
     * Every basemap type change, including fallbacks, runs through applyBasemapType without a
     * progress dialog.
     */
    @Override
    public void setTrackCountAndSection(int trackCount, String sectionId) {
        applyBasemapType(trackCount, sectionId, false);
    }

    /**
     * Deletes through the manager, then runs applyEdit with action 2 to finish; an error only
     * shows a toast.
     */
    public final void deleteFeature(ArcGISFeature feature) {
        dataManager.deleteFeature(feature, new FeatureLayerManager.DeleteCallback() {
            @Override
            public void onDeleted(ArcGISFeature deletedFeature, String error) {
                if (error.isEmpty()) {
                    applyEdit(deletedFeature, 2);
                }
                else {
                    Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Rebuilds the current basemap; type 6 packages are not reloaded here.
     */
    public final void reloadBasemap() {
        if (mapView != null) {
            int mapNum = getTrackCount();
            if (mapNum != 6) {
                setTrackCountAndSection(mapNum, "");
            }
        }
    }

    /**
     * Hands a maps directions URL for the feature to ACTION_VIEW: points as they are, lines and
     * polygons by their extent centre. Example: a point at x -122.4, y 37.8 gives
     * daddr=37.8,-122.4, latitude first.
     */
    public void openDirections(ArcGISFeature feature) {

        Geometry geometry = feature.getGeometry();
        if (geometry == null) {
            return;
        }

        // For polygons and lines, just direct the user to the center
        Point p;
        if (geometry.getGeometryType() == GeometryType.POINT)
            p = (Point) geometry;
        else
            p = geometry.getExtent().getCenter();

        // Google uses WGS84 lat/lon
        ArrayList<Point> pnts = geometryToPoints(GeometryEngine.project(p, SpatialReferences.getWgs84()));

        if (pnts != null && pnts.size() > 0) {
            String uri = "http://maps.google.com/maps?daddr=" + pnts.get(0).getY() + ","
                    + pnts.get(0).getX();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * Syncs local edits back to the service with job progress. On success the outline goes, the
     * state returns to NotReady and online layers reload; an error only shows a toast and the
     * geodatabase stays in use.
     */
    public final void startCheckin() {

        dataManager.syncGeodatabase(new FeatureLayerManager.SyncCallback() {
            @Override
            public void onSynced(String error) {
                if (error.isEmpty()) {
                    Toast.makeText(EsriMapActivity.this, getString(R.string.sync_complete), Toast.LENGTH_LONG).show();
                    removeExtentOverlay();
                    setState(SyncState.NotReady);
                    refreshUi();
                    refreshToolbars(2);
                    loadServiceLayers();
                }
                else {
                    Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSyncStarted(Job job) {
                showJobProgress(job, getString(R.string.checkin_features));
            }
        });
    }

    /**
     * Projects the geometry to WGS84 and returns its points; lines and polygons yield the
     * points of all their parts.
     */
    public final ArrayList<Point> geometryToPoints(Geometry geometry) {
        Geometry projectedGeometry = GeometryEngine.project(geometry, SpatialReferences.getWgs84());
        ArrayList<Point> points = new ArrayList<Point>();

        // Geometries other than point, polyline and polygon give an empty list.
        if (projectedGeometry instanceof Point) {
            points.add((Point) projectedGeometry);
        }
        else if (projectedGeometry instanceof Polyline || projectedGeometry instanceof Polygon) {
            Multipart multipart = (Multipart) projectedGeometry;
            for (ImmutablePart part : multipart.getParts()) {
                for (Point point : part.getPoints()) {
                    points.add(point);
                }
            }
        }

        return points;
    }

    /**
     * GeodeticCoordinate takes latitude then longitude, so y is passed before x.
     */
    public final List<GeodeticCoordinate> toCoordinates(List<Point> points) {
        List<GeodeticCoordinate> coordinates = new ArrayList<>();
        for (Point point : points) {
            coordinates.add(new GeodeticCoordinate(point.getY(), point.getX()));
        }
        return coordinates;
    }

    /**
     * Fills only what is still unset: the section if none is selected, and the first MapControl
     * layout item of that section if no item is selected; a null item list only shows a toast.
     */
    public final void prepareSection(Property section) {
        if (getSelectedSectionId() == null) {
            setSelectedSection(section);
        }

        if (getSelectedLayoutItemId() == null) {
            List<String> reportIds = dataStore.getLayoutItemNamesByType("MapControl", getSelectedSectionId());
            if (reportIds != null) {
                setLayoutItemId(reportIds.get(0));
            }
            else {
                Toast.makeText(this, getString(R.string.msg_no_record_found), Toast.LENGTH_SHORT).show();
            }
        }

        super.applyLayoutItemSettings();
    }

    /**
     * Stores the mode and sets the screen for it: None restores the drawer, fullscreen toggle and
     * all layers; Edit shows done and back and hides other layers; View only hides the fullscreen
     * toggle and shows the toolbars.
     */
    public final void setEditMode(int mode) {
        editMode = mode;

        switch (mode) {

            case EditMode_None:
                fullscreenToggle.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                drawerButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);

                updateToolbarsState(false);
                updateTrackToolbar(false);
                setLayersVisible(true);

                break;

            case EditMode_Edit:
                resetFullscreenToggle();

                fullscreenToggle.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                drawerButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);

                // Automatic recording of lines and polygons needs the track toolbar; points and
                // manual drawing use the regular toolbars.
                if (getFeatureType() != GeometryType2.Point
                        && getRecordMode() == MapControlMode.Automatic) {
                    updateTrackToolbar(true);
                }
                else {
                    updateToolbarsState(true);
                }

                setLayersVisible(false);
                break;

            case EditMode_View:
                resetFullscreenToggle();

                fullscreenToggle.setVisibility(View.INVISIBLE);
                updateToolbarsState(true);

                break;
        }
    }

    /**
     * Runs after each successful basemap load while zoomPending is true. Feature layers load
     * first, then touch, location and the follow toggle, which needs the location display; the
     * sketch overlay is created only once.
     */
    public final void onMapLoaded(boolean restoreExtent) {

        loadFeatureLayers();
        setupTouch();
        setupLocation();
        setupFollowButton();

        if (featureOverlay == null) {
            featureOverlay = new GraphicsOverlay();
            mapView.getGraphicsOverlays().add(featureOverlay);
        }

        // The saved extent is restored only when not opened from the list, where searchFeature
        // zooms to the wanted feature instead.
        if (restoreExtent && !isLoading) {
            zoomTo(null);
        }
    }

    /**
     * Chooses where feature layers come from. With a valid service URL, the stored geodatabase is
     * used when offline mode was saved and a file exists, and the online service otherwise;
     * without one, a screen opened from the list shows the closing dialog 23.
     */
    public final void loadFeatureLayers() {

        if (getServiceUrl() != null) {

            boolean offlineEnabled = SettingsManager.isOfflineMapEnabled(selectedItemType, getApplicationContext());

            // If the section has an offline geodatabase in the local filesystem, restore it
            boolean hasGeoDb = false;
            if (offlineEnabled && dataManager.hasLocalGeodatabase()) {
                hasGeoDb = true;
                openLocalGeodatabase(true);
            }

            if (!hasGeoDb) { // If not, from the online service
                loadServiceLayers();
            }
        }
        else {

            if (isLoading) {
                showDialog(23, R.string.error,
                        getString(R.string.msg_feature_layer_edit_failed),
                        R.string.ok);
                return;
            }
            showMessage(R.string.error, getString(R.string.msg_feature_layer_failed), R.string.dismiss);
        }
    }

    /**
     * Replaces the feature layers with the online service layers. The counter sits in an array so
     * the callbacks can change it, and it is bumped before each progress message. Failed layers
     * are removed, and the state, offline flag and saved setting switch to online right away,
     * before loading ends.
     */
    public final void loadServiceLayers() {

        // Track number of layers we've loaded
        final int[] count = {0};
        final int total = dataManager.getServiceUrls().size();

        progressDialog.setMessage(getString(R.string.loading_layers) + " " + ++count[0] + " " + "of" + " " + total);
        progressDialog.show();

        // Resets the operational layers to userLayers first, dropping feature layers from an
        // earlier load or from the local geodatabase.
        syncOperationalLayers();
        dataManager.loadServiceLayers(new FeatureLayerManager.LayerCallback() {

            @Override
            public void onLayerCreated(FeatureLayer layer) {
                addLayerToMap(layer);
            }

            @Override
            public void onLayersLoaded(ArrayList<FeatureLayer> layers, String error) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!error.isEmpty()) {
                    showMessage(R.string.error, error, R.string.dismiss);
                }

                onFeatureLayersLoaded();
            }

            @Override
            public void onLayerLoaded(FeatureLayer layer, boolean success) {
                // Update the progress dialog message with the request number out of total number of layer requests
                progressDialog.setMessage(getString(R.string.loading_layers) + " " + ++count[0] + " " + "of" + " " + total);
                if (!success) {
                    removeLayerFromMap(layer);
                }
            }
        });

        // If we're already in edit mode, hide all the other feature layers
        if (editMode == EditMode_Edit) {
            setLayersVisible(false);
        }

        setState(SyncState.NotReady);
        offlineMode = false;
        refreshUi();
        refreshToolbars(2);
        SettingsManager.setEsriOfflineMap(offlineMode, selectedItemType, getApplicationContext());
    }

    /**
     * Its body runs once per screen: the first load clears zoomPending and, when opened from the
     * list, searches for the caller's GlobalID.
     */
    public final void onFeatureLayersLoaded() {
        if (!zoomPending) {
            return;
        }

        zoomPending = false;

        if (isLoading) {
            searchFeature(initialGlobalId);
        }
    }

    public void addLayerToMap(FeatureLayer layer) {
        mapView.getMap().getOperationalLayers().add(layer);
    }

    public void removeLayerFromMap(FeatureLayer layer) {
        mapView.getMap().getOperationalLayers().remove(layer);
    }

    /**
     * Returns the operational layers not in userLayers, that is the layers the loaders added;
     * createNewRecord needs at least one.
     */
    public final List<Layer> getNonFeatureLayers() {
        List<Layer> nonFeatureLayers = new ArrayList<Layer>();
        for (final Layer layer : mapView.getMap().getOperationalLayers()) {
            if (userLayers.contains(layer)) {
                continue;
            }
            nonFeatureLayers.add(layer);
        }
        return nonFeatureLayers;
    }

    /**
     * Splits the layout's pipe-separated layer list and drops empty entries. Example: a|b||c|
     * gives a, b and c.
     */
    public final ArrayList<String> getServiceUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        String[] sourceUrls = currentLayout.getEsriLayers().split("\\|");
        for (String url : sourceUrls) {
            if (!url.equals("")) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Returns the first URL minus its last path segment when both forms are valid. Example:
     * .../FeatureServer/0 gives .../FeatureServer; an invalid first entry or an empty list gives
     * null.
     */
    public final String getServiceUrl() {
        ArrayList<String> urls = getServiceUrls();
        if (urls.size() > 0) {
            if (!URLUtil.isValidUrl(urls.get(0))) {
                return null;
            }
            String layerUrl = urls.get(0).substring(0, urls.get(0).lastIndexOf("/"));
            if (URLUtil.isValidUrl(layerUrl)) {
                return layerUrl;
            }
        }
        return null;
    }

    /**
     * Opens the geodatabase file stored for this layout and loads its layers; an open error is
     * shown and the current layers stay.
     */
    public final void openLocalGeodatabase(boolean useStoredExtent) {

        String path = SettingsManager.getGeodbPath(context, getCurrentLayoutId());

        // Open a generated geodatabase from filesystem
        dataManager.openGeodatabaseFromPath(path, new FeatureLayerManager.GeodatabaseCallback() {

            @Override
            public void onLoaded(Geodatabase geodb, String error) {
                if (error.isEmpty()) {
                    loadGeodatabase(geodb, useStoredExtent);
                }
                else {
                    showMessage(R.string.error, error, R.string.dismiss);
                }
            }
        });
    }

    /**
     * Swaps the feature layers for those in the geodatabase. Layer loading is asynchronous, but
     * the extent outline, Ready state and offline flag are set straight away.
     */
    public final void loadGeodatabase(Geodatabase geodb, boolean useStoredExtent) {
        syncOperationalLayers();

        // Generate FeatureLayers for the geodatabase and add each to the map
        dataManager.loadGeodatabaseLayers(geodb, new FeatureLayerManager.LayerCallback() {

            @Override
            public void onLayerCreated(FeatureLayer layer) {
                addLayerToMap(layer);
            }

            @Override
            public void onLayersLoaded(ArrayList<FeatureLayer> layers, String error) {
                if (!error.isEmpty()) {
                    showMessage(R.string.error, error, R.string.dismiss);
                }

                onFeatureLayersLoaded();
            }

            @Override
            public void onLayerLoaded(FeatureLayer layer, boolean success) {
                if (!success) {
                    removeLayerFromMap(layer);
                }
            }
        });

        Envelope extent;

        // With useStoredExtent true the stored checkout extent is drawn and zoomed to. With false the
        // current visible extent becomes the checkout extent and is saved, with no zoom.
        if (useStoredExtent) {
            extent = SettingsManager.getCheckoutExtent(getCurrentLayoutId(), mapView.getSpatialReference(), this);
        }
        else {
            // Use the current map extent as the checkout extent
            extent = mapView.getVisibleArea().getExtent();
            SettingsManager.saveCheckoutExtent(getCurrentLayoutId(), extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax(), this);
        }

        drawExtentOverlay(extent);

        setState(SyncState.Ready);
        offlineMode = true;
        refreshUi();
        refreshToolbars(2);

        if (useStoredExtent) {
            zoomTo(extent);
        }
    }

    /**
     * Adds a new overlay holding the extent drawn as a red outline of width 3.
     */
    public final void drawExtentOverlay(Envelope extent) {

        SimpleLineSymbol lineSymbol = new SimpleLineSymbol(
                SimpleLineSymbol.Style.SOLID, Color.RED, 3);

        Graphic polygonGraphic = new Graphic(extent, lineSymbol);

        // Add graphic to the graphic layer
        extentOverlay = new GraphicsOverlay();
        extentOverlay.getGraphics().add(polygonGraphic);
        mapView.getGraphicsOverlays().add(extentOverlay);
    }

    // Restores the operational layers to the user layers only
    public final void syncOperationalLayers() {
        // Clearing removes every feature layer added by either loader before userLayers are added
        // back.
        mapView.getMap().getOperationalLayers().clear();
        for (Layer layer : userLayers) {
            mapView.getMap().getOperationalLayers().add(layer);
        }
    }

    /**
     * Identifies features within tolerance 15 of the tapped screen point, returning features
     * rather than popups only and at most 50 per layer; the result is handled when the future
     * completes.
     */
    public final void identifyFeatures(MotionEvent point) {
        android.graphics.Point screenCoordinate = new android.graphics.Point(Math.round(point.getX()), Math.round(point.getY()));

        ListenableFuture<List<IdentifyLayerResult>> identifyFuture = mapView.identifyLayersAsync(screenCoordinate, 15, false, 50);
        identifyFuture.addDoneListener(() -> handleIdentifyResult(identifyFuture, screenCoordinate));
    }

    /**
     * Collects every Feature element from all layers; a failed identify is logged and leaves the
     * list empty, so the tap does nothing. One feature is shown directly and several open the
     * chooser.
     */
    private void handleIdentifyResult(ListenableFuture<List<IdentifyLayerResult>> future, android.graphics.Point screenCoordinate) {
        ArrayList<Feature> features = new ArrayList<Feature>();
        try {
            List<IdentifyLayerResult> results = future.get();

            for (IdentifyLayerResult result : results) {
                for (GeoElement element : result.getElements()) {
                    if (element instanceof Feature) {
                        features.add((ArcGISFeature) element);
                    }
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Find feature failed: " + e.getMessage());
        }

        if (features.size() == 1) {
            showFeature(features.get(0), screenCoordinate);
        }
        else if (features.size() > 1) {
            showFeatureChooser(features, screenCoordinate);
        }
    }

    /**
     * Loads selectedFeature, which showFeature has just set through selectFeature, so the callout
     * shows its full attributes once loading finishes.
     */
    public final void loadFeatureAndShowCallout(Feature feature, Point location) {
        selectedFeature.loadAsync();
        selectedFeature.addDoneLoadingListener(() -> showFeatureCallout(feature, location));
    }

    /**
     * Title of the dataset item whose value equals the GlobalID, or null when none matches.
     */
    public final String getRecordName(String globalId) {
        DataSetItem item = dataStore.getDataSetItemByValue(globalId);
        if (item == null) {
            return null;
        }
        return buildItemTitle(item);
    }

    /**
     * Renders every attribute as an HTML-encoded table row in a WebView inside the callout; the
     * edit button is highlighted when the feature's GlobalID matches a dataset.
     */
    private void showFeatureCallout(Feature feature, final Point clickPoint) {

        Map<String, Object> fMap = feature.getAttributes();

        String calloutContent = "<table>";

        for (String key : fMap.keySet()) {
            calloutContent += "<tr>" +
                    "<td bgcolor=\"#C0C0C0\">" +
                    TextUtils.htmlEncode(String.valueOf(key))
                    + "</td>" +
                    "<td>" +
                    TextUtils.htmlEncode(String.valueOf(fMap.get(key))) +
                    "</td>" +
                    "</tr>";
        }
        calloutContent += "</table>";

        View popup = View.inflate(this, R.layout.identify_callout, null);

        WebView tvInfo = (WebView) popup.findViewById(R.id.tv_details);
        tvInfo.setVerticalScrollBarEnabled(true);
        tvInfo.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        tvInfo.loadDataWithBaseURL(null, calloutContent, "text/html", "utf-8", null);

        // edit button
        Button edit = (Button) popup.findViewById(R.id.btn_edit);
        edit.setTextColor(getResources().getColor(R.color.done_button_default_color));

        if (dataManager.getAttributeValue(feature, "GlobalID") != null) {
            String gloId = dataManager.getAttributeValue(feature, "GlobalID").toString().toUpperCase();

            if (!gloId.equals("") && dataStore.getDataSetByKey(gloId) != null) {
                edit.setTextColor(getResources().getColor(R.color.done_button_highlited_color));
            }
        }

        showCallout(popup, clickPoint);
    }

    /**
     * Selects the feature, shows its callout at the tap location, selects the section of its
     * record, and enters view mode.
     */
    public final void showFeature(Feature feature, android.graphics.Point screenCoordinate) {

        selectFeature(feature);

        // To map coordinates so we can display a callout
        loadFeatureAndShowCallout(feature, mapView.screenToLocation(screenCoordinate));

        if (dataManager.getAttributeValue(feature, "GlobalID") != null) {
            selectSectionForGlobalId(dataManager.getAttributeValue(feature, "GlobalID").toString().toUpperCase());
        }

        setEditMode(EditMode_View);
    }

    /**
     * Lists features with a matching record first, labelled by record title, then the rest
     * labelled by layer name and ObjectID. Example: a record R for one of three features gives R,
     * Layer - 5, Layer - 9. A single remaining feature is shown without a dialog.
     */
    public final void showFeatureChooser(ArrayList<Feature> features, final android.graphics.Point screenCoordinate) {

        ArrayList<Feature> objectsWithGlobalId = new ArrayList<Feature>();
        ArrayList<Feature> objectsWithoutGlobalId = new ArrayList<Feature>();

        ArrayList<String> headers = new ArrayList<String>();
        ArrayList<String> headersWithGlobalId = new ArrayList<String>();
        ArrayList<String> headersWithoutGlobalId = new ArrayList<String>();

        for (final Feature feature : features) {
            String globalId = null;
            String title = null;
            if (dataManager.getAttributeValue(feature, "GlobalID") != null) {
                globalId = dataManager.getAttributeValue(feature, "GlobalID").toString().toUpperCase();
                title = getRecordName(globalId);
            }

            // Found a matching record
            if (title != null) {
                objectsWithGlobalId.add(feature);
                headersWithGlobalId.add(title);
            }
            else {
                String attrValue = dataManager.getAttributeValue(feature, "ObjectID").toString();

                if (feature.getGeometry() instanceof Point) {
                    attrValue = feature.getFeatureTable().getDisplayName() + " - " + attrValue;
                }
                else if (feature.getGeometry() instanceof Polyline) {
                    attrValue = feature.getFeatureTable().getDisplayName() + " - " + attrValue;
                }
                else if (feature.getGeometry() instanceof Polygon) {
                    attrValue = feature.getFeatureTable().getDisplayName() + " - " + attrValue;
                }

                // Feature without a GlobalID
                else if (globalId == null) {
                    attrValue = feature.getFeatureTable().getDisplayName() + " - " + attrValue;
                }

                objectsWithoutGlobalId.add(feature);
                headersWithoutGlobalId.add(attrValue);
            }
        }

        // Merge the two feature lists so matching records appear first in list
        final ArrayList<Feature> orderedFeatures = new ArrayList<Feature>();
        orderedFeatures.addAll(objectsWithGlobalId);
        orderedFeatures.addAll(objectsWithoutGlobalId);

        headers.addAll(headersWithGlobalId);
        headers.addAll(headersWithoutGlobalId);

        // Zero features
        if (orderedFeatures.size() == 0) {
            stopEditing();
            Toast toast = Toast.makeText(this, getString(R.string.msg_feature_datasets_not_found),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        else if (orderedFeatures.size() == 1) {
            showFeature(orderedFeatures.get(0), screenCoordinate);
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.choose_a_feature));
        dialogBuilder.setItems(headers.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                showFeature(orderedFeatures.get(index), screenCoordinate);
            }
        });
        dialogBuilder.show();
    }

    /**
     * Puts the view into the map's callout at the given map point and shows it.
     */
    public final void showCallout(View callout, Point point) {
        Callout c = mapView.getCallout();

        c.setContent(callout);
        c.setLocation(point);

        c.show();
    }

    public final void dismissCallout() {
        Callout c = mapView.getCallout();

        if (c != null && c.isShowing()) {
            c.dismiss();
        }
    }

    /**
     * Returns true when nothing is selected or the feature is null. A feature without a layer
     * returns false and leaves selection and callout as they were; otherwise it is unselected, and
     * selectedFeature is cleared only when no selected feature remains.
     */
    public final boolean unselectFeature(Feature feature) {

        if (!featureSelected || feature == null) {
            return true;
        }

        FeatureLayer fl = feature.getFeatureTable().getFeatureLayer();
        if (fl != null) {
            fl.unselectFeature(feature);
            selectedFeatures.remove(feature);
            if (selectedFeatures.size() == 0) {
                featureSelected = false;
                selectedFeature = null;
            }
        }
        else {
            return false;
        }

        dismissCallout();
        return true;
    }

    /**
     * Runs only when opened from the list. It clears the selection and starts an edit session for
     * the selected section; an empty GlobalID stops there with an empty sketch. A found feature is
     * selected, loaded into the sketch and zoomed to; a missing one returns to the saved extent
     * and shows the online or offline error.
     */
    public void searchFeature(String globalUri) {

        if (!isLoading) {
            return;
        }

        clearSelection();

        if (!startEditing(findSectionById(getSelectedSectionId()))) {
            return;
        }

        if (globalUri == null || globalUri.equals("")) {
            return;
        }

        progressDialog.setMessage(getString(R.string.finding_feature));
        progressDialog.show();

        dataManager.findFeatureByGlobalId(globalUri, getFeatureType(), new FeatureLayerManager.SearchCallback() {
            @Override
            public void onSearchError(String error) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(EsriMapActivity.this, error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFound(ArcGISFeature feature, String error) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error.isEmpty()) {
                    selectFeature(feature);
                    loadFeatureGeometry(feature);
                    zoomTo(feature.getGeometry());
                }
                else {
                    zoomTo(null);
                    if (offlineMode) {
                        showErrorDialog(R.string.error, R.string.msg_feature_not_found_offline, R.string.dismiss);
                    }
                    else {
                        showErrorDialog(R.string.error, R.string.msg_feature_not_found, R.string.dismiss);
                    }
                }
            }
        });
    }

    /**
     * Without a matching record it calls setNavigationEnabled(true); otherwise it prepares the
     * section named by the item's description.
     */
    public final void selectSectionForGlobalId(String globalId) {
        DataSetItem item = dataStore.getDataSetItemByValue(globalId);
        if (item == null) {
            setNavigationEnabled(true);
            return;
        }

        prepareSection(findSectionById(item.getDescription()));
    }

    /**
     * Saves the feature's geometry for the editor, then returns the GlobalID in mode 4 or opens
     * DatasetEditorActivity in mode 1; other modes only save the geometry.
     */
    public final void openDatasetEditor(final Feature feature, String globalId, final boolean addNew) {

        saveSelectionState(feature);

        // Normalize the GlobalID to uppercase without braces
        if (feature != null) {
            // Example: {ab12-cd} becomes AB12-CD. Without a feature the id is passed on as given.
            globalId = globalId.toUpperCase().replace("{", "").replace("}", "");
        }

        if (addTreeMode == 4) {
            Intent result = new Intent();
            result.putExtra("ESRI_GLOBALID", globalId);
            setResult(RESULT_OK, result);
            finish();
        }
        else if (addTreeMode == 1) {
            if (!addNew) {
                // The GlobalID must match a record
                if (!globalId.equals("") && dataStore.getDataSetByKey(globalId) == null) {
                    Toast.makeText(this, getString(R.string.msg_no_globalid_match), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The record must belong to the current layout
                if (!dataStore.getDataSetByKey(globalId).getTag().equals(getCurrentLayoutId())) {
                    Toast.makeText(this, getString(R.string.msg_no_globalid_match), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Existing records open with FIELDS_MODE 1 and their GlobalID as DATASET_ID; new ones
            // with FIELDS_MODE 0, an empty DATASET_ID and CREATED_FROM Map.
            Intent intent = new Intent(this, DatasetEditorActivity.class);
            intent.putExtra("LAYOUT_ID", getCurrentLayoutId());
            intent.putExtra("SECTION_NAME", getSelectedSectionName());
            intent.putExtra("LAYOUT_ITEM_ID", getSelectedLayoutItemId());
            intent.putExtra("ESRI_GLOBALID", globalId);

            if (addNew) {
                intent.putExtra("DATASET_ID", "");
                intent.putExtra("CREATED_FROM", "Map");
                intent.putExtra("FIELDS_MODE", 0);
            }
            else {
                intent.putExtra("DATASET_ID", globalId);
                intent.putExtra("FIELDS_MODE", 1);
            }

            // Request code 3; the session is cleared right after launching, leaving the map in
            // EditMode_None.
            startActivityForResult(intent, 3);
            prepareCapture();

            unselectFeature(feature);
            stopEditing();
        }
    }

    /**
     * No-op in EditMode_None. Ending an edit session clears editing and restores the previous sync
     * state; both view and edit modes then clear selection and section and return to
     * EditMode_None.
     */
    public final void stopEditing() {
        int mode = editMode;
        if (mode == EditMode_None) {
            return;
        }
        if (mode == EditMode_Edit) {
            editing = false;
            setState(previousState);
        }
        clearSelection();
        clearSectionSelection();
        setEditMode(EditMode_None);
    }

    // Stores the geometry of the given feature, or clears the stored geometry when there is none
    public final void saveSelectionState(Feature feature) {
        if (feature == null) {
            GeometryType2 type = getFeatureType();
            if (type == GeometryType2.Point) {
                SettingsManager.saveLastLocation(-1.0, -1.0, -1.0, this);
            }
            else if (type == GeometryType2.Line || type == GeometryType2.Polygon) {
                SettingsManager.clearGeoPath(this);
            }
            return;
        }

        // Points store latitude y and longitude x with -1.0 as the third value; lines and polygons
        // store all vertices as one coordinate string.
        Geometry geometry = feature.getGeometry();
        ArrayList<Point> points = geometryToPoints(geometry);
        if (geometry instanceof Point) {
            Point point = points.get(0);
            SettingsManager.saveLastLocation(point.getY(), point.getX(), -1.0, this);
        }
        else if (geometry instanceof Polyline || geometry instanceof Polygon) {
            SettingsManager.setGeoPath(Utils.coordinatesToString(toCoordinates(points)), this);
        }
    }

    /**
     * Writes the sketch onto the record keyed by the normalized GlobalID and queues the record for
     * upload; with no record nothing happens. With no selected feature the record's map item is
     * cleared instead, and in both cases the stale mark is removed before sending.
     */
    public final void saveDataSetGeometry(String globalId) {
        String id = globalId.toUpperCase().replace("{", "").replace("}", "");
        DataSet dataset = dataStore.getDataSetByKey(id);
        if (dataset == null) {
            return;
        }

        if (selectedFeature == null) {
            dataStore.clearMapItem(id);
        }
        else {
            String coordinates = Utils.coordinatesToString(toCoordinates(geometryToPoints(getCurrentGeometry())));
            dataStore.updateMapItemGeometry(id, coordinates, getFeatureType());
        }

        SyncManager2.getInstance(this).removeStaleId(dataset.getNotes());
        SyncManager.getInstance(this).sendDataSetInBackground(dataset.getNotes());
    }

    /**
     * Records the type through the base, saves the current extent so the new basemap opens on the
     * same view, then builds it: 0 streets, 2 imagery with labels, 3 the custom URL, 4 a named
     * URL, 5 topographic, 6 a mobile map package. A missing named URL or package falls back to 5
     * and unknown types to the default.
     */
    public void applyBasemapType(int basemapType, String basemapName, boolean showProgress) {

        super.setTrackCountAndSection(basemapType, basemapName);

        MapView view = mapView;
        if (view != null && view.getVisibleArea() != null) {
            Envelope newExtent = mapView.getVisibleArea().getExtent();
            if (newExtent != null) {
                SettingsManager.saveExtent(newExtent.getCenter(), newExtent.getHeight(), newExtent.getWidth(), getApplicationContext());
            }
        }

        switch (basemapType) {

            case 0:
                setBasemapAndLoad(Basemap.createStreets());
                break;
            case 2:
                setBasemapAndLoad(Basemap.createImageryWithLabels());
                break;
            case 3: {
                AppSettings settings = dataStore.getLayoutByName(selectedItemType);

                String url;
                if (settings.getCustomMapUrl() != null && !settings.getCustomMapUrl().equals("")) {
                    url = settings.getCustomMapUrl();
                }
                else {
                    url = "";
                }

                if (url != null && !url.equals("")) {
                    // A trailing /tile/ is cut so the URL names the map service. Example:
                    // .../MapServer/tile/ becomes .../MapServer.
                    if (url.endsWith("/tile/")) {
                        url = url.substring(0, url.lastIndexOf("/tile/"));
                    }

                    // Replace the existing basemap
                    setBasemapAndLoad(Basemap.createTopographic());

                    // create a basemap from an image map service layer
                    Basemap basemap = new Basemap();
                    // The topographic basemap set just before resets the layers and starts the
                    // load listener; this image layer basemap then replaces it on the same map.
                    basemap.getBaseLayers().add(new ArcGISMapImageLayer(url));
                    mapView.getMap().setBasemap(basemap);
                }
                break;
            }
            case 4: {
                // Looks up the chosen name in basemapUrls; an unknown name falls back to type 5.
                String basemapUrl = basemapUrls.get(basemapName);
                if (basemapUrl != null && !basemapUrl.equals("")) {
                    if (basemapUrl.endsWith("/tile/")) {
                        basemapUrl = basemapUrl.substring(0, basemapUrl.lastIndexOf("/tile/"));
                    }

                    setBasemapAndLoad(Basemap.createTopographic());
                    Basemap customBasemap = new Basemap();
                    customBasemap.getBaseLayers().add(new ArcGISMapImageLayer(basemapUrl));
                    mapView.getMap().setBasemap(customBasemap);
                }
                else {
                    setTrackCountAndSection(5, "");
                }
                break;
            }
            case 5:
                setBasemapAndLoad(Basemap.createTopographic());
                break;
            case 6: {
                // The [MMPK] prefix is stripped to find the package by category. Example: [MMPK]
                // Downtown looks up Downtown.
                Assignment assignment = offlinePackages.get(basemapName.replace("[MMPK] ", ""));
                if (assignment != null && assignment.getNote() != null && !assignment.getNote().equals("")) {
                    loadMobileMapPackage(assignment, showProgress);
                }
                else {
                    setTrackCountAndSection(5, "");
                }
                break;
            }
            default:
                setTrackCountAndSection(getDefaultTrackCount(), "");
                break;
        }
    }

    /**
     * Removes and forgets userLayers, then swaps the basemap on a loaded map or creates a new map
     * for it, zooming to the saved extent in the new-map case; a progress dialog stays up until
     * the map finishes loading.
     */
    public final void setBasemapAndLoad(Basemap basemap) {

        // Remove (old) layers from the map.
        for (Layer layer : userLayers) {
            mapView.getMap().getOperationalLayers().remove(layer);
        }
        userLayers.clear();

        ArcGISMap map = mapView.getMap();
        if (map != null && map.getLoadStatus() == LoadStatus.LOADED) {
            map.setBasemap(basemap);
        }
        else {
            // Assign a new map to the MapView.
            map = new ArcGISMap(basemap);
            mapView.setMap(map);
            zoomTo(null);
        }

        progressDialog.setMessage(getString(R.string.loading_map));
        progressDialog.show();

        ArcGISMap finalMap = map;
        map.addDoneLoadingListener(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Offer a retry if the basemap fails to load
                if (finalMap.getLoadStatus() != LoadStatus.LOADED) {
                    showConfirmDialog(22, R.string.error, R.string.msg_esri_map_failed, R.string.retry, R.string.dismiss);
                    return;
                }

                // After a successful load, and only while zoomPending, the map is set up through
                // onMapLoaded with the extent restored.
                if (zoomPending) {
                    onMapLoaded(true);
                }
            }
        });

        map.loadAsync();
    }

    /**
     * Only true has an effect, calling setOnline(false); false leaves everything as it is.
     */
    public final void setNavigationEnabled(boolean enabled) {
        if (enabled) {
            setOnline(false);
        }
    }
}
