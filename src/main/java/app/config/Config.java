/*
 * Keeps the application's configuration as string key/value pairs in one shared Config instance,
 * filled first from the /config.properties resource and then from a record store where each record
 * holds one key=value line, so a record store entry replaces a resource entry with the same key.
 * Static initializers in Config and its two nested classes construct the typed preference objects
 * with their defaults when each class is first initialized, independently of init. init must run
 * before getValue can return anything. store and set write a value to memory and to that key's own
 * record, reusing the record id remembered for the key, and remove deletes both; store can also
 * pass the new value to the listener registered for that key.
 */
package app.config;

import app.core.AppHost;
import app.logdb.DebugLog;
import app.store.RecordCursor;
import app.store.RecordStore;

import com.welvavex.mobile.config.ConfigurationException;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the configuration information for the
 * application, such as server location, product and carrier
 * specific settings. Values come from config.properties and
 * from a record store.
 */
public class Config {
    /**
     * Groups the GPS filter preferences; its static block runs on first use of this nested class,
     * not when Config itself is initialized, so these objects exist only after code touches
     * GpsFilters.
     */
    public final static class GpsFilters {

        public static final BoolPref coffeeFilter;
        public static final BoolPref elevationSpikeFilter;
        public static final BoolPref headingLookbackFilter;
        public static final BoolPref kalmanFilter;
        public static final BoolPref limitedHeadingFilter;
        public static final BoolPref onlyFilterCalculatedSpeed;
        public static final DoublePref percentageAccuracyInMiles;
        public static final BoolPref removeInaccurateGpsDataFilter;
        public static final BoolPref repeatedPointFilter;
        public static final BoolPref speedFilter;
        public static final BoolPref speedLookbackFilter;
        public static final BoolPref speedSpikeFilter;
        public static final BoolPref outOfBoundGpsDataFilter;

        static {
            // Several preferences are constructed without keeping the reference, so anything such
            // a call contributes has to happen inside the constructor; no field here gives access
            // to them.
            new BoolPref("calculatedSpeedFilter", false, false);
            coffeeFilter = new BoolPref("coffeeFilter", false, false);
            elevationSpikeFilter = new BoolPref("elevationSpikeFilter", false, false);
            headingLookbackFilter = new BoolPref("headingLookbackFilter", false, false);
            kalmanFilter = new BoolPref("kalmanFilter", false, false);
            limitedHeadingFilter = new BoolPref("limitedHeadingFilter", false, false);
            onlyFilterCalculatedSpeed = new BoolPref("onlyFilterCalculatedSpeed", false, false);
            percentageAccuracyInMiles = new DoublePref("percentageAccuracyInMiles", 0.25);
            removeInaccurateGpsDataFilter = new BoolPref("removeInaccurateGpsDataFilter", false, false);
            repeatedPointFilter = new BoolPref("repeatedPointFilter", false, false);
            speedFilter = new BoolPref("speedFilter", false, false);
            speedLookbackFilter = new BoolPref("speedLookbackFilter", false, false);
            speedSpikeFilter = new BoolPref("speedSpikeFilter", false, false);
            new BoolPref("spuriousPointFilter", false, false);
            new BoolPref("zeroElevationFilter", false, false);
            new BoolPref("zeroLatitudeAndLongitudeFilter", false, false);
            outOfBoundGpsDataFilter = new BoolPref("outOfBoundGpsDataFilter", false, false);
            new BoolPref("elevSpikeFilter", false, false);
        }
    }

    /**
     * Groups device-specific preferences; only invertAltitude is kept in a field, and the rest are
     * constructed for their constructor's effect alone, like the unassigned entries in GpsFilters.
     */
    public final static class DeviceQuirks {

        public static final BoolPref invertAltitude;

