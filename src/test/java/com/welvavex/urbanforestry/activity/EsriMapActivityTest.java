/*
 * Exercises the ArcGIS map screen under Robolectric against an in-process feature service whose
 * layer is republished before each test, with storage and location permissions granted and the
 * sync server pointed at an unused port. Each test stores a one-section layout through DataPusher,
 * opens the screen from an intent, waits for the pending zoom to clear and dismisses the tips
 * overlay. It then drives the screen with view clicks, synthetic touches and calls to
 * onMoreOptionClick. Results are checked on the features the service holds, on records in
 * DatabaseManager and on the result intent the screen sets. The main looper is advanced in 20 ms
 * steps, and waitFor repeats this until a condition holds, because some loading runs off the main
 * thread.
 */
package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.HostFixture;
import app.core2.DataPusher;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.dataset.FeatureLayerManager;
import app.datefilter.BaseRecordListActivity;
import app.entity.AppSettings;
import app.entity.Assignment;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.formula.Utils;
import app.store2.DatabaseManager;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.LicenseInfo;
import com.esri.arcgisruntime.LicenseType;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.internal.data.FeatureServer;
import com.esri.arcgisruntime.internal.data.FeatureStore;
import com.esri.arcgisruntime.internal.data.StoredFeature;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.util.DownloadBasemapService;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import soapserver.SoapServer;

