package com.welvavex.urbanforestry.activity;

import android.content.Intent;
import android.os.Bundle;

import com.welvavex.urbanforestry.R;

import app.android.BaseActivity;
import app.core2.SettingsManager;
import app.store2.DatabaseManager;

/**
 * The launcher. BaseActivity starts the app up; then the EULA is shown until it is accepted
 * (declining ends the app), and the user goes on to the login screen, or straight to the org unit
 * list while still logged in.
 */
public class SplashActivity extends BaseActivity {

	private static final int EULA_REQ = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) return;
		if (SettingsManager.isEulaAccepted(this)) {
			openNextScreen();
		} else {
			startActivityForResult(new Intent(this, EulaActivity.class), EULA_REQ);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != EULA_REQ) return;
		if (resultCode == RESULT_OK) {
			SettingsManager.setEulaAccepted(true, this);
			openNextScreen();
		} else {
			finish();
		}
	}

	public final void openNextScreen() {
		Intent next;
		if (SettingsManager.isUserLogged(this)) {
			// The same org unit list that a login opens
			next = new Intent(this, ViewGridItemActivity.class);
			next.putExtra("list_view_type", 2);
			next.putExtra("setting_title", getString(R.string.select_org_unit));
			next.putStringArrayListExtra("spin_list", DatabaseManager.getInstance(this).getOrgUnitDisplayNames());
		} else {
			next = new Intent(this, LoginActivity.class);
		}
		startActivity(next);
		finish();
	}
}