        static {
            new BoolPref("lowPerformance", false, false);
            new BoolPref("brokenCameraSetDisplaySize", false, false);
            new BoolPref("brokenCanvas", false, false);
            new BoolPref("brokenMidletPermissions", false, false);
            new BoolPref("brokenHorizontalTraversal", false, false);
            new BoolPref("brokenHttpUserAgentHeader", false, false);
            new BoolPref("viewFinderBreaksAntiAlias", false, false);
            invertAltitude = new BoolPref("invertAltitude", false, true);
            new BoolPref("lowMemory", false, false);
            new LongPref("mapBackgroundCacheSize", (long) 2);
            new DoublePref("mapDimensionIncreaseFactor", 1.33);
            new BoolPref("negateAlt", false, true);
            new BoolPref("recordStoreSizeDoesNotDecrease", false, false);
            new BoolPref("removeCalendar", false, false);
            new BoolPref("showInvertAltitudeOption", false, false);
            new BoolPref("soundDisabled", false, false);
            new BoolPref("suppressRoundedRectangles", false, false);
            new BoolPref("suppressVibrate", false, false);
            new StringPref("viewFinderLocation", "");
            new BoolPref("supportTouchEventBugExists", false, false);
            new BoolPref("hasBrokenReadDataChunk", false, false);
            new StringPref("imageContentType", "", false);
            new BoolPref("paintsSlowly", false, false);
        }
    }

    /**
     * Static, so it is shared by every Config; the constructor overwrites it, and loadRecordStore,
     * store and remove all open the store under whatever name was set last.
     */
    public static String recordStoreName;

    /**
     * Holds at most one listener per key, because Hashtable.put replaces an earlier entry for the
     * same key.
     */
    public static Hashtable<String, ErrorListener> listeners = new Hashtable<String, ErrorListener>();

    /**
     * Only these preferences are reachable through Config fields; the many unassigned
     * constructions below are not.
     */
    public final static StringPref buildTime;
    public final static StringPref buildLabel;
    public final static BoolPref isDevBuild;
    public final static BoolPref supportsGPS;
    public final static StringPref serverUrl;
    public final static LongPref locationFormat;
    public final static StringPref datum;
    public final static StringPref applicationName;
    public final static StringPref username;
    public final static LongPref userId;
    public final static StringPref userEmail;
    public final static LongPref magneticDeclination;
    public final static BoolPref useCompassHeading;
    public final static BoolPref showGpsSettingsMessage;
    public final static StringPref appVersion;

