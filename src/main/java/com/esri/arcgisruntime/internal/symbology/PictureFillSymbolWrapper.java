package com.esri.arcgisruntime.internal.symbology;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreImage;
import com.esri.arcgisruntime.internal.jni.CorePictureFillSymbol;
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
import com.esri.arcgisruntime.symbology.FillSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture fill symbol that also loads its own image. Http uris go through RequestDispatcher with
 * this symbol as the remote resource; other uris are read by ImageBytesLoader.
 */
public final class PictureFillSymbolWrapper extends FillSymbol implements RemoteResource, Loadable {

    private final CorePictureFillSymbol mCorePictureFillSymbol;
    private final List<PendingRequest> mPendingRequests;
    private final LoadableDelegate mLoadableInner;
    private Credential mCredential;
    private RequestConfiguration mRequestConfiguration;

    /**
     * When set, this supplies the bytes for uris starting with "raw" instead of reading them from
     * the uri.
     */
    private RawImageConverter mImageToRawByteConverter;

    /**
     * Creates a fill symbol that uses the picture at the given url.
     */
    public PictureFillSymbolWrapper(String uri) {
        this(createCoreSymbol(uri));
    }

    /**
     * Creates a symbol with the specified underlying Core type.
     */
    public PictureFillSymbolWrapper(CorePictureFillSymbol corePictureFillSymbol) {
        super(corePictureFillSymbol);
        mPendingRequests = new ArrayList<>();
        // Every native request starts here. A null future means nothing is in flight, so the
        // native request is released at once. Otherwise PendingRequest tracks it in
        // mPendingRequests.
        mLoadableInner = new LoadableDelegate(this, corePictureFillSymbol, new CoreRequestRequiredCallback() {
            @Override
            public void requestRequired(CoreRequest request) {
                ListenableFuture<?> future = invokeRequest(PictureFillSymbolWrapper.this, request);
                if (future == null) {
                    request.complete();
                } else {
                    new PendingRequest(request, future, mPendingRequests).start();
                }
            }
        });
        mCorePictureFillSymbol = corePictureFillSymbol;
    }

    /**
     * Returns the width of the symbol.
     *
     * @return width
     */
    public float getWidth() {
        return mCorePictureFillSymbol.getWidth();
    }

    /**
     * Returns the height of the symbol.
     *
     * @return height
     */
    public float getHeight() {
        return mCorePictureFillSymbol.getHeight();
    }

    /**
     * Returns the scale factor of this symbol in the x direction.
     *
     * @return x-scale
     */
    public double getScaleX() {
        return mCorePictureFillSymbol.getScaleX();
    }

    /**
     * Returns the scale factor of this symbol in the y direction.
     *
     * @return y-scale
     */
    public double getScaleY() {
        return mCorePictureFillSymbol.getScaleY();
    }

    /**
     * Returns the angle to rotate the symbol.
     *
     * @return rotation angle
     */
    public double getAngle() {
        return mCorePictureFillSymbol.getAngle();
    }

    /**
     * Sets the width of the symbol.
     *
     * @param width the width
     */
    public void setWidth(float width) {
        ArgumentChecks.checkArgument(width, "width");
        mCorePictureFillSymbol.setWidth(width);
    }

    /**
     * Returns the opacity of the symbol, a value between 0.0 and 1.0.
     *
     * @return value between 0 and 1
     */
    public float getOpacity() {
        return mCorePictureFillSymbol.getOpacity();
    }

    /**
     * Sets the height of the symbol.
     *
     * @param height the height
     */
    public void setHeight(float height) {
        ArgumentChecks.checkArgument(height, "height");
        mCorePictureFillSymbol.setHeight(height);
    }

    /**
     * Sets the opacity of the symbol, a value between 0.0 and 1.0.
     *
     * @param opacity in range [0, 1.0]
     */
    public void setOpacity(float opacity) {
        // The range is inclusive: 0.0 and 1.0 pass, while 1.5 is rejected before the native symbol
        // changes.
        ArgumentChecks.checkInRange(opacity, "opacity", 0.0, 1.0);
        mCorePictureFillSymbol.setOpacity(opacity);
    }

    /**
     * Sets the scale factor of this symbol in the x direction.
     *
     * @param xScale x-scale
     */
    public void setScaleX(double xScale) {
        ArgumentChecks.checkArgument(xScale, "scaleX");
        mCorePictureFillSymbol.setScaleX(xScale);
    }

    /**
     * Sets the angle to rotate the symbol.
     *
     * @param angle the rotation angle
     */
    public void setAngle(double angle) {
        // There is no argument check here; any angle goes straight to the native symbol.
        mCorePictureFillSymbol.setAngle(angle);
    }

    /**
     * Sets the scale factor of this symbol in the y direction.
     *
     * @param yScale y-scale
     */
    public void setScaleY(double yScale) {
        ArgumentChecks.checkArgument(yScale, "scaleY");
        mCorePictureFillSymbol.setScaleY(yScale);
    }


