/*
 * Wraps a native routing task created from a service URL, a transportation network dataset, or a
 * geodatabase path plus network name, and exposes it as a loadable remote resource with an API key
 * and credential. The constructors validate their input in static factories and then share a
 * private constructor that connects the native task to a load delegate and an API-key helper.
 * During loading, native network requests go through the delegate callback into handleRequest and
 * the request dispatcher, and their futures are tracked in a shared pending list. Instance methods
 * produce default parameters, parameters from a feature collection or portal item, and route
 * solves. Two static methods solve straight from a feature collection or portal item without any
 * task instance. Every result comes back as a future that converts the native element into a
 * public type.
 */
package com.esri.arcgisruntime.internal.networkanalysis;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureCollection;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.internal.apikey.ApiKeyResourceImpl;
import com.esri.arcgisruntime.internal.concurrent.TaskFuture;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreHttpRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequestRequiredCallback;
import com.esri.arcgisruntime.internal.jni.CoreResourceProvider;
import com.esri.arcgisruntime.internal.jni.CoreRouteTask;
import com.esri.arcgisruntime.internal.jni.CoreServiceRequest;
import com.esri.arcgisruntime.internal.jni.CoreTask;
import com.esri.arcgisruntime.internal.request.PendingRequest;
import com.esri.arcgisruntime.internal.request.RequestDispatcher;
import com.esri.arcgisruntime.internal.util.ArgumentChecks;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteParameters;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteResult;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteTaskInfo;

import java.util.ArrayList;
import java.util.List;

public final class RouteTask implements ApiKeyResource, RemoteResource, Loadable {

  /**
   * Every PendingRequest created by the load callback receives this same list instance.
   */
  private final List<PendingRequest> mPendingRequests = new ArrayList();
  private final CoreRouteTask mCoreRouteTask;
  private final LoadableDelegate mLoadableInner;
  private final ApiKeyResourceImpl mApiKeyResourceImpl;
  /**
   * Assigned only by the URL constructor, so getUri returns null for tasks built from a dataset or
   * a geodatabase.
   */
  private String mUrl;
  /**
   * Cached on the first getTaskInfo call.
   */
  private RouteTaskInfo mRouteTaskInfo;
  /**
   * No constructor presets this, so even for a dataset-built task getNetworkDataset returns a new
   * wrapper around the native network, not the dataset that was passed in.
   */
  private TransportationNetworkDataset mTransportationNetworkDataset;
  private RequestConfiguration mRequestConfiguration;
  /**
   * Credential and request configuration are kept only as fields; handleRequest passes this object
   * to RequestDispatcher.dispatch, which can read them through the public getters.
   */
  private Credential mCredentials;

  /**
   * The url is checked inside createTaskFromUrl before the chained constructor runs, so a rejected
   * url leaves no object behind.
   */
  public RouteTask(final String url) {
    this(createTaskFromUrl(url));
    mUrl = url;
  }

  public RouteTask(final TransportationNetworkDataset transportationNetworkDataset) {
    this(createTaskFromDataset(transportationNetworkDataset));
  }

  public RouteTask(final String geodatabasePath, final String networkName) {
    this(createTaskFromGeodatabase(geodatabasePath, networkName));
  }

  /**
   * createLoadableInner reads mCoreRouteTask, so the field must already be assigned when it runs;
   * the API-key helper takes the task directly from the parameter and does not depend on this
   * order.
   */
  private RouteTask(final CoreRouteTask coreRouteTask) {
    mCoreRouteTask = coreRouteTask;
    mLoadableInner = createLoadableInner();
    mApiKeyResourceImpl = new ApiKeyResourceImpl(coreRouteTask);
  }

  private static CoreRouteTask createTaskFromUrl(final String url) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(url, "url");

