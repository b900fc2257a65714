/*
 * Manages the app's ArcGIS feature layers, which come either from online feature services or from
 * a local offline geodatabase, and also handles runtime licensing, credential challenges and
 * feature edits. One shared instance, built from AppSettings, reads the service URLs from a
 * pipe-separated setting and the per-layer configs from the database. loadServiceLayers or
 * loadGeodatabaseLayers then fill featureLayers and mhmRegisteredLayers asynchronously, and the
 * lookup, create, add, update, search and delete methods work on those layers. Offline work runs
 * requestGeodatabase, then the generation job, then attachGeodatabase, then syncGeodatabase, which
 * needs the geodatabase field set by attachGeodatabase. Most operations finish in runtime done
 * listeners and report through one of the nested callback interfaces.
 */
package app.dataset;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.entity.AppSettings;
import app.entity.Property;
import app.formula.Utils;
import app.store2.DatabaseManager;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.LicenseInfo;
import com.esri.arcgisruntime.LicenseType;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureEditResult;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.UserCredential;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseJob;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask;
import com.esri.arcgisruntime.tasks.geodatabase.SyncGeodatabaseJob;
import com.esri.arcgisruntime.tasks.geodatabase.SyncGeodatabaseParameters;
import com.esri.arcgisruntime.tasks.geodatabase.SyncLayerOption;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the layer state for the settings it was created with; constructing it already starts
 * licensing and portal loading as a side effect.
 */
public class FeatureLayerManager {
    public static final String TAG = "q";
    /**
     * Shared instance returned by getInstance; destroy sets it back to null so the next
     * getInstance call builds a fresh manager with new settings.
     */
    public static FeatureLayerManager instance;
    /**
     * Number of service layers from the current loadServiceLayers call whose load has not yet
     * finished. When the last done listener brings it to zero, the combined onLayersLoaded
     * callback fires.
     */
    public AtomicInteger muActiveMapLayers = new AtomicInteger();
    public Context context;
    /**
     * Filled by getServiceUrls on its first call and reused after that, so later changes to the
     * layers setting are not picked up by this instance.
     */
    public ArrayList<String> serviceUrls;
    public AppSettings settings;
    /**
     * Per-layer configs, paired by index with the service URLs or geodatabase tables: config i
     * belongs to URL or table i.
     */
    public ArrayList<Property> layerConfigs = new ArrayList<>();
    public HashMap<String, FeatureLayer> mhmRegisteredLayers = new HashMap<>(); //HashMap of feature layers keyed by layer config title
    /**
     * Only layers that loaded successfully are added here, in the order their loads complete;
     * getFeatureLayers hands out copies.
     */
    public ArrayList<FeatureLayer> featureLayers = new ArrayList<>();
    /**
     * Set by attachGeodatabase even if its load later fails; syncGeodatabase returns without doing
     * anything while this is null.
     */
    public Geodatabase geodatabase;