    static {
        // Runs once, the first time Config is initialized, before init or any other static member
        // is used, so these objects exist even when init has never been called.
        new StringPref("manufacturer", "");
        new StringPref("model", "");
        new StringPref("carrier", "");

        buildTime = new StringPref("buildTime", "", false);
        buildLabel = new StringPref("buildLabel", "", false);

        new BoolPref("isLocateDealerSupported", true, false);
        isDevBuild = new BoolPref("isDevBuild", false, false);

        supportsGPS = new BoolPref("supportsGPS", true, false);
        new BoolPref("httpNetworking", false, false);
        new BoolPref("gpsWatchdog", false, false);
        new BoolPref("autonomousGps", false);
        new BoolPref("disableGpsFilters", false);
        new StringPref("gpsType", "");
        new BoolPref("GpsModeSelectionSupported", false, false);

        serverUrl = new StringPref("serverUrl", "server.example");
        new StringPref("serverPort", "14032");
        new StringPref("pdeServer", "203.0.113.4");
        new LongPref("pdePort", 8888);
        new BoolPref("PdeProduction", false, false);

        new StringPref("unitSystem", "english");
        locationFormat = new LongPref("locationFormat", 0);
        datum = new StringPref("datum", "WGS84");

        applicationName = new StringPref("applicationName", "", false);
        new StringPref("applicationVersion", "0.1");
        new StringPref("lastVersion", "");
        new BoolPref("gpsAppFirstTime", true, true);
        new BoolPref("agreedToPrivacy", false, true);

        new StringPref("phoneNumber", "");
        new StringPref("phoneId", "");

        new BoolPref("configurationTest", false, false);
        new BoolPref("subscribed", false, true);
        new StringPref("subcriptionCode", "");
        new StringPref("unlockCode", "");
        new BoolPref("simulateLicKey", false, true);
        new BoolPref("trialPeriod", false, true);
        new BoolPref("lisence", false, true);
        new StringPref("pushMessageToken", "");
        new BoolPref("skipAuhorizationCheck", false);

        new BoolPref("autoShare", false, true);
        new BoolPref("autoUpload", true, true);

        new BoolPref("sound", true, true);

        new LongPref("keyCodeExtAction", -1, false);
        new LongPref("keyCodeExtMediaCapture", -1, false);
        new LongPref("keyCodeExtUp", -1, false);
        new LongPref("keyCodeExtDown", -1, false);
        new LongPref("keyCodeUp", -100, true);
        new LongPref("keyCodeDown", -1, true);
        new LongPref("keyCodeLeft", -1, true);
        new LongPref("keyCodeRight", -1, true);
        new LongPref("keyCodeSelect", -1, true);
        new LongPref("keyCodeSoftLeft", -1, true);
        new LongPref("keyCodeSoftRight", -1, true);
        new LongPref("keyCodeBack", -1, true);
        new LongPref("keyCodeBackspace", -1, true);
        new BoolPref("keypadBuiltIn", true);
        new BoolPref("hasQwerty", false);
        new BoolPref("QwertyNumeric", false, false);
        new LongPref("keyCodeSecondaryStar", -1, false);
        new LongPref("keyCodeSecondaryPound", -1, false);
        new LongPref("keyCodeSecondary0", -1, false);
        new LongPref("keyCodeSecondary1", -1, false);
        new LongPref("keyCodeSecondary2", -1, false);
        new LongPref("keyCodeSecondary3", -1, false);
        new LongPref("keyCodeSecondary4", -1, false);
        new LongPref("keyCodeSecondary5", -1, false);
        new LongPref("keyCodeSecondary6", -1, false);
        new LongPref("keyCodeSecondary7", -1, false);
        new LongPref("keyCodeSecondary8", -1, false);
        new LongPref("keyCodeSecondary9", -1, false);
        new DoublePref("touchActivationThreshold", 10, false);
        new BoolPref("networkIoIcon", false, false);
        new BoolPref("networkIoIconInLeft", false, false);
        new LongPref("buildDate", 0);

        username = new StringPref("Username", "");
        new StringPref("Password", "");
        userId = new LongPref("UserId", -1);
        userEmail = new StringPref("userEmail", "");
        new LongPref("userState", 0);
        new BoolPref("usernewsLetter", true);
        new StringPref("Weight", "0.0");
        new BoolPref("showWeightMessage", false, false);

        new LongPref("landscapeSoftKeyAnchor", 32, false);
        new BoolPref("landscapeFlipSoftKeys", false, false);
        new BoolPref("flipSoftKeys", false, false);
        new LongPref("landscapeLeftSoftkeyOffset", -1, false);
        new LongPref("landscapeRightSoftkeyOffset", -1, false);
        new LongPref("portraitLeftSoftkeyOffset", -1, false);
        new LongPref("portraitRightSoftkeyOffset", -1, false);
        new BoolPref("centerSoftKey", false, false);
        new StringPref("marginsAndPaddingSize", "S");

        new LongPref("initialGpsFixesSkipped", 0, false);
        new LongPref("pid", 0, false);
        new LongPref("lpsPosDetClassId", 0, false);

        new StringPref("locationPrivacyEula", "");
        new StringPref("locationPrivacyEulaAccepted", "");
        new StringPref("locationPrivacySettings", "");
        new StringPref("locationPrivacySettingsModified", "");

        new BoolPref("Broken Alpha", false, false);

        new StringPref("fontHeightSmall", "");
        new StringPref("fontHeightMedium", "");
        new StringPref("fontHeightLarge", "");
        new StringPref("fontHeightHuge", "");

        new BoolPref("touchPhone", false, false);
        new StringPref("touchScreen", "");
        new StringPref("RequiredModeToEnableVirtualKeypad", "");
        new BoolPref("autoSelect", false, false);

        new StringPref("defaultAudioEncoding", "none");
        new StringPref("defaultAudioContentTypeToPlay", "");

        new BoolPref("touchClickPhone", false, false);
        new BoolPref("android", false, false);
        new BoolPref("androidCompass", true, true);

        magneticDeclination = new LongPref("magneticDeclination", 0, true);
        useCompassHeading = new BoolPref("useCompassHeading", true, true);
        new BoolPref("blackberry", false, false);

        new BoolPref("suppressFullScreenMode", false, false);
        new BoolPref("suppressTouchInCameraScreen", false, false);

        new StringPref("locale", "en-us");
        new StringPref("selectKey", "Select");
        new BoolPref("multilanguage", false, true);

        new BoolPref("standAloneGPS", false, false);
        new BoolPref("supportsExtDisplay", false, false);
        new BoolPref("supportSamsungExtDisplay", false, false);
        new BoolPref("flipCloseExitsApp", false, false);
        new BoolPref("isUserLoggedIn", false, true);
        new StringPref("drmKey", "");
        new BoolPref("disableAudioClips", false, false);
        new LongPref("maxAudioRecordingTime", 120000, false);
        new BoolPref("disablePhotos", false, false);
        new StringPref("Platform", "");
        new StringPref("samsungNativeTextEditor", "");
        showGpsSettingsMessage = new BoolPref("showGPSSettingsMessage", true, true);

        new DoublePref("updateDistance", 3);
        new DoublePref("updateInterval", 3);

        /* Rich Text */
        new LongPref("richTextWidgetMaxHeight", 2000, false);

        new BoolPref("supportsVideo", false, false);
        new LongPref("cameraSize", -1, true);
        new LongPref("cameraQuality", -1, true);
        new StringPref("SupportedCameraResolutions", "");
        new StringPref("SupportedSnapshotEncoding", "");
        new StringPref("ViewfinderParamsString", "");
        new StringPref("SupportedCameraQualities", "");
        new StringPref("SupportedCameraZoomLevels", "");
        new StringPref("AdjustViewerDisplaySize", "");
        new LongPref("SnapshotRotation", 0, false);
        new BoolPref("UsesViewFinderDefaultSize", false, false);
        new BoolPref("CameraInLandscapeModeOnly", false, false);
        new BoolPref("CameraInPortraitModeOnly", false, false);
        new LongPref("ColorNotifierBackgroundExternal", 0x00FF8C31, false);
        new LongPref("ColorNotifierBorderExternal", 0x00000000, false);
        new BoolPref("supportsInternational", false, false);
        new BoolPref("availableForPublicRelease", true, false);
        new BoolPref("showNativeTitleBar", false);

        //Android specific setting
        new BoolPref("showAppTitleBar", true);
        new BoolPref("nativeAndroidMenus", true);

        new LongPref("applicationType", 2, false);

        appVersion = new StringPref("appVersion", "", false);

        new StringPref("sessionKey", "", true);
        new LongPref("sessionKeyTimeStamp", -1, true);
        new BoolPref("isAuthorizedForBingMaps", false);

        new LongPref("arrivalRadius", 33);
        new LongPref("searchRadius", 16100);
        new LongPref("searchResultNum", 0);
        new BoolPref("enableRestDetection", true, true);

        // Media Capture defaults.
        new LongPref("androidCameraQuality", 1);

        new StringPref("androidVideoCameraQuality", "Normal");
        new BoolPref("uploadToYoutube", false);

        new StringPref("selectedYouTubeAccnt", "", true);
        new StringPref("youtubeUserName", "", true);
        new BoolPref("youtubeCredsTest", false);

        new BoolPref("activityAutoStart", false, true);
        new BoolPref("photoFitToScreen", false);
        new BoolPref("appWasUpgraded", false);
        new BoolPref("deleteMediaOnTripDelete", true, true);

        new BoolPref("memoryInfoEnabled", false);
        new StringPref("sdCardRoot", "", false);

        new LongPref("tripViewHelpCounter", (long) 0, true);
        new LongPref("tripViewRecordingHelpCounter", (long) 0, true);
        new LongPref("currentlyRecordingTripId", -1, true);
        new BoolPref("currentlyRecordingTripPaused", false, true);
        new BoolPref("supportsRecordingTracks", true, true);
        new StringPref("bpResourcePath", "/WebServices/Api/Resource/Files/TrailsApp/");
        new BoolPref("landscapeSupport", false);

        // Integer.MIN_VALUE is an int and is widened to long here, so the default is -2147483648,
        // not Long.MIN_VALUE.
        new LongPref("mostRecentMessageDate", Integer.MIN_VALUE, true);
        new LongPref("lastSyncedDateTime", Integer.MIN_VALUE, true);
        new LongPref("lastPurchaseSyncDate", 0l, true);
        new LongPref("lastFeaturedTripPacksDateTime", 0l, true);
        new LongPref("lastPlacesXmlDateTime", 0L, true);
        new LongPref("lastUsedActivityId", 8);

        //Twitter Stuff
        new BoolPref("twitterSetup", false, true);
        new StringPref("twitterUsername", "", true);

        //Facebook Stuff
        new BoolPref("facebookSetup", false, true);
        new StringPref("facebookUserId", "", true);
        new StringPref("facebookUsername", "", true);

        //Activation Stuff
        new StringPref("activationMessage", "");
        new StringPref("activationUrlLabel", "");
        new StringPref("activationUrl", "");
        new StringPref("activationDRM", "");
        new StringPref("activationVersion", "");
    }

