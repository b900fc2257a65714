package com.esri.arcgisruntime.internal.auth;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.esri.arcgisruntime.R;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.CertificateCredential;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Shows a credential prompt and blocks the calling thread until a completion broadcast wakes it,
 * then returns whatever result was stored.
 */
public final class AuthChallengeHandler {

	private final Activity mContext;
	private final Object mLock = new Object();
	/**
	 * Result of the current request. It stays null when the user cancels or key retrieval fails.
	 */
	private Object mResults;
	private ChallengeDialog mDialogFrag;

	public AuthChallengeHandler(Activity context) {
		mContext = context;
	}

	private boolean isKeyguardSecure() {
		KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager != null && keyguardManager.isKeyguardSecure();
	}

	/**
	 * Opens the system key chooser with no key type or issuer filter and no preselected alias. The
	 * uri is passed as the host, with port -1.
	 */
	private void choosePrivateKeyAlias(String remoteResourceUri) {

		KeyChainAliasCallback callback = (alias)->{
			// may be null if the user chose no alias
			if (alias != null) {
				X509Certificate[] chain = null;
				try {
					chain = KeyChain.getCertificateChain(mContext, alias);

					PrivateKey privateKey = KeyChain.getPrivateKey(getContext(), alias);
					mResults = new CertificateCredential(alias, privateKey, chain);
				} catch (Exception e) {
					// no credential is set; the waiting thread is still released below
				} finally {
					// broadcast the completion after attempting to retrieve the keys
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("arcgis_auth_challenge_complete"));
				}
			} else {
				// broadcast completion if we get a null alias (user canceled)
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("arcgis_auth_challenge_complete"));
			}
		};

		KeyChain.choosePrivateKeyAlias(mContext, callback, null, null, remoteResourceUri, -1, null);
	}

	/**
	 * Maps a dialog layout id to its dialog and returns null for any other id.
	 */
	private ChallengeDialog createDialogFragment(int dialogId){
		if (dialogId == R.layout.arcgisruntime_cred_dialog){
			return new CredentialDialog();
		} else if (dialogId == R.layout.arcgisruntime_selfsigned_dialog){
			return new SelfSignedDialog();
		} else if (dialogId == R.layout.arcgisruntime_cert_dialog) {
			return new CertificateDialog();
		} else {
			return null;
		}
	}

	/**
	 * Blocks until the request finishes, so it must not run on the main thread: the receiver that
	 * wakes it is delivered there. Returns null on cancel.
	 */
	public Object requestCredential(AuthenticationChallenge challenge, int dialogId) {

		synchronized (mLock){

			// set a broadcast receiver that will get the challenge completed events
			ChallengeReceiver broadcastReceiver = new ChallengeReceiver(challenge);
			// Registered before the chooser or dialog starts so that their completion broadcast
			// cannot be missed.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver,
					new IntentFilter("arcgis_auth_challenge_complete"));

			// if this is a cert request and secure lock screen is set, we want to go straight to private key alias chooser dialog
			if (dialogId == R.layout.arcgisruntime_cert_dialog && isKeyguardSecure()) {
				choosePrivateKeyAlias(challenge.getRemoteResource().getUri());
				try {
					// wait for the callback to complete or user to cancel
					mLock.wait();
				} catch (InterruptedException e) {
					// do nothing
				}
			}else { // otherwise, launch the request credential dialog
				mDialogFrag = createDialogFragment(dialogId);
				mDialogFrag.configure(dialogId, challenge);
				mDialogFrag.show((mContext).getFragmentManager(), "arcgis_auth_challenge_dialog_fragment");

				try {
					// wait for the dialog to complete
					mLock.wait();
				} catch (InterruptedException e) {
					// do nothing
				}
			}

			// return the set results
			Object ret = mResults;
			// Cleared so that a later request never returns this result.
			mResults = null;
			mDialogFrag = null;
			// clean up the broadcast receiver
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);

			return ret;
		}
	}

	public class ChallengeReceiver extends BroadcastReceiver {

		public AuthenticationChallenge challenge;

		public ChallengeReceiver(AuthenticationChallenge authChallenge){
			challenge = authChallenge;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// ACTION_PICK only serves as a flag to open the key chooser. No notify is sent here,
			// so the waiting thread stays blocked until the chooser's own completion broadcast.
			boolean launchChooser = intent.getBooleanExtra(Intent.ACTION_PICK, false);
			if (launchChooser){
				chooseKeyAliasFor(AuthChallengeHandler.this, this.challenge.getRemoteResource().getUri());
			}else {
				// grab results from the credential dialog to save off
				if (getDialogFragment(AuthChallengeHandler.this) != null && !(getDialogFragment(AuthChallengeHandler.this) instanceof CertificateDialog)) {
					setResults(AuthChallengeHandler.this, getDialogFragment(AuthChallengeHandler.this).getResult());
				}

				synchronized (getLock(AuthChallengeHandler.this)) {
					// notify the waiting thread we're done
					getLock(AuthChallengeHandler.this).notify();
				}
			}
		}
	}

	/**
	 * These static accessors let ChallengeReceiver reach private state. setResults returns the
	 * value it stores.
	 */
	public static void chooseKeyAliasFor(AuthChallengeHandler handler, String remoteResourceUri){
		handler.choosePrivateKeyAlias(remoteResourceUri);
	}

	public Context getContext(){
		return mContext;
	}

	public static Object setResults(AuthChallengeHandler handler, Object results){
		handler.mResults = results;
		return results;
	}

	public static Object getLock(AuthChallengeHandler handler){
		return handler.mLock;
	}

	public static ChallengeDialog getDialogFragment(AuthChallengeHandler handler){
		return handler.mDialogFrag;
	}
}