    /**
     * Loads the layer configs stored under the settings title, then starts licensing and portal
     * loading; the context is kept for string resources and SettingsManager lookups.
     */
    public FeatureLayerManager(Context context, AppSettings inSettings) {
        this.context = context;
        settings = inSettings;
        layerConfigs = new ArrayList<>(DatabaseManager.getInstance(context).getSections(settings.getTitle()));
        initPortal();
        Log.i(TAG, "Initialized");
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance even
     * if they pass different settings.
     */
    public static synchronized FeatureLayerManager getInstance(Context context, AppSettings settings) {
        if( instance == null){
            instance = new FeatureLayerManager( context, settings );
        }
        return instance;
    }

    /**
     * Only drops the shared reference; layers, listeners and the geodatabase held by this object
     * are left as they are.
     */
    public void destroy() {
        instance = null;
        Log.i(TAG, "Destroyed");
    }

    /**
     * Registers the challenge handler before anything loads. If no named-user license is active,
     * the app license string is applied first. With no portal URL configured it stops there;
     * otherwise it loads the portal, using the stored login only when both username and password
     * exist, and hands the result to applyLicense whether the load succeeded or failed.
     */
    public final void initPortal(){
        setAuthHandler();

        // A named-user license already in effect is left alone; any other license type is replaced
        // by the app license string.
        if(ArcGISRuntimeEnvironment.getLicense().getLicenseType() != LicenseType.NAMED_USER){
             ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_RUNTIME_LITE_LICENSE_KEY");
        }

        String esriAuthenticationPortalUrl = settings.getEsriAuthenticationPortalUrl();
        if(esriAuthenticationPortalUrl.equals("")){
            return; //do not bother fetching the portal info from ESRI servers
        }

        Portal portal = new Portal(esriAuthenticationPortalUrl);

        String esriUsername = SettingsManager.getEsriUsername(context);
        String esriPassword = SettingsManager.getEsriPassword(context);
        if(esriUsername != null && esriPassword != null){
            portal.setCredential(new UserCredential(esriUsername, esriPassword));
        }

        portal.loadAsync();
        portal.addDoneLoadingListener(() -> applyLicense(portal, "YOUR_ARCGIS_RUNTIME_LITE_LICENSE_KEY"));
    }

    /**
     * Picks the license source from the portal load outcome. If the portal loaded, the app id is
     * applied now and the fetched license replaces it later. If the load failed and the
     * connectivity check returns a non-empty string, the license JSON cached by storeLicense is
     * used, or the app id when nothing is cached. Every other case, such as a failed load while
     * the check returns empty, falls back to the app id.
     */
    private void applyLicense(Portal portal, String appId){
        if(portal.getLoadStatus() == LoadStatus.LOADED){
            // The fetched license is persisted and applied by storeLicense once the fetch
            // completes.
            ListenableFuture<LicenseInfo> licenseInfoFuture = portal.fetchLicenseInfoAsync();
            licenseInfoFuture.addDoneListener(() -> storeLicense(licenseInfoFuture));
            // the app id license applies until the fetched license info arrives
            try {
                ArcGISRuntimeEnvironment.setLicense(appId);
            } catch (ArcGISRuntimeException ex) {
                Log.e(TAG, "Error getting esri license: " + ex.getMessage());
            }
        }else if(portal.getLoadStatus() == LoadStatus.FAILED_TO_LOAD && !Utils.checkConnectivity(context).equals("")) {
            // This JSON is only present if storeLicense succeeded on some earlier run.
            String esriLicenseJson = SettingsManager.getEsriLicenseJson(context);
            if(esriLicenseJson.equals("")) {
                try {
                    ArcGISRuntimeEnvironment.setLicense(appId);
                } catch (ArcGISRuntimeException ex) {
                    Log.e(TAG, "Error getting esri license: " + ex.getMessage());
                }
                return;
            }

            try {
                // If the cached JSON cannot be parsed or applied, the error is logged and the
                // license in effect is left unchanged.
                LicenseInfo licenseInfo = LicenseInfo.fromJson(esriLicenseJson);
                ArcGISRuntimeEnvironment.setLicense(licenseInfo);
            } catch (ArcGISRuntimeException ex) {
                Log.e(TAG, "Error getting esri license: " + ex.getMessage());
            }
        }else{
            try {
                ArcGISRuntimeEnvironment.setLicense(appId);
            } catch (ArcGISRuntimeException ex) {
                Log.e(TAG, "Error getting esri license: " + ex.getMessage());
            }
        }
    }

    /**
     * Runs from the fetch's done listener, so get() returns at once. It saves the license JSON so
     * applyLicense can reuse it when the portal later fails to load, then applies the license. If
     * the fetch failed, nothing is stored.
     */
    private void storeLicense(ListenableFuture<LicenseInfo> licenseInfoFuture) {
        try {
            LicenseInfo licenseInfo = licenseInfoFuture.get();
            SettingsManager.setEsriLicenseJson(licenseInfo.toJson(), context);
            ArcGISRuntimeEnvironment.setLicense(licenseInfo);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error getting esri license: " + e.getMessage());
        } catch (ExecutionException e) {
            Log.e(TAG, "Error getting esri license: " + e.getMessage());
        } catch (ArcGISRuntimeException ex) {
            Log.e(TAG, "Error getting esri license: " + ex.getMessage());
        }
    }

    /**
     * Answers only user-credential challenges raised by a ServiceFeatureTable, and only when both
     * feature credentials are stored. All other challenges, including ones from the portal, and
     * any missing credential are cancelled.
     */
    public final void setAuthHandler(){ // App can now handle authentication
        AuthenticationManager.setAuthenticationChallengeHandler(new AuthenticationChallengeHandler() {
            @Override
            public AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge authenticationChallenge) {
                if (authenticationChallenge.getType() == AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE
                        && authenticationChallenge.getRemoteResource() instanceof ServiceFeatureTable) {
                    String esriUsername = SettingsManager.getEsriFeatureUsername(context);
                    String esriPassword = SettingsManager.getEsriFeaturePassword(context);
                    if (esriUsername != null && esriPassword != null) {
                        UserCredential cred = new UserCredential(esriUsername, esriPassword);
                        return new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, cred);
                    }
                }
                return new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null);
            }
        });
    }

    /**
     * onGenerateStarted is called once the job exists so the caller can track it. onGenerated gets
     * the geodatabase with an empty message on success, or null with a message on failure.
     */
    public static interface GenerateCallback{
        void onGenerated(Geodatabase db, String errorMessage);
        void onGenerateStarted(Job job);
    }

    /**
     * onLayerCreated fires for each layer before its load starts, and onLayerLoaded fires when
     * that load finishes. Only loadServiceLayers calls onLayersLoaded; loadGeodatabaseLayers never
     * does.
     */
    public static interface LayerCallback {
        void onLayerCreated(FeatureLayer layer);
        void onLayerLoaded(FeatureLayer layer, boolean success);
        void onLayersLoaded(ArrayList<FeatureLayer> layers, String errorMessage);
    }

    public static interface GeodatabaseCallback {
        void onLoaded(Geodatabase geodatabase, String errorMessage);
    }

    /**
     * newServerId is the global id from the first edit result returned by the server.
     */
    public static interface EditCallback {
        void onSuccess(Feature feature, String newServerId);
        void onFailure(Feature feature, String errorMessage);
    }

    /**
     * onSyncStarted gets the job before it starts; onSynced gets an empty string on success.
     */
    public static interface SyncCallback {
        void onSynced(String errorMessage);
        void onSyncStarted(Job job);
    }

    public static interface UpdateCallback {
        void onUpdated(String errorMessage);
    }

    public static interface AddCallback {
        void onAdded(Feature feature, String errorMessage);
    }

    /**
     * A search with no match calls onFound with a null feature and a not-found message;
     * onSearchError is used only when the query itself throws.
     */
    public static interface SearchCallback {
        void onFound(ArcGISFeature feature, String errorMessage);
        void onSearchError(String errorMessage);
    }

    public static interface DeleteCallback {
        void onDeleted(ArcGISFeature feature, String errorMessage);
    }

    /**
     * The path is recorded before the generation job even starts, so this returns true only if
     * that file or directory actually exists on disk.
     */
    public boolean hasLocalGeodatabase(){
        String geodbPath = SettingsManager.getGeodbPath(context, settings.getTitle());
        if(geodbPath == null){
            return false;
        }
        File directory = new File(geodbPath);
        return directory.exists();
    }

    /**
     * Replaces the current layers with one service layer per valid URL. Each layer reports through
     * its own done listener, and the last listener to finish reports the combined result.
     */
    public void loadServiceLayers(LayerCallback callback){
        clearLayers();
        mhmRegisteredLayers.clear();
        ArrayList<String> serviceUrls = getServiceUrls();

        // An empty list is reported right away as no layers found.
        if(serviceUrls.size() == 0) {
            if(callback != null) {
                callback.onLayersLoaded(null, context.getString(R.string.msg_feature_layers_not_found));
            }
            return;
        }

        // Shared by all the done listeners started in this call, so the final listener can see
        // whether any layer failed.
        AtomicInteger loadFailures = new AtomicInteger();
        // Holds at most one credential message, because a message is appended only while this
        // buffer is empty.
        StringBuffer errors = new StringBuffer();
        muActiveMapLayers.set(0);
        int countedLayers = 0;

        // Walks the URLs from last to first, so onLayerCreated fires in reverse order; index i
        // still pairs URL i with config i.
        for(int i = serviceUrls.size()-1; i >= 0; i--){
            String url = serviceUrls.get(i);

            // Empty or invalid URLs are skipped entirely: they are not counted and get no
            // callbacks.
            if(url.equals("") || !URLUtil.isValidUrl(url)){
                continue;
            }

            final Property layerConfig;
            // When there are more URLs than configs, the extra layers still load but are not
            // registered by title.
            if(i < layerConfigs.size()){
                layerConfig = layerConfigs.get(i);
            }else{
                layerConfig = null;
            }

            ServiceFeatureTable serviceFeatureTable = new ServiceFeatureTable(url);

            FeatureLayer featureLayer = new FeatureLayer(serviceFeatureTable);

            // Counted before loadAsync so the matching decrement in the listener always follows
            // this increment.
            muActiveMapLayers.incrementAndGet();
            countedLayers++;

            if(callback != null) {
                callback.onLayerCreated(featureLayer);
            }

            featureLayer.addDoneLoadingListener(new Runnable() {
                @Override
                public void run() {
                // Removes itself so the listener does not run again if the layer is loaded a
                // second time.
                featureLayer.removeDoneLoadingListener(this);

                if(callback != null) {
                    callback.onLayerLoaded(featureLayer, featureLayer.getLoadStatus() == LoadStatus.LOADED);
                }

                if (featureLayer.getLoadStatus() != LoadStatus.LOADED) {
                    loadFailures.incrementAndGet();
                    ArcGISRuntimeException loadError = featureLayer.getLoadError();
                    String error = loadError.getMessage();
                    Throwable cause = loadError.getCause();
                    if(cause != null){
                        error = cause.getMessage();

                        // Only the first credential problem found is kept. A JSON-embedded error
                        // code of 401 maps to the invalid-credentials message, 499 maps to the
                        // provide-credentials message, and any other code adds nothing.
                        if(errors.length() == 0 && cause instanceof JsonEmbeddedException) {
                                JsonEmbeddedException jsonExcept = (JsonEmbeddedException) cause;
                                if(jsonExcept.getCode() == 401){
                                    errors.append(context.getString(R.string.msg_esri_invalid_credentials));
                                }else if(jsonExcept.getCode() == 499){
                                    errors.append(context.getString(R.string.msg_esri_provide_credentials));
                                }
                            }
                    }
                    Log.e(TAG, "Feature layer failed to load - Error: " + error);
                } else {
                    // Only loaded layers are kept, and a layer is registered by title only when it
                    // has a matching config.
                    addFeatureLayer( featureLayer );
                    if( layerConfig != null ) {
                        mhmRegisteredLayers.put(layerConfig.getTitle(), featureLayer);
                    }
                }

                muActiveMapLayers.decrementAndGet();

                // The last listener builds the summary. For example, with three valid URLs where
                // one fails with code 401, the counter goes 3→0, loadFailures is 1, and the
                // message is the failed-layer text plus a space and the invalid-credentials text.
                // An empty message means every layer loaded.
                if (muActiveMapLayers.get() == 0) {
                    String errorMessage = "";
                    if (loadFailures.get() > 0) {
                        errorMessage = context.getString(R.string.msg_feature_layer_failed);

                        if (errors.length() > 0) {
                            errorMessage += " " + errors.toString();
                        }
                    }
                    if(callback != null) {
                        callback.onLayersLoaded(getFeatureLayers(), errorMessage);
                    }
                }
                }
            });

            featureLayer.loadAsync();
        }

        // If every URL was skipped, no listener ever runs, so the not-found result has to be
        // reported here.
        if(countedLayers == 0 && callback != null) {
            callback.onLayersLoaded(null, context.getString(R.string.msg_feature_layers_not_found));
        }
    }

    /**
     * Builds one layer per geodatabase table, pairing table i with config i the same way as the
     * service path. Failures are only logged, and no combined onLayersLoaded callback is made.
     */
    public void loadGeodatabaseLayers(Geodatabase geoDb, LayerCallback callback){
        clearLayers();
        mhmRegisteredLayers.clear();
        for(int i = geoDb.getGeodatabaseFeatureTables().size()-1; i >= 0; i--){
            final Property layerConfig;
            if (i < layerConfigs.size()) {
                layerConfig = layerConfigs.get(i);
            }else{
                layerConfig = null;
            }
            GeodatabaseFeatureTable featureTable = geoDb.getGeodatabaseFeatureTables().get(i);
            featureTable.loadAsync();

            FeatureLayer featureLayer = new FeatureLayer(featureTable);


            if(callback != null) {
                callback.onLayerCreated(featureLayer);
            }

            featureLayer.addDoneLoadingListener(new Runnable() {
                @Override
                public void run() {
                    featureLayer.removeDoneLoadingListener(this);

                    if(callback != null) {
                        callback.onLayerLoaded(featureLayer, featureLayer.getLoadStatus() == LoadStatus.LOADED);
                    }

                    if (featureLayer.getLoadStatus() != LoadStatus.LOADED) {
                        ArcGISRuntimeException loadError = featureLayer.getLoadError();
                        String error = loadError.getMessage();
                        Throwable cause = loadError.getCause();
                        if (cause != null) {
                            error = cause.getMessage();
                        }
                        Log.e(TAG, "GeoDB Feature layer failed to load - Error: " + error);
                    } else {
                        addFeatureLayer(featureLayer);

                        if (layerConfig != null) {
                            mhmRegisteredLayers.put(layerConfig.getTitle(), featureLayer);
                        }
                    }
                }
            });
            featureLayer.loadAsync();
        }
    }

    /**
     * The field is assigned before loading completes, so syncGeodatabase can already see this
     * geodatabase even if its load later fails.
     */
    public void attachGeodatabase(Geodatabase geodatabase, GeodatabaseCallback callback){
        this.geodatabase = geodatabase;
        geodatabase.addDoneLoadingListener(() -> notifyGeodatabaseLoaded(callback));
        this.geodatabase.loadAsync();
    }

    /**
     * The callback always receives the geodatabase; a non-empty message means it did not load.
     */
    private void notifyGeodatabaseLoaded(GeodatabaseCallback callback) {
        String errors = "";
        if(geodatabase.getLoadStatus() != LoadStatus.LOADED) {
            errors = context.getString(R.string.msg_geodatabase_load_fail);
            Log.e(TAG, "Geodatabase failed to load - Error: " + geodatabase.getLoadError().getMessage());
        }

        if(callback != null){
            callback.onLoaded(geodatabase, errors);
        }
    }

    public void openGeodatabaseFromPath(String path, GeodatabaseCallback callback){
        Geodatabase geoDb = new Geodatabase(path);
        attachGeodatabase(geoDb, callback);
    }

    /**
     * state 0, 1 and 2 only choose the label used in log messages, and any other value leaves the
     * label null. The feature must belong to a ServiceFeatureTable, because the cast throws for
     * any other table type.
     */
    public void applyEdit(Feature feature, int state, EditCallback callback) {
        String responseMessage = null;
        switch (state) {
            case 0:
                responseMessage = "Save";
                break;
            case 1:
                responseMessage = "Update";
                break;
            case 2:
                responseMessage = "Delete";
                break;
        }

        ServiceFeatureTable serviceFeatureTable = (ServiceFeatureTable) feature.getFeatureTable();
        // apply the changes to the server
        ListenableFuture<List<FeatureEditResult>> editResult = serviceFeatureTable.applyEditsAsync();
        String finalResponseMessage = responseMessage;
        editResult.addDoneListener(() -> handleEditResult(editResult, finalResponseMessage, callback, feature));
    }

    /**
     * Looks only at the first edit result. Errors reported in that result give the generic
     * sync-failed message. A failed future clears the table's cache and picks its message from the
     * cause: an unknown host means unreachable, a socket timeout means server down, and anything
     * else gets the generic message.
     */
    private void handleEditResult(ListenableFuture<List<FeatureEditResult>> editResult, String finalResponseMessage, EditCallback callback, Feature feature) {
        try {
            List result = editResult.get();
            // check if the server edit was successful
            if (((FeatureEditResult) result.get(0)).hasCompletedWithErrors()) {
                Log.e(TAG, finalResponseMessage + " feature failed: " + ((FeatureEditResult) result.get(0)).getError().getMessage());
                if (callback != null){
                    callback.onFailure(feature, context.getString(R.string.msg_feature_sync_failed));
                }
            } else {
                if (callback!=null){
                    callback.onSuccess(feature, ((FeatureEditResult) result.get(0)).getGlobalId() != null ? ((FeatureEditResult) result.get(0)).getGlobalId() : null );
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, finalResponseMessage + " feature failed: " + e.getMessage());

            ServiceFeatureTable featureTable = (ServiceFeatureTable) feature.getFeatureTable();
            featureTable.clearCache(false);

            String error = context.getString(R.string.msg_feature_sync_failed);
            if(e.getCause() instanceof UnknownHostException){
                error = context.getString(R.string.msg_feature_server_unreachable);
            }else if(e.getCause() instanceof SocketTimeoutException){
                error = context.getString(R.string.msg_feature_server_down);
            }

            if (callback != null) {
                callback.onFailure(feature, error);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, finalResponseMessage + " feature failed: " + e.getMessage());
            if (callback != null) {
                callback.onFailure(feature, context.getString(R.string.msg_feature_sync_failed));
            }
        }
    }

    /**
     * Returns silently, with no callback, when no geodatabase is attached or no service root can
     * be derived. Sync runs in both directions, one layer option per table by its service layer
     * id, and rollback is off so layers that sync successfully keep their changes.
     */
    public void syncGeodatabase(SyncCallback callback){
        if(geodatabase == null){
            return;
        }

        String featureServerUrl = getServiceUrl();
        if(featureServerUrl == null){
            return;
        }

        SyncGeodatabaseParameters params = new SyncGeodatabaseParameters();
        params.setSyncDirection(SyncGeodatabaseParameters.SyncDirection.BIDIRECTIONAL);
        params.setRollbackOnFailure(false);

        for(GeodatabaseFeatureTable table : geodatabase.getGeodatabaseFeatureTables()){
            long id = table.getServiceLayerId();
            SyncLayerOption syncLayerOption = new SyncLayerOption(id);
            params.getLayerOptions().add(syncLayerOption);
        }

        GeodatabaseSyncTask geodatabaseSyncTask = new GeodatabaseSyncTask(featureServerUrl);

        // The sync job is created only after the task has finished loading.
        geodatabaseSyncTask.addDoneLoadingListener(() -> runSync(geodatabaseSyncTask, params, callback));
        geodatabaseSyncTask.loadAsync();
    }

    /**
     * The callback gets the job before start() so it can watch progress. On failure the message
     * comes from the error's cause when that cause is an ArcGISRuntimeException, and from the
     * error itself otherwise.
     */
    private void runSync(GeodatabaseSyncTask syncTask, SyncGeodatabaseParameters params, SyncCallback callback){
        SyncGeodatabaseJob job = syncTask.syncGeodatabase(params, geodatabase);
        if(callback != null) {
            callback.onSyncStarted(job);
        }

        job.addJobDoneListener(() -> {
            String error = "";

            if(job.getStatus() != Job.Status.SUCCEEDED){
                error = job.getError().getMessage();
                if(job.getError().getCause() instanceof ArcGISRuntimeException){
                    ArcGISRuntimeException errorCauseObj = (ArcGISRuntimeException) job.getError().getCause();
                    error = errorCauseObj.getMessage();
                }
                Log.e(TAG, "Database did not sync correctly: " + error);
            }
            if(callback != null){
                callback.onSynced(error);
            }
        });
        job.start();
    }

    /**
     * A null or empty geometry is ignored with no callback. The feature is loaded first so all its
     * attributes are present before the update.
     */
    public void updateFeatureGeometry(final ArcGISFeature feature, final Geometry geom, UpdateCallback callback)
    {
        if(geom == null || geom.isEmpty()){
            return;
        }
        feature.addDoneLoadingListener(() -> updateFeature(feature, geom, callback));
        // load the feature
        feature.loadAsync();
    }

    private void updateFeature(final ArcGISFeature feature, final Geometry geom, UpdateCallback callback){
        feature.setGeometry(geom);

        Map<String,Object> attr = feature.getAttributes();
        // The flag is set only on features that already carry this attribute, so tables without
        // such a field get no new key.
        if(attr.containsKey("IsSyncRequired")){
            attr.put("IsSyncRequired", "Y");
        }

        FeatureTable table = feature.getFeatureTable();
        // This changes only the local table; a service table's change reaches the server only when
        // applyEdit is called.
        ListenableFuture<Void> updateListenableFuture = table.updateFeatureAsync(feature);
        updateListenableFuture.addDoneListener(() -> onFeatureUpdated(updateListenableFuture, callback));
    }

    /**
     * Reports an empty string on success and the update-failed message when the future throws.
     */
    private void onFeatureUpdated( ListenableFuture<Void> updateListenableFuture, UpdateCallback callback){
        String error = "";
        try {
            updateListenableFuture.get();
            if(!updateListenableFuture.isDone()){
                error = context.getString(R.string.msg_feature_update_failed);
                Log.e(TAG, "Update feature failed!");
            }
            if(callback != null){
                callback.onUpdated(error);
            }
        } catch (InterruptedException | ExecutionException e) {
            error = context.getString(R.string.msg_feature_update_failed);
            Log.e(TAG, "Update feature failed: " + e.getMessage());
            if(callback != null){
                callback.onUpdated(error);
            }
        }
    }

    /**
     * The target layer is picked by the geometry's type through createFeature, so a loaded layer
     * of that type must exist.
     */
    public void addNewFeature(Geometry geom, AddCallback callback) {
        Feature feature = createFeature(geom);
        addFeature(feature, callback);
    }


    public final void addFeatureLayer(FeatureLayer featureLayer){
        featureLayers.add(featureLayer);
    }

    /**
     * Adds the feature to its own table. If the failure's cause is an ArcGISRuntimeException, its
     * message is passed to the callback unchanged; any other failure gets the generic add-failed
     * message.
     */
    public void addFeature(final Feature feature, AddCallback callback) {
        // add the feature
        ListenableFuture<Void> future = feature.getFeatureTable().addFeatureAsync(feature);
        future.addDoneListener(new Runnable() {
            @Override
            public void run() {
                String errorMessage = "";
                try {
                    future.get();
                    if (!future.isDone()) {
                        errorMessage = context.getString(R.string.msg_feature_add_failed);
                    }
                } catch (InterruptedException | ExecutionException exception) {
                    if(exception.getCause() instanceof ArcGISRuntimeException){
                        ArcGISRuntimeException errorCauseObj = (ArcGISRuntimeException) exception.getCause();
                        Log.e(TAG, "Add feature error " + errorCauseObj.getErrorCode() + ": " + errorCauseObj.getMessage());
                        errorMessage = errorCauseObj.getMessage();
                    }else {
                        Log.e(TAG, "Add feature failed: " + exception.getMessage());
                        errorMessage = context.getString(R.string.msg_feature_add_failed);
                    }
                }

                if(callback != null) {
                    callback.onAdded(feature, errorMessage);
                }
            }
        });
    }

    /**
     * Clears only the layer list; both loaders clear mhmRegisteredLayers themselves.
     */
    public final void clearLayers(){
        featureLayers.clear();
    }

    /**
     * Creates the feature in the first loaded layer whose table geometry type matches, and marks
     * it with IsSyncRequired "Y". The feature is only created here; addFeature stores it.
     */
    public Feature createFeature(Geometry geom){
        Map<String, Object> attributes = new HashMap<>();

        FeatureLayer mainFeatureLayer = findLayerByType(geom.getGeometryType());

        FeatureTable mainFeatureTable = mainFeatureLayer.getFeatureTable();

        attributes.put("IsSyncRequired", "Y");
        // create a new feature using the geometry and attributes
        Feature feature = mainFeatureTable.createFeature(attributes, geom);

        return feature;
    }

    /**
     * Blocks the calling thread until the delete finishes. The callback fires, always with an
     * empty message, only for service tables; failures are printed and get no callback.
     */
    public void deleteFeature(final ArcGISFeature feature, DeleteCallback callback) {
        if (feature == null) {
            return;
        }

        FeatureTable featureTable = feature.getFeatureTable();
        ListenableFuture<Void> listenableFuture = featureTable.deleteFeatureAsync(feature);
        try {
            listenableFuture.get();
            if (featureTable instanceof ServiceFeatureTable) {
                final ServiceFeatureTable serviceFeatureTable = (ServiceFeatureTable)featureTable;

                if (callback!=null){
                    callback.onDeleted(feature, "");
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives the feature service root from the first layer URL by dropping its last path segment,
     * for example "a/FeatureServer/0" becomes "a/FeatureServer", and returns null if the result is
     * not a valid URL.
     */
    public final String getServiceUrl(){
        ArrayList<String> serviceUrls = getServiceUrls();
        if (serviceUrls.size() == 0) {
            return null;
        }

        String serviceUrl = serviceUrls.get(0);
        serviceUrl = serviceUrl.substring(0, serviceUrl.lastIndexOf("/"));
        if (!URLUtil.isValidUrl(serviceUrl)) {
            return null;
        }

        return serviceUrl;
    }

    /**
     * Returns silently, with no callback, when no service root can be derived; otherwise it loads
     * the sync task and then generates the database.
     */
    public void requestGeodatabase(Envelope extent, GenerateCallback callback) {
        String featureServerUrl = getServiceUrl();
        if(featureServerUrl == null) {
            return;
        }

        final GeodatabaseSyncTask task = new GeodatabaseSyncTask(featureServerUrl);
        task.addDoneLoadingListener(() -> generateLocalGeodatabase(task, extent, callback));
        task.loadAsync();
    }

    private void generateLocalGeodatabase(GeodatabaseSyncTask task, Envelope extent, GenerateCallback callback){
        // The name combines user id, settings title and current milliseconds, so each request
        // writes a new file. The path is saved before generation so hasLocalGeodatabase and later
        // opens refer to it.
        String geodbName = SettingsManager.getUserId(context) + "_" + settings.getTitle() + "_" + Calendar.getInstance().getTimeInMillis() + ".geodatabase";
        String localDbPath = FileUtils.getGeoDbPath(context, geodbName);
        SettingsManager.setGeodbPathKey(context, settings.getTitle(), localDbPath);

        ListenableFuture<GenerateGeodatabaseParameters> params = task.createDefaultGenerateGeodatabaseParametersAsync(extent);
        params.addDoneListener(() -> startGeneration(params, task, localDbPath, callback));
    }

    /**
     * Turns off attachments in the default parameters for the extent and starts the generation
     * job. If the parameters fail, the cause picks the message the same way handleEditResult does,
     * with a generation-specific default.
     */
    private void startGeneration(ListenableFuture<GenerateGeodatabaseParameters> params, GeodatabaseSyncTask task, String localDbPath, GenerateCallback callback){
        try {
            GenerateGeodatabaseParameters params2 = params.get();
            params2.setReturnAttachments(false);
            GenerateGeodatabaseJob job = task.generateGeodatabase(params2, localDbPath);
            if(callback != null){
                callback.onGenerateStarted(job);
            }
            job.addJobDoneListener(() -> onGenerateDone(job, localDbPath, callback));
            job.start();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error generating geodatabase parameters : " + e.getMessage());
            String error = context.getString(R.string.geodb_error_generating);

            if(e.getCause() instanceof UnknownHostException){
                error = context.getString(R.string.msg_feature_server_unreachable);
            }else if(e.getCause() instanceof SocketTimeoutException){
                error = context.getString(R.string.msg_feature_server_down);
            }

            if(callback != null){
                callback.onGenerated(null, error);
            }
        }
    }

    /**
     * On failure the job's messages are joined only into the log; the caller always gets the
     * generic generation-error text.
     */
    private void onGenerateDone(GenerateGeodatabaseJob job, String localDbPath, GenerateCallback callback){
        if (job.getStatus() == Job.Status.SUCCEEDED) {
            Log.i(TAG, "Local geodatabase stored at: " + localDbPath);
            Geodatabase offlineGdb = job.getResult();
            if(callback != null){
                callback.onGenerated(offlineGdb, "");
            }
        }
        else if (job.getError() != null) {
            StringBuilder errorBuilder = new StringBuilder();
            if(job.getMessages() != null && job.getMessages().size() > 0) {
                for (Job.Message message : job.getMessages()) {
                    errorBuilder.append("\r\n");
                    errorBuilder.append(message.getMessage());
                }
            }
            Log.e(TAG, "Error generating geodatabase: " + job.getError().getMessage() + errorBuilder.toString());
            if(callback != null){
                callback.onGenerated(null, context.getString(R.string.geodb_error_generating));
            }
        }else {
            Log.e(TAG, "Unknown error generating geodatabase");
            if(callback != null){
                callback.onGenerated(null, context.getString(R.string.geodb_error_generating));
            }
        }
    }

    /**
     * Search a feature in a certain FeaturedLayer with its global id
     */
    public void findFeatureByGlobalId(String globalId, Utils.GeometryType2 mainFeatureType, SearchCallback callback) {
        // A null or empty id returns with no callback.
        if (globalId == null || globalId.equals("")){
            return;
        }

        QueryParameters query = new QueryParameters();
        // make search case insensitive; quotes are doubled so the id stays inside the literal
        query.setWhereClause("upper(globalid) LIKE '%" + globalId.toUpperCase().replace("'", "''") + "%'");

        // The layer is chosen by geometry kind among the loaded layers.
        FeatureLayer mainFeatureLayer = findLayerForKind(mainFeatureType);

        ListenableFuture<FeatureQueryResult> future = mainFeatureLayer.getFeatureTable().queryFeaturesAsync(query);
        future.addDoneListener(new Runnable() {
            @Override
            public void run() {
                try {
                    FeatureQueryResult result = future.get();
                    // check if a feature is found
                    if (result.iterator().hasNext()) {
                        Feature feature = result.iterator().next();
                        if(callback!= null){
                            callback.onFound((ArcGISFeature)feature, "");
                        }
                    } else {
                        if(callback != null){
                            callback.onFound(null, context.getString(R.string.msg_feature_not_found));
                        }
                    }
                } catch (Exception e) {
                    String errorString = "Feature search failed for: " + globalId + ". Error: " + e.getMessage();
                    Log.e(TAG, errorString);
                    if(callback != null){
                        callback.onSearchError(context.getString(R.string.msg_feature_search_failed));
                    }
                }
            }
        });
    }

    /**
     * Returns null for a null feature or name, and also when the attribute is missing.
     */
    public Object getAttributeValue(Feature feature, String attributeName){
        if(feature == null || attributeName == null){
            return null;
        }

        Map<String, Object> attrs = feature.getAttributes();
        return attrs.get(attributeName);
    }

    /**
     * Reads a JSON array from the checkout-extent setting; each element is read as a string and
     * parsed as an object with "name" and "extent" keys. The result maps each name to an envelope
     * in the given spatial reference. Missing coordinates default to 0, a malformed entry is
     * skipped, and a repeated name overwrites the earlier one.
     */
    public HashMap<String, Envelope> parseExtentsFromJson(SpatialReference sr) {
        HashMap<String, Envelope> hmExtents = new HashMap<>();
        String extentJson = settings.getEsriCheckoutExtent();
        if(extentJson == null || extentJson.equals("")){
            return hmExtents;
        }

        try {
            JSONArray jArray = new JSONArray(extentJson);

            for(int i = 0; i < jArray.length(); i++) {
                try {
                    String jsonObj = jArray.getString(i);
                    JSONObject obj = new JSONObject(jsonObj);

                    // Entries without a name all share the empty-string key, so only the last of
                    // them is kept.
                    String wkid = "";
                    if (obj.has("name")) {
                        wkid = obj.getString("name");
                    }

                    double xmin = 0d, ymin = 0d, xmax = 0d, ymax = 0d;

                    if(obj.has("extent")){
                        JSONObject extentObj = obj.getJSONObject("extent");

                        if (extentObj.has("xmin")) {
                            xmin = extentObj.getDouble("xmin");
                        }
                        if (extentObj.has("ymin")) {
                            ymin = extentObj.getDouble("ymin");
                        }
                        if (extentObj.has("xmax")) {
                            xmax = extentObj.getDouble("xmax");
                        }
                        if (extentObj.has("ymax")) {
                            ymax = extentObj.getDouble("ymax");
                        }
                    }

                    Envelope extent = new Envelope(xmin, ymin, xmax, ymax, sr);

                    // An entry with no "extent" still yields an all-zero envelope under its name.
                    hmExtents.put(wkid, extent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hmExtents;
    }

    /**
     * Returns null if that config's layer failed to load, has not loaded yet, or was never paired
     * with a URL or table.
     */
    public FeatureLayer getLayerForConfig(Property layerConfig){
        return mhmRegisteredLayers.get(layerConfig.getTitle());
    }

    /**
     * Returns the first layer, in load-completion order, whose table has exactly this geometry
     * type, or null when none match.
     */
    public FeatureLayer findLayerByType( GeometryType poilGeomType ) {
        ArrayList<FeatureLayer> localFeatureLayers = getFeatureLayers();
        for( FeatureLayer layer : localFeatureLayers ){
            if( layer.getFeatureTable().getGeometryType() == poilGeomType ){
                return layer;
            }
        }
        return null;
    }

    public FeatureLayer findLayerForKind( Utils.GeometryType2 kind ) {
        GeometryType geomType = toGeometryType( kind );
        return findLayerByType( geomType );
    }

    /**
     * Any kind other than Point, Line or Polygon maps to UNKNOWN, which matches only a table whose
     * type is also UNKNOWN.
     */
    public GeometryType toGeometryType( Utils.GeometryType2 kind ) {
        switch( kind ) {
            case Point:
                return GeometryType.POINT;
            case Line:
                return GeometryType.POLYLINE;
            case Polygon:
                return GeometryType.POLYGON;
            default:
                return GeometryType.UNKNOWN;
        }
    }

    /**
     * Splits the layers setting on a literal pipe, which is escaped because split takes a regex;
     * for example "u1|u2" gives [u1, u2]. String.split drops trailing empty pieces, and an empty
     * setting gives one empty entry that loadServiceLayers skips.
     */
    public ArrayList<String> getServiceUrls() {
        if(this.serviceUrls != null){
            return this.serviceUrls;
        }

        String esriLayersSetting = settings.getEsriLayers();
        String[] excp = esriLayersSetting.split("\\|");
        this.serviceUrls = new ArrayList<>();
        for(String str : excp) {
            serviceUrls.add(str);
        }

        return this.serviceUrls;
    }

    /**
     * Returns a copy, so callers can iterate it while load listeners keep adding layers to the
     * real list.
     */
    public final ArrayList<FeatureLayer> getFeatureLayers(){
        return new ArrayList<FeatureLayer>(featureLayers);
    }
}
