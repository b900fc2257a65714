package com.welvavex.urbanforestry.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.datefilter.DrawerActivity;

import com.welvavex.mobile.android.util.ZeroConfService;
import com.welvavex.urbanforestry.R;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import soapserver.SoapServer;

/**
 * A user's way through the screens for the screen tests, as a rule of each test: the SOAP server
 * stand-in on 127.0.0.1 (with a copy of stubs/server-data in a folder of the test's own), the app
 * pointed at it, and the screens created the way Android creates them when one starts another.
 */
final class UserDriver extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    SoapServer server;
    /** Where the server keeps what the app sends it (records/UID.xml) */
    java.io.File store;
    private final TemporaryFolder tmp = new TemporaryFolder();
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    private final ServiceController<ZeroConfService> zeroConf = Robolectric.buildService(ZeroConfService.class).create();

    @Override
    protected void before() throws IOException {
        tmp.create();
        HostFixture.device();
        // The bound ZeroConf service, which a device has and the host lacks: it runs the starts it
        // was given before its binding is handed over, as on a device.
        ZeroConfService.LocalBinder binder = zeroConf.get().new LocalBinder() {
            @Override
            public ZeroConfService getService() {
                Intent start;
                while ((start = shadowOf(app).getNextStartedService()) != null) {
                    if (start.hasExtra("username")) zeroConf.withIntent(start).startCommand(0, 1);
                }
                return super.getService();
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZeroConfService.class), binder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = HostFixture.soapServer(app, tmp.newFolder("data"), store = tmp.newFolder("store"));
    }

    void useServer(String url) {
        SettingsManager.setServerName(app, url);
    }

    /** Runs the main thread until the condition holds; logins and syncs run on threads of their own. */
    void waitFor(BooleanSupplier condition) {
        HostFixture.waitFor(condition, Duration.ZERO);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            screens.put(screen.get(), screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher's start, with the EULA accepted when it is asked for. */
    Activity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
        if (asked != null && asked.requestCode >= 0) { // the EULA (a plain start has request code -1)
            Intent eula = asked.intent;
            forget(splash); // Robolectric keeps all screens' starts in one list, latest first
            EulaActivity screen = open(eula);
            screen.findViewById(R.id.disclaim_accept).performClick();
            shadowOf(splash).receiveResult(eula, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        return next(splash);
    }

    /** The screen that the given one started last (waiting for it), created. */
    <T extends Activity> T next(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    /** The user comes back to a screen that another one covered. */
    void backTo(Activity screen) {
        screens.get(screen).pause().resume();
    }

    /** Forgets the screens that a screen has started so far. */
    void forget(Activity screen) {
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
    }

    /** Logs in from the login screen and waits for the org unit list. */
    Activity logIn(LoginActivity login, String user, String password) {
        waitFor(() -> login.loginSection.getVisibility() == View.VISIBLE);
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return next(login);
    }

    /** Taps the first entry of a grid screen unless it went on by itself (a single entry). */
    Activity onward(ViewGridItemActivity grid) {
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(grid).peekNextStartedActivity() == null) {
            waitFor(() -> grid.gridAdapter != null && grid.gridAdapter.getCount() > 0);
            GridView view = grid.findViewById(R.id.gridview);
            view.performItemClick(null, 0, 0);
        }
        return next(grid);
    }

    /** Taps an entry of the drawer menu, as its list shows it (the label is its tag). */
    void tapDrawer(DrawerActivity screen, int label, boolean group) {
        View item = new View(screen);
        item.setTag(screen.getString(label));
        if (group) screen.new GroupClickListener().onGroupClick(screen.menuList, item, 0, 0);
        else screen.onChildClick(screen.menuList, item, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog that a screen shows for a request code, once it is up. */
    AlertDialog dialog(FragmentActivity screen, int requestCode) {
        final DialogFragment[] shown = new DialogFragment[1];
        waitFor(() -> (shown[0] = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(requestCode))) != null && shown[0].getDialog() != null);
        return (AlertDialog) shown[0].getDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

    private boolean stopped;

    void stop() {
        if (!stopped) server.stop();
        stopped = true;
    }

    /** The end of a test: the server and the app's ZeroConf service stop, the host's handler is none again. */
    @Override
    protected void after() {
        stop();
        zeroConf.destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
        tmp.delete();
    }
}
