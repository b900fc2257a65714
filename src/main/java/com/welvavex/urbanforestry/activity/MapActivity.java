package com.welvavex.urbanforestry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core2.SettingsManager;
import app.dataset.GeoLocation;
import app.datefilter.MapBaseActivity;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.formula.GeoConvert;
import app.formula.Utils;
import app.location.ArrivalAlert;
import app.location.DistanceListener;
import app.map.overlay.GeoPathOverlay;
import app.map.overlay.GeoPolygonOverlay;
import app.map.overlay.SnipperOverlay;
import app.map.overlay.TreeCompassOverlay;
import app.map.overlay.TreeOverlay;
import app.map.overlay.TreeSelectOverlay;
import app.map.overlay.TreeSelectOverlay2;
import app.tree.manager.MoveTreeController;
import app.tree.manager.TreeManager;
import geo.fix.LocationFix;
import geo.fix.LocationProvider;

import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.util.LocationForegroundService;
import com.welvavex.urbanforestry.R;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The OpenStreetMap map. Mode 1 (from the record list) shows a layout's records as trees, lines and
 * polygons, adds new ones, moves them and navigates to them; mode 2 (MAP_ACTIVITY 2, from the
 * record editor's map control) edits the position or shape of one map field and hands it back in
 * the settings (saved location fix or geo path).
 */
public class MapActivity extends MapBaseActivity {

    /** The map type characters of R.array.osm_map_types: streets, satellite, light. */
    public static final char[] MAP_TYPES = {'s', 'a', 'L'};

    /** 1 the records of a layout; 2 the position of one map field. */
    public int mode = 1;
    public WelvavexMapView mapView;
    public TreeManager treeManager;
    public TreeOverlay treeOverlay;
    public MoveTreeController moveController;
    public SnipperOverlay snipperOverlay;
    public GeoPathOverlay trackOverlay;
    public TreeCompassOverlay compassOverlay;
    public Button nextButton;
    public View moveView;

    /** Record ids picked in select mode, with their references. */
    public HashMap<Long, String> recordNames = new HashMap<Long, String>();
    /** The vertices of the line or polygon being drawn. */
    public ArrayList<GeoPoint> trackPoints = new ArrayList<GeoPoint>();
    /** The record item whose shape is redrawn, or -1. */
    public long trackId = -1;
    /** The record item being moved, or -1. */
    public long moveId = -1;
    public boolean adding = false;
    public boolean tracking = false;
    public boolean busy = false;
    public boolean autoCenter = true;
    /** Positions of the record being moved come from the GPS only. */
    public boolean gpsOnly = false;
    public boolean pointCleared = false;

    public ArrivalAlert arrivalAlert;
    public BroadcastReceiver navigationReceiver;
    public long navigationId = -1;

    @Override
    public int getLayoutId() {
        return R.layout.osm_map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mode = intent.getIntExtra("MAP_ACTIVITY", 1);
        treeManager = TreeManager.getInstance(this);

        mapView = (WelvavexMapView) findViewById(R.id.mapview);
        mapView.setMultiTouchControls(true);
        int mapType = SettingsManager.getMapType(this, layoutId);
        mapView.setMapType(MAP_TYPES[mapType >= 0 && mapType < MAP_TYPES.length ? mapType : 0]);

        nextButton = (Button) findViewById(R.id.btn_addTree_next);
        nextButton.setTag(R.string.actions, "0");
        moveView = findViewById(R.id.tree_action);

        if (currentLayout != null) {
            titleView.setText(currentLayout.getOwner());
        }

        treeOverlay = new TreeOverlay(this, new ArrayList<DataSetItem>(), mapView, this, false, false);
        mapView.getOverlays().add(treeOverlay);
        moveController = new MoveTreeController(moveView, treeManager, this, treeOverlay);
        // Taps that no record takes place points and vertices; it lies above the record overlays.
        mapView.getOverlays().add(new Overlay(this) {
            @Override
            protected void draw(android.graphics.Canvas canvas, MapView map, boolean shadow) {
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event, MapView map) {
                return onMapTapped((GeoPoint) map.getProjection().fromPixels(event.getX(), event.getY()));
            }
        });
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                reloadTrees();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                reloadTrees();
                return false;
            }
        });

        layersToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layersToggle.setChecked(false);
                chooseMapType();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (mode == 2) {
            // The map field of the editor: its current position or shape is in the settings.
            applyLayoutItemSettings();
            setOnline(intent.getBooleanExtra("IS_EDITABLE", true));
            bottomToolbar.setVisibility(View.GONE);
            drawerButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.done);
            nextButton.setVisibility(View.VISIBLE);
            if (getGeometryType() != Utils.GeometryType2.Point) {
                startDrawing(Utils.parseCoordinateList(SettingsManager.getGeoPath(this)));
            }
            updateToolbarsState(isOnlineMode());
        } else {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        restoreMapPosition();
        reloadTrees();
        updateFeatureCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveMapPosition();
    }

    @Override
    public void onDestroy() {
        stopNavigation(false);
        super.onDestroy();
    }

    /** Fetches the records (mode 1) or the edited position (mode 2) again. */
    public void reloadTrees() {
        if (treeOverlay == null) {
            return;
        }
        treeOverlay.reloadTrees(0, getFilteredSections(), filteredDatasets);
    }

    @Override
    public void refreshUi() {
        reloadTrees();
    }

    /** The map centre and zoom of the last visit (default preferences), or where the data lies. */
    public void restoreMapPosition() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        GeoPoint center = null;
        if (mode == 2) {
            center = trackPoints.size() > 0 ? trackPoints.get(0) : savedPoint();
        } else if (preferences.contains("M_CENTER_X")) {
            center = new GeoPoint(GeoConvert.metersToLatitude(preferences.getLong("M_CENTER_Y", 0)),
                    GeoConvert.metersToLongitude(preferences.getLong("M_CENTER_X", 0)));
        } else {
            center = firstRecordPoint();
        }
        mapView.getController().setZoom(preferences.getInt("ZOOM_LEVEL", 17));
        if (center != null) {
            mapView.getController().setCenter(center);
        }
    }

    public void saveMapPosition() {
        if (mode != 1 || mapView == null) {
            return;
        }
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("M_CENTER_X", GeoConvert.longitudeToMeters(center.getLongitudeE6() / 1E6))
                .putLong("M_CENTER_Y", GeoConvert.latitudeToMeters(center.getLatitudeE6() / 1E6))
                .putInt("ZOOM_LEVEL", mapView.getZoomLevel()).apply();
    }

    /** The saved location fix, or null when none is stored. */
    public GeoPoint savedPoint() {
        double[] saved = SettingsManager.getSavedLocationValues(this);
        return saved[0] == -1 && saved[1] == -1 ? null : new GeoPoint(saved[0], saved[1], saved[2]);
    }

    /** The position of the first record with one, to open the map where the records are. */
    public GeoPoint firstRecordPoint() {
        for (DataSetItem item : dataStore.getInventoryWindowData(0, getFilteredSections(), filteredDatasets)) {
            GeoPoint point = getItemPoint(item);
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    /** A record item's point, or the first vertex of its shape; null without a location. */
    public GeoPoint getItemPoint(DataSetItem item) {
        if (item == null) {
            return null;
        }
        AttributeDefinition definition = dataStore.getLayoutItemByName(item.getKey());
        GeoLocation location = definition == null ? null : GeoLocation.fromLocationXml(item.getValue(), definition);
        if (location == null) {
            return null;
        }
        if (location.getCoordinateText() != null && !location.getCoordinateText().equals("")
                && location.getCoordinateList().size() > 0) {
            return location.getCoordinateList().get(0);
        }
        if (location.getLatitude() == null || location.getLongitude() == null) {
            return null;
        }
        return new GeoPoint(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
    }

    /** A tap where no record is: a point or vertex while adding, moving, drawing or in mode 2. */
    public boolean onMapTapped(GeoPoint point) {
        if (moveId != -1) {
            if (gpsOnly) {
                return false;
            }
            placePoint(point);
            return true;
        }
        if (tracking || adding || mode == 2) {
            if (!isOnlineMode() && mode == 2) {
                return false;
            }
            placePoint(point);
            return true;
        }
        return false;
    }

    /** The current GPS fix as a point with its accuracy (metres; the fix keeps millimetres) as altitude, or null (with a message). */
    public GeoPoint getGpsPoint() {
        LocationProvider provider = LocationProvider.getCurrent();
        LocationFix fix = provider == null ? null : provider.pollFix();
        if (fix == null) {
            Toast.makeText(this, getString(R.string.msg_waiting_for_location), Toast.LENGTH_SHORT).show();
            return null;
        }
        return new GeoPoint(fix.getLatitude(), fix.getLongitude(), fix.getLatLonAccuracy() / 1000.0);
    }

    /**
     * A new position: a vertex of the shape being drawn, the new place of the record being moved,
     * or the point of a new record or of the edited map field; it is kept as the saved location fix.
     */
    public void placePoint(GeoPoint point) {
        if (tracking) {
            trackPoints.add(point);
            trackOverlay.setPoints(trackPoints);
            mapView.invalidate();
            return;
        }
        treeManager.savePoint(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, point.getAltitude());
        pointCleared = false;
        if (moveId != -1) {
            treeOverlay.selectCurrentTree(true, point);
        } else if (adding) {
            if (snipperOverlay == null) {
                snipperOverlay = new SnipperOverlay(this, point, mapView, this);
            } else {
                snipperOverlay.updateSnipper(point, OverlayItem.HotspotPlace.CENTER);
            }
            snipperOverlay.setSnipperShown(true);
            nextButton.setEnabled(true);
        } else {
            reloadTrees();
        }
        mapView.invalidate();
    }

    /** Starts drawing a line or polygon (featureType) from the given vertices. */
    public void startDrawing(List<GeoPoint> points) {
        tracking = true;
        trackPoints = new ArrayList<GeoPoint>(points);
        if (trackOverlay != null) {
            mapView.getOverlays().remove(trackOverlay);
        }
        trackOverlay = getGeometryType() == Utils.GeometryType2.Polygon ? new GeoPolygonOverlay(this) : new GeoPathOverlay(this);
        trackOverlay.setColor(getResources().getColor(R.color.theme_color));
        trackOverlay.setStrokeWidth(6.0f);
        if (trackOverlay instanceof GeoPolygonOverlay) {
            ((GeoPolygonOverlay) trackOverlay).setFillColor(0x55000000 | (getResources().getColor(R.color.theme_color) & 0xFFFFFF));
        }
        trackOverlay.setPoints(trackPoints);
        mapView.getOverlays().add(trackOverlay);
        updateTrackToolbar(getRecordMode() == Utils.MapControlMode.Automatic);
        mapView.invalidate();
    }

    public void stopDrawing() {
        tracking = false;
        trackId = -1;
        if (isRecording) {
            stopRecording();
        }
        if (trackOverlay != null) {
            mapView.getOverlays().remove(trackOverlay);
            trackOverlay = null;
        }
        trackPoints = new ArrayList<GeoPoint>();
        updateTrackToolbar(false);
    }

    /** "lat lon lat lon ...", the coordinate text of the map controls' lines and polygons. */
    public String getTrackText() {
        StringBuilder text = new StringBuilder();
        for (GeoPoint point : trackPoints) {
            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(String.format(Locale.US, "%.6f %.6f", point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
        }
        return text.toString();
    }

    @Override
    public void onTrackPointRecorded(Utils.GeometryType2 type, LocationFix location) {
        if (tracking) {
            placePoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public int getPointCount(Utils.GeometryType2 type) {
        return trackPoints.size();
    }

    @Override
    public boolean isRecordingAllowed() {
        return trackPoints.size() > 0;
    }

    /** New record: the section (asked when several have a map field), then its point or shape. */
    public void createNewRecord() {
        final ArrayList<Property> sections = getFilteredSections();
        if (sections.size() == 1) {
            startNewRecord(sections.get(0));
        } else if (sections.size() > 1) {
            String[] names = new String[sections.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = sections.get(i).getCategory();
            }
            new AlertDialog.Builder(this).setTitle(R.string.choose).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startNewRecord(sections.get(which));
                }
            }).show();
        }
    }

    public void startNewRecord(Property section) {
        List<String> mapItems = dataStore.getLayoutItemNamesByType("MapControl", section.getTitle());
        if (mapItems == null || mapItems.isEmpty()) {
            return;
        }
        setSelectedSection(section);
        setLayoutItemId(mapItems.get(0));
        applyLayoutItemSettings();
        SettingsManager.saveLocationFix(-1, -1, -1, this);
        if (getGeometryType() == Utils.GeometryType2.Point) {
            addTreeMode(true);
        } else {
            SettingsManager.clearGeoPath(this);
            startDrawing(new ArrayList<GeoPoint>());
            showNextButton(true);
        }
    }

    /** Add mode: a tap or the GPS button places the new record's point, next opens its form. */
    public void addTreeMode(boolean show) {
        adding = show;
        if (show) {
            showNextButton(true);
            nextButton.setEnabled(false);
        } else {
            if (snipperOverlay != null) {
                snipperOverlay.removeSnipper();
                snipperOverlay.setSnipperShown(false);
            }
            if (!tracking && moveId == -1 && mode == 1) {
                showNextButton(false);
            }
        }
        updateToolbarsState(show);
    }

    public void showNextButton(boolean show) {
        nextButton.setText(R.string.next);
        nextButton.setVisibility(show ? View.VISIBLE : View.GONE);
        backButton.setVisibility(show ? View.VISIBLE : View.GONE);
        drawerButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean isNextButtonShown() {
        return nextButton.getVisibility() == View.VISIBLE && mode == 1;
    }

    /** The next/done button: hands the field back (mode 2), opens the new record, or saves a redraw. */
    public void onNextClicked() {
        if (mode == 2) {
            if (tracking) {
                SettingsManager.setGeoPath(getTrackText(), this);
            }
            Intent data = new Intent();
            data.putExtra("AUTO_POINT_CLEARED", pointCleared);
            setResult(RESULT_OK, data);
            finish();
        } else if (tracking && trackId != -1) {
            dataStore.updateItemGeometry(getGeometryType(), getTrackText(), trackId);
            resumeSelectedRecord(trackId, true);
        } else if (adding || tracking) {
            if (tracking) {
                SettingsManager.setGeoPath(getTrackText(), this);
            }
            Intent editor = new Intent(this, DatasetEditorActivity.class);
            editor.putExtra("LAYOUT_ID", layoutId);
            editor.putExtra("SECTION_NAME", getSelectedSectionName());
            editor.putExtra("LAYOUT_ITEM_ID", getSelectedLayoutItemId());
            editor.putExtra("DATASET_ID", "");
            editor.putExtra("CREATED_FROM", "Map");
            editor.putExtra("FIELDS_MODE", 0);
            if (tracking) {
                stopDrawing();
            }
            addTreeMode(false);
            startActivityForResult(editor, 3);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_addTree_next:
                onNextClicked();
                break;
            case R.id.btn_collect_gps:
                GeoPoint point = getGpsPoint();
                if (point != null) {
                    placePoint(point);
                    centerOnPoint(point);
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onFabOptionClick(View view) {
        if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase(getString(R.string.new_record))) {
            createNewRecord();
        } else {
            super.onFabOptionClick(view);
        }
    }

    @Override
    public void onResult(int requestCode, int which) {
        switch (requestCode) {
            case 11:
                // Clear the track drawn so far.
                if (which == 2 && tracking) {
                    trackPoints.clear();
                    trackOverlay.setPoints(trackPoints);
                    mapView.invalidate();
                }
                break;
            case 12:
                // Continue the recorded track, or start a new one.
                if (which == 3) {
                    trackPoints.clear();
                    trackOverlay.setPoints(trackPoints);
                }
                if (which == 2 || which == 3) {
                    onRecordingModeChanged(which == 2);
                    startRecording();
                }
                break;
            case 13:
                // Delete the point or shape of the map field.
                if (which == 2) {
                    if (tracking) {
                        trackPoints.clear();
                        trackOverlay.setPoints(trackPoints);
                    } else {
                        treeManager.savePoint(-1, -1, -1);
                        treeManager.resetFields();
                        pointCleared = true;
                        reloadTrees();
                    }
                    mapView.invalidate();
                }
                break;
            default:
                super.onResult(requestCode, which);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            // The map shows the records the list handed over; a record added here joins them.
            if (resultCode == RESULT_OK && filteredDatasets != null) {
                filteredDatasets.add(data.getStringExtra("created_dataset_id"));
            }
            reloadTrees();
        }
    }

    @Override
    public void onBackPressed() {
        if (moveId != -1) {
            moveController.cancelMove();
            resumeSelectedRecord(moveId, false);
        } else if (mode == 2) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (tracking) {
            stopDrawing();
            resumeSelectedRecord(-1, false);
        } else if (adding) {
            addTreeMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /** The basemap: streets, satellite or light tiles, kept per layout. */
    public void chooseMapType() {
        new AlertDialog.Builder(this).setTitle(R.string.layers).setItems(R.array.osm_map_types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mapView.setMapType(MAP_TYPES[which]);
                SettingsManager.setMapType(MapActivity.this, layoutId, which);
                SettingsManager.setBasemapName(MapActivity.this, layoutId, getResources().getStringArray(R.array.osm_map_types)[which]);
                mapView.invalidate();
            }
        }).show();
    }

    /** Move mode for a record item: a tap, a drag or the GPS button places it, save keeps it. */
    public void editRecord(long id) {
        DataSetItem item = dataStore.getDataSetItemById(id);
        GeoPoint point = getItemPoint(item);
        if (point == null) {
            return;
        }
        moveId = id;
        treeManager.setLocationId(id);
        treeManager.updatePoint(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, point.getAltitude());
        treeManager.savePoint(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, point.getAltitude());
        DataSet dataSet = dataStore.getDataSetById(item.getDataSetId());
        moveController.selectedTreeId = dataSet == null ? null : dataSet.getNotes();
        moveController.setMode(Utils.GeometryType2.Point);
        mapView.setIsEditable(true);
        treeOverlay.editable = true;
        treeOverlay.gpsOnly = gpsOnly;
        moveView.setVisibility(View.VISIBLE);
        reloadTrees();
    }

    /** The record's shape is redrawn from geoPath; next saves it into the record. */
    public void startTrack(String geoPath, long id) {
        trackId = id;
        DataSetItem item = dataStore.getDataSetItemById(id);
        if (item != null) {
            // Only the record's own shapes stay on the map while it is redrawn.
            treeOverlay.setFocusedTreeId(item.getDataSetId());
        }
        startDrawing(Utils.parseCoordinateList(geoPath));
        showNextButton(true);
    }

    public void hideRecordLayer() {
        treeOverlay.setOverlayVisible(false);
        treeOverlay.removeShapeOverlays(mapView);
    }

    /**
     * Ends moving or redrawing a record; with save the moved point is written into it (a redrawn
     * shape is written before).
     */
    public void resumeSelectedRecord(long id, boolean save) {
        if (save && moveId != -1) {
            dataStore.updateItemCoordinates(treeManager.getCurrentCoords(), id);
        }
        moveId = -1;
        treeManager.setLocationId(-1);
        mapView.setIsEditable(false);
        treeOverlay.editable = false;
        moveView.setVisibility(View.GONE);
        treeOverlay.setFocusedTreeId(-1);
        nextButton.setTag(R.string.actions, "0");
        if (tracking) {
            stopDrawing();
        }
        showNextButton(false);
        treeOverlay.setOverlayVisible(true);
        updateToolbarsState(false);
        reloadTrees();
    }

    /**
     * No layout attribute marks a layout read-only: AppSettings.readOnly holds allowImport, which
     * only offers Import data. A tapped record opens as from the record list; its popup checks edit_condition.
     */
    public boolean canEdit() {
        return true;
    }

    public boolean isValidItemType() {
        return validateItemType();
    }

    public boolean isBusy() {
        return busy || adding || tracking || moveId != -1;
    }

    public void showAlert(int title, int message, int ok) {
        showErrorDialog(title, message, ok);
    }

    public void centerOnPoint(GeoPoint point) {
        mapView.getController().setCenter(point);
    }

    public void centerMap(double latitude, double longitude) {
        centerOnPoint(new GeoPoint(latitude, longitude));
        mapView.invalidate();
    }

    public void setAutoCenter(boolean autoCenter) {
        this.autoCenter = autoCenter;
    }

    public void setGpsOnly(boolean gpsOnly) {
        this.gpsOnly = gpsOnly;
    }

    /** Directions to the record item in a map app. */
    public void openInMapApp(long id) {
        GeoPoint point = getItemPoint(dataStore.getDataSetItemById(id));
        if (point != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
                    + point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6)));
        }
    }

    public HashMap<Long, String> getRecordNames() {
        return recordNames;
    }

    public void setRecordNames(HashMap<Long, String> names) {
        recordNames = names;
    }

    public Utils.GeometryType2 getGeometryType() {
        return getFeatureType() != null ? getFeatureType() : Utils.GeometryType2.Point;
    }

    /** The colour index of the selected section (0 without one). */
    public int getSelectedIndex() {
        ArrayList<Property> sections = getSections();
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getTitle().equals(getSelectedSectionId())) {
                return Utils.getColorIndex(i);
            }
        }
        return 0;
    }

    public void refreshState() {
        mapView.postInvalidate();
        updateFeatureCount();
    }

    /** The number of records shown, under the title. */
    public void updateFeatureCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The record overlay reports from its constructor, before it is kept here.
                if (treeOverlay == null) {
                    return;
                }
                int count = treeOverlay.size();
                for (Overlay overlay : mapView.getOverlays()) {
                    if (overlay instanceof TreeSelectOverlay || overlay instanceof TreeSelectOverlay2) {
                        count++;
                    }
                }
                descView.setText(getString(R.string.record_count) + ": " + count);
            }
        });
    }

    /**
     * Navigation to a record item: a line to it on the map, its distance in the notification, and
     * the arrival alert; ArrivalAlert's NAVIGATIONPOINT broadcast ends it.
     */
    public void startNavigation(long id) {
        final GeoPoint target = getItemPoint(dataStore.getDataSetItemById(id));
        if (target == null) {
            return;
        }
        stopNavigation(false);
        navigationId = id;
        compassOverlay = new TreeCompassOverlay(this, mapView, target, id);
        mapView.getOverlays().add(compassOverlay);

        Intent start = new Intent(this, LocationForegroundService.class);
        start.setAction("ACTION_START_FOREGROUND_SERVICE");
        start.putExtra("CONTENT_TITLE", getString(R.string.navigation));
        start.putExtra("TICKER", getString(R.string.navigation));
        start.putExtra("CONTENT_TEXT", currentLayout != null ? currentLayout.getOwner() : "");
        start.putExtra("NOTIFICATION_CHANNEL", "navigation");
        startService(start);

        navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("NAVIGATION_FINISH".equals(intent.getStringExtra("NAVIGATION_STATUS"))) {
                    stopNavigation(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.welvavex.urbanforestry.NAVIGATIONPOINT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(navigationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(navigationReceiver, filter);
        }

        arrivalAlert = new ArrivalAlert(this, target);
        arrivalAlert.setListener(new DistanceListener() {
            @Override
            public void onUpdate(long iDist, double iBearing, String sDir) {
                sendNavigationAction("ACTION_NAVIGATION", SettingsManager.formatDistance(MapActivity.this, iDist) + " " + sDir);
            }
        });
        arrivalAlert.start();
        mapView.invalidate();
    }

    /** Ends navigation; on arrival the notification says so, otherwise it goes. */
    public void stopNavigation(boolean arrived) {
        if (navigationId == -1) {
            return;
        }
        navigationId = -1;
        if (arrivalAlert != null) {
            arrivalAlert.stop();
            arrivalAlert = null;
        }
        if (navigationReceiver != null) {
            unregisterReceiver(navigationReceiver);
            navigationReceiver = null;
        }
        if (compassOverlay != null) {
            mapView.getOverlays().remove(compassOverlay);
            compassOverlay = null;
        }
        if (arrived) {
            sendNavigationAction("ACTION_NAVIGATION_COMPLETE", getString(R.string.navigation_complete));
        } else {
            sendNavigationAction("ACTION_STOP_FOREGROUND_SERVICE", null);
        }
        mapView.invalidate();
    }

    public void sendNavigationAction(String action, String message) {
        Intent intent = new Intent(this, LocationForegroundService.class);
        intent.setAction(action);
        intent.putExtra("MESSAGE", message);
        startService(intent);
    }
}
