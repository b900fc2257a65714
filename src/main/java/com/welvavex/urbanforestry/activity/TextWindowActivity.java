/*
 * Displays the sync log in a text view and hands the back button to onBackPressed, like the device
 * back key; the log is read once in onCreate, so lines written later appear only after reopening.
 */
package com.welvavex.urbanforestry.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvavex.urbanforestry.R;

import app.datefilter.DrawerActivity;
import app.logging3.SyncLog;

/**
 * Shows the sync log.
 */
public class TextWindowActivity extends DrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_window);
		((TextView) findViewById(R.id.tv_text)).setText(SyncLog.getInstance(this).read());
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}
}
