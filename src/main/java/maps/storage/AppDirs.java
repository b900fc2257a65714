package maps.storage;

import java.io.File;

/**
 * Root folder of the map tile store; the application sets it at start-up, before any screen runs.
 */
public class AppDirs {

    public static File rootDir;
}
