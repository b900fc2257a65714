/*
 * Wraps a native closest-facility task built from a service URL, a transportation network dataset,
 * or a geodatabase path plus network name, and exposes it as a loadable remote resource with an
 * API key and credential. Each public constructor validates its input in a static factory and then
 * goes through the private constructor, which hands the one native task to an API-key helper and a
 * load delegate. When the native side needs a network request during loading, the delegate's
 * callback sends it through handleRequest to the request dispatcher and tracks the returned future
 * in the shared pending-request list. Default-parameter and solve calls return futures that
 * convert the finished native element into public result types.
 */
package com.esri.arcgisruntime.internal.networkanalysis;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.internal.apikey.ApiKeyResourceImpl;
import com.esri.arcgisruntime.internal.concurrent.TaskFuture;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.internal.jni.CoreClosestFacilityTask;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreHttpRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequestRequiredCallback;
import com.esri.arcgisruntime.internal.jni.CoreResourceProvider;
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
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.tasks.networkanalysis.ClosestFacilityParameters;
import com.esri.arcgisruntime.tasks.networkanalysis.ClosestFacilityResult;
import com.esri.arcgisruntime.tasks.networkanalysis.ClosestFacilityTaskInfo;

import java.util.ArrayList;
import java.util.List;

public final class ClosestFacilityTask implements ApiKeyResource, RemoteResource, Loadable {

  /**
   * Every PendingRequest created by the load callback receives this same list instance, so they
   * all share one collection.
   */
  private final List<PendingRequest> mPendingRequests = new ArrayList();
  private final CoreClosestFacilityTask mCoreClosestFacilityTask;
  private final LoadableDelegate mLoadableInner;
  private final ApiKeyResourceImpl mAPIKeyResourceImpl;
  /**
   * Assigned only by the URL constructor, so getUri returns null for tasks built from a dataset or
   * a geodatabase.
   */
  private String mUrl;
  private RequestConfiguration mRequestConfiguration;
  /**
   * Filled lazily on the first getTaskInfo call and reused afterwards.
   */
  private ClosestFacilityTaskInfo mClosestFacilityTaskInfo;
  /**
   * The dataset constructor presets this, so getNetworkDataset hands back the caller's own object
   * rather than a new wrapper built from the native network.
   */
  private TransportationNetworkDataset mTransportationNetworkDataset;
  /**
   * Credential and request configuration are kept only as fields; handleRequest passes this object
   * to RequestDispatcher.dispatch, which can read them through the public getters.
   */
  private Credential mCredentials;

  /**
   * The url is checked inside createTaskFromUrl before the chained constructor runs, so a rejected
   * url stops construction before any field is set.
   */
  public ClosestFacilityTask(String url) {
    this(createTaskFromUrl(url));
    mUrl = url;
  }

  public ClosestFacilityTask(TransportationNetworkDataset transportationNetworkDataset) {
    this(createTaskFromDataset(transportationNetworkDataset));
    mTransportationNetworkDataset = transportationNetworkDataset;
  }

  /**
   * Neither a URL nor a dataset is stored here, so getNetworkDataset later builds its wrapper from
   * the native task.
   */
  public ClosestFacilityTask(String geodatabasePath, String networkName) {
    this(createTaskFromGeodatabase(geodatabasePath, networkName));
  }

  /**
   * The native task field must be assigned before createLoadableInner runs, because that method
   * passes mCoreClosestFacilityTask to the delegate; reversing these lines would hand it null.
   */
  private ClosestFacilityTask(CoreClosestFacilityTask coreClosestFacilityTask) {
    mCoreClosestFacilityTask = coreClosestFacilityTask;
    mAPIKeyResourceImpl = new ApiKeyResourceImpl(coreClosestFacilityTask);
    mLoadableInner = createLoadableInner();
  }

  private static CoreClosestFacilityTask createTaskFromUrl(String url) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(url, "url");

