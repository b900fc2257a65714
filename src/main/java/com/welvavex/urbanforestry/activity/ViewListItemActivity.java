package com.welvavex.urbanforestry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.urbanforestry.R;

import app.core2.SettingsManager;
import app.datefilter.BaseRecordListActivity;
import app.datefilter.DrawerActivity;
import app.formula.ZeroConfManager;

import java.util.ArrayList;

/**
 * A list chosen by the "list_view_type" extra: 4 and 11 pick one entry and return it, 8 lists the
 * data sets of an application and opens the records of the one tapped, 12 and 13 pick several
 * records (bulk complete / reassign) and return their ids with the list type, 16 lists the
 * devices found on the local network and sends the "filtered_datasets" records to the one tapped.
 */
public class ViewListItemActivity extends DrawerActivity {
	private static final int CHOOSE_INDEX = 4;
	private static final int DATASET_VIEW = 8;
	private static final int CHOOSE_VALUE = 11;
	private static final int BULK_COMPLETE = 12;
	private static final int BULK_REASSIGN = 13;
	private static final int SEND_TO_DEVICE = 16;

	public int listViewType = -1;
	/** The rows shown and, in the same order, their ids (absent for types 4 and most of 11). */
	public ArrayList<String> items = null;
	public ArrayList<String> ids = null;
	public ListView listView = null;
	public BroadcastReceiver logoutReceiver = null;
	public BroadcastReceiver devicesReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_list_items);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		listViewType = extras.getInt("list_view_type");
		((TextView) findViewById(R.id.titletext)).setText(extras.getString("setting_title"));
		items = extras.getStringArrayList(listViewType == CHOOSE_INDEX ? "data" : "spin_list");
		if (items == null) items = new ArrayList<String>();
		ids = extras.getStringArrayList("spin_list_id");

		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.emptyView));
		boolean several = listViewType == BULK_COMPLETE || listViewType == BULK_REASSIGN;
		boolean one = listViewType == CHOOSE_INDEX || listViewType == CHOOSE_VALUE;
		int row = several ? android.R.layout.simple_list_item_multiple_choice
				: one ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
		listView.setAdapter(new ArrayAdapter<String>(this, row, items));
		listView.setChoiceMode(several ? ListView.CHOICE_MODE_MULTIPLE
				: one ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
		if (one) {
			int checked = listViewType == CHOOSE_INDEX ? extras.getInt("index", -1)
					: items.indexOf(extras.getString("chosen_value"));
			if (checked >= 0) listView.setItemChecked(checked, true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemChosen(position);
			}
		});

		findViewById(R.id.btn_done).setVisibility(several ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerAppReceiver(logoutReceiver, new IntentFilter("com.welvavex.urbanforestry.LOGOUT"));

		if (listViewType == SEND_TO_DEVICE) {
			items.addAll(ZeroConfManager.getInstance(this).getDevices());
			devicesReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					items.clear();
					items.addAll(intent.getStringArrayListExtra("available_devices"));
					((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
				}
			};
			registerAppReceiver(devicesReceiver, new IntentFilter("com.welvavex.urbanforestry.ZEROCONFDEVICES"));
			ZeroConfManager.getInstance(this).startZeroConf();
		}

		// Coming back into the app, the data set opened last is opened again.
		String lastOpened = extras.getString("last_opened_layout");
		if (listViewType == DATASET_VIEW && lastOpened != null && savedInstanceState == null && ids != null) {
			String[] lines = lastOpened.split("\n");
			if (lines.length > 2 && ids.contains(lines[2])) openDataSet(ids.indexOf(lines[2]));
		}
	}

	public final void onItemChosen(int position) {
		Intent result = new Intent();
		switch (listViewType) {
			case CHOOSE_INDEX:
				result.putExtra("index", position);
				break;
			case CHOOSE_VALUE:
				result.putExtra("spinner_val", items.get(position));
				if (ids != null) result.putExtra("setting_val_id", ids.get(position));
				break;
			case DATASET_VIEW:
				openDataSet(position);
				return;
			case SEND_TO_DEVICE:
				sendToDevice(items.get(position));
				return;
			default:
				return;
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Opens the record list of a data set (a layout, named by its id), and keeps it as the
	 * last opened one ("org unit\napplication\ndata set") for the next start.
	 */
	public final void openDataSet(int position) {
		Bundle extras = getIntent().getExtras();
		String layoutId = ids.get(position);
		SettingsManager.setLastOpenedLayout(extras.getString("selected_org_unit_id") + "\n"
				+ extras.getString("application_id") + "\n" + layoutId, this);
		Intent records = new Intent(this, BaseRecordListActivity.class);
		records.putExtra("LAYOUT_ID", layoutId);
		startActivity(records);
	}

	/**
	 * Sends the records off the UI thread (finding the device can take up to 20 s) and returns
	 * RESULT_OK once they went.
	 */
	public final void sendToDevice(final String device) {
		final ArrayList<String> records = getIntent().getStringArrayListExtra("filtered_datasets");
		new Thread(new Runnable() {
			public void run() {
				if (ZeroConfManager.getInstance(ViewListItemActivity.this).sendToDevices(records, device)) {
					runOnUiThread(new Runnable() {
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					});
				}
			}
		}).start();
	}

	public void onDoneClicked(View view) {
		ArrayList<String> selected = new ArrayList<String>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < items.size(); i++) {
			if (checked.get(i)) selected.add(ids != null ? ids.get(i) : items.get(i));
		}
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("selected_ids", selected).putExtra("list_view_type", listViewType));
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
		if (devicesReceiver != null) {
			unregisterReceiver(devicesReceiver);
			ZeroConfManager.getInstance(this).stopZeroConf();
		}
	}
}
