/*
 * Lets a native picture fill symbol layer fetch its picture. Load calls are forwarded to a
 * LoadableDelegate, and whenever native loading needs a resource the delegate's callback sends the
 * request through startRequest. HTTP URLs are dispatched with this wrapper passed as the remote
 * resource; other URIs are read in the background by ImageBytesLoader. Each started request is
 * followed by a PendingRequest, and all of them share one list owned by this wrapper.
 */
package com.esri.arcgisruntime.internal.symbology;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreColor;
import com.esri.arcgisruntime.internal.jni.CoreImage;
import com.esri.arcgisruntime.internal.jni.CorePictureFillSymbolLayer;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreRequestRequiredCallback;
import com.esri.arcgisruntime.internal.jni.CoreResourceRequest;
import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;
import com.esri.arcgisruntime.internal.request.PendingRequest;
import com.esri.arcgisruntime.internal.request.RequestDispatcher;
import com.esri.arcgisruntime.internal.util.ArgumentChecks;
import com.esri.arcgisruntime.internal.util.UrlUtils;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

import java.util.ArrayList;
import java.util.List;

public final class PictureFillLayerWrapper implements RemoteResource, Loadable {

    /**
     * Image, color and URI are read from and written to this native layer on each call, with no
     * caching in the wrapper.
     */
    private final CorePictureFillSymbolLayer mCorePictureFillSymbolLayer;
    /**
     * One list handed to every PendingRequest the load callback starts.
     */
    private final List<PendingRequest> mPendingRequests;
    private final LoadableDelegate mLoadableInner;
    /**
     * Credential and request configuration are kept only on this wrapper and are not pushed to the
     * native layer here; HTTP dispatch receives the wrapper itself.
     */
    private Credential mCredential;
    private RequestConfiguration mRequestConfiguration;

    public PictureFillLayerWrapper(String uri) {
        this(createCoreLayer(uri));
    }

    private static CorePictureFillSymbolLayer createCoreLayer(String uri) {
        // Checks the argument before any native layer is created.
        ArgumentChecks.checkArgument(uri, "uri");
        return new CorePictureFillSymbolLayer(uri);
    }

    public PictureFillLayerWrapper(CorePictureFillSymbolLayer corePictureFillSymbolLayer) {
        mPendingRequests = new ArrayList<>();
        // The delegate holds load state and listeners. Its callback runs when native loading needs
        // a resource: a null future means startRequest has already answered the request with an
        // error, so the request is completed at once; otherwise a PendingRequest follows the
        // future.
        mLoadableInner = new LoadableDelegate(this, corePictureFillSymbolLayer, new CoreRequestRequiredCallback() {
            @Override
            public void requestRequired(CoreRequest request) {
                ListenableFuture<?> future = invokeRequest(PictureFillLayerWrapper.this, request);
                if (future == null) {
                    request.complete();
                } else {
                    new PendingRequest(request, future, mPendingRequests).start();
                }
            }
        });
        mCorePictureFillSymbolLayer = corePictureFillSymbolLayer;
    }

    public CoreImage getImage() {
        return mCorePictureFillSymbolLayer.getImage();
    }

    public CoreColor getColor() {
        return mCorePictureFillSymbolLayer.getColor();
    }


    /**
     * Maps a null native layer to null instead of wrapping it.
     */
    public static PictureFillLayerWrapper fromCoreLayer(CorePictureFillSymbolLayer corePictureFillSymbolLayer) {
        return corePictureFillSymbolLayer != null ? new PictureFillLayerWrapper(corePictureFillSymbolLayer) : null;
    }

    public CorePictureFillSymbolLayer getCoreLayer() {
        return mCorePictureFillSymbolLayer;
    }

    public void setColor(CoreColor color) {
        mCorePictureFillSymbolLayer.setColor(color);
    }

    @Override
    public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        mRequestConfiguration = requestConfiguration;
    }

    @Override
    public RequestConfiguration getRequestConfiguration() {
        return mRequestConfiguration;
    }

    @Override
    public void setCredential(Credential credential) {
        mCredential = credential;
    }

    @Override
    public Credential getCredential() {
        return mCredential;
    }

    /**
     * These Loadable methods forward to the delegate, so load status and errors live there, not in
     * this class.
     */
    @Override
    public void loadAsync() {
        mLoadableInner.loadAsync();
    }

    @Override
    public void retryLoadAsync() {
        mLoadableInner.retryLoadAsync();
    }

    @Override
    public LoadStatus getLoadStatus() {
        return mLoadableInner.getLoadStatus();
    }

    @Override
    public ArcGISRuntimeException getLoadError() {
        return mLoadableInner.getLoadError();
    }

    @Override
    public void cancelLoad() {
        mLoadableInner.cancelLoad();
    }

    @Override
    public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        mLoadableInner.addLoadStatusChangedListener(listener);
    }

    @Override
    public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
        return mLoadableInner.removeLoadStatusChangedListener(listener);
    }

    @Override
    public void addDoneLoadingListener(Runnable listener) {
        mLoadableInner.addDoneLoadingListener(listener);
    }

    @Override
    public boolean removeDoneLoadingListener(Runnable listener) {
        return mLoadableInner.removeDoneLoadingListener(listener);
    }

    /**
     * Static bridge that the constructor's anonymous callback uses to reach the private
     * startRequest.
     */
    public static ListenableFuture<?> invokeRequest(PictureFillLayerWrapper instance, CoreRequest request) {
        return instance.startRequest(request);
    }

    /**
     * Chooses a path by request type and URI: a CoreResourceRequest whose URI UrlUtils treats as
     * HTTP goes to RequestDispatcher; any other URI goes to ImageBytesLoader with no converter, so
     * URIs starting with raw are also read by IoUtils. Any other request type throws and takes the
     * failure path.
     */
    private ListenableFuture<?> startRequest(CoreRequest request) {
        ListenableFuture<?> requestFuture = null;
        try {
            if (request instanceof CoreResourceRequest) {
                String uri = request.getUri();
                if (UrlUtils.isHttpUrl(uri)) {
                    requestFuture = RequestDispatcher.dispatch(request, this);
                } else {
                    requestFuture = new ImageBytesLoader(request, null).loadBytesAsync();
                }
            } else {
                throw new UnsupportedOperationException("Not implemented");
            }
        } catch (Exception e) {
            // Every failure, including an unsupported request type or a dispatch exception, is
            // answered on the request with null bytes, an empty string and the exception; the
            // method then returns null.
            request.respond((byte[]) null, "", e);
        }
        return requestFuture;
    }


    @Override
    public String getUri() {
        return mCorePictureFillSymbolLayer.getUri();
    }
}
