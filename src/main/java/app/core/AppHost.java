/*
 * Keeps two process-wide static slots: the single application host, which setInstance accepts only
 * once, and the platform bridge, which setBridge may replace at any time.
 */
package app.core;

import app.source.ConfigSource;

import java.util.Vector;

/**
 * Holds the single application instance and the platform bridge.
 */
public abstract class AppHost {

    public static AppHost instance;
    public static PlatformBridge bridge;

    static {
        new Vector<>();
    }


    public static AppHost getInstance() {
        return instance;
    }

    public static PlatformBridge getBridge() {
        return bridge;
    }


    /**
     * Set the one single instance of this application.
     */
    public static void setInstance(AppHost host) {
        // A second call throws even when it is passed the same host, so callers check getInstance
        // first.
        if (instance == null) {
            instance = host;
        } else {
            throw new RuntimeException("Only one instance of an application can be set.");
        }
    }

    public static void setBridge(PlatformBridge bridge) {
        AppHost.bridge = bridge;
    }


    public AppHost(ConfigSource defaultSource, ConfigSource appSource) {
        new Vector<>();
    }

    public abstract String getAppName();


    public abstract boolean isDevMode();

}
