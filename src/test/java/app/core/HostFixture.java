package app.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import app.config.Config;
import app.core2.AppSetup;
import app.core2.KeystoreCipher;
import app.core2.OfflineTransfer;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.dataset.FeatureLayerManager;
import app.formula.NotificationHelper;
import app.formula.ZeroConfManager;
import app.logdb.DebugLog;
import app.logging2.LogExporter;
import app.logging3.LogcatRecorder;
import app.logging3.SyncLog;
import app.setup.AppInitializer;
import app.storage.SqliteRecordStore;
import app.store2.DatabaseManager;
import app.tree.manager.TreeManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lims.database.LimsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import soapserver.SoapServer;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * What the tests start from. Each test has a new application, but the app's static fields keep
 * what an earlier test left: they are cleared first. Then the host is started as BaseActivity
 * does, or given what a device has, for the app's screens to start it themselves.
 */
public final class HostFixture {

    private HostFixture() {
    }

    /**
     * Clears the app's singletons and the host's static fields, and gives the host the device's
     * key store, which KeystoreCipher opens.
     */
    public static void reset() {
        AndroidKeyStoreProvider.install();
        KeystoreCipher.instance = null;
        AppHost.instance = null;
        AppHost.bridge = null;
        SqliteRecordStore.database = null;
        Config.instance = null;
        DebugLog.logDb = null;
        LogExporter.instance = null;
        DatabaseManager.instance = null;
        SyncManager.instance = null;
        SyncManager2.instance = null;
        AppSetup.instance = null;
        LimsManager.instance = null;
        ZeroConfManager.instance = null;
        OfflineTransfer.instance = null;
        SyncLog.instance = null;
        LogcatRecorder.instance = null;
        NotificationHelper.instance = null;
        TreeManager.instance = null;
        FeatureLayerManager.instance = null;
    }

    /**
     * Starts the host as BaseActivity does (AppInitializer: bridge, Config from "GPSAPP_CONFIG",
     * GPS provider and filters).
     */
    public static void start(Context context) throws Exception {
        reset();
        AppHost.setInstance(new AppInitializer(context));
    }

    /** The test application's database, new. */
    public static DatabaseManager database() {
        reset();
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The test application with what a device has and the host lacks: GPS and compass (which
     * BaseActivity.checkDeviceFeatures looks for), the app's two alert sounds playable, and a
     * default handler that OutdoorsApplication hands crashes on to (here it fails the test with
     * the crash).
     */
    public static Application device() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        ((OutdoorsApplication) app).defaultExceptionHandler = (thread, e) -> {
            throw new AssertionError("uncaught in " + thread.getName(), e);
        };
        for (String name : new String[] {PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
        for (int sound : new int[] {R.raw.warningsound, R.raw.errorsound}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        return app;
    }

    /**
     * The SOAP server stand-in on 127.0.0.1 with a copy of stubs/server-data in data, keeping what
     * it is sent in store; the app is pointed at it.
     */
    public static SoapServer soapServer(Context context, File data, File store) throws IOException {
        Path source = Paths.get("stubs/server-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = data.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        SoapServer server = new SoapServer(0, data, store);
        server.start();
        SettingsManager.setServerName(context, "http://127.0.0.1:" + server.getPort());
        SettingsManager.setServerPath(context, "/MobileService.asmx");
        return server;
    }

    /** A port on 127.0.0.1 where nothing listens. */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main thread, its clock moved on by step each round (zero: only what is due), until
     * the condition holds (at most a minute: the app gives a server 30 s to answer); the app's
     * logins, syncs and loads run on threads of their own.
     */
    public static void waitFor(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
