/*
 * Drives device-to-device transfers between two Peer objects in one process, each with its own
 * database file, its own OfflineTransfer, and a server and client session on the loopback
 * interface. The asking peer is built first, so it becomes Peer.home, and its database and
 * transfer sit in the app singletons between handlers. The other peer is reached through
 * findOnNetwork. Each test stores reference data on both peers and starts a request or send on the
 * asking peer's transfer. It then waits in await for the session to end or for a status broadcast,
 * and checks both databases.
 */
package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.core.HostFixture;
import app.entity.Attribute;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.formula.ClientSession;
import app.formula.SyncServerTest.Quiet;
import app.formula.ZeroConfManager;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The device-to-device transfers of layouts, domains and records: two devices in one run, each with its own database,
 * talking over 127.0.0.1 through their sessions and OfflineTransfer, answered by ZeroConfManager.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTransferTest {

    /**
     * One security user, parsed and saved on both peers in setUp, matching the user name and id
     * that setUp puts in the settings.
     */
    public static final String USERS = "<ArrayOfMobileSecurityUser><MobileSecurityUser id=\"1\" username=\"alice\"><firstname>Alice</firstname>"
            + "<lastname>Green</lastname><fullname>Alice Green</fullname><description>Arborist</description><orgUnitId>10</orgUnitId>"
            + "<cleardevicedata>false</cleardevicedata><roles><role RoleName=\"Inspector\" /></roles></MobileSecurityUser></ArrayOfMobileSecurityUser>";

    /**
     * Version strings for a layout's or domain's updated element; a peer holding NEW has the newer
     * copy, and the tests expect the asking peer to end up with NEW.
     */
    static final String OLD = "2024-01-15T10:00:00";
    static final String NEW = "2024-03-01T08:00:00";

    /**
     * Layout list with the single layout 101, whose updated element is version; Peer.storeLayout
     * saves the list and passes the first entry's title along with the layout XML.
     */
    static String layoutList(String version) {
        return "<ArrayOfMobileDatasetLayout><MobileDatasetLayout id=\"101\" appId=\"20\" enabled=\"true\" canCreate=\"true\" canPrint=\"true\""
                + " canDelete=\"true\" allowImport=\"false\" isLookupLayout=\"false\" orgUnitId=\"10\"><name>Tree Inventory</name>"
                + "<descr>One record per tree</descr><updated>" + version + "</updated><properties></properties></MobileDatasetLayout>"
                + "</ArrayOfMobileDatasetLayout>";
    }

    /**
     * Layout 101 has one section, 1001, holding SPECIES (tied to domain 1), DBH and PHOTO;
     * extraItems go into that same section, so layout(item("5004", ...)) yields four items.
     */
    static String layout(String... extraItems) {
        String xml = "<layout id=\"101\" appId=\"20\" orgUnitId=\"10\"><sections id=\"1001\" code=\"GEN\" label=\"General\" order=\"1\""
                + " layoutId=\"101\" hasInst=\"false\" maxInstances=\"1\" allowNull=\"true\" enabled=\"true\" defaultToGridView=\"false\">"
                + "<descr>Tree details</descr>" + item("5001", "SPECIES", "1", "LookupList", "Species", "1")
                + item("5002", "DBH", "2", "Integer", "Diameter", "") + item("5003", "PHOTO", "3", "Sketch", "Photo", "");
        // Appending before the closing tags keeps the extra items inside section 1001, which is
        // also the sectionId that item writes.
        for (String extra : extraItems) {
            xml += extra;
        }
        return xml + "</sections></layout>";
    }

    /**
     * One items element of section 1001; domain fills dtypeId, and an empty string leaves the item
     * without a domain.
     */
    static String item(String id, String code, String order, String type, String label, String domain) {
        return "<items id=\"" + id + "\" sectionId=\"1001\" code=\"" + code + "\" order=\"" + order + "\" required=\"false\" canEdit=\"true\""
                + " isDescriptor=\"true\" fullWidth=\"false\" autoPopulate=\"false\" hasInst=\"false\" enabled=\"true\" type=\"" + type + "\""
                + " parentId=\"0\" displayInGridViewInd=\"true\" displayInDetailViewInd=\"true\" uniqueValueInd=\"false\" parentDataId=\"0\">"
                + "<label>" + label + "</label><default></default><descr>" + label + "</descr><dtypeId>" + domain + "</dtypeId>"
                + "<lookupLayoutId></lookupLayoutId><properties></properties></items>";
    }

    /**
     * Domain 1 with version in updated; each name becomes a value whose idVal and order are its
     * position plus one, so ("Oak", "Maple", "Pine") gives ids 1, 2 and 3.
     */
    static String domain(String version, String... names) {
        String xml = "<Domain id=\"1\" showIcon=\"false\" parentId=\"0\" orgUnitId=\"10\"><name>Species</name><descr>Tree species</descr>"
                + "<updated>" + version + "</updated><attrNames></attrNames><Values>";
        for (int i = 0; i < names.length; i++) {
            xml += "<DomainValue idVal=\"" + (i + 1) + "\" dtypeId=\"1\" parentIdVal=\"0\" descriptor=\"" + names[i] + "\" enabled=\"true\""
                    + " order=\"" + (i + 1) + "\">" + names[i] + "<values></values><photo></photo></DomainValue>";
        }
        return xml + "</Values></Domain>";
    }

    /**
     * A record for layout 101 in DeviceNew status: item 5001 holds value 1 of domain 1, item 5002
     * holds 35, and item 5003 holds att-1, the uid of ATTACHMENT.
     */
    static final String RECORD = "<MobileDataset id=\"0\" uid=\"rec-1\" layoutId=\"101\" status=\"DeviceNew\"><created>2024-02-01T09:30:00</created>"
            + "<updated>2024-02-01T09:30:00</updated><device>tablet</device><user>alice</user><descriptor>Oak 35</descriptor>"
            + "<groups dsId=\"0\" sectId=\"1001\" grpNbr=\"0\"><items itemId=\"5001\" grpNbr=\"0\">1</items><items itemId=\"5002\" grpNbr=\"0\">35</items>"
            + "<items itemId=\"5003\" grpNbr=\"0\">att-1</items></groups></MobileDataset>";

    /**
     * The photo that RECORD's item 5003 points at; storeRecord ties it to the saved record's id.
     */
    static final String ATTACHMENT = "<MobileAttachment id=\"0\" uid=\"att-1\"><comment>tree.jpg</comment><properties></properties>"
            + "<updated>2024-02-01T09:30:00</updated><dataBase64>AQID</dataBase64></MobileAttachment>";

    Application app;
    Peer asking;
    Peer other;
    /**
     * Status extras of every offline transfer broadcast, in arrival order; 0 stands for a
     * broadcast without the extra.
     */
    final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears Peer.home and the singletons before any peer is built, so asking, which is made
        // first, becomes home.
        reset();
        // These settings belong to the one test application, so both peers share the user name,
        // user id and keep days.
        SettingsManager.setUserName("alice", app);
        SettingsManager.setUserId("1", app);
        SettingsManager.setDatasetKeepDays(7, app);
        // The receiver is registered on the application, so broadcasts from either peer's transfer
        // land in statuses.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("OFFLINE_TRANSFER_STATUS", 0));
            }
        }, new IntentFilter("com.welvavex.urbanforestry.OFFLINETRANSFER"));
        asking = new Peer("a", "José Núñez", "alice");
        other = new Peer("b", "Bob Oakes", "bob");
        for (Peer peer : Arrays.asList(asking, other)) {
            peer.storeUser(USERS);
        }
        // Only the asking peer's client is given a device to connect to; the other peer's client
        // is given none.
        asking.findOnNetwork(other);
    }

    @After
    public void tearDown() {
        // Closing both sessions stops both servers before the next test builds new peers.
        asking.close();
        other.close();
        // Leaves home null and the singletons clear, so no peer outlives the test in static
        // fields.
        reset();
    }

    static void reset() {
        Peer.home = null;
        HostFixture.reset();
    }

    /**
     * Waits up to a minute for done, letting the main looper run so that broadcasts, toasts and
     * posted work reach the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // asThisDevice holds TURN while a peer's handler has its own database and transfer in
            // the singletons; checking under the lock keeps done from reading state in the middle
            // of a handler.
            synchronized (Peer.TURN) {
                if (done.getAsBoolean()) {
                    break;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("the transfer did not get there in time");
            }
            Thread.sleep(50);
        }
        // After done holds, a short pause and one more looper pass under TURN let work posted by
        // the last handler, such as the final toast or status broadcast, run before the
        // assertions.
        Thread.sleep(300);
        synchronized (Peer.TURN) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aLayoutAskedForLandsInTheAskingDevicesDatabase() throws Exception {
        // The asking peer holds the older layout, and the other peer holds the newer one with an
        // extra HEIGHT item, 5004.
        asking.storeLayout(layoutList(OLD), layout());
        other.storeLayout(layoutList(NEW), layout(item("5004", "HEIGHT", "4", "Decimal", "Height", "")));

        // The request goes out over the client session that findOnNetwork pointed at the other
        // peer's server.
        asking.transfer.requestLayoutOffline("101", asking.client, null);
        // sessionEnded turns true once ZeroConfManager's onStop has run for the asking peer.
        await(asking::sessionEnded);

        assertEquals(NEW, asking.db.getLayoutByName("101").getVersion());
        assertNotNull(asking.db.getLayoutItemByName("5004"));
        // The answering peer keeps its own copy unchanged.
        assertEquals(NEW, other.db.getLayoutByName("101").getVersion());
        // The layout has no domains to ask for, which ends the update without an error.
        assertEquals("Layout update successful.", ShadowToast.getTextOfLatestToast());
        // statuses holds every broadcast of the run, so only the last one is compared.
        assertEquals(7, statuses.get(statuses.size() - 1).intValue());
    }

    @Test
    public void aNewerDomainIsAskedForAndReceived() throws Exception {
        // Both peers get the same old layout, so only the domain differs between them.
        for (Peer peer : Arrays.asList(asking, other)) {
            peer.storeLayout(layoutList(OLD), layout());
        }
        asking.storeDomain(domain(OLD, "Oak"));
        other.storeDomain(domain(NEW, "Oak", "Maple", "Pine"));

        asking.transfer.requestLayoutOffline("101", asking.client, null);
        await(asking::sessionEnded);

        // The domain's version comes back through getDefaultValue; NEW there means the other
        // peer's copy replaced the older one.
        assertEquals(NEW, asking.db.getDomain("1").getDefaultValue());
        List<String> names = new ArrayList<>();
        for (Attribute value : asking.db.getDomainValues("1")) {
            names.add(value.getTitle());
        }
        // Sorted so the check does not depend on the order in which getDomainValues returns
        // values.
        Collections.sort(names);
        assertEquals(Arrays.asList("Maple", "Oak", "Pine"), names);
    }

    @Test
    public void aRecordWithItsAttachmentIsSentAcknowledgedAndMarkedSent() throws Exception {
        for (Peer peer : Arrays.asList(asking, other)) {
            peer.storeLayout(layoutList(OLD), layout());
            peer.storeDomain(domain(OLD, "Oak"));
        }
        // The record is stored as DeviceNew and queued for upload, with att-1 tied to its id.
        asking.storeRecord(RECORD, ATTACHMENT);

        // A modifiable list of record uids is passed.
        asking.transfer.sendDataSetListOffline(new ArrayList<>(Arrays.asList("rec-1")), asking.client);
        await(asking::sessionEnded);

        DataSet sent = asking.db.getDataSetByRef("rec-1");
        // getSortOrder carries the sync status and getCreatedBy the record status, as storeRecord
        // sets them; after an acknowledged send they read upload completed and deleted.
        assertEquals(DatabaseManager.getSyncStatusUploadCompleted(), sent.getSortOrder().intValue());
        assertEquals(DatabaseManager.getDataSetStatusDeleted(), sent.getCreatedBy());
        assertTrue(statuses.contains(2));
        DataSet received = other.db.getDataSetByRef("rec-1");
        List<String> values = new ArrayList<>();
        // Items are listed under the receiving peer's own record id, which comes from its own
        // database.
        for (DataSetItem item : other.db.getDataSetItems(received.getId())) {
            values.add(item.getKey() + "=" + item.getValue());
        }
        assertTrue(values.toString(), values.contains("5002=35"));
        Inspection attachment = other.db.getAttachment("att-1");
        // An attachment's getUserId holds its record's id, so att-1 must hang on the record that
        // the other peer saved.
        assertEquals(received.getId().longValue(), attachment.getUserId().longValue());
    }

    @Test
    public void aPeerThatGoesAwayMidTransferGivesTheFailureStatusAndLeavesTheRecordToSendAgain() throws Exception {
        for (Peer peer : Arrays.asList(asking, other)) {
            peer.storeLayout(layoutList(OLD), layout());
        }
        asking.storeRecord(RECORD, ATTACHMENT);
        // The other device takes the record and is gone before it answers.
        other.server.setListener(new Quiet() {
            @Override
            public void onDataReceived(HashMap<String, String> parms, byte[] data, ClientSession session) {
                // Only a send_dataset message whose pending value is not "failed" closes the
                // connection.
                if ("send_dataset".equals(parms.get("request")) && !"failed".equals(parms.get("pending"))) {
                    try {
                        // clients is keyed by the sender's user name from the message; closing
                        // that socket ends the asking peer's connection from the receiving end.
                        other.server.clients.get(parms.get("username")).clientSocket.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        asking.transfer.sendDataSetListOffline(new ArrayList<>(Arrays.asList("rec-1")), asking.client);
        await(() -> statuses.contains(2));

        DataSet record = asking.db.getDataSetByRef("rec-1");
        // With no acknowledgment the record keeps its to-be-uploaded and DeviceNew values, so a
        // later send takes it again.
        assertEquals(DatabaseManager.getSyncStatusToBeUploaded(), record.getSortOrder().intValue());
        assertEquals(DatabaseManager.getDataSetStatusDeviceNew(), record.getCreatedBy());
        // sentIds is empty after the failure, so no record is left counted as sent.
        assertTrue(asking.transfer.sentIds.isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 is the one the failed transfer leaves, titled with the
        // reassign_records_offline text.
        assertEquals(app.getString(R.string.reassign_records_offline),
                shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle().toString());
    }

    @Test
    public void aSenderThatGoesAwayBeforeTheAttachmentLeavesNoHalfRecordOnTheReceivingDevice() throws Exception {
        for (Peer peer : Arrays.asList(asking, other)) {
            peer.storeLayout(layoutList(OLD), layout());
        }
        asking.storeRecord(RECORD, ATTACHMENT);
        // The sending device is gone as soon as the record is acknowledged.
        asking.client.setListener(new Quiet() {
            @Override
            public void onDataReceived(HashMap<String, String> parms, byte[] data, ClientSession session) {
                // Any message that arrives at the asking peer's client ends its connection, so the
                // attachment that follows the record is never sent.
                asking.client.disconnect();
            }
        });

        asking.transfer.sendDataSetListOffline(new ArrayList<>(Arrays.asList("rec-1")), asking.client);
        await(() -> statuses.contains(3));

        // The receiving peer keeps no record that arrived without its attachment, and its
        // pendingIds is cleared.
        assertNull(other.db.getDataSetByRef("rec-1"));
        assertTrue(other.transfer.pendingIds.isEmpty());
        // The sender still holds its record.
        assertNotNull(asking.db.getDataSetByRef("rec-1"));
    }
}