    /**
     * Stays null until init succeeds in constructing it; getValue and remove depend on it being
     * set.
     */
    public static Config instance = null;

    /**
     * Maps each key to its current string value, with values from the resource and the record
     * store in one table and later puts replacing earlier ones.
     */
    public Hashtable<String, String> values = new Hashtable<String, String>();
    /**
     * Maps each key to the record id that stores it, so store can overwrite that record rather
     * than add a second one; keys read only from the resource have no entry here.
     */
    public Hashtable<String, Integer> recordIds = new Hashtable<String, Integer>();

    /**
     * Creating any Config, not only the shared instance, changes the store name used by every
     * Config.
     */
    public Config(String recordStoreName) {
        Config.recordStoreName = recordStoreName;
    }

    /**
     * Returns null until init has run.
     */
    public static Config getInstance() {
        return instance;
    }


    /**
     * Returns the value for a key from the configuration
     * variables stored in Config.  If no value is found, null is
     * returned.
     *
     * @param key the key of the property to return
     * @return the value specified in config.properties or null
     */
    public static String getValue(String key) {
        // Returns null in two cases: when init has not yet created the instance, and when the key
        // was never loaded or stored or has since been removed.
        String val = null;
        if (instance != null && instance.values.containsKey(key)) {
            val = instance.values.get(key);
        }
        return val;
    }

