/*
 * Fetches the bytes for a native request on a background executor and reports the outcome back to
 * that same request through RequestDispatcher.complete.
 */
package com.esri.arcgisruntime.internal.symbology;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.concurrent.BackgroundExecutor;
import com.esri.arcgisruntime.internal.concurrent.CallableFuture;
import com.esri.arcgisruntime.internal.concurrent.ExceptionUtils;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.request.RequestDispatcher;
import com.esri.arcgisruntime.internal.util.IoUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class ImageBytesLoader {
    private CoreRequest mCoreRequest;
    private RawImageConverter mImageToRawByteConverter;

    public ImageBytesLoader(CoreRequest coreRequest, RawImageConverter imageToRawByteConverter){
        mCoreRequest = coreRequest;
        mImageToRawByteConverter = imageToRawByteConverter;
    }

    public ListenableFuture<byte[]> loadBytesAsync() {
        CallableFuture<byte[]> f = new CallableFuture<>(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                Throwable e = null;
                byte[] result = null;
                try {
                    result = readBytes();
                } catch (Exception ex) {
                    e = ExceptionUtils.convert(ex);
                }
                // Runs on success and failure alike: a failed read completes the request with a
                // null result and the converted error, and the future itself then yields null.
                RequestDispatcher.complete(mCoreRequest, result, e);
                return result;
            }
        });
        // Submitted before being returned, so the caller only waits on the future and does not run
        // it.
        BackgroundExecutor.get().execute(f);
        return f;
    }


    public byte[] readBytes() throws IOException {
        // The converter is consulted only for URIs starting with raw; with no converter every URI,
        // raw ones included, is read by IoUtils.
        if (mImageToRawByteConverter == null || !mCoreRequest.getUri().startsWith("raw")) {
            return IoUtils.readBytes(mCoreRequest.getUri());
        }else {
            return mImageToRawByteConverter.getRawBytes();
        }
    }

}