    /**
     * Returns the uniform resource identifier (URI) of the location where the image is stored.
     *
     * @return uri of the image
     */
    @Override
    public String getUri() {
        return mCorePictureFillSymbol.getUri();
    }

    /**
     * Utility method to create a core symbol based on URI.
     */
    private static CorePictureFillSymbol createCoreSymbol(String uri) {
        // Checked here because the check must come before the native constructor runs inside
        // this(...).
        ArgumentChecks.checkArgument(uri, "url");
        return new CorePictureFillSymbol(uri);
    }

    /**
     * Returns the image stored in this symbol.
     *
     * @return Image, the image stored in this symbol
     */
    public CoreImage getImage() {
        return mCorePictureFillSymbol.getImage();
    }

    /**
     * Converts a native object to a managed object, or returns null if the native object is null.
     */
    public static PictureFillSymbolWrapper fromCoreSymbol(CorePictureFillSymbol corePictureFillSymbol) {
        // Null in gives null out.
        return corePictureFillSymbol != null ? new PictureFillSymbolWrapper(corePictureFillSymbol) : null;
    }

    @Override
    public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        // Stored only on this wrapper and never passed to the native symbol.
        mRequestConfiguration = requestConfiguration;
    }

    @Override
    public RequestConfiguration getRequestConfiguration() {
        return mRequestConfiguration;
    }

    /**
     * Sets a {@link Credential} to be used when accessing secured resources.
     *
     * @param credential to access the secured resources
     */
    @Override
    public void setCredential(Credential credential) {
        mCredential = credential;
    }

    /**
     * Returns the {@link Credential} to be used when accessing secured resources.
     */
    @Override
    public Credential getCredential() {
        return mCredential;
    }

    /**
     * Begins loading of this symbol's resources asynchronously.
     */
    @Override
    public void loadAsync() {
        mLoadableInner.loadAsync();
    }

    /**
     * Retries loading of this symbol.
     */
    @Override
    public void retryLoadAsync() {
        mLoadableInner.retryLoadAsync();
    }

    /**
     * Returns the current load status.
     */
    @Override
    public LoadStatus getLoadStatus() {
        return mLoadableInner.getLoadStatus();
    }

    /**
     * Returns the error associated with {@link #getLoadStatus()}.
     */
    @Override
    public ArcGISRuntimeException getLoadError() {
        return mLoadableInner.getLoadError();
    }

    /**
     * Cancels loading of this symbols's resources.
     */
    @Override
    public void cancelLoad() {
        mLoadableInner.cancelLoad();
    }

    /**
     * Adds a listener which will be notified when the status of load operation of this symbol is changed.
     *
     * @param listener to be added
     */
    @Override
    public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        mLoadableInner.addLoadStatusChangedListener(listener);
    }


    /**
     * Removes a listener which will be notified when the status of load operation of this symbol is changed.
     *
     * @param listener object to be notified
     * @return boolean indicating whether the remove operation was successful
     */
    @Override
    public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
        return mLoadableInner.removeLoadStatusChangedListener(listener);
    }

    /**
     * Adds a listener which will be notified when the load operation of this symbol is completed.
     *
     * @param listener to be added
     */
    @Override
    public void addDoneLoadingListener(Runnable listener) {
        mLoadableInner.addDoneLoadingListener(listener);
    }


    /**
     * Removes a listener which will be notified when the load operation of this symbol is completed.
     *
     * @param listener object to be notified
     * @return boolean indicating whether the remove operation was successful
     */
    @Override
    public boolean removeDoneLoadingListener(Runnable listener) {
        return mLoadableInner.removeDoneLoadingListener(listener);
    }

    /**
     * Never throws. Any failure, including an unsupported request type, is reported on the native
     * request with null bytes and an empty string, and null is returned.
     */
    private ListenableFuture<?> startRequest(CoreRequest request) {
        ListenableFuture<?> requestFuture = null;
        try {
            if (request instanceof CoreResourceRequest) {
                String uri = request.getUri();
                if (UrlUtils.isHttpUrl(uri)) {
                    requestFuture = RequestDispatcher.dispatch(request, this);
                } else {
                    // Non-http uris, such as file paths or "raw" uris, are read on a background
                    // thread.
                    requestFuture = new ImageBytesLoader(request, mImageToRawByteConverter).loadBytesAsync();
                }
            } else {
                throw new UnsupportedOperationException("Not implemented");
            }
        } catch (Exception e) {
            request.respond((byte[]) null, "", e);
        }
        return requestFuture;
    }

    /**
     * A static entry point so the anonymous request callback can reach the private startRequest.
     */
    public static ListenableFuture invokeRequest(PictureFillSymbolWrapper instance, CoreRequest request) {
        return instance.startRequest(request);
    }


}
