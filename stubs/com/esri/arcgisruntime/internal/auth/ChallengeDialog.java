// Stand-in for the ArcGIS Runtime SDK's credential dialogs (not served by any registry): the
// base of the three dialogs that AuthChallengeHandler shows. Each one broadcasts
// "arcgis_auth_challenge_complete" when the user is done; the extra Intent.ACTION_PICK asks for
// the key chooser instead.
package com.esri.arcgisruntime.internal.auth;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.esri.arcgisruntime.security.AuthenticationChallenge;

public abstract class ChallengeDialog extends DialogFragment {
    protected int dialogId;
    protected AuthenticationChallenge challenge;
    private Object result;

    public void configure(int dialogId, AuthenticationChallenge challenge) {
        this.dialogId = dialogId;
        this.challenge = challenge;
    }

    /** The credential (or answer) the user gave; null when cancelled. */
    public Object getResult() {
        return result;
    }

    protected void finish(Object answer, boolean pickKey) {
        result = answer;
        Intent intent = new Intent("arcgis_auth_challenge_complete");
        if (pickKey) {
            intent.putExtra(Intent.ACTION_PICK, true);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finish(null, false);
    }

    protected String resourceUri() {
        return challenge != null && challenge.getRemoteResource() != null ? challenge.getRemoteResource().getUri() : "";
    }
}
