/*
 * Delivers credential-changed events to the listener, moving to the main thread when it can and
 * otherwise calling the listener on the current thread.
 */
package com.esri.arcgisruntime.internal.auth;

import android.os.Handler;

import com.esri.arcgisruntime.internal.concurrent.MainThreadUtils;
import com.esri.arcgisruntime.security.CredentialChangedEvent;
import com.esri.arcgisruntime.security.CredentialChangedListener;

public final class HandlerCredentialNotifier extends CredentialChangedNotifier {

	private Handler mHandler;

	public HandlerCredentialNotifier(CredentialChangedListener listener) {
		super(listener);
		// Need to call on UI thread.
		if (MainThreadUtils.isMainThread()) {
			// Created only on the main thread, so it binds to that thread's Looper; when the
			// notifier is built elsewhere it stays null and events are never posted.
			mHandler = new Handler();
		}
	}

	@Override
	public void dispatchCredentialChanged(final CredentialChangedEvent event) {
		if (mHandler != null && MainThreadUtils.isMainThread() == false) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyListener(event);
				}
			});
		} else {
			getListener().credentialChanged(event);
		}
	}

	private void notifyListener(CredentialChangedEvent event){
		getListener().credentialChanged(event);
	}

}
