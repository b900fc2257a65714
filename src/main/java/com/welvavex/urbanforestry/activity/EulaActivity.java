/*
 * Displays a bundled HTML license page in a WebView and reports the user's choice through the
 * activity result. onCreate shows a loading dialog, then a background thread at once posts the
 * page load back to the UI thread.
 */
package com.welvavex.urbanforestry.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.welvavex.urbanforestry.R;

import app.datefilter.DrawerActivity;

import java.io.File;
import java.util.Locale;

public class EulaActivity extends DrawerActivity {

	public WebView webView = null;

	/**
	 * Handle all click events
	 *
	 * @param view
	 *            The current view
	 */
	public void onClick(View view) {
		// Accept returns RESULT_OK and cancel returns RESULT_CANCELED, each finishing the
		// activity; clicks from any other view are ignored.
		switch (view.getId()) {
		case R.id.disclaim_accept:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.disclaim_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);

		webView = (WebView) findViewById(R.id.disclaim_text);
		Locale.getDefault().getLanguage();
		String url = "file:///android_asset/en" + File.separator
				+ "eula.html";

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.loading));
		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The page loads only while the dialog is still up; if it was already
						// dismissed, the view stays blank.
						if (progressDialog.isShowing()) {
							webView.loadUrl(url);
						}
						progressDialog.dismiss();
					}
				});
			}
		}.start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