/**
 * The ArcGIS map screen, opened from a form's map control (add mode 4, as
 * TabularFormActivity.launchMapActivity starts it) or as the map of a layout's records (add mode
 * 1), against the in-process feature service of the ArcGIS stand-in. Layout 12 ("Trees") has one
 * section, 100, whose map field 301 takes points by hand and whose field 302 (SPATIAL_GLOBALID)
 * keeps a feature's GlobalID; its feature layer is served at LAYER_URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class EsriMapActivityTest {

    private static final String LAYER_URL = "https://gis.example.test/arcgis/rest/services/Trees/FeatureServer/0";
    /**
     * Two nearby WGS84 points, built as longitude then latitude; the service stores geometry in
     * 3857, so checks project back before comparing.
     */
    private static final Point OAK = new Point(-122.6765, 45.5231, SpatialReferences.getWgs84());
    private static final Point MAPLE = new Point(-122.6751, 45.5243, SpatialReferences.getWgs84());

    /**
     * The step by which idle and waitFor advance the main looper.
     */
    private static final Duration FRAME = Duration.ofMillis(20);

    /**
     * Gives each test its own folders for the SOAP server's data and store.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseManager db;

    @Before
    public void setUp() {
        HostFixture.device();
        // Clearing before publishing means features left by an earlier test never remain on the
        // layer.
        FeatureServer.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsManager.setUserName("jdoe", app);
        SettingsManager.setUserId("7", app);
        // Records sent after a map edit go nowhere: nothing listens on this port.
        SettingsManager.setServerName(app, "http://127.0.0.1:" + HostFixture.freePort());
        db = DatabaseManager.getInstance(app);
        // The layer is published in spatial reference 3857, which is why serveTree projects points
        // into it and assertNear projects back out.
        FeatureServer.publish(LAYER_URL, "Trees", GeometryType.POINT, SpatialReference.create(3857));
    }

    @Test
    public void mapOpensWithTheConfiguredFeatureLayers() {
        // An empty string adds nothing beyond the map flag and the single layer URL.
        storeLayout("");
        EsriMapActivity map = open(new Intent(app, EsriMapActivity.class).putExtra("LAYOUT_ID", "12"));

        List<Layer> layers = map.mapView.getMap().getOperationalLayers();
        assertEquals(1, layers.size());
        FeatureLayer layer = (FeatureLayer) layers.get(0);
        assertEquals(LoadStatus.LOADED, layer.getLoadStatus());
        assertEquals(LAYER_URL, ((ServiceFeatureTable) layer.getFeatureTable()).getUri());
        // The data manager must map the layout's first section to the very layer object the map
        // shows.
        assertSame(layer, map.dataManager.getLayerForConfig(db.getSections("12").get(0)));
        // A closed progress dialog shows that loading has finished.
        assertFalse(map.progressDialog.isShowing());
    }

    @Test
    public void newFeatureAtTheCollectedPointHandsItsGlobalIdBackToTheForm() {
        storeLayout("");
        // An empty GlobalID sets IS_NEW, so the screen opens ready to collect a new feature.
        EsriMapActivity map = open(fromMapField(""));
        assertTrue(map.editing);

        centreOn(map, OAK);
        // Collect takes the point at the map centre and Done commits it; idling lets the add and
        // the result intent complete.
        map.findViewById(R.id.collectButton).performClick();
        map.findViewById(R.id.btn_done).performClick();
        idle();

        List<StoredFeature> served = FeatureServer.find(LAYER_URL).features();
        assertEquals(1, served.size());
        assertNear(OAK, served.get(0).geometry);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The screen returns the GlobalID upper-cased, so the served one is upper-cased before
        // comparing.
        assertEquals(served.get(0).getGlobalId().toUpperCase(), shadowOf(map).getResultIntent().getStringExtra("ESRI_GLOBALID"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void featureSelectedByATapIsMovedThenDeleted() {
        storeLayout("");
        String globalId = serveTree(OAK);
        // The record names the feature in 302, which lets the delete below be checked for clearing
        // that field.
        long record = storeRecordOf(globalId);
        EsriMapActivity map = open(new Intent(app, EsriMapActivity.class).putExtra("LAYOUT_ID", "12"));

        centreOn(map, OAK);
        // A tap at the centre hits the feature centred there, and selecting it shows a callout.
        tapCentre(map);
        assertTrue(map.mapView.getCallout().isShowing());
        assertEquals(globalId, map.selectedFeature.getAttributes().get("GlobalID"));

        // This button puts the selected feature into editing so that a new position can be
        // collected.
        map.findViewById(R.id.btn_collect_gps).performClick();
        assertTrue(map.editing);
        centreOn(map, MAPLE);
        map.findViewById(R.id.collectButton).performClick();
        map.findViewById(R.id.btn_done).performClick();
        idle();
        assertNear(MAPLE, FeatureServer.find(LAYER_URL).get(globalId).geometry);
        assertFalse(map.editing);

        tapCentre(map);
        map.findViewById(R.id.btn_delete).performClick();
        // Confirms the delete in the dialog fragment tagged with request code 13.
        press(map, 13, DialogInterface.BUTTON_POSITIVE);

        assertNull(FeatureServer.find(LAYER_URL).get(globalId));
        // the record no longer names the deleted feature
        assertEquals("", valueOf(record, "302"));
    }

    @Test
    public void featureOpenedFromTheFormIsFoundMovedAndTheEditApplied() {
        storeLayout("");
        String globalId = serveTree(OAK);
        // The intent carries the GlobalID upper-cased, as records hold it, yet the feature with
        // the served GlobalID must be selected.
        EsriMapActivity map = open(fromMapField(globalId.toUpperCase()));
        assertEquals(globalId, map.selectedFeature.getAttributes().get("GlobalID"));

        centreOn(map, MAPLE);
        map.findViewById(R.id.collectButton).performClick();
        map.findViewById(R.id.btn_done).performClick();
        idle();

        assertNear(MAPLE, FeatureServer.find(LAYER_URL).get(globalId).geometry);
        // Moving the feature must not add a second one.
        assertEquals(1, FeatureServer.find(LAYER_URL).features().size());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(globalId.toUpperCase(), shadowOf(map).getResultIntent().getStringExtra("ESRI_GLOBALID"));
    }

    @Test
    public void checkedOutFeaturesAreEditedOfflineAndSyncedOnCheckIn() {
        storeLayout("");
        EsriMapActivity map = open(new Intent(app, EsriMapActivity.class).putExtra("LAYOUT_ID", "12"));
        centreOn(map, OAK);

        // Checkout switches to offline mode with sync state Ready; edits then stay local, so the
        // service remains empty until check-in.
        moreOption(map, R.string.checkout_features);
        assertEquals(EsriMapActivity.SyncState.Ready, map.getSyncState());
        assertTrue(map.offlineMode);

        map.findViewById(R.id.fab).performClick();
        centreOn(map, MAPLE);
        map.findViewById(R.id.collectButton).performClick();
        map.findViewById(R.id.btn_done).performClick();
        idle();
        // Offline, Done starts the dataset editor for the new feature instead of returning a
        // result.
        Intent editor = shadowOf(map).getNextStartedActivity();
        assertEquals(DatasetEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(FeatureServer.find(LAYER_URL).features().isEmpty());

        // Check-in must push the local feature to the service and bring the screen back online
        // with state NotReady.
        moreOption(map, R.string.checkin_features);
        List<StoredFeature> served = FeatureServer.find(LAYER_URL).features();
        assertEquals(1, served.size());
        assertNear(MAPLE, served.get(0).geometry);
        // The editor was given the same GlobalID the service now holds.
        assertEquals(editor.getStringExtra("ESRI_GLOBALID"), served.get(0).getGlobalId().toUpperCase());
        assertEquals(EsriMapActivity.SyncState.NotReady, map.getSyncState());
        assertFalse(map.offlineMode);
    }

    @Test
    public void featureAddedOnTheMapGetsARecordNamingIt() {
        storeLayout("");
        EsriMapActivity map = open(new Intent(app, EsriMapActivity.class).putExtra("LAYOUT_ID", "12"));
        // The floating button adds a feature from the map itself, with no form opening it.
        map.findViewById(R.id.fab).performClick();
        centreOn(map, MAPLE);
        map.findViewById(R.id.collectButton).performClick();
        map.findViewById(R.id.btn_done).performClick();
        idle();

        // The editor is built from the intent the map started.
        DatasetEditorActivity editor = Robolectric.buildActivity(DatasetEditorActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // Save is pressed only after the editor stops being read-only.
        waitFor(() -> !editor.isReadOnly);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        String globalId = FeatureServer.find(LAYER_URL).features().get(0).getGlobalId().toUpperCase();
        // Layout 12 has only the one record the editor saved, so the first id is that record.
        DataSet record = db.getDataSetByRef(db.getRecordIdsForLayout("12").get(0));
        assertEquals(globalId, valueOf(record.getId(), "302"));
    }

    @Test
    public void mapIsTitledWithTheDataSetsNameAsItsRecordListIs() {
        storeLayout("");
        BaseRecordListActivity list = Robolectric.buildActivity(BaseRecordListActivity.class,
                new Intent(app, BaseRecordListActivity.class).putExtra("LAYOUT_ID", "12")).setup().get();
        // The list's map button starts the map, and both screens must show the layout's name.
        list.findViewById(R.id.btn_nav_map).performClick();
        EsriMapActivity map = open(shadowOf(list).getNextStartedActivity());
        assertEquals("Trees", ((TextView) list.findViewById(R.id.titletext)).getText().toString());
        assertEquals("Trees", map.titleView.getText().toString());
    }

    @Test
    public void orgUnitsBasemapPackageIsCachedFromTheServerAndOpensFromTheLayersDialog() throws Exception {
        storeLayout("");
        File data = tmp.newFolder("data");
        // The server serves files from data; the listed package has org unit 3, the same as the
        // layout's.
        SoapServer server = HostFixture.soapServer(app, data, tmp.newFolder("store"));
        Files.write(new File(data, "basemaps.xml").toPath(), ("<ArrayOfBasemap><Basemap id=\"40\" orgUnitId=\"3\">"
                + "<name>City aerial</name><comment></comment><updated>2024-01-15T10:00:00</updated></Basemap></ArrayOfBasemap>").getBytes());
        // A password for the user is added to the server's password file and the same one is set
        // in settings, so that getToken can succeed.
        Files.write(new File(data, "passwords.properties").toPath(), "jdoe=jdoe123\n".getBytes(), StandardOpenOption.APPEND);
        SettingsManager.setPassword("jdoe123", app);
        try {
            SyncManager sync = SyncManager.getInstance(app);
            assertTrue(sync.downloadBasemapList(sync.getToken()));
            EsriMapActivity map = open(new Intent(app, EsriMapActivity.class).putExtra("LAYOUT_ID", "12"));
            moreOption(map, R.string.map_cache);
            // Choosing map cache starts the download service, which the test builds and runs
            // itself from the started intent.
            Robolectric.buildService(DownloadBasemapService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            Assignment aerial = map.offlinePackages.get("City aerial");
            // The package entry's note becomes the local file path once the download ends, and the
            // file's bytes must equal the server's.
            waitFor(() -> aerial.getNote() != null);
            assertArrayEquals(Files.readAllBytes(new File(data, "basemaps/40.mmpk").toPath()), Files.readAllBytes(new File(aerial.getNote()).toPath()));

            map.layersToggle.performClick();
            android.app.AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
            Spinner types = layers.findViewById(R.id.mapTypeSpinner);
            // Packages appear in the spinner as their name with an "[MMPK] " prefix.
            types.setSelection(((ArrayAdapter<String>) types.getAdapter()).getPosition("[MMPK] City aerial"));
            layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The progress dialog closing marks the package as open before the tracks are counted.
            waitFor(() -> !map.progressDialog.isShowing());
            assertEquals(6, map.getTrackCount());
        } finally {
            // Stops the server even when an assertion fails, so no server outlives the test.
            server.stop();
        }
    }

    @Test
    public void theLicenceTheCodeSetsStaysInForceWithoutPortalOrCachedLicence() throws Exception {
        // A portal that can't be reached, no network, and a licence cached from before
        storeLayout("<esri_authentication_portal_url>http://127.0.0.1:" + HostFixture.freePort() + "/portal</esri_authentication_portal_url>");
        // A named-user licence is cached in settings.
        SettingsManager.setEsriLicenseJson("{\"licenseType\":\"NAMED_USER\",\"key\":\"cached\"}", app);
        // Clearing the active network info leaves the device with no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A different key is set before the screen opens, so the check below shows the screen's
        // own licence replaced it.
        ArcGISRuntimeEnvironment.setLicense("SOME-OTHER-KEY");

        open(new Intent(app, EsriMapActivity.class).putExtra("LAYOUT_ID", "12"));
        // The layer manager logs its licence error from another thread, so the test waits for that
        // log line.
        waitFor(() -> ShadowLog.getLogsForTag(FeatureLayerManager.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Error getting esri license")));

        // The licence in force must be of the license-key type, neither the cached named-user one
        // nor the key set above.
        LicenseInfo licence = ArcGISRuntimeEnvironment.getLicense();
        assertEquals(LicenseType.LICENSE_KEY, licence.getLicenseType());
        assertTrue(licence.toJson().contains("YOUR_ARCGIS_RUNTIME_LITE_LICENSE_KEY"));
    }

    /**
     * Layout 12 with its feature layer, stored as a sync stores it: section 100 with the fields 301
     * (map, points by hand) and 302 (SPATIAL_GLOBALID).
     */
    private void storeLayout(String moreSettings) {
        // Any extra settings XML is spliced in just before the closing properties tag.
        String settings = "<properties><esri_map>true</esri_map><esri_layers>" + LAYER_URL + "</esri_layers>"
                + moreSettings + "</properties>";
        db.saveLayouts(new ArrayList<>(Collections.singletonList(new AppSettings(null, "12", "4", "true", "true", "true",
                "false", false, false, "3", "Trees", "Street trees", "2020-01-01", settings, null))), false);
        // Template for one field; its placeholders are filled with id, code, order, type, label,
        // default and properties, in that order.
        String item = "<items id=\"%s\" sectionId=\"100\" code=\"%s\" order=\"%s\" required=\"false\" canEdit=\"true\""
                + " isDescriptor=\"false\" fullWidth=\"false\" autoPopulate=\"false\" hasInst=\"false\" enabled=\"true\""
                + " type=\"%s\" parentId=\"0\" displayInGridViewInd=\"true\" displayInDetailViewInd=\"true\""
                + " uniqueValueInd=\"false\" parentDataId=\"0\"><label>%s</label><default>%s</default><descr></descr>"
                + "<dtypeId></dtypeId><properties>%s</properties></items>";
        String layout = "<layout id=\"12\" appId=\"4\" orgUnitId=\"3\"><sections id=\"100\" code=\"TRE\" label=\"Trees\""
                + " order=\"1\" layoutId=\"12\" hasInst=\"false\" maxInstances=\"1\" allowNull=\"true\" enabled=\"true\""
                + " defaultToGridView=\"false\"><descr>Trees</descr>"
                + String.format(item, "301", "LOCATION", "1", "MapControl", "Location", "Point",
                        "&lt;collection_method&gt;Manual&lt;/collection_method&gt;")
                + String.format(item, "302", "SPATIAL_GLOBALID", "2", "Text", "Feature", "", "")
                + "</sections></layout>";
        // The layout goes through DataPusher gzip-compressed, and the push must succeed.
        assertTrue(new DataPusher(app).pushLayoutData(Utils.gzipCompress(layout), "jdoe", null));
    }

    /** A tree feature on the service; its GlobalID. */
    private String serveTree(Point where) {
        FeatureStore layer = FeatureServer.find(LAYER_URL);
        // The point is projected into the layer's 3857 reference before it is added, with no
        // attributes.
        return layer.add(new HashMap<>(), GeometryEngine.project(where, SpatialReference.create(3857))).getGlobalId();
    }

    /** A record of layout 12 whose field 302 names the feature and whose map field 301 has a point. */
    private long storeRecordOf(String globalId) {
        DataSet record = db.getDataSetByRef(db.createDataSet("12", 0));
        ArrayList<DataSetItem> values = new ArrayList<>();
        // The map value is stored as latitude then longitude joined by a comma, and 302 holds the
        // GlobalID upper-cased.
        values.add(new DataSetItem(null, 0, 0, "301", OAK.getY() + "," + OAK.getX(), 0, "100", record.getId()));
        values.add(new DataSetItem(null, 0, 0, "302", globalId.toUpperCase(), 0, "100", record.getId()));
        db.saveDataSetItems(values);
        return record.getId();
    }

    /**
     * Returns the value of the first item with that key, or null when the record has none.
     */
    private String valueOf(long record, String field) {
        for (DataSetItem item : db.getDataSetItems(record)) {
            if (item.getKey().equals(field)) {
                return item.getValue();
            }
        }
        return null;
    }

    /** The map screen as a form's map field opens it (TabularFormActivity.launchMapActivity). */
    private Intent fromMapField(String globalId) {
        return new Intent(app, EsriMapActivity.class)
                .putExtra("ESRI_GLOBALID", globalId)
                .putExtra("IS_NEW", globalId.isEmpty())
                .putExtra("IS_EDITABLE", true)
                .putExtra("IS_FROM_DOMAIN_ATTRIBUTE", false)
                .putExtra("LOADED_FROM_TABULAR", true)
                .putExtra("add_tree_mode", 4)
                .putExtra("ICON_ID", 0)
                .putExtra("MAP_ACTIVITY", 2)
                .putExtra("LAYOUT_ID", "12")
                .putExtra("SECTION_ID", "100")
                .putExtra("SECTION_INDEX", 0)
                .putExtra("LAYOUT_ITEM_ID", "301");
    }

    /** Opens the screen and waits for its map and feature layers; the quick tips are dismissed. */
    private EsriMapActivity open(Intent intent) {
        EsriMapActivity map = Robolectric.buildActivity(EsriMapActivity.class, intent).setup().get();
        // zoomPending clears once the map and its layers have loaded; the tips overlay is
        // dismissed only if it is showing.
        waitFor(() -> !map.zoomPending);
        if (map.findViewById(R.id.rl_wizard).getVisibility() == View.VISIBLE) {
            map.findViewById(R.id.btn_dismissTips).performClick();
        }
        return map;
    }

    /** The user pans and zooms the map to a few metres around the point. */
    private void centreOn(EsriMapActivity map, Point point) {
        // Centres a 0.0005-degree-wide and -high envelope on the point with no padding.
        map.mapView.setViewpointGeometryAsync(new Envelope(point, 0.0005, 0.0005), 0);
        idle();
    }

    private void tapCentre(EsriMapActivity map) {
        // The view's centre in pixels, where centreOn placed the point.
        float x = map.mapView.getWidth() / 2f;
        float y = map.mapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same spot make a tap; the looper then runs for 500
        // ms so that delayed tap handling fires.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A cell of the bottom bar's "more" grid, which carries its label as its tag. */
    private void moreOption(EsriMapActivity map, int label) {
        // The option must be offered in the grid's items before it is clicked.
        assertTrue(map.moreAdapter.items.contains(map.getString(label)));
        // onMoreOptionClick reads the label from the tag, so a new view carrying the label is
        // passed as the cell.
        View cell = new View(map);
        cell.setTag(map.getString(label));
        map.onMoreOptionClick(cell);
        idle();
    }

    private void press(EsriMapActivity map, int requestCode, int button) {
        // A one-element array lets the lambda record the fragment it found.
        final DialogFragment[] shown = new DialogFragment[1];
        // Waits until the fragment tagged with the request code exists and its dialog has been
        // created, then presses the button.
        waitFor(() -> (shown[0] = (DialogFragment) map.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(requestCode))) != null && shown[0].getDialog() != null);
        ((AlertDialog) shown[0].getDialog()).getButton(button).performClick();
        idle();
    }

    private static void assertNear(Point expected, Geometry actual) {
        // Projects to WGS84 and compares each axis within 1e-5 degrees.
        Point p = (Point) GeometryEngine.project(actual, SpatialReferences.getWgs84());
        assertEquals(expected.getX(), p.getX(), 1e-5);
        assertEquals(expected.getY(), p.getY(), 1e-5);
    }

    /** Runs what is due on the main thread, layout passes and animation frames included. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
    }

    /** Runs the main thread until the condition holds; the portal loads on a thread of its own. */
    private static void waitFor(BooleanSupplier condition) {
        HostFixture.waitFor(condition, FRAME);
    }
}
