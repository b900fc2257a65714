/*
 * Robolectric tests that drive the app through the UserDriver rule. A test logs in, opens screens
 * from the drawer, follows each started activity, answers dialogs, and then checks the values
 * persisted through SettingsManager and DatabaseManager. Some tests point the app at a port where
 * nothing listens, or at a socket that never answers, to exercise save, timeout and logout paths
 * without a working server.
 */
package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.entity.DataSet;
import app.store2.DatabaseManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, server settings, About and logout, from the org unit list a login reaches.
 * Also the sync log and the message of a server that does not answer in time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class SettingsAndLogoutTest {

    @Rule
    public final UserDriver user = new UserDriver();

    private ViewGridItemActivity orgUnits() {
        // Logs in from the launched login screen; the screen the login reaches is the org unit
        // list.
        return (ViewGridItemActivity) user.logIn((LoginActivity) user.launch(), "alice", "alice123");
    }

    @Test
    public void aChangedSettingPersistsAfterTheScreenIsReopened() {
        ViewGridItemActivity orgUnits = orgUnits();
        user.tapDrawer(orgUnits, R.string.settings, false);
        SettingsActivity settings = user.next(orgUnits);
        settings.findViewById(R.id.rl_area_units).performClick();

        // Tapping area units starts a chooser for a result; the intent lists the choices in
        // spin_list.
        ShadowActivity.IntentForResult choose = shadowOf(settings).getNextStartedActivityForResult();
        ViewListItemActivity units = user.open(choose.intent);
        ListView list = units.findViewById(R.id.listview);
        // The row of "meters" is looked up in the list passed to the chooser, so the test does not
        // depend on the list's order.
        int meters = choose.intent.getStringArrayListExtra("spin_list").indexOf(units.getString(R.string.meters));
        list.performItemClick(null, meters, 0);
        // The chooser's result is handed back to settings by hand, as Robolectric does not route
        // results.
        shadowOf(settings).receiveResult(choose.intent, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
        // Settings is closed so that the screen opened next is a fresh instance that reads the
        // value from storage.
        settings.finish();

        user.tapDrawer(orgUnits, R.string.settings, false);
        SettingsActivity reopened = user.next(orgUnits);
        assertEquals(units.getString(R.string.meters), ((TextView) reopened.findViewById(R.id.tv_area_units)).getText().toString());
    }

    @Test
    public void aChangedServerUrlIsSavedAndUsedByTheNextLogin() throws Exception {
        // The app first points at an unreachable port, so only the URL typed below can reach the
        // rule's server.
        user.useServer("http://127.0.0.1:" + HostFixture.freePort());
        LoginActivity login = (LoginActivity) user.launch();
        login.findViewById(R.id.btn_server_settings).performClick();
        ServerSettingsActivity server = user.next(login);

        String url = "http://127.0.0.1:" + user.server.getPort();
        ((EditText) server.findViewById(R.id.txt_server_settings)).setText(url);
        server.findViewById(R.id.btn_save).performClick();
        user.press(user.dialog(server, 1), UserDriver.OK);
        // The screen finishes only after the save is confirmed; the stored server name is checked
        // after that.
        user.waitFor(server::isFinishing);
        assertEquals(url, SettingsManager.getServerName(user.app));

        user.backTo(login);
        // The login succeeds only because it goes through the newly saved URL.
        assertEquals(2, ((ViewGridItemActivity) user.logIn(login, "alice", "alice123")).listViewType);
    }

    @Test
    public void aboutShowsTheVersion() {
        ViewGridItemActivity orgUnits = orgUnits();
        user.tapDrawer(orgUnits, R.string.about, false);
        SettingsHelpActivity about = user.next(orgUnits);
        String version = ((TextView) about.findViewById(R.id.version)).getText().toString();
        assertEquals(about.getString(R.string.version) + " 1.0", version);
    }

    @Test
    public void theSyncLogShowsTheStepsAndTheOutcomeOfTheLoginsSync() {
        ViewGridItemActivity orgUnits = orgUnits();
        user.tapDrawer(orgUnits, R.string.settings, false);
        SettingsActivity settings = user.next(orgUnits);
        settings.findViewById(R.id.rl_sync_log).performClick();
        TextWindowActivity log = user.next(settings);
        String text = ((TextView) log.findViewById(R.id.tv_text)).getText().toString();
        assertTrue(text.contains(log.getString(R.string.downloading_users)));
        // Ending with the sync-complete line, followed by a newline, shows the outcome was logged
        // last.
        assertTrue(text.endsWith(log.getString(R.string.sync_complete) + "\n"));
    }

    @Test
    public void aServerThatDoesNotAnswerInTimeShowsTheTimeoutMessage() throws Exception {
        ViewGridItemActivity orgUnits = orgUnits();
        // A loopback socket with backlog 1 accepts the connection but never replies, so the
        // refresh waits until it times out; the socket is closed once the toast is seen.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            user.useServer("http://127.0.0.1:" + silent.getLocalPort());
            user.tapDrawer(orgUnits, R.string.settings, false);
            SettingsActivity settings = user.next(orgUnits);
            settings.findViewById(R.id.rl_refresh_data).performClick();
            user.press(user.dialog(settings, 7), UserDriver.OK);
            user.waitFor(() -> settings.getString(R.string.server_timeout).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void logoutReturnsToLoginAndKeepsUnsentRecordsUnlessConfirmed() {
        ViewGridItemActivity orgUnits = orgUnits();
        DatabaseManager db = DatabaseManager.getInstance(user.app);
        DataSet record = db.getDataSetByRef(db.createDataSet("Tree Inventory", 0));
        // The sort order is set to the to-be-uploaded status, which makes the record count as
        // unsent.
        record.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
        db.saveDataSet(record);
        // With the server stopped, the unsent record cannot be uploaded before logout.
        user.stop(); // the record cannot be sent
        user.forget(orgUnits);

        user.tapDrawer(orgUnits, R.string.logout, true);
        user.press(user.dialog(orgUnits, 99), UserDriver.OK);
        // Cancelling the second dialog keeps the user logged in and starts no activity.
        user.press(user.dialog(orgUnits, 10), UserDriver.CANCEL);
        assertNull(shadowOf(orgUnits).getNextStartedActivity());
        assertTrue(SettingsManager.isUserLogged(user.app));

        user.tapDrawer(orgUnits, R.string.logout, true);
        user.press(user.dialog(orgUnits, 99), UserDriver.OK);
        // Confirming the second dialog logs the user out and returns to login.
        user.press(user.dialog(orgUnits, 10), UserDriver.OK);
        assertTrue(user.next(orgUnits) instanceof LoginActivity);
        assertFalse(SettingsManager.isUserLogged(user.app));
        // The unsent record is still stored after the confirmed logout.
        assertEquals(1, DatabaseManager.getInstance(user.app).getPendingDataSets().size());
    }
}
