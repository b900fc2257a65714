/*
 * Base for objects that forward credential-changed events to one listener fixed at construction;
 * subclasses decide how dispatchCredentialChanged delivers the event.
 */
package com.esri.arcgisruntime.internal.auth;

import com.esri.arcgisruntime.security.CredentialChangedEvent;
import com.esri.arcgisruntime.security.CredentialChangedListener;

public abstract class CredentialChangedNotifier {

	/**
	 * Set once at construction; readable directly or through getListener.
	 */
	public final CredentialChangedListener listener;

	public CredentialChangedNotifier(final CredentialChangedListener listener) {
		this.listener = listener;
	}

	public CredentialChangedListener getListener() {
		return listener;
	}

	//Send the credential changed event to the listener.
	public abstract void dispatchCredentialChanged(final CredentialChangedEvent event);
}
