// Stand-in for the ArcGIS Runtime SDK's self-signed certificate dialog (not served by any
// registry): asks whether to trust the server; answers Boolean.TRUE to trust, null otherwise.
package com.esri.arcgisruntime.internal.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public final class SelfSignedDialog extends ChallengeDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Untrusted certificate")
                .setMessage("The certificate of " + resourceUri() + " is not trusted. Trust it?")
                .setPositiveButton(android.R.string.yes, (d, w) -> finish(Boolean.TRUE, false))
                .setNegativeButton(android.R.string.no, (d, w) -> finish(null, false))
                .create();
    }
}
