/*
 * Robolectric tests that drive the map screen from start to finish. Each test stores layout 12
 * through the same push a sync uses and writes records straight into the database. It then opens
 * the map the way the record list or a form's map field opens it. After that it acts on the map
 * with synthetic taps, swipes, GPS fixes and sensor events, and checks the overlays, started
 * activities and stored records. osmdroid projects taps from its last drawing, so the tap helpers
 * draw the map first. Records load off the main thread, so the waits step the main looper in 20 ms
 * frames until the overlays match what the database returns. The user, server and permissions set
 * in setUp are read back through SettingsManager by the screens the tests open.
 */
package com.welvavex.urbanforestry.activity;

import static app.config.Config.magneticDeclination;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.HostFixture;
import app.core2.DataPusher;
import app.core2.SettingsManager;
import app.dataset.GeoLocation;
import app.datefilter.BaseRecordListActivity;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.formula.OrientationSensor;
import app.formula.Utils;
import app.map.overlay.TreeCompassOverlay;
import app.map.overlay.TreeItem;
import app.map.overlay.TreeSelectOverlay2;
import app.mapbox.MapboxTileSource;
import app.store2.DatabaseManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The OpenStreetMap map, opened from the record list of layout 12 ("Trees") or from a
 * record's map field (as TabularFormActivity.launchMapActivity starts it). Section 100 keeps a
 * tree's point in map field 301; section 200 keeps a bed's polygon in map field 401. No tile
 * server is set, so the map draws its grid under the records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class MapActivityTest {

    /**
     * Tree positions about 30 m apart: MAPLE lies 0.0002° north and 0.0003° east of OAK (about 22
     * m and 23 m), and ASH lies the same distance south-west of OAK.
     */
    private static final GeoPoint OAK = new GeoPoint(45.52310, -122.67650);
    private static final GeoPoint MAPLE = new GeoPoint(45.52330, -122.67620);
    private static final GeoPoint ASH = new GeoPoint(45.52290, -122.67680);
    /**
     * A triangle west of OAK, in drawing order; tests check that this vertex order survives
     * storage and editing.
     */
    private static final List<GeoPoint> BED = Arrays.asList(new GeoPoint(45.52300, -122.67700),
            new GeoPoint(45.52300, -122.67670), new GeoPoint(45.52280, -122.67685));

    /**
     * One step of main-looper time, used both by idle() and as the poll interval of waitFor().
     */
    private static final Duration FRAME = Duration.ofMillis(20);

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Set anew in setUp for each test, after the settings it depends on are written.
     */
    private DatabaseManager db;

    @Before
    public void setUp() {
        HostFixture.device();
        // Both location permissions are granted up front, so the map can take GPS fixes without
        // asking at run time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsManager.setUserName("jdoe", app);
        SettingsManager.setUserId("7", app);
        // Records sent after a map edit go nowhere: nothing listens on this port.
        SettingsManager.setServerName(app, "http://127.0.0.1:" + HostFixture.freePort());
        db = DatabaseManager.getInstance(app);
        // Must run before any storeTree/storeBed call, because those look up field definitions 301
        // and 401 that only this push creates.
        storeLayout();
    }

    @Test
    public void recordsAreShownAsTreesAndPolygonsAtTheirPositions() {
        long tree = storeTree(OAK);
        long bed = storeBed();
        // The records are stored before the map opens, so openFromList's wait ends only once both
        // have been loaded.
        MapActivity map = openFromList();

        // The title comes from the layout's name, "Trees" in storeLayout.
        assertEquals("Trees", map.titleView.getText().toString());
        TreeItem item = (TreeItem) map.treeOverlay.getItem(0);
        // A point field becomes one TreeItem in treeOverlay, while the bed's polygon becomes a
        // separate overlay, so only one item is counted here.
        assertEquals(1, map.treeOverlay.size());
        // The marker is keyed by the id of the field's value item, which storeTree returns, not by
        // the record id.
        assertEquals(tree, item.getTreeId());
        assertNear(OAK, item.getPoint());
        TreeSelectOverlay2 polygon = polygonOf(map, bed);
        assertNotNull(polygon);
        // The polygon overlay is found by the same item id; its vertex count and the third vertex
        // show that shape and order were kept.
        assertEquals(BED.size(), polygon.getPoints().size());
        assertNear(BED.get(2), polygon.getPoints().get(2));
        // the map still draws without tiles
        map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void tappedTreeShowsItsPopupWhoseEditOpensTheRecord() {
        long tree = storeTree(OAK);
        MapActivity map = openFromList();

        // The tap lands 5 px above the point, on the pin's body, which is what opens the info
        // bubble.
        tapPin(map, OAK);
        assertTrue(map.treeOverlay.infoBubble.popupWindow.isShowing());
        assertEquals(tree, map.treeOverlay.infoBubble.featureId);
        map.treeOverlay.infoBubble.rootView.findViewById(R.id.btn_edit).performClick();

        Intent editor = shadowOf(map).getNextStartedActivity();
        assertEquals(DatasetEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the record's reference (recordOf reads it from the record's notes),
        // not the item id the bubble holds.
        assertEquals(recordOf(tree), editor.getStringExtra("DATASET_ID"));
        // FIELDS_MODE is 1 when an existing record is opened from the bubble; saveInEditor checks
        // that a new record's form gets 0.
        assertEquals(1, editor.getIntExtra("FIELDS_MODE", -1));
    }

    @Test
    public void newTreesAtATappedPointAndAtTheGpsPositionAreSavedInTheirRecordsAndShownOnTheMap() {
        MapActivity map = openFromList();

        // Chooses the "Trees" section in the new-record dialog; the next tap then places the new
        // tree's point.
        newRecordIn(map, "Trees");
        tapAt(map, MAPLE);
        map.findViewById(R.id.btn_addTree_next).performClick();
        // The editor's result is fed back to the map, and the created record is read from the
        // database to check its stored point.
        DataSet first = saveInEditor(map);
        assertNear(MAPLE, pointOf(first));

        // The fix is sent before the GPS button is pressed, so the button has a current position
        // to take.
        fix(ASH);
        newRecordIn(map, "Trees");
        map.findViewById(R.id.btn_collect_gps).performClick();
        map.findViewById(R.id.btn_addTree_next).performClick();
        DataSet second = saveInEditor(map);
        assertNear(ASH, pointOf(second));
        // 5 m is the accuracy every fix() sends; it is stored with the point in the record's
        // location value.
        assertEquals(5, locationOf(second).getAccuracy(), 0.5);
        // the list handed over no records; the map shows the two added on it
        waitFor(() -> map.treeOverlay.size() == 2);
    }

    @Test
    public void treeMovedToATappedPointKeepsItInItsRecord() {
        long tree = storeTree(OAK);
        MapActivity map = openFromList();

        // Tapping the pin opens its bubble; the Move button there puts the map into move mode for
        // that tree.
        tapPin(map, OAK);
        map.treeOverlay.infoBubble.rootView.findViewById(R.id.btn_move).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.tree_action).getVisibility());
        // The new position is taken from a plain tap, with no pin offset, because the target point
        // has no marker.
        tapAt(map, MAPLE);
        map.findViewById(R.id.save).performClick();

        // The record is reloaded from the database, so the assertion checks what was saved, not
        // the marker's position.
        assertNear(MAPLE, pointOf(db.getDataSetByRef(recordOf(tree))));
        assertEquals(View.GONE, map.findViewById(R.id.tree_action).getVisibility());
        // moveId falls back to -1 once the move is saved, which leaves move mode.
        assertEquals(-1, map.moveId);
    }

    @Test
    public void polygonOfAMapFieldIsEditedAndHandedBackToTheForm() {
        // what TabularFormActivity.showMapForField keeps for the field's polygon
        String extent = text(BED);
        // The form's polygon travels to the map through settings, as a space-separated list of
        // latitude and longitude pairs.
        SettingsManager.setGeoPathLogged(extent, app);
        // The last fix is set to the polygon's first vertex; -1 is passed for the accuracy.
        SettingsManager.saveLocationFix(BED.get(0).getLatitudeE6() / 1E6, BED.get(0).getLongitudeE6() / 1E6, -1, app);
        MapActivity map = open(fromMapField("200", "401"));
        // Opened for section 200 and field 401, the map starts in tracking mode with the three
        // vertices already loaded.
        assertTrue(map.tracking);
        assertEquals(3, map.trackPoints.size());

        // One tap adds ASH as a fourth vertex, and Next hands the polygon back.
        tapAt(map, ASH);
        map.findViewById(R.id.btn_addTree_next).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The result is read back from the same settings key the form reads, not from an intent
        // extra.
        List<GeoPoint> handed = Utils.parseCoordinateList(SettingsManager.getGeoPath(app));
        // The result holds 3 + 1 = 4 vertices: the existing ones stay at their indexes and the
        // tapped one is appended at index 3.
        assertEquals(4, handed.size());
        assertNear(BED.get(1), handed.get(1));
        assertNear(ASH, handed.get(3));
        assertTrue(map.isFinishing());
    }

    @Test
    public void compassOfANavigationShowsDistanceAndBearingToTheTreeAndTheHeading() {
        long tree = storeTree(OAK);
        MapActivity map = openFromList();
        tapPin(map, OAK);
        map.treeOverlay.infoBubble.rootView.findViewById(R.id.btn_navigate).performClick();
        // The Navigate button in the bubble creates a compass overlay bound to this tree's item
        // id.
        TreeCompassOverlay compass = map.compassOverlay;
        assertNotNull(compass);
        assertEquals(tree, compass.getTreeId());

        // 505 m south of the tree: the line from the fix to the tree is drawn; a tap on it opens
        // the compass
        GeoPoint south = OAK.destinationPoint(500, 180);
        // OAK, south and the fix all lie on one meridian, so the midpoint between OAK and south
        // lies on the drawn line.
        fix(OAK.destinationPoint(505, 180));
        // At zoom 15 the 505 m line spans enough pixels to be hit, and the draw that follows
        // updates the projection the tap uses.
        map.mapView.getController().setZoom(15);
        map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        tapAt(map, GeoPoint.fromCenterBetween(OAK, south));
        compassPopupOf(map).findViewById(R.id.btn_edit).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), intent.getComponent().getClassName());

        // Metric units make the distance text start with a number of metres, which the check below
        // parses.
        SettingsManager.setDisplayUnits(app.getString(R.string.meters), app);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before CompassActivity is built, so it can find them when it
        // registers its listeners.
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(field);
        CompassActivity screen = Robolectric.buildActivity(CompassActivity.class, intent).setup().get();
        // the next fix, 5 m on (Android passes a fix on once it has moved a metre)
        fix(south);
        String distance = ((TextView) screen.findViewById(R.id.tv_distance)).getText().toString();
        // The first space-separated token is the distance; from 500 m due south of the tree it
        // must be within 2 m of 500.
        assertEquals(500, Double.parseDouble(distance.split(" ")[0]), 2);
        // The tree lies due north of the fix, so the bearing text ends in "N".
        assertTrue(((TextView) screen.findViewById(R.id.tv_bearing)).getText().toString().endsWith("N"));

        // the device lies flat, its top to the east; magnetic north is some 15 degrees east of true
        // north here (the GPS fixes set the declination, in tenths of a degree)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[] {-30, 0, -40}).build());
        long declination = magneticDeclination.getLong();
        // More than 100 tenths means a declination of more than 10 degrees was derived from the
        // fixes.
        assertTrue("declination " + declination, declination > 100);
        float bearing = OrientationSensor.getInstance().getBearing();
        // The sensor's bearing is magnetic: a field along the device's -x axis, with its top
        // facing east, gives 90 degrees.
        assertEquals(90, bearing, 0.01);
        // The shown heading adds the declination in degrees and truncates; for example 90 + 152 /
        // 10.0 = 105.2 gives 105.
        int heading = (int) (bearing + declination / 10.0);
        assertEquals(app.getString(R.string.heading, heading), ((TextView) screen.findViewById(R.id.tv_heading)).getText().toString());
    }

    @Test
    public void navigationEndsWhenAFixArrivesNearTheTree() {
        storeTree(OAK);
        MapActivity map = openFromList();
        tapPin(map, OAK);
        map.treeOverlay.infoBubble.rootView.findViewById(R.id.btn_navigate).performClick();
        // A fix 300 m east of the tree keeps the navigation running.
        fix(OAK.destinationPoint(300, 90));
        assertNotNull(map.compassOverlay);

        // A fix 3 m from the tree counts as arrival.
        fix(OAK.destinationPoint(3, 90));

        assertNull(map.compassOverlay);
        assertEquals(-1, map.navigationId);
        Intent last = null;
        // Drains every started service and keeps only the last one, which must be the completion
        // notice sent on arrival.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            last = started;
        }
        assertEquals("ACTION_NAVIGATION_COMPLETE", last.getAction());
    }

    @Test
    public void basemapSwitchedInTheLayersDialogIsKeptForTheLayout() {
        // the tile server the settings name; nothing listens there
        SettingsManager.setWmsUrl(app, "http://127.0.0.1:" + HostFixture.freePort() + "/{style}/{z}/{x}/{y}.png");
        MapActivity map = openFromList();
        MapboxTileSource streets = (MapboxTileSource) map.mapView.getTileProvider().getTileSource();
        // With no map type stored for the layout, the map starts on the streets style.
        assertTrue(streets.getTileURLString(new MapTile(17, 21, 46)).endsWith("/streets/17/21/46.png"));

        map.findViewById(R.id.layers_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Row 1 of the layers dialog switches to the satellite style.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();

        MapboxTileSource satellite = (MapboxTileSource) map.mapView.getTileProvider().getTileSource();
        assertTrue(satellite.getTileURLString(new MapTile(17, 21, 46)).endsWith("/satellite/17/21/46.png"));
        // The choice is stored under layout id "12", so another layout keeps its own basemap.
        assertEquals(1, SettingsManager.getMapType(app, "12"));
        MapActivity again = openFromList();
        // A newly opened map for the same layout starts on style 1.
        assertEquals(1, ((MapboxTileSource) again.mapView.getTileProvider().getTileSource()).style);
    }

    @Test
    public void quickTipsFromTheDrawerStepThroughTheControlsOfThisMap() {
        MapActivity map = openFromList();
        View item = new View(map);
        item.setTag(map.getString(R.string.quick_tips));
        // The drawer's click handler is given a view tagged with the Quick Tips string, as a tap
        // on that row would give it.
        map.onChildClick(map.menuList, item, 0, 0, 0);
        idle();
        View tips = map.findViewById(R.id.rl_wizard);
        TextView tip = map.findViewById(R.id.tv_tip_callout);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(map.getString(R.string.tips_swipe_navigation_menu), tip.getText().toString());

        // GPS button, cross, pinch, pan, layers, then full screen: this map has no follow-me button
        for (int i = 0; i < 6; i++) {
            swipe(tips, -400);
        }
        assertEquals(map.getString(R.string.tips_map_full_screen), tip.getText().toString());
        // A right swipe steps back one tip.
        swipe(tips, 400);
        assertEquals(map.getString(R.string.tips_map_layers), tip.getText().toString());

        map.findViewById(R.id.btn_dismissTips).performClick();
        // Dismissing hides the tips as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, tips.getVisibility());
    }

    /**
     * Layout 12 with section 100 (tree points in 301) and section 200 (bed polygons in 401), stored
     * the way a sync stores a layout from the server; it allows import, as the stand-in's layout 101 does.
     */
    private void storeLayout() {
        // Stores the layout's settings row; the server's layout XML is pushed separately below.
        db.saveLayouts(new ArrayList<>(Arrays.asList(new AppSettings(null, "12", "4", "true", "true", "true",
                "false", true, false, "3", "Trees", "Street trees", "2020-01-01", "", null))), false);
        // section() leaves each <sections> element open so its map field nests inside it; the
        // closing tags are added here.
        String layout = "<layout id=\"12\" appId=\"4\" orgUnitId=\"3\">"
                + section("100", "TRE", "Trees", "1") + mapField("301", "100", "Point") + "</sections>"
                + section("200", "BED", "Beds", "2") + mapField("401", "200", "Polygon") + "</sections></layout>";
        // The XML is gzipped as a sync would receive it; pushLayoutData returns true when the
        // layout was stored.
        assertTrue(new DataPusher(app).pushLayoutData(Utils.gzipCompress(layout), "jdoe", null));
    }

    private static String section(String id, String code, String label, String order) {
        // The opening tag of a section of layout 12, followed by its description, with the element
        // left open.
        return "<sections id=\"" + id + "\" code=\"" + code + "\" label=\"" + label + "\" order=\"" + order
                + "\" layoutId=\"12\" hasInst=\"false\" maxInstances=\"1\" allowNull=\"false\" enabled=\"true\""
                + " editCondition=\"E\" defaultToGridView=\"false\"><descr>" + label + "</descr>";
    }

    private static String mapField(String id, String section, String geometry) {
        // A MapControl item whose default names the geometry it holds, Point or Polygon; its code
        // is LOCATION followed by the id, for example LOCATION301.
        return "<items id=\"" + id + "\" sectionId=\"" + section + "\" code=\"LOCATION" + id + "\" order=\"1\""
                + " required=\"false\" canEdit=\"true\" isDescriptor=\"false\" fullWidth=\"false\" autoPopulate=\"false\""
                + " hasInst=\"false\" enabled=\"true\" type=\"MapControl\" parentId=\"0\" displayInGridViewInd=\"true\""
                + " displayInDetailViewInd=\"true\" uniqueValueInd=\"false\" parentDataId=\"0\"><label>Location</label>"
                + "<default>" + geometry + "</default><descr>Location</descr><dtypeId></dtypeId><lookupLayoutId></lookupLayoutId>"
                + "<properties><![CDATA[<collection_method>Manual</collection_method>]]></properties></items>";
    }

    /** A tree record with its point in 301; the id of that field's value. */
    private long storeTree(GeoPoint where) {
        AttributeDefinition field = db.getLayoutItemByName("301");
        // The E6 values are divided by 1E6 to give degrees; the display text built from the field
        // definition is what the record stores.
        return storeRecord("100", "301", GeoLocation.fromCoordinates(field, where.getLatitudeE6() / 1E6,
                where.getLongitudeE6() / 1E6, 3).toDisplayText(app, field));
    }

    private long storeBed() {
        AttributeDefinition field = db.getLayoutItemByName("401");
        return storeRecord("200", "401", GeoLocation.fromCoordinateText(field, text(BED)).toDisplayText(app, field));
    }

    private long storeRecord(String section, String field, String value) {
        // A new record of layout 12 is created and reloaded by its reference to get its id.
        DataSet record = db.getDataSetByRef(db.createDataSet("12", 0));
        db.saveDataSetItems(new ArrayList<>(Arrays.asList(new DataSetItem(null, 0, 0, field, value, 0, section, record.getId()))));
        // The record has only this one item, so the first item returned is the one just saved.
        return db.getDataSetItems(record.getId()).get(0).getId();
    }

    private String recordOf(long item) {
        // The path is item, then its record, then that record's notes, which hold the reference
        // the editor gets as DATASET_ID.
        return db.getDataSetById(db.getDataSetItemById(item).getDataSetId()).getNotes();
    }

    /** The position in a tree record's map field 301 (a record holds a field of each section). */
    private GeoLocation locationOf(DataSet record) {
        for (DataSetItem item : db.getDataSetItems(record.getId())) {
            if (item.getKey().equals("301")) {
                return GeoLocation.fromLocationXml(item.getValue(), db.getLayoutItemByName("301"));
            }
        }
        // Returns null when the record holds no 301 value, for example a bed record.
        return null;
    }

    private GeoPoint pointOf(DataSet record) {
        GeoLocation location = locationOf(record);
        return new GeoPoint(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
    }

    private static String text(List<GeoPoint> points) {
        StringBuilder text = new StringBuilder();
        for (GeoPoint p : points) {
            // Writes latitude and longitude pairs separated by spaces; BED starts "45.523 -122.677
            // 45.523 -122.6767".
            text.append(text.length() > 0 ? " " : "").append(p.getLatitudeE6() / 1E6).append(" ").append(p.getLongitudeE6() / 1E6);
        }
        return text.toString();
    }

    private TreeSelectOverlay2 polygonOf(MapActivity map, long item) {
        for (Overlay overlay : map.mapView.getOverlays()) {
            // Polygon overlays are matched by the item id of their field value; the result is null
            // when none matches.
            if (overlay instanceof TreeSelectOverlay2 && ((TreeSelectOverlay2) overlay).getTreeId() == item) {
                return (TreeSelectOverlay2) overlay;
            }
        }
        return null;
    }

    /** The record list of layout 12, and its map button. */
    private MapActivity openFromList() {
        BaseRecordListActivity list = Robolectric.buildActivity(BaseRecordListActivity.class,
                new Intent(app, BaseRecordListActivity.class).putExtra("LAYOUT_ID", "12")).setup().get();
        // The list's map button starts MapActivity with the extras the list supplies; the test
        // then opens that intent itself.
        list.findViewById(R.id.btn_nav_map).performClick();
        MapActivity map = open(shadowOf(list).getNextStartedActivity());
        // Waits until the markers and shapes on the map match the rows the database returns for
        // the map's sections. With no records, both counts are 0 and the wait ends at once.
        waitFor(() -> map.treeOverlay.size() + countShapes(map) == db.getInventoryWindowData(0,
                map.getFilteredSections(), null).size());
        return map;
    }

    private static int countShapes(MapActivity map) {
        int count = 0;
        for (Overlay overlay : map.mapView.getOverlays()) {
            // Both overlay classes draw shapes, so both are counted to match the database rows.
            if (overlay instanceof TreeSelectOverlay2 || overlay instanceof app.map.overlay.TreeSelectOverlay) {
                count++;
            }
        }
        return count;
    }

    /** The map screen as a record's map field opens it (TabularFormActivity.launchMapActivity). */
    private Intent fromMapField(String section, String field) {
        return new Intent(app, MapActivity.class)
                .putExtra("IS_NEW", false)
                .putExtra("IS_EDITABLE", true)
                .putExtra("IS_FROM_DOMAIN_ATTRIBUTE", false)
                .putExtra("LOADED_FROM_TABULAR", true)
                .putExtra("add_tree_mode", 4)
                .putExtra("ICON_ID", 1)
                .putExtra("MAP_ACTIVITY", 2)
                .putExtra("LAYOUT_ID", "12")
                .putExtra("SECTION_ID", section)
                .putExtra("SECTION_INDEX", 1)
                .putExtra("LAYOUT_ITEM_ID", field);
    }

    private MapActivity open(Intent intent) {
        // setup() takes the activity through resume; the idle lets posted work run, and show()
        // gives osmdroid a projection for taps.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        show(map);
        return map;
    }

    /** The new-record button and, for several map sections, the section of that name. */
    private void newRecordIn(MapActivity map, String section) {
        map.findViewById(R.id.fab).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose text matches; if none matches, nothing is clicked.
            if (section.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    /** The new record's form that the map opened, saved and handed back to the map; the stored record. */
    private DataSet saveInEditor(MapActivity map) {
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(DatasetEditorActivity.class.getName(), intent.getComponent().getClassName());
        // The form for a new record has FIELDS_MODE 0.
        assertEquals(0, intent.getIntExtra("FIELDS_MODE", -1));
        DatasetEditorActivity editor = Robolectric.buildActivity(DatasetEditorActivity.class, intent).setup().get();
        // Saving before the form has finished loading would save it read-only, so the test waits
        // for it.
        waitFor(() -> !editor.isReadOnly);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        Intent result = shadowOf(editor).getResultIntent();
        // The map is redrawn before the result arrives, as it would be when it returns to the
        // front.
        show(map);
        // Robolectric does not route the result back by itself, so it is delivered here with the
        // editor's code and intent.
        shadowOf(map).receiveResult(intent, shadowOf(editor).getResultCode(), result);
        return db.getDataSetByRef(result.getStringExtra("created_dataset_id"));
    }

    /** The compass popup that a tap on the navigation line opens (the latest popup window). */
    private View compassPopupOf(MapActivity map) {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** A GPS fix of 5 m at the point, as Android's location service gives it a second after the last. */
    private void fix(GeoPoint point) {
        // Advancing one second first makes each fix newer than the previous one, so it is not
        // dropped as stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.getLatitudeE6() / 1E6);
        location.setLongitude(point.getLongitudeE6() / 1E6);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtime() * 1000000L);
        // The fix is set both as the last known location and as a live update, so code that reads
        // either way sees it.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(locations).simulateLocation(location);
        idle();
    }

    /** A finger tap on a record's marker: a few pixels above its point (marker pins stand on their point). */
    private void tapPin(MapActivity map, GeoPoint point) {
        tapAt(map, point, 5);
    }

    /** A finger tap on the map at the point. */
    private void tapAt(MapActivity map, GeoPoint point) {
        tapAt(map, point, 0);
    }

    private void tapAt(MapActivity map, GeoPoint point, int above) {
        show(map);
        // Pixel coordinates over the whole map; half the view size is added and the scroll removed
        // to turn them into view coordinates.
        android.graphics.Point px = map.mapView.getProjection().toMapPixels(point, null);
        float x = px.x + map.mapView.getWidth() / 2f - map.mapView.getScrollX();
        // Moves the touch up by the given number of pixels, so a pin standing on its point is hit.
        float y = px.y + map.mapView.getHeight() / 2f - map.mapView.getScrollY() - above;
        long t = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same spot 50 ms apart make a tap, not a drag.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of looper time lets tap handling that is posted after the touch-up run before the
        // test checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger swipe across the view, dx pixels to the right (to the left when negative). */
    private static void swipe(View view, int dx) {
        // Centers the swipe on the view: with dx = -400 it starts 200 px right of center and ends
        // 200 px left of it.
        float x = view.getWidth() / 2f - dx / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    /**
     * The display draws the map, as a device does after each change; osmdroid takes the projection
     * of taps and of the visible area from its last drawing.
     */
    private static void show(MapActivity map) {
        map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void assertNear(GeoPoint expected, GeoPoint actual) {
        // 2e-5 degrees is about 2 m of latitude, enough to absorb E6 rounding and the pixel
        // rounding of taps.
        assertEquals(expected.getLatitudeE6() / 1E6, actual.getLatitudeE6() / 1E6, 2e-5);
        assertEquals(expected.getLongitudeE6() / 1E6, actual.getLongitudeE6() / 1E6, 2e-5);
    }

    private static void idle() {
        // Advances the main looper's clock by one frame, running any tasks due within it.
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
    }

    /** Runs the main thread until the condition holds; records are fetched on a thread of their own. */
    private static void waitFor(BooleanSupplier condition) {
        HostFixture.waitFor(condition, FRAME);
    }
}
