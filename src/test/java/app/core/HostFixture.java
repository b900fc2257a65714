package app.core;

import android.content.Context;

import app.android.AndroidBridge;
import app.config.Config;
import app.formula.Utils;
import app.logdb.DebugLog;
import app.logging2.LogExporter;
import app.storage.SqliteRecordStore;

/**
 * Starts the app host for a test the way AppInitializer does (bridge, then Config from
 * "GPSAPP_CONFIG"), after clearing what an earlier test left in the static fields. The host
 * answers as AppInitializer does; AppInitializer itself joins the build with the location area.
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

        AppHost.setBridge(new AndroidBridge(context));
        Config.init("GPSAPP_CONFIG");
        AppHost.setInstance(new AppHost(null, null) {
            @Override
            public String getAppName() {
                return Utils.getAndroidVersion();
            }

            @Override
            public boolean isDevMode() {
                return !Config.isDevBuild.getBoolean();
            }
        });
    }
}