    return new CoreRouteTask(url);
  }

  private LoadableDelegate createLoadableInner() {
    // A null future means handleRequest already answered the request with an error, or the
    // dispatcher returned none, so the native request is completed at once; otherwise a
    // PendingRequest links the request, its future and the shared list.
    return new LoadableDelegate(this, mCoreRouteTask, new CoreRequestRequiredCallback() {
      @Override
      public void requestRequired(CoreRequest coreRequest) {
        ListenableFuture future = RouteTask.dispatchRequest(RouteTask.this, coreRequest);
        if (future == null) {
          coreRequest.complete();
        } else {
          (new PendingRequest(coreRequest, future, RouteTask.getPendingRequests(RouteTask.this))).start();
        }

      }
    });
  }

  /**
   * Forwards to the private handleRequest; the load callback calls it with this task.
   */
  public static ListenableFuture dispatchRequest(final RouteTask task,
      final CoreRequest request) {
    return task.handleRequest(request);
  }

  /**
   * Returns the live field itself, not a copy.
   */
  public static List getPendingRequests(final RouteTask task) {
    return task.mPendingRequests;
  }

  /**
   * The native task opens the named network inside the geodatabase at the given path, and both
   * strings are checked first.
   */
  private static CoreRouteTask createTaskFromGeodatabase(final String geodatabasePath,
      final String networkName) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(geodatabasePath, "databasePath");
    ArgumentChecks.checkArgument(networkName, "networkName");

    return new CoreRouteTask(geodatabasePath, networkName);
  }

  private static CoreRouteTask createTaskFromDataset(final TransportationNetworkDataset dataset) {
    // ensure dataset is valid
    ArgumentChecks.checkArgument(dataset, "dataset");

    return new CoreRouteTask(dataset.getInternal());
  }

  public void setResourceProvider(CoreResourceProvider factory) {
    this.mCoreRouteTask.setResourceProvider(factory);
  }

  public ListenableFuture<RouteParameters> getDefaultParameters() {
    final CoreTask coreTask = this.mCoreRouteTask.createDefaultParameters();

    return new TaskFuture(coreTask) {
      @Override
      public RouteParameters convert(CoreElement coreElement) {
        return RouteParameters.createFromInternal(coreElement.getRouteParameters());
      }
    };
  }

  /**
   * The collection is checked and its native object is turned into parameters on the native side;
   * the future then converts the finished element into RouteParameters.
   */
  public ListenableFuture<RouteParameters> getParametersFromFeatureCollection(
      FeatureCollection featureCollection) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(featureCollection, "featureCollection");

    final CoreTask coreTask = this.mCoreRouteTask
        .createParametersFromFeatureCollection(featureCollection.getInternal());

    return (new TaskFuture(coreTask) {
      @Override
      public RouteParameters convert(CoreElement coreElement) {
        return RouteParameters.createFromInternal(coreElement.getRouteParameters());
      }
    });
  }


  /**
   * Works like getParametersFromFeatureCollection, but builds the parameters from the portal
   * item's native object.
   */
  public ListenableFuture<RouteParameters> getParametersFromPortalItem(PortalItem portalItem) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(portalItem, "portalItem");

    final CoreTask coreTask = this.mCoreRouteTask
        .createParametersFromPortalItem(portalItem.getInternal());

    return (new TaskFuture(coreTask) {
      @Override
      public RouteParameters convert(CoreElement coreElement) {
        return RouteParameters.createFromInternal(coreElement.getRouteParameters());
      }
    });
  }

  /**
   * The solve runs on this task's native object with the parameters' native form.
   */
  public ListenableFuture<RouteResult> solveRoute(RouteParameters routeParameters) {
    final CoreTask task = this.mCoreRouteTask.solveRoute(routeParameters.getInternal());

    return new TaskFuture(task) {
      @Override
      public RouteResult convert(CoreElement coreElement) {
        // A null element becomes a null RouteResult instead of failing inside createFromInternal.
        return coreElement == null ? null
            : RouteResult.createFromInternal(coreElement.getRouteResult());
      }
    };
  }

  /**
   * Static, so the native CoreRouteTask solves directly from the collection without this class's
   * URL, credential, API key or load state.
   */
  public static ListenableFuture<RouteResult> solveFromFeatureCollection(
      FeatureCollection featureCollection) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(featureCollection, "featureCollection");

    final CoreTask coreTask = CoreRouteTask
        .solveFromFeatureCollection(featureCollection.getInternal());

    return new TaskFuture(coreTask) {
      @Override
      public RouteResult convert(CoreElement coreElement) {
        return RouteResult.createFromInternal(coreElement.getRouteResult());
      }
    };
  }

  /**
   * Static like solveFromFeatureCollection, so no task instance or its settings take part in the
   * solve.
   */
  public static ListenableFuture<RouteResult> solveFromPortalItem(PortalItem portalItem) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(portalItem, "portalItem");

    final CoreTask coreTask = CoreRouteTask.solveFromPortalItem(portalItem.getInternal());

    return new TaskFuture(coreTask) {
      @Override
      public RouteResult convert(CoreElement coreElement) {
        return RouteResult.createFromInternal(coreElement.getRouteResult());
      }
    };
  }

  public RouteTaskInfo getTaskInfo() {
    if (this.mRouteTaskInfo == null) {
      this.mRouteTaskInfo = RouteTaskInfo.createFromInternal(this.mCoreRouteTask.getRouteTaskInfo());
    }

    return this.mRouteTaskInfo;
  }

  /**
   * On the first call the native transportation network is wrapped and cached, and later calls
   * return that same wrapper.
   */
  public TransportationNetworkDataset getNetworkDataset() {
    if (this.mTransportationNetworkDataset == null) {
      this.mTransportationNetworkDataset = TransportationNetworkDataset
          .createFromInternal(this.mCoreRouteTask.getTransportationNetwork());
    }

    return this.mTransportationNetworkDataset;
  }

  @Override
  public String getUri() {
    return this.mUrl;
  }

  @Override
  public void loadAsync() {
    this.mLoadableInner.loadAsync();
  }

  /**
   * Only HTTP and service requests are dispatched. Any other type throws inside the try, and that
   * exception, like any exception from dispatch, is caught and answered through respond, so the
   * method then returns null.
   */
  private ListenableFuture<?> handleRequest(CoreRequest coreRequest) {
    ListenableFuture listenableFuture = null;

    try {
      // only these request types are dispatched
      if (coreRequest instanceof CoreHttpRequest
          || coreRequest instanceof CoreServiceRequest) {
        listenableFuture = RequestDispatcher.dispatch(coreRequest, this);
      } else {
        throw new UnsupportedOperationException("Not implemented");
      }
    } catch (Exception e) {
      coreRequest.respond(null, "", e);
    }

    return listenableFuture;
  }

  @Override
  public void retryLoadAsync() {
    this.mLoadableInner.retryLoadAsync();
  }

  @Override
  public void cancelLoad() {
    this.mLoadableInner.cancelLoad();
  }

  @Override
  public boolean removeDoneLoadingListener(Runnable doneLoading) {
    return this.mLoadableInner.removeDoneLoadingListener(doneLoading);
  }

  @Override
  public void addDoneLoadingListener(Runnable doneLoading) {
    this.mLoadableInner.addDoneLoadingListener(doneLoading);
  }

  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener statusChangedListener) {
    return this.mLoadableInner.removeLoadStatusChangedListener(statusChangedListener);
  }

  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener statusChangedListener) {
    this.mLoadableInner.addLoadStatusChangedListener(statusChangedListener);
  }

  @Override
  public LoadStatus getLoadStatus() {
    return this.mLoadableInner.getLoadStatus();
  }

  @Override
  public ArcGISRuntimeException getLoadError() {
    return this.mLoadableInner.getLoadError();
  }

  @Override
  public void setApiKey(String key) {
    this.mApiKeyResourceImpl.setApiKey(key);
  }

  @Override
  public String getApiKey() {
    return this.mApiKeyResourceImpl.getApiKey();
  }

  @Override
  public void setCredential(Credential credential) {
    this.mCredentials = credential;
  }

  @Override
  public Credential getCredential() {
    return this.mCredentials;
  }

  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    this.mRequestConfiguration = requestConfiguration;
  }

  @Override
  public RequestConfiguration getRequestConfiguration() {
    return this.mRequestConfiguration;
  }

  /**
   * Hands out the same native task this wrapper uses, so calls made on it act on this task's
   * shared native state.
   */
  public CoreRouteTask getInternalTask() {
    return this.mCoreRouteTask;
  }
}
