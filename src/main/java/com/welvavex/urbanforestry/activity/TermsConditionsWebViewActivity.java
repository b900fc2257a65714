/*
 * Displays the licence text from the bundled asset en/eula.html in a WebView inside the drawer
 * layout, and hands the back button to onBackPressed, the same path the device back key takes.
 */
package com.welvavex.urbanforestry.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.welvavex.urbanforestry.R;

import app.datefilter.DrawerActivity;

/**
 * Shows the terms and conditions: the licence agreement that the EULA screen shows.
 */
public class TermsConditionsWebViewActivity extends DrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_conditions);
		((WebView) findViewById(R.id.wv_terms)).loadUrl("file:///android_asset/en/eula.html");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}
}