    /**
     * Acts only on the first call; once instance is non-null, later calls return at once whatever
     * name they pass.
     */
    public static void init(String rcName) throws ConfigurationException, RecordStoreFullException {
        if (instance == null) {
            try {
                // instance is assigned before any loading, so even when loadRecordStore throws,
                // instance stays set and a later init call does nothing.
                instance = new Config(rcName);
                try {
                    // A missing or unreadable resource makes readLines throw IOException, which is
                    // swallowed here so configuration can still come from the record store alone.
                    instance.loadFile();
                } catch (IOException e) {
                    // Continue with the record store values if config.properties can't be read.
                }
                // Must follow loadFile: both put into the same values table, so a key present in
                // both sources ends up with the record store's value.
                instance.loadRecordStore();
            } catch (RecordStoreFullException rsfe) {
                // RecordStoreFullException is rethrown as its own type so callers can tell a full
                // store apart from the ConfigurationException that wraps every other failure.
                throw new RecordStoreFullException(rsfe);
            } catch (Exception e) {
                DebugLog.print("Configuration init failed: " + e);
                throw new ConfigurationException(e.getMessage());
            }
        }
    }

    /**
     * Registers the listener that store calls for this key when its notify argument is true; a
     * second call for the same key replaces the first listener.
     */
    public static void addListener(String key, ErrorListener listener) {
        listeners.put(key, listener);
    }

    /**
     * Produces the text that parseLine splits back apart: for key "a" and value "b=c" it gives
     * "a=b=c", which parseLine turns back into "a" and "b=c" because it splits at the first '='.
     */
    public final String toPropertyLine(String key, String val) {
        return key + "=" + val;
    }

