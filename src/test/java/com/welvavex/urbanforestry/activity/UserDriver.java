package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.Config;
import app.core.AppHost;
import app.core2.AppSetup;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.datefilter.DrawerActivity;
import app.formula.NotificationHelper;
import app.formula.ZeroConfManager;
import app.logdb.DebugLog;
import app.logging2.LogExporter;
import app.logging3.LogcatRecorder;
import app.logging3.SyncLog;
import app.storage.SqliteRecordStore;
import app.store2.DatabaseManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.util.ZeroConfService;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lims.database.LimsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import soapserver.SoapServer;

/**
 * A user's way through the screens for the screen tests: the SOAP server stand-in on 127.0.0.1
 * (with a copy of stubs/server-data), the app pointed at it, and the screens created the way
 * Android creates them when one starts another.
 */
final class UserDriver {

    final Application app = RuntimeEnvironment.getApplication();
    final SoapServer server;
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    private final ServiceController<ZeroConfService> zeroConf = Robolectric.buildService(ZeroConfService.class).create();

    UserDriver(File tmp) throws IOException {
        // Each test has a new application; the app's singletons must not keep the last one's.
        DatabaseManager.instance = null;
        SyncManager.instance = null;
        SyncManager2.instance = null;
        AppSetup.instance = null;
        LimsManager.instance = null;
        ZeroConfManager.instance = null;
        SyncLog.instance = null;
        LogcatRecorder.instance = null;
        LogExporter.instance = null;
        NotificationHelper.instance = null;
        AppHost.instance = null;
        AppHost.bridge = null;
        SqliteRecordStore.database = null;
        Config.instance = null;
        DebugLog.logDb = null;
        // What a device has and the host lacks: a default handler that the app hands crashes on
        // to (here it fails the test with the crash), GPS and compass, and the bound ZeroConf service.
        ((OutdoorsApplication) app).defaultExceptionHandler = (thread, e) -> {
            throw new AssertionError("uncaught in " + thread.getName(), e);
        };
        for (String name : new String[] {PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
        // The service runs the starts it was given before its binding is handed over, as on a device.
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
        // The host plays no media of its own: the app's two alert sounds are made playable.
        for (int sound : new int[] {R.raw.warningsound, R.raw.errorsound}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File data = new File(tmp, "data");
        Path source = Paths.get("stubs/server-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        server = new SoapServer(0, data, new File(tmp, "store"));
        server.start();
        useServer("http://127.0.0.1:" + server.getPort());
        SettingsManager.setServerPath(app, "/MobileService.asmx");
    }

    void useServer(String url) {
        SettingsManager.setServerName(app, url);
    }

    /** Runs the main thread until the condition holds; logins and syncs run on threads of their own. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
    void close() {
        stop();
        zeroConf.destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
