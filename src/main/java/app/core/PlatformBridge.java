/*
 * Platform services the app core calls through one interface: opening record stores, reading
 * bundled resources, checking connectivity, reading named properties and getting the Android
 * context.
 */
package app.core;

import android.content.Context;

import app.store.RecordStore;

import com.welvavex.mobile.file.RecordStoreException;

import java.io.InputStream;

public interface PlatformBridge {
    RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException;

    boolean isOnline();

    InputStream openResource(String name);

    void release();

    String getProperty(String name);

    Context getContext();
}