    /**
     * Reads the resource one byte at a time and casts each byte to a char, so every byte becomes
     * one character and a multi-byte character is split into several.
     */
    public final Vector<String> readLines(String file) throws IOException {
        Vector<String> vec = new Vector<String>();
        InputStream is = AppHost.getBridge().openResource(file);
        if (is == null) {
            throw new IOException("The config file specified does not exist, or is inaccesible!");
        }
        try {
            int c;
            StringBuffer line = new StringBuffer();
            do {
                c = is.read();
                // Drops carriage returns, line feeds and backslashes from the line: the raw text
                // "x\y" is kept as "xy", and "a=b" followed by CR LF is kept as "a=b".
                if (c != '\r' && c != '\n' && c != '\\' && c != -1) {
                    line.append((char) c);
                }
                // End of stream also closes the line, so a final line without a newline is kept,
                // and a file ending in a newline adds one trailing empty string.
                if (c == '\n' || c == -1) {
                    String ln = line.toString().trim();
                    // Only lines starting with '#' after trimming are skipped; empty lines are
                    // still added, and parseLine later rejects them because they contain no '='.
                    if (!ln.startsWith("#")) {
                        vec.addElement(ln);
                    }
                    line = new StringBuffer();
                }
            } while (c != -1);
        } finally {
            is.close();
        }
        return vec;
    }

    /**
     * Returns -1 when the key has no known record, which store reads as "add a new record" and
     * remove reads as "nothing to delete".
     */
    public final int getRecordId(String name) {
        if (recordIds.containsKey(name)) {
            return recordIds.get(name).intValue();
        }
        return -1;
    }

    /**
     * Loads configuration information from the config.properties
     * resource.
     */
    public final void loadFile() throws IOException {
        // Resource lines have no record ids, so only values is filled here and a later store of
        // the same key adds a new record.
        Vector<String> lines = readLines("/config.properties");
        // readLines either returns a vector or throws, so in practice count is simply the number
        // of lines read.
        int count = (lines != null) ? lines.size() : 0;
        String[] pair;
        for (int i = 0; i < count; i++) {
            pair = parseLine(lines.elementAt(i));
            if (pair != null) {
                values.put(pair[0], pair[1]);
            }
        }
    }

    /**
     * Loads the configuration information from the
     * configuration record store.
     */
    public final void loadRecordStore() throws RecordStoreFullException {
        // Reads every record and puts its key into both values and recordIds; a key seen in more
        // than one record keeps the value and id of whichever record the cursor returns last.
        int id;
        String[] pair;

        RecordStore rs = null;
        RecordCursor cursor = null;

        try {
            rs = AppHost.getBridge().openRecordStore(recordStoreName, true);
            cursor = rs.enumerateRecords(false);
            while (cursor.hasNext()) {
                id = cursor.nextRecordId();
                // Converts the record bytes with the platform's default charset, matching the
                // getBytes call in store that wrote them.
                pair = parseLine(new String(rs.getRecord(id)));
                if (pair != null) {
                    values.put(pair[0], pair[1]);
                    recordIds.put(pair[0], new Integer(id));
                }
            }
        } catch (RecordStoreFullException rsfe) {
            // A full store is reported to init; every other failure is ignored, leaving whatever
            // records were read before it in place.
            throw new RecordStoreFullException(rsfe);
        } catch (Exception e) {
            // Ignore.
        } finally {
            if (cursor != null) {
                // The finally block always closes the store, even after a failure partway through
                // the records.
                cursor.rewind();
            }
            if (rs != null) {
                try {
                    rs.closeStore();
                } catch (RecordStoreException re) {
                    //ignore
                }
            }
        }
        System.out.println("loaded property file values");
    }

