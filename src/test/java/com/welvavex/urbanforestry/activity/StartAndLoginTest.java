/*
 * Drives the start and login screens through UserDriver under Robolectric, one scenario per test:
 * the EULA at first start, a refused or failed login, a good login on to a record list, a server
 * that does not answer at first start, and the demo login. Each screen is created from the intent
 * that the previous screen started, as read from Robolectric's shadow lists. Work that runs on
 * other threads is awaited with waitFor. The tests check their outcome through SettingsManager
 * values stored on user.app.
 */
package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.datefilter.BaseRecordListActivity;

import com.welvavex.mobile.android.OutdoorsApplication;

import com.welvavex.urbanforestry.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start from the launcher and the logins, against the SOAP server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class StartAndLoginTest {

    /**
     * JUnit builds a new UserDriver for each test and runs its before and after around it, so
     * every test gets its own server, folders and screen map.
     */
    @Rule
    public final UserDriver user = new UserDriver();

    @Test
    public void firstStartShowsTheEulaOnceAcceptLeadsToLoginDeclineEnds() {
        // The splash screen is built directly instead of through launch(), so the EULA is not
        // accepted for this test.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent eula = shadowOf(splash).getNextStartedActivityForResult().intent;
        EulaActivity screen = user.open(eula);
        // The EULA screen's result is not delivered to the splash screen here, so the next line
        // hands over the result code by hand.
        screen.findViewById(R.id.disclaim_cancel).performClick();
        shadowOf(splash).receiveResult(eula, shadowOf(screen).getResultCode(), null);
        assertTrue(splash.isFinishing());
        Intent started;
        // Drains every start left in the shared list and fails on any that is not the EULA, which
        // proves a decline never reaches the login screen.
        while ((started = shadowOf(splash).getNextStartedActivity()) != null) {
            assertEquals(EulaActivity.class.getName(), started.getComponent().getClassName());
        }

        // The EULA is still not accepted, so launch() meets it again and accepts it this time.
        Activity login = user.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(SettingsManager.isEulaAccepted(user.app));
        // Clears the list of started screens, so the checks on the second splash screen see only
        // what that screen started.
        user.forget(login);
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // With the EULA accepted, exactly one screen is started.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheLoginFailureAndAnEmptyUserNameIsRefused() {
        LoginActivity login = (LoginActivity) user.launch();
        // The login section only appears after the app's start-up exchange with the server, which
        // runs on another thread.
        user.waitFor(() -> login.loginSection.getVisibility() == android.view.View.VISIBLE);

        // A user name of spaces only counts as empty. The toast appears, and the wait dialog never
        // shows, so no login request is made.
        login.usernameField.setText("   ");
        login.passwordField.setText("alice123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.please_enter_details), ShadowToast.getTextOfLatestToast());
        assertFalse(login.waitDialog.isShowing());

        login.usernameField.setText("alice");
        login.passwordField.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The failure comes as a dialog fragment tagged with request code 0.
        TextView message = user.dialog(login, 0).findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.login_failed), message.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(SettingsManager.isUserLogged(user.app));
    }

    @Test
    public void goodLoginReachesTheOrgUnitsThenTheApplicationsThenTheRecordList() {
        ViewGridItemActivity orgUnits = (ViewGridItemActivity) user.logIn((LoginActivity) user.launch(), "alice", "alice123");
        // The test expects listViewType 2 on the org unit grid and 1 on the application grid.
        assertEquals(2, orgUnits.listViewType);
        assertTrue(orgUnits.spinList.contains("North District"));

        // onward() taps the first entry unless the grid has already moved on by itself.
        ViewGridItemActivity applications = (ViewGridItemActivity) user.onward(orgUnits);
        assertEquals(1, applications.listViewType);
        // An entry's text starts with the application name followed by CRLF.
        assertTrue(applications.spinList.get(0).startsWith("Trees\r\n"));

        ViewListItemActivity dataSets = (ViewListItemActivity) user.onward(applications);
        ListView list = dataSets.findViewById(R.id.listview);
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("Tree Inventory"));
        // This flag is true after a real user's login and false after the demo login, as checked
        // at the end of the demo test.
        assertTrue(SettingsManager.isTrueForUserFalseForDemo(user.app));

        // Picks the first data set by calling the handler directly, not by a click on the list.
        dataSets.onItemChosen(0);
        BaseRecordListActivity records = user.next(dataSets);
        assertEquals("101", records.layoutId);
        // Record ids load on another thread, so the test waits for rec-0001 instead of checking at
        // once.
        user.waitFor(() -> records.recordIds.contains("rec-0001"));
    }

    @Test
    public void aServerDownAtTheFirstStartOffersRetryWhichReachesTheLoginOnceItAnswers() {
        // Keeps the working server address so it can be restored before the retry.
        String reachable = SettingsManager.getServerName(user.app);
        // Points the app at a local port that HostFixture.freePort picked, so the start-up
        // exchange fails.
        user.useServer("http://127.0.0.1:" + HostFixture.freePort());
        LoginActivity login = (LoginActivity) user.launch();
        user.waitFor(() -> login.retryButton.getVisibility() == View.VISIBLE);
        // the server settings stay in reach, to change a server that does not answer
        assertEquals(View.VISIBLE, login.loginSection.getVisibility());
        assertTrue(login.findViewById(R.id.btn_server_settings).isShown());

        // The retry works only because the working address is restored first.
        user.useServer(reachable);
        login.retryButton.performClick();
        // The init section hides once the start-up exchange has finished. The next checks confirm
        // that the login form shows and that no URL fetch is pending.
        user.waitFor(() -> login.initSection.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, login.loginSection.getVisibility());
        assertFalse(SettingsManager.isGetUrlsPending(user.app));
    }

    @Test
    public void demoLoginReachesTheOrgUnits() {
        LoginActivity login = (LoginActivity) user.launch();
        user.waitFor(() -> login.demoSection.getVisibility() == android.view.View.VISIBLE);
        login.findViewById(R.id.btn_demo).performClick();

        // The demo button skips the user name and password and goes straight to the org units,
        // stored under the user name "demo".
        ViewGridItemActivity orgUnits = user.next(login);
        assertEquals(2, orgUnits.listViewType);
        assertEquals("demo", SettingsManager.getUserName(user.app));
        assertFalse(SettingsManager.isTrueForUserFalseForDemo(user.app));
    }
}
