package app.core;

import android.content.Context;

import app.config.Config;
import app.logdb.DebugLog;
import app.logging2.LogExporter;
import app.setup.AppInitializer;
import app.storage.SqliteRecordStore;

/**
 * Starts the app host for a test as BaseActivity does (AppInitializer: bridge, Config from
 * "GPSAPP_CONFIG", GPS provider and filters), after clearing what an earlier test left in the
 * static fields.
 */
public final class HostFixture {

    private HostFixture() {
    }

    public static void start(Context context) throws Exception {
        AppHost.instance = null;
        AppHost.bridge = null;
        SqliteRecordStore.database = null;
        Config.instance = null;
        DebugLog.logDb = null;
        LogExporter.instance = null;

        AppHost.setInstance(new AppInitializer(context));
    }
}