    /**
     * Splits a line at its first '=' and trims both sides, so "  key = x=y " gives "key" and
     * "x=y"; spaces around a stored value are therefore lost when it is read back.
     */
    public final String[] parseLine(String line) {
        String[] ret = new String[2];
        int firstEq = line.indexOf("=");
        // Returns null when there is no '=' (indexOf gives -1, as for an empty line) or the line
        // starts with '='; a line like " =v" passes this test and yields an empty key.
        if (firstEq <= 0) {
            return null;
        } else {
            String key = line.substring(0, firstEq);
            String val = line.substring(firstEq + 1);
            ret[0] = key.trim();
            ret[1] = val.trim();
        }
        return ret;
    }

    /**
     * Sets the value of the property specified by name.  If
     * the value is null and the property already exists, then
     * remove the property and the entry in the record store.
     *
     * @param property the property name to set
     * @param value    the value to set the property to
     */
    public void set(String property, String value) {
        // Same as store without notifying the key's listener.
        store(property, value, false);
    }

    /**
     * Sets the value of the property specified by name.  If
     * the value is null and the property already exists, then
     * remove the property and the entry in the record store.
     *
     * @param property the property name to set
     * @param value    the value to set the property to
     * @param notify   true to pass the new value to the listener registered for the property
     */
    public void store(String property, String value, boolean notify) {
        // A null value means delete; when the key is not in values, nothing happens at all, even
        // if a record id is known for it.
        if (value == null) {
            if (values.containsKey(property)) {
                remove(property);
            }
        } else {
            // The value is put into memory before any store access, so getValue returns it even
            // when writing the record fails below.
            values.put(property, value);
            RecordStore rs = null;
            try {
                rs = AppHost.getBridge().openRecordStore(recordStoreName, true);
                // The record holds the whole key=value line in the default charset so
                // loadRecordStore can parse it back; a key containing '=' would be split wrongly
                // on reload.
                byte[] b = toPropertyLine(property, value).getBytes();
                int id;
                // Locking recordIds makes the lookup and the add one step, so two threads storing
                // the same new key cannot both add a record for it.
                synchronized (recordIds) {
                    id = getRecordId(property);
                    if (id == -1) {
                        id = rs.addRecord(b, 0, b.length);
                        recordIds.put(property, new Integer(id));
                    } else {
                        rs.setRecord(id, b, 0, b.length);
                    }
                }
            } catch (RecordStoreFullException rse) {
                // A full store is only traced and the other store errors are ignored; in both
                // cases the new value stays in memory but is not persisted.
                DebugLog.printTrace(rse);
            } catch (RecordStoreNotFoundException e) {
                // Ignore.
            } catch (RecordStoreException e) {
                // Ignore.
            } finally {
                if (rs != null) {
                    try {
                        rs.closeStore();
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
            }

            // The listener runs after the store is closed and whether or not the write succeeded,
            // and only when notify is true and a listener exists for this exact key.
            if (notify && listeners.containsKey(property)) {
                ErrorListener l = listeners.get(property);
                l.valueChanged(value);
            }
        }
    }

    /**
     * Remove a property from the configuration record store.
     *
     * @param property the name of the property to remove from the record store
     */
    public void remove(String property) {
        // Works through the shared instance's tables rather than this object's, so the singleton
        // from init must exist before calling it.
        RecordStore rs = null;
        // Uses the same lock as store, so a removal cannot interleave with a store that is looking
        // up or adding the same key's record id.
        synchronized (instance.recordIds) {
            int id = instance.getRecordId(property);
            if (id != -1) {
                try {
                    rs = AppHost.getBridge().openRecordStore(recordStoreName, true);
                    // Delete failures are ignored, yet the id mapping is still dropped below, so a
                    // record that failed to delete would be read again by the next
                    // loadRecordStore.
                    rs.deleteRecord(id);
                } catch (RecordStoreNotFoundException re) {
                    // Ignore.
                } catch (RecordStoreException re) {
                    // Ignore.
                } finally {
                    if (rs != null) {
                        try {
                            rs.closeStore();
                        } catch (Exception e) {
                            // Ignore.
                        }
                    }
                }
            }
            // Dropped even when no record existed, so a later store always starts from a clean
            // state for this key and adds a fresh record.
            instance.recordIds.remove(property);
        }
        // Done outside the lock, so getValue may briefly return the old value after its record is
        // gone.
        instance.values.remove(property);
    }
}
