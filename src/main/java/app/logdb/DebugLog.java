/*
 * Debug output helpers: console printing gated on the server URL, and entries written to a lazily
 * created LogDatabase. Each entry gets its own open, insert and close cycle under a shared lock.
 */
package app.logdb;

import app.config.Config;
import app.core.AppHost;
import app.core.PlatformBridge;

public abstract class DebugLog {

    public static LogDatabase logDb;
    public static Object lock = new Object();

    public static synchronized void print(String x) {
        printIf(x, false);
    }

    public static synchronized void printIf(String x, boolean ignoreEnv) {
        // Printing happens only when the URL contains "vdev" or ignoreEnv is set; for a URL
        // without it, print() writes nothing.
        boolean isProd = Config.serverUrl.getString().indexOf("vdev") == -1;
        if (ignoreEnv || !isProd) {
            System.out.print(Thread.currentThread().getName() + " debugWrite :" + System.currentTimeMillis() + ": " + x + "\n");
        }
    }

    public static void printTrace(Throwable th) {
        th.printStackTrace();
    }

    public static void writeToDb(String entry) {
        synchronized (lock) {
            if (hasDb()) {
                logDb.open();
                logDb.log(entry);
                logDb.close();
            }
        }
    }

    public static boolean hasDb() {
        if (logDb == null) {
            PlatformBridge platformBridge = AppHost.getBridge();
            if (platformBridge != null) {
                logDb = new LogDatabase(platformBridge.getContext());
            }
        }

        // False while no platform bridge exists, so writeToDb drops entries until one appears.
        return logDb != null;
    }

}
