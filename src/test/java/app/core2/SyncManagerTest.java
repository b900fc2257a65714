/*
 * Runs SyncManager against the local SOAP server that HostFixture.soapServer starts from the seed
 * data in stubs/server-data. The server serves from data and writes what it is sent into store.
 * Tests read store to see uploads, and write into store or data to change what the server returns.
 * The listener records each success and failure text. Most tests log on first, because the calls
 * take the token saved for the user at logon.
 */
package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import app.core.HostFixture;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.mobile.soap.MobileSoapClient;
import app.store2.DatabaseManager;
import app.taldatro.soap.ResultHolder;
import app.taldatro.soap.ResultListener;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import soapserver.SoapServer;

/**
 * Logon and logoff, the first sync, sending new records and photos, records changed on the server,
 * server settings and network failures, each through SyncManager against the SOAP server stand-in
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SyncManagerTest {

    /**
     * Each test gets fresh data and store folders, which are deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File data;
    private File store;
    private SoapServer server;
    private SyncManager sync;
    private final List<String> successes = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears SyncManager.instance and the other singletons, so getInstance below builds a
        // manager for this test, with this test's server settings.
        HostFixture.reset();
        data = tmp.newFolder("data");
        store = tmp.newFolder("store");
        // Copies the seed data into data, starts the server on a free port, and points the app's
        // server name and path at it.
        server = HostFixture.soapServer(context, data, store);
        sync = SyncManager.getInstance(context);
        sync.setListener(new ResultListener() {
            public void onSuccess(String result) { successes.add(result); }
            public void onFailure(String error) { failures.add(error); }
        });
    }

    @After
    public void tearDown() {
        // Stops the server so its socket is released before the next test starts one.
        server.stop();
    }

    private void logIn() {
        sync.login("alice", "alice123");
    }

    /**
     * Looks through every broadcast the application has sent in this test for the app's action
     * prefix plus action.
     */
    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf((Application) context).getBroadcastIntents()) {
            if (("com.welvavex.urbanforestry." + action).equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void logonGivesTokenAndWrongPasswordTheFailureText() {
        sync.login("alice", "wrong");
        assertEquals(context.getString(R.string.login_failed), successes.get(0));

        logIn();
        assertEquals(context.getString(R.string.login_success), failures.get(0));
        // The token is saved per user; verifyToken asks the server whether it still accepts it.
        String token = SettingsManager.getLoginToken("alice", context);
        assertTrue(new MobileSoapClient(context).verifyToken(token));
        // The user id comes from the server's user record at logon.
        assertEquals("1", SettingsManager.getUserId(context));
    }

    @Test
    public void firstSyncFillsTheDatabase() {
        logIn();
        // The counts below follow the seed data: two org units, one section in layout 101, three
        // values in domain 1, three users, and record rec-0001.
        assertTrue(sync.sync());
        DatabaseManager db = DatabaseManager.getInstance(context);
        assertEquals(2, db.getOrgUnitNames().size());
        assertTrue(db.hasApplication("20"));
        assertNotNull(db.getLayoutByName("101"));
        assertEquals(1, db.getSections("101").size());
        assertEquals(3, db.getDomainValues("1").size());
        assertEquals(3, db.getUsers().size());
        assertNotNull(db.getDataSetByRef("rec-0001"));
        assertTrue(broadcastSent("SYNCCOMPLETE"));
    }

    @Test
    public void newRecordAndPhotoAreSentAndMarkedSent() throws Exception {
        logIn();
        sync.sync();
        DatabaseManager db = DatabaseManager.getInstance(context);
        // createDataSet returns the new record's reference, which is used to look the record up
        // and to find its file in store.
        String recordId = db.createDataSet("101", 0);
        DataSet record = db.getDataSetByRef(recordId);
        File photo = tmp.newFile("tree.jpg");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
        ArrayList<DataSetItem> items = new ArrayList<>();
        // Pairs of item id and value: species value 2, diameter 41, and the uid of the photo saved
        // below.
        String[][] values = { { "5001", "2" }, { "5002", "41" }, { "5003", "photo-uid-1" } };
        for (String[] v : values) {
            DataSetItem item = new DataSetItem();
            item.setDataSetId(record.getId());
            item.setKey(v[0]);
            item.setValue(v[1]);
            item.setPosition(0);
            // The description carries the section id 1001, and position 0 puts each item in the
            // first group.
            item.setDescription("1001");
            items.add(item);
        }
        db.saveDataSetItems(items);
        Inspection attachment = new Inspection();
        attachment.setTitle("photo-uid-1");
        attachment.setType("tree.jpg");
        // The attachment's type holds the file name, its category the file path, and its user id
        // the owning record.
        attachment.setCategory(photo.getPath());
        attachment.setComments("");
        attachment.setInspectionDate(new Date());
        attachment.setCompleted(Boolean.FALSE);
        attachment.setUserId(record.getId());
        db.saveAttachment(attachment);
        // Marking the record as to be uploaded is what makes the next sync send it.
        db.updateSortOrder(DatabaseManager.getSyncStatusToBeUploaded(), recordId);

        assertTrue(sync.sync());

        // The server keeps each uploaded record as records/<ref>.xml in store; 41 there shows that
        // the diameter went up.
        String held = new String(Files.readAllBytes(new File(store, "records/" + recordId + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(held.contains(">41<"));
        assertTrue(new File(store, "attachments/photo-uid-1.xml").exists());
        DataSet sent = db.getDataSetByRef(recordId);
        assertEquals(DatabaseManager.getSyncStatusUploadCompleted(), sent.getSortOrder().intValue());
        assertTrue(Long.parseLong(sent.getName()) > 100000);

        // A photo new on the server whose record is not held here yet waits there for its record.
        String other = new String(Files.readAllBytes(new File(store, "attachments/photo-uid-1.xml").toPath()), StandardCharsets.UTF_8)
                .replace("photo-uid-1", "photo-uid-2").replace("delivered=\"true\"", "delivered=\"false\"")
                .replaceFirst(" id=\"\\d+\"", " id=\"999\"");
        // The copy is renamed photo-uid-2, marked undelivered and given id 999, so the server
        // offers it as a new attachment.
        Files.write(new File(store, "attachments/photo-uid-2.xml").toPath(), other.getBytes(StandardCharsets.UTF_8));
        String token = SettingsManager.getLoginToken("alice", context);
        assertTrue(sync.downloadAttachments(token));
        // No item refers to photo-uid-2 yet, so the download leaves it unsaved.
        assertNull(db.getAttachment("photo-uid-2"));
        // A null id makes saveDataSetItems add a new row instead of overwriting the first photo
        // item, and position 1 puts it in a second group of the same record.
        items.get(2).setId(null);
        items.get(2).setValue("photo-uid-2");
        items.get(2).setPosition(1);
        db.saveDataSetItems(new ArrayList<>(items.subList(2, 3)));
        assertTrue(sync.downloadAttachments(token));
        // Once an item refers to its uid, the next download saves the photo under that record.
        assertEquals(record.getId(), db.getAttachment("photo-uid-2").getUserId());
    }

    @Test
    public void recordChangedOnTheServerComesDown() throws Exception {
        logIn();
        sync.sync();
        // Takes the seed file for rec-0001, gives it Updated status, and changes the diameter from
        // 35 to 52.
        String changed = new String(Files.readAllBytes(new File(data, "records/rec-0001.xml").toPath()), StandardCharsets.UTF_8)
                .replace("status=\"ServerNew\"", "status=\"" + DatabaseManager.getDataSetStatusUpdated() + "\"")
                .replace(">35<", ">52<");
        // Written into store, the changed copy is what the server returns for rec-0001 on the next
        // sync.
        Files.write(new File(store, "records/rec-0001.xml").toPath(), changed.getBytes(StandardCharsets.UTF_8));

        assertTrue(sync.sync());

        DatabaseManager db = DatabaseManager.getInstance(context);
        String diameter = null;
        // The value is found by item id 5002, so the order of the loaded items does not matter.
        for (DataSetItem item : db.loadDataSetItems(db.getDataSetByRef("rec-0001").getId())) {
            if ("5002".equals(item.getKey())) diameter = item.getValue();
        }
        assertEquals("52", diameter);
    }

    @Test
    public void serverSettingsAreApplied() {
        logIn();
        // The expected values come from the server's settings in the seed data.
        assertTrue(sync.downloadSettings(SettingsManager.getLoginToken("alice", context)));
        assertEquals("reports/trees", SettingsManager.getReportUrl(context));
        assertEquals(60, SettingsManager.getSyncInterval(context));
        assertEquals(7, SettingsManager.getDatasetKeepDays(context));
    }

    @Test
    public void logoffEndsTheToken() {
        logIn();
        String token = SettingsManager.getLoginToken("alice", context);
        sync.logout();
        // After logout, the server no longer accepts the token and the saved one is empty.
        assertFalse(new MobileSoapClient(context).verifyToken(token));
        assertEquals("", SettingsManager.getLoginToken("alice", context));
    }

    @Test
    public void operationNotOfferedIsNoFailure() {
        logIn();
        ResultHolder lims = new MobileSoapClient(context).getLimsConfigurationCompressed(SettingsManager.getLoginToken("alice", context));
        // The server answers an operation it does not offer with code 0 and no payload, and
        // downloadLimsConfiguration still reports success.
        assertEquals(0, lims.getCode());
        assertNull(lims.getPayload());
        assertTrue(sync.downloadLimsConfiguration(SettingsManager.getLoginToken("alice", context)));
    }

    @Test
    public void noNetworkOrServerErrorGivesTheBroadcast() throws Exception {
        logIn();
        // A maintenance flag in the server's properties makes the server turn the sync away.
        Files.write(new File(data, "server.properties").toPath(), "maintenance=true\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(sync.sync());
        assertTrue(broadcastSent("SERVER_IN_MAINTENANCE"));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the same sync fail for another reason, which is
        // checked by its own broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(sync.sync());
        assertTrue(broadcastSent("NO_NETWORK_CONNECTION"));
    }
}