    return new CoreClosestFacilityTask(url);
  }

  private LoadableDelegate createLoadableInner() {
    // A null future means nothing is outstanding, either because handleRequest already answered
    // the request with an error or because the dispatcher returned none, so the native request is
    // completed at once; otherwise a PendingRequest links the request, its future and the shared
    // list.
    return new LoadableDelegate(this, mCoreClosestFacilityTask, new CoreRequestRequiredCallback() {
      @Override
      public void requestRequired(CoreRequest coreRequest) {
        ListenableFuture future = ClosestFacilityTask.dispatchRequest(ClosestFacilityTask.this, coreRequest);
        if (future == null) {
          coreRequest.complete();
        } else {
          (new PendingRequest(coreRequest, future, ClosestFacilityTask.getPendingRequests(ClosestFacilityTask.this))).start();
        }

      }
    });
  }

  /**
   * Forwards to the private handleRequest; the load callback calls it with this task as the first
   * argument.
   */
  public static ListenableFuture dispatchRequest(ClosestFacilityTask task, CoreRequest request) {
    return task.handleRequest(request);
  }

  /**
   * Returns the live field itself, not a copy, so anything added by a PendingRequest shows up for
   * every holder of this list.
   */
  public static List getPendingRequests(ClosestFacilityTask task) {
    return task.mPendingRequests;
  }

  private static CoreClosestFacilityTask createTaskFromGeodatabase(String geodatabasePath, String networkName) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(geodatabasePath, "geodatabasePath");
    ArgumentChecks.checkArgument(networkName, "networkName");

    return new CoreClosestFacilityTask(geodatabasePath, networkName);
  }

  private static CoreClosestFacilityTask createTaskFromDataset(TransportationNetworkDataset dataset) {
    // ensure dataset is valid
    ArgumentChecks.checkArgument(dataset, "dataset");

    return new CoreClosestFacilityTask(dataset.getInternal());
  }

  public void setResourceProvider(CoreResourceProvider factory) {
    this.mCoreClosestFacilityTask.setResourceProvider(factory);
  }

  public ListenableFuture<ClosestFacilityParameters> getDefaultParameters() {
    // The native side creates the defaults asynchronously, and the TaskFuture's convert turns the
    // finished element into ClosestFacilityParameters.
    final CoreTask coreTask = this.mCoreClosestFacilityTask.createDefaultParameters();

    return new TaskFuture(coreTask) {
      @Override
      public ClosestFacilityParameters convert(CoreElement coreElement) {
        return ClosestFacilityParameters.createFromInternal(coreElement.getClosestFacilityParameters());
      }
    };
  }

  public TransportationNetworkDataset getNetworkDataset() {
    // On the first call the network is wrapped from the native task and cached, and later calls
    // return that same wrapper.
    if (this.mTransportationNetworkDataset == null) {
      this.mTransportationNetworkDataset = TransportationNetworkDataset
          .createFromInternal(this.mCoreClosestFacilityTask.getTransportationNetwork());
    }

    return this.mTransportationNetworkDataset;
  }

  public ClosestFacilityTaskInfo getTaskInfo() {
    if (this.mClosestFacilityTaskInfo == null) {
      this.mClosestFacilityTaskInfo = ClosestFacilityTaskInfo
          .createFromInternal(this.mCoreClosestFacilityTask.getClosestFacilityTaskInfo());
    }

    return this.mClosestFacilityTaskInfo;
  }

  public ListenableFuture<ClosestFacilityResult> solveClosestFacility(
      ClosestFacilityParameters closestFacilityParameters) {
    // ensure parameters are valid
    ArgumentChecks.checkArgument(closestFacilityParameters, "closestFacilityParameters");

    // The solve runs on the native task, and the future converts the finished element into a
    // ClosestFacilityResult.
    final CoreTask task = this.mCoreClosestFacilityTask
        .solveClosestFacility(closestFacilityParameters.getInternal());
    return new TaskFuture(task) {
      @Override
      public ClosestFacilityResult convert(CoreElement coreElement) {
        return ClosestFacilityResult.createFromInternal(coreElement.getClosestFacilityResult());
      }
    };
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
   * Only HTTP and service requests reach the dispatcher. Any other type throws inside the try, and
   * that exception, like any exception from dispatch, is caught and sent back through respond, so
   * the method then returns null.
   */
  private ListenableFuture<?> handleRequest(CoreRequest request) {
    ListenableFuture future = null;

    try {
      // only these request types are dispatched
      if (request instanceof CoreHttpRequest || request instanceof CoreServiceRequest) {
        future = RequestDispatcher.dispatch(request, this);
      } else {
        throw new UnsupportedOperationException("Not implemented");
      }
    } catch (Exception e) {
      request.respond(null, "", e);
    }

    return future;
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
    this.mAPIKeyResourceImpl.setApiKey(key);
  }

  @Override
  public String getApiKey() {
    return this.mAPIKeyResourceImpl.getApiKey();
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
}
