// Stand-in for the ArcGIS Runtime SDK's credential dialog (not served by any registry): asks for a
// user name and password and answers with a UserCredential.
package com.esri.arcgisruntime.internal.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.esri.arcgisruntime.security.UserCredential;

/**
 * Builds a sign-in form with a user name field and a masked password field; OK finishes with a
 * UserCredential of both texts, and Cancel finishes with null.
 */
public final class CredentialDialog extends ChallengeDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        EditText username = new EditText(getActivity());
        username.setHint("User name");
        EditText password = new EditText(getActivity());
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(username);
        form.addView(password);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Sign in to " + resourceUri())
                .setView(form)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        finish(new UserCredential(username.getText().toString(), password.getText().toString()), false))
                .setNegativeButton(android.R.string.cancel, (d, w) -> finish(null, false))
                .create();
    }
}
