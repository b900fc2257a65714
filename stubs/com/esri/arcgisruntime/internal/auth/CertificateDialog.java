// Stand-in for the ArcGIS Runtime SDK's client certificate dialog (not served by any registry):
// offers the system key chooser for a client certificate.
package com.esri.arcgisruntime.internal.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public final class CertificateDialog extends ChallengeDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Client certificate")
                .setMessage(resourceUri() + " asks for a client certificate.")
                .setPositiveButton("Choose", (d, w) -> finish(null, true))
                .setNegativeButton(android.R.string.cancel, (d, w) -> finish(null, false))
                .create();
    }
}
