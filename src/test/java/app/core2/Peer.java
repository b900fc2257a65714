package app.core2;

import static app.export.xml.LayoutParserTest.parser;

import android.content.Context;
import android.content.ContextWrapper;

import app.android.BaseActivity;
import app.entity.AppSettings;
import app.entity.Attribute;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Picklist;
import app.entity.Setting;
import app.export.xml.LayoutParser;
import app.formula.ClientSession;
import app.formula.ResponseHandler;
import app.formula.ServerClient;
import app.formula.SyncServer;
import app.formula.Utils;
import app.formula.ZeroConfManager;
import app.store2.DatabaseManager;

import com.welvavex.mobile.android.util.ZeroConfService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;

/**
 * One device of a device-to-device transfer in a test run: the screen OfflineTransfer shows its
 * messages on, a database file of its own, its OfflineTransfer, and the two sessions that
 * ZeroConfService makes (the SyncServer other devices connect to, the ServerClient it connects
 * with), both answered by ZeroConfManager as on a device. The app keeps its database and its
 * transfer as singletons, so the handlers of the devices run one at a time, each with its own
 * database and transfer in those places; between handlers they hold the home device's.
 */
public class Peer {

    public static final Object TURN = new Object();
    public static Peer home;

    /** A screen of the app, as the context that OfflineTransfer casts to BaseActivity. */
    public static class Screen extends BaseActivity {
    }

    public final String fullName;
    public final String user;
    public final Screen screen;
    public final DatabaseManager db;
    public final OfflineTransfer transfer;
    public final SyncServer server;
    public final ServerClient client;
    public volatile boolean stopped;

    /** The listener ZeroConfService gives both sessions: ZeroConfManager, run as this device. */
    public final ResponseHandler listener = new ResponseHandler() {
        @Override
        public void onDataReceived(final HashMap<String, String> parms, final byte[] data, final ClientSession session) {
            asThisDevice(() -> ZeroConfManager.getInstance(screen).onDataReceived(parms, data, session));
        }

        @Override
        public void onStart() {
            asThisDevice(() -> ZeroConfManager.getInstance(screen).onStart());
        }

        @Override
        public void onStop() {
            asThisDevice(() -> ZeroConfManager.getInstance(screen).onStop());
            stopped = true;
        }

        @Override
        public void onRunningChanged(boolean isRunning) {
            ZeroConfManager.getInstance(screen).onRunningChanged(isRunning);
        }
    };

    public Peer(final String device, String fullName, String user) {
        this.fullName = fullName;
        this.user = user;
        screen = Robolectric.buildActivity(Screen.class).get();
        Context files = new ContextWrapper(screen.getApplicationContext()) {
            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath(device + "-" + name);
            }
        };
        synchronized (TURN) {
            db = new DatabaseManager(files);
            DatabaseManager.instance = db;
            transfer = new OfflineTransfer(screen);
            if (home == null) {
                home = this;
            }
            DatabaseManager.instance = home.db;
            OfflineTransfer.instance = home.transfer;
        }
        server = new SyncServer(fullName, user);
        client = new ServerClient(fullName, user);
        server.setListener(listener);
        client.setListener(listener);
        server.start();
    }

    public void asThisDevice(Runnable work) {
        synchronized (TURN) {
            DatabaseManager.instance = db;
            OfflineTransfer.instance = transfer;
            try {
                work.run();
            } finally {
                DatabaseManager.instance = home.db;
                OfflineTransfer.instance = home.transfer;
            }
        }
    }

    /** What ZeroConfService's resolve gives the client: the other device's server on this machine. */
    public void findOnNetwork(Peer other) {
        client.setZeroConfInfo(new ZeroConfService.ResolvedDevice(other.fullName, "127.0.0.1", other.server.getPort()));
    }

    /** True once a connection this device opened has been closed again, from either end. */
    public boolean sessionEnded() {
        return stopped;
    }

    public void close() {
        client.disconnect();
        server.stop();
    }

    // The reference data the app's sync stores from the server, stored the same way.

    public void storeUser(String usersXml) {
        asThisDevice(() -> {
            ArrayList<Setting> users = new ArrayList<>();
            parser(usersXml).parseSecurityUserList(users);
            db.saveUsers(users);
        });
    }

    public void storeLayout(String listXml, String layoutXml) {
        asThisDevice(() -> {
            ArrayList<AppSettings> layouts = new ArrayList<>();
            parser(listXml).parseLayoutList(layouts);
            db.saveLayouts(layouts, true);
            transfer.pushLayoutData(Utils.gzipCompress(layoutXml), layouts.get(0).getTitle(), null);
        });
    }

    public void storeDomain(String domainXml) {
        asThisDevice(() -> {
            ArrayList<Picklist> domains = new ArrayList<>();
            parser("<Domains>" + domainXml + "</Domains>").parseDomainList(domains);
            db.saveDomains(domains, true);
            ArrayList<Attribute> values = new ArrayList<>();
            parser(domainXml).parseDomainValuesList(values);
            db.replaceDomainValues(domains.get(0).getName(), values);
        });
    }

    /** A record made on this device and waiting to be sent, with its attachment. */
    public void storeRecord(String recordXml, String attachmentXml) {
        asThisDevice(() -> {
            LayoutParser parser = parser(recordXml);
            DataSet dataSet = new DataSet();
            parser.parseDataSet(dataSet, screen);
            dataSet.setCreatedBy(DatabaseManager.getDataSetStatusDeviceNew());
            dataSet.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
            db.saveDataSet(dataSet);
            DataSet saved = db.getDataSetByRef(dataSet.getNotes());
            ArrayList<DataSetItem> items = new ArrayList<>();
            parser.parseDataSetItemList(saved.getId(), items);
            db.saveDataSetItems(items);
            Inspection attachment = new Inspection();
            parser(attachmentXml).parseAttachment(attachment);
            attachment.setUserId(saved.getId());
            db.saveAttachment(attachment);
        });
    }
}
