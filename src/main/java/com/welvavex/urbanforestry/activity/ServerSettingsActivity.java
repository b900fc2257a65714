/*
 * Lets the user view and change sync server settings: server name and service path, named server
 * configurations, sync interval, the Wi-Fi and sync-on-save flags and the client certificate
 * alias. It also offers clearing app data, clearing WMS tiles and sending logs. onCreate loads
 * stored values into the views; onMenuClick sends taps either to list pickers, whose picks return
 * through onActivityResult (request codes 7, 9, 29), or to confirmation dialogs answered through
 * onResult (codes 1, 4, 5, 6, 8). A server change or data clear runs waitForSyncThenClear, which
 * waits on a worker thread for SyncManager2 and then calls finishOrSync, ending in
 * finishWithResult. Configurations merge the list saved through SettingsManager with ServerConfig
 * defaults; id 0 is the editable custom entry.
 */
package com.welvavex.urbanforestry.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.formula.ServerConfig;
import app.formula.Utils;
import app.datefilter.DrawerActivity;
import app.entity.DataSet;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.AppSetup;
import app.core2.SyncManager2;
import app.util.Logger;

import com.google.gson.JsonSyntaxException;
import com.google.zxing.client.android.CaptureActivity;
import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerSettingsActivity extends DrawerActivity {
	public TextView serverView = null;
	public TextView pathView = null;
	public TextView certificateAliasView = null;
	public CheckBox wifiOnlyCheckBox = null;
	public CheckBox syncOnSaveCheckBox = null;
	/**
	 * Server and path as stored when the screen opened; btn_save and saveSettings compare the
	 * edited values against them to decide whether the server changed.
	 */
	public String originalServer = null;
	public String originalPath = null;

	public TextView syncDaysView = null;
	public TextView serverConfigView = null;
	public RelativeLayout customConfigLayout = null;

	/**
	 * downloadManager is only polled for isPendingSync and isSyncing before data is cleared;
	 * dataManager sends pending data sets and logs the user out outside login mode.
	 */
	public SyncManager2 downloadManager = null;
	public SyncManager dataManager = null;
	public String[] dayOptions = null;
	/**
	 * Id of the configuration shown in serverConfigView, kept by selectConfig; 0 is the custom
	 * entry. saveSettings stores it as the default so the next onCreate reselects it.
	 */
	public int selectedConfigId = 0;

	/**
	 * Created in onCreate as non-cancelable and shared by the clear, send and log tasks, so
	 * methods that use it must run after onCreate.
	 */
	public ProgressDialog waitDialog = null;
	/**
	 * Read from the launching intent. When true, finishOrSync skips sending pending data sets and
	 * resetDataIfNotLogin skips the logout.
	 */
	public boolean loginMode = true;

	/**
	 * Show the progress dialog
	 */
	private void showProgressDialog() {
		// The message is always the data-clearing text, whichever task is running. Skipping show()
		// while the dialog is already visible lets finishWithResult reuse a dialog opened earlier.
		waitDialog.setMessage(getString(R.string.msg_data_clearing));
		if (!waitDialog.isShowing()) {
			waitDialog.show();
		}
	}

	/**
	 * Hide the progress dialog if it is showing
	 */
	private void hideProgressDialog() {
		// Unlike dismissProgressDialog, this tolerates a dialog that was never created.
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * On completion of settings, finish the activity
	 */
	private void finishSettings() {
		// Used by onResult code 5, which runs it on a new thread so finishWithResult's reset work
		// stays off the UI thread.
		finishWithResult();
	}

	/**
	 * Dismisses the progress dialog if it is showing
	 */
	private void dismissProgressDialog() {
		if (waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	/**
	 * Trims trailing slashes and whitespace from a server value.
	 *
	 * @param serverValue The server value to trim
	 * @return Server value with trailing slashes and whitespace removed
	 */
	public static String trimTrailingSlashes(String serverValue) {
		// Each pass calls Utils.replaceLast on a value that ends with a slash and trims again, so
		// whitespace between trailing slashes is dropped too. An empty result is what the callers
		// reject as an invalid server name.
		String value = serverValue.trim();
		while(value.endsWith("/")) {
			value = Utils.replaceLast(value, "/", "").trim();
		}
		return value;
	}

	/**
	 * Request codes match the first argument passed to showConfirmDialog or showNeutralDialog
	 * elsewhere in this class.
	 */
	@Override
	public void onResult(int requestCode, int resultCode) {
		// result code 2 is the positive button, 3 the negative one and 4 the neutral one
		switch (requestCode) {
			case 1: // server change warning
				if (resultCode == 2) {
					saveSettings();
				}
				break;
			// Positive opens the system key chooser; neutral (Clear) forgets the stored alias and
			// resets the label, which is posted through runOnUiThread.
			case 8: { // choose certificate
				if (resultCode == 2) {
					chooseCertificate();
				}
				else if (resultCode == 4) {
					SettingsManager.clearSslCertificateAlias(this);
					runOnUiThread(new Runnable() {
						public void run() {
							certificateAliasView.setText(R.string.none);
						}
					});
				}
				break;
			}
			case 4: // clear app data
                if (resultCode == 2) {
                    clearCacheAsync();
                }
				break;
			// After a failed send, OK finishes anyway on a worker thread, while Cancel only closes
			// the wait dialog so the user stays on the screen.
			case 5: // pending data sets could not be sent
				if (resultCode == 2) {
					new Thread(() -> finishSettings()).start();
				} else if (resultCode == 3) {
					runOnUiThread(() -> dismissProgressDialog());
				}
				break;
			case 6: // clear WMS tiles
				if(resultCode == 2) {
					AppSetup.getInstance(this).deleteWmsServerDir();
				}
				break;
			default:
				// Codes not handled here, such as those of showErrorDialog, go to DrawerActivity.
				super.onResult(requestCode, resultCode);
				break;
		}
	}

	/**
	 * Saves the entered server settings and clears the app data if the server config changes.
	 */
	public final void saveSettings() {
		// An empty or whitespace-only server never reaches this point, because btn_save rejects it
		// before the warning dialog opens.
		String serverName = trimTrailingSlashes(serverView.getText().toString().trim());
		String servicePath = pathView.getText().toString().trim();

		boolean defaultConfigChanged = false;

		if (!originalServer.equals(serverName)) {
			SettingsManager.setServerName(this, serverName);
			defaultConfigChanged = true;
		}
		if (!originalPath.equals(servicePath)) {
			SettingsManager.setServerPath(this, servicePath);
			defaultConfigChanged = true;
		}

		// Clearing the stored server settings before writing the default config number keeps the
		// chosen configuration stored; then data is cleared after syncing stops.
		if(defaultConfigChanged) {
			SettingsManager.clearServerSettings(this);
			SettingsManager.setDefaultServerConfigNumber(this, selectedConfigId);
			waitForSyncThenClear(originalServer, originalPath);
		} else {
			// Nothing changed, so the caller gets RESULT_CANCELED and no data is cleared.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Finishes the activity after a server change. Outside of login, pending data sets are sent first
	 * and an error is shown if any remain.
	 */
	public final void finishOrSync() {
		// Runs on the worker thread started by waitForSyncThenClear, which is why the dialog
		// update is posted with runOnUiThread. In login mode no data sets are sent before the
		// reset.
		if(loginMode) {
			finishWithResult();
		} else {
			List<DataSet> datasets = dataStore.getPendingDataSets();
			if (datasets != null && datasets.size() > 0) {
				runOnUiThread(() -> {
					waitDialog.setMessage(getString(R.string.sending_datasets));
					if (!waitDialog.isShowing()) {
						waitDialog.show();
					}
				});

				dataManager.sendDataSetsAndReport(false);
			}

			// The list is read again after sending, and only an empty non-null list counts as
			// success. A null list, or one with any set left, opens error dialog 5. For example,
			// three pending sets with one failing leave one set, so the user must choose OK
			// (finish anyway) or Cancel.
			datasets = dataStore.getPendingDataSets();
			if (datasets != null && datasets.size() == 0) {
				finishWithResult();
			} else { // Pending data sets remain, show an error dialog to the user
				waitDialog.dismiss();

				showConfirmDialog(5, R.string.error,
						R.string.pending_dataset_server_settings_sync_error, R.string.ok,
						R.string.cancel);
			}
		}
	}

	/**
	 * The QR (29) and configuration (9) branches act only on RESULT_OK; the interval branch (7)
	 * uses any returned data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 7: // sync interval list
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String spinnerVal = bundle.getString("spinner_val");
						// An empty pick falls back to the 240-minute text, in the same "<every>
						// <n> <minutes>" form that btn_save later parses.
						if (spinnerVal.equals("")) {
							spinnerVal = getString(R.string.every) + " 240 " + getString(R.string.minutes);
						}
						syncDaysView.setText(spinnerVal);
					}
				}
				break;
			case 29: // QR code scan
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Bundle bundle = data.getExtras();
						handleScanResult(bundle);
					}
				}
				break;
			case 9: // server configuration list
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							// The "Scan QR code" row, added last by showConfigList with id -1, is
							// detected by its title and opens the scanner under request 29. Any
							// other row is selected by its numeric id.
							int value = Integer.valueOf(bundle.getString("setting_val_id"));
							String title = bundle.getString("spinner_val").trim();
							if(title.equalsIgnoreCase(getString(R.string.scan_qr_code))) {
								Intent intent = new Intent(this, CaptureActivity.class);
								startActivityForResult(intent, 29);
							} else {
								selectConfig(value);
							}
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Processes the contents of a server configuration JSON barcode.
	 * @param bundle Contains the barcode data
	 */
	public final void handleScanResult(Bundle bundle) {
		// A null result, a JSON syntax error or a null parse shows the same toast and leaves
		// settings unchanged. A parsed config goes through saveServerConfig, which checks the
		// display name and assigns an id.
		if (bundle == null) {
			return;
		}

		String json = bundle.getString("barcode_text");
		ServerConfig serverConfig = null;

		try {
			serverConfig = ServerConfig.fromJson(json);

			if (serverConfig == null) {
				// Error scanning server config barcode
				showToastResource(R.string.msg_config_scan_error);
				return;
			}
		} catch (JsonSyntaxException e) {
			// Error scanning server config barcode
			Logger.log(2, "ServerSettingsActivity", "Error scanning server config barcode. " + e.getMessage());
			showToastResource(R.string.msg_config_scan_error);
			return;
		}

		saveServerConfig(serverConfig);
	}

	/**
	 * An intent without extras ends the screen at once, because loginMode can only come from those
	 * extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
			return;
		} else{
			loginMode = bundle.getBoolean("true_for_login_false_for_settings");
		}

		setContentView(R.layout.settings_server);

		// create the progress dialog
		waitDialog = new ProgressDialog(this);
		// Non-cancelable, so the user cannot dismiss the wait while a background task is still
		// running.
		waitDialog.setCancelable(false);

		serverView = (TextView) findViewById(R.id.txt_server_settings);
		pathView = (TextView) findViewById(R.id.txt_path_settings);
		certificateAliasView = (TextView) findViewById(R.id.tv_certificate_alias);
		wifiOnlyCheckBox = (CheckBox) findViewById(R.id.cb_wifi_only);
		syncOnSaveCheckBox = (CheckBox) findViewById(R.id.cb_sync_on_save_only);
		serverConfigView = (TextView) findViewById(R.id.tv_server_configuration);
		customConfigLayout = (RelativeLayout) findViewById(R.id.rl_save_configuration);

		originalServer = SettingsManager.getServerName(this);
		originalPath = SettingsManager.getServerPath(this);
		SettingsManager.getWmsUrl(this);

		serverView.setText(originalServer);
		pathView.setText(originalPath);

		// A locked client cannot edit server, path or clear data. selectConfig applies the same
		// lock again together with the custom-only rule.
		boolean clientLocked = SettingsManager.isClientLocked(this);
		serverView.setEnabled(!clientLocked);
		pathView.setEnabled(!clientLocked);

		TextView clearData = (TextView) findViewById(R.id.btn_clear_cache);
		clearData.setEnabled(!clientLocked);

		// Default config 0 means no named config was chosen. findOrCreateCustomConfig then reads
		// serverView and pathView, so those must be filled above first. It returns a matching
		// named id, or 0 after saving the values as the custom entry.
		selectedConfigId = SettingsManager.getDefaultServerConfigNumber(this);
		if(selectedConfigId == 0) {
			selectedConfigId = findOrCreateCustomConfig();
		}

		// Replaces the view contents with the selected configuration's server and path.
		selectConfig(selectedConfigId);

		downloadManager = SyncManager2.getInstance(this);
		dataManager = SyncManager.getInstance(this);

		RelativeLayout resetData = (RelativeLayout) findViewById(R.id.rl_reset_settings);
		resetData.setVisibility(View.GONE);

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		findViewById(R.id.sync_divider).setVisibility(View.GONE);

		boolean checked = SettingsManager.isWifiOnly(this);
		wifiOnlyCheckBox.setChecked(checked);

		checked = SettingsManager.isSyncOnSaveOnly(this);
		syncOnSaveCheckBox.setChecked(checked);

		String alias = SettingsManager.getSslCertificateAlias(this);
		if(alias == null) {
			certificateAliasView.setText(R.string.none);
		} else {
			certificateAliasView.setText(alias);
		}
		
		syncDaysView = (TextView) findViewById(R.id.tv_days);
		dayOptions = getResources().getStringArray(R.array.no_of_days);

		// Interval 0 shows the disabled text; any other value, such as 30, shows "<every> 30
		// <minutes>", the same form btn_save parses back.
		String option = String.valueOf(SettingsManager.getSyncInterval(this));
		if (option.equals("0")) {
			syncDaysView.setText(getString(R.string.disabled));
		} else {
			syncDaysView.setText(
					getString(R.string.every) + " " + option + " " + getString(R.string.minutes));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Click handler that routes each settings row or button by its view id.
	 */
	public void onMenuClick(View view) {

		switch (view.getId()) {
			case R.id.rl_sync_settings:
			case R.id.tv_days:
				// List picker of type 11 filled from the no_of_days array, with the current text
				// as the chosen value; the pick comes back under request 7.
				Intent intent = new Intent(getApplicationContext(), ViewListItemActivity.class);
				intent.putExtra("list_view_type", 11);

				intent.putExtra("setting_title", getString(R.string.sync_Every));
				intent.putExtra("chosen_value", syncDaysView.getText().toString());

				ArrayList<String> dayList = new ArrayList<String>(dayOptions.length);
				for(int i = 0; i < dayOptions.length; i++) {
					dayList.add(dayOptions[i]);
				}
				intent.putStringArrayListExtra("spin_list", dayList);

				startActivityForResult(intent, 7);
				break;
			case R.id.btn_clear_cache:
			case R.id.rl_clear_data:
					showConfirmDialog(4, R.string.clear_app_data,
							R.string.msg_clear_cache, R.string.ok, R.string.cancel);
				break;
			case R.id.btn_clear_wms_tiles:
			case R.id.rl_clear_wms_tiles:
				showConfirmDialog(6, R.string.clear_wms_tiles,
						R.string.msg_clear_wms_tiles, R.string.ok, R.string.cancel);
                break;
			// Interval, sync-on-save and Wi-Fi flags are stored at once, even if the user later
			// cancels the server change warning.
			case R.id.btn_save:
				String server = trimTrailingSlashes(serverView.getText().toString());
				if (server.equals("")) {
					showErrorDialog(R.string.error, R.string.invalid_server_name, R.string.ok);
					return;
				}
				int days = 0;
				// The second space-separated word is the number: "Every 30 minutes" gives 30, and
				// the disabled text gives 0.
				if (!syncDaysView.getText().toString().equalsIgnoreCase(getString(R.string.disabled))) {
					days = Integer.parseInt(syncDaysView.getText().toString().split(" ")[1]);
				}
				SettingsManager.setSyncInterval(days, this);
				SettingsManager.setSyncOnSaveOnly(syncOnSaveCheckBox.isChecked(), this);
				SettingsManager.setWifiOnly(wifiOnlyCheckBox.isChecked(), this);

				// Unchanged server and path close the screen without setting a result. A change
				// opens warning 1, whose OK runs saveSettings.
				if(originalServer.equals(server) && originalPath.equals(pathView.getText().toString().trim())) {
					finish();
				} else {
					showConfirmDialog(1, R.string.warning,
							R.string.server_change_msg,
							R.string.ok, R.string.cancel);
				}
				break;
			case R.id.tv_save_configuration_as:
				if(trimTrailingSlashes(serverView.getText().toString()).equals("")) {
					showErrorDialog(R.string.error, R.string.invalid_server_name, R.string.ok);
					return;
				}
				showSaveConfigDialog();
				break;
			case R.id.tv_server_configuration:
			case R.id.rl_server_configuration:
				showConfigList();
				break;
			case R.id.tv_certificate_alias:
			case R.id.rl_ssl_settings:
				// Neutral dialog 8 with Choose, Cancel and Clear buttons; onResult handles each
				// answer.
				showNeutralDialog(8, R.string.choose_certificate,
						R.string.msg_choose_certificate, R.string.choose, R.string.cancel, R.string.clear);
				break;
			case R.id.rl_mail_log:
			case R.id.tv_mail_log:
				// Sets the send-log flag, then zips and sends the logs on a worker thread. An
				// empty result string means success; any other string is shown as the toast text,
				// on the UI thread.
				SettingsManager.setSendDeviceLogFile(this, "Y");

				waitDialog.setMessage(getResources().getText(R.string.msg_send_logs_wait));
				waitDialog.show();

				Thread workerThread = new Thread() {

					private void showLogResult(String result){
						waitDialog.dismiss();
						if(result.isEmpty()){
							showToastResource(R.string.msg_send_logs_success);
						}else{
							showToast(result);
						}
					}

					@Override
					public void run() {
						String result = Utils.zipAndSendLogs(ServerSettingsActivity.this, true);

						runOnUiThread(() -> {
							showLogResult(result);
						});
					}
				};
				
				workerThread.start();
				break;
		}
	}

	/**
	 * Save the given server configuration if it has a valid name.
	 *
	 * @param config The server configuration to save.
	 * @return true the server configuration was saved successfully
	 */
	public final boolean saveServerConfig(ServerConfig config) {
		// Names are checked case-insensitively. Empty, "custom" and "scan QR code" names are
		// refused, as is any name of a default configuration. A name already used by a saved
		// configuration asks before replacing, and true is returned before the user answers.
		if(config.getDisplayName().equals("")) {
			showToastResource(R.string.msg_server_config_empty_name);
			return false;
		} else if(config.getDisplayName().equalsIgnoreCase(getString(R.string.custom))
				|| config.getDisplayName().equalsIgnoreCase(getString(R.string.scan_qr_code))) {
			showErrorDialog(R.string.error, R.string.msg_config_invalid_name, R.string.ok);
			return false;
		} else {
			ArrayList<ServerConfig> serverConfigs = new ArrayList<>();

			ArrayList<ServerConfig> storedServerConfigurations = SettingsManager.getServerConfigurations(this);
			ArrayList<ServerConfig> defaultConfigurations = ServerConfig.defaultServers(this);
			serverConfigs.addAll(storedServerConfigurations);
			serverConfigs.addAll(defaultConfigurations);

			ServerConfig replace = null;
			for(ServerConfig serverConfig : serverConfigs) {
				if(serverConfig.getDisplayName().equalsIgnoreCase(config.getDisplayName())) {
					if(defaultConfigurations.contains(serverConfig)) { // can't replace default config names
						showErrorDialog(R.string.error, R.string.msg_config_invalid_name, R.string.ok);
						return false;
					}
					replace = serverConfig;
					break;
				}
			}

			// finalReplace is an element of storedServerConfigurations, so changing its server and
			// path in place and saving that list updates the saved entry while keeping its id.
			if(replace != null) { // name already used, ask to replace
				final ArrayList<ServerConfig> finalSavedConfigs = storedServerConfigurations;
				final ServerConfig finalReplace = replace;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.save_server_config);
				builder.setMessage(getString(R.string.msg_config_update).replace("{0}", config.getDisplayName()));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Update and save new config
						finalReplace.setServerName(config.getServerName());
						finalReplace.setServicePath(config.getServicePath());
						SettingsManager.saveServerConfigurations(ServerSettingsActivity.this, finalSavedConfigs);
						selectConfig(finalReplace.getId());
					}
				});
				builder.setNegativeButton(R.string.no, null);
				builder.show();
				return true;
			} else { // new config, save it
				// Ids start at 1000 and step past each saved id that is at least the current
				// value. For example, saved ids 0, 1000 and 1001 give 1001, then 1002.
				int id = 1000;
				for(ServerConfig serverConfig : storedServerConfigurations) {
					if(serverConfig.getId() >= id) {
						id++;
					}
				}
				config.setId(id);
				storedServerConfigurations.add(config);
				SettingsManager.saveServerConfigurations(ServerSettingsActivity.this, storedServerConfigurations);
				selectConfig(config.getId());
			}
		}
		return true;
	}

	/**
	 * Looks for a saved or default config with the current server and path. If none matches,
	 * the custom config is created or updated with them.
	 *
	 * @return The id of the matching config, or 0 for the custom config
	 */
	public final int findOrCreateCustomConfig() {
		// Saved configurations are checked before defaults and the first match wins; the custom
		// entry (id 0) is never matched. When nothing matches, the current values are written into
		// the saved custom entry, creating it if absent.
		ArrayList<ServerConfig> existingServerConfigurations = new ArrayList<>();
		ArrayList<ServerConfig> customConfig = SettingsManager.getServerConfigurations(this);
		existingServerConfigurations.addAll(customConfig);
		existingServerConfigurations.addAll(ServerConfig.defaultServers(this));

		String server = trimTrailingSlashes(serverView.getText().toString().trim());
		String path = pathView.getText().toString().trim();
		int serverId = 0;
		for(ServerConfig configuration : existingServerConfigurations) {
			if(configuration.getId() != 0 && configuration.getServerName().equalsIgnoreCase(server) && configuration.getServicePath().equalsIgnoreCase(path)) {
				serverId = configuration.getId();
				break;
			}
		}

		if(serverId == 0) {
			ServerConfig custom = null;
			for(ServerConfig serverConfig : customConfig) {
				if(serverConfig.getId() == 0) {
					custom = serverConfig;
					break;
				}
			}

			if(custom == null) {
				custom = new ServerConfig(0, getString(R.string.custom), server, path);
				customConfig.add(custom);
			} else {
				custom.setServerName(server);
				custom.setServicePath(path);
			}

			SettingsManager.saveServerConfigurations(this, customConfig);
		}

		return serverId;
	}

	/**
	 * Opens the list of server configurations to choose from
	 */
	public final void showConfigList(){
		// The custom entry is added at the front of the saved list and stored when it is missing,
		// so selecting id 0 later can find it.
		ArrayList<ServerConfig> serverConfigs = SettingsManager.getServerConfigurations(this);
		boolean hasCustom = false;
		for(ServerConfig config : serverConfigs) {
			if(config.getId() == 0) {
				hasCustom = true;
				break;
			}
		}
		if(!hasCustom) { // we always expect custom to exist in config list
			serverConfigs.add(0, new ServerConfig(0, getString(R.string.custom), trimTrailingSlashes(serverView.getText().toString()), pathView.getText().toString()));
			SettingsManager.saveServerConfigurations(this, serverConfigs);
		}

		ArrayList<ServerConfig> serverConfigurations = new ArrayList<>();
		serverConfigurations.addAll(ServerConfig.defaultServers(this));
		serverConfigurations.addAll(serverConfigs);

		// Sorting merged defaults and saved entries by ascending id keeps custom (0) before the
		// default entries, with saved names (1000 and up) after them.
		Collections.sort(serverConfigurations, new Comparator<ServerConfig>() {
			@Override
			public int compare(ServerConfig serverConfig, ServerConfig serverConfig2) {
				return serverConfig.getId().compareTo(serverConfig2.getId());
			}
		});

		// idList and spinList stay index-aligned for the picker. The scan entry is appended after
		// sorting, so it is always last.
		ArrayList<String> spinList = new ArrayList<>();
		ArrayList<String> idList = new ArrayList<>();
		for (ServerConfig config : serverConfigurations) {
			idList.add(String.valueOf(config.getId()));
			spinList.add(config.getDisplayName());
		}

		idList.add(String.valueOf(-1));
		spinList.add(getString(R.string.scan_qr_code));

		Intent intent = new Intent(getApplicationContext(), ViewListItemActivity.class);
		intent.putExtra("list_view_type", 11);
		intent.putExtra("setting_title", getString(R.string.server_configuration));
		intent.putExtra("chosen_value", serverConfigView.getText().toString());
		intent.putStringArrayListExtra("spin_list_id", idList);
		intent.putStringArrayListExtra("spin_list", spinList);
		startActivityForResult(intent, 9);
	}

	/**
	 * Shows a dialog for user to enter a name for the server configuration then saves it.
	 */
	public final void showSaveConfigDialog() {
		// Buttons set through the builder close the dialog on any click. Replacing the positive
		// button's listener in onShow lets the click check the result and close the dialog only on
		// success.
		final EditText nameInput = new EditText(this);
		nameInput.setHint(R.string.enter_display_name);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_server_config);
		builder.setView(nameInput);
		builder.setPositiveButton(R.string.save, null);
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button saveBtn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				saveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ServerConfig config = new ServerConfig();
						config.setDisplayName(nameInput.getText().toString());
						config.setServerName(trimTrailingSlashes(serverView.getText().toString()));
						config.setServicePath(pathView.getText().toString());
						// the dialog stays open if the config was not saved
						if (saveServerConfig(config)) {
							dialog.dismiss();
						}
					}
				});
			}
		});
		alertDialog.show();
	}

	/**
	 * Show certificate list that device has
	 * It is called from onResult for the choose certificate dialog
	 */
	public final void chooseCertificate() {
		// A null alias, as when the user cancels the chooser, clears the stored alias. The label
		// update is posted to the UI thread because this callback does not run through the
		// activity's UI thread.
		KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
			@Override
			public void alias(final String chosenAlias) {
				if (chosenAlias == null) {
					SettingsManager.clearSslCertificateAlias(ServerSettingsActivity.this);
				} else {
					SettingsManager.setSslCertificateAlias(ServerSettingsActivity.this, chosenAlias);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (chosenAlias == null) {
							certificateAliasView.setText(R.string.none);
						} else {
							certificateAliasView.setText(chosenAlias);
						}
					}
				});
			}
		}, null, null, null, -1, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event closes the screen with RESULT_CANCELED; repeats and other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Selects the server configuration with the given ID
	 * @param id The ID of the config to select
	 */
	public final void selectConfig(int id) {
		// Saved configurations are searched before defaults and the first id match wins. The id
		// must match one of them.
		ArrayList<ServerConfig> serverConfigurations = new ArrayList<>();
		serverConfigurations.addAll(SettingsManager.getServerConfigurations(this));
		serverConfigurations.addAll(ServerConfig.defaultServers(this));

		ServerConfig config = null;

		for(ServerConfig serverConfig : serverConfigurations) {
			if (serverConfig.getId() == id) {
				config = serverConfig;
				break;
			}
		}

		serverConfigView.setText(config.getDisplayName());
		serverView.setText(config.getServerName());
		pathView.setText(config.getServicePath());

		boolean clientLocked = SettingsManager.isClientLocked(ServerSettingsActivity.this);
		// Server and path are editable only for the custom entry on an unlocked client; named
		// configurations are read-only.
		boolean isAllowedToEdit = id == 0 && !clientLocked;
		serverView.setEnabled(isAllowedToEdit);
		pathView.setEnabled(isAllowedToEdit);

		// The "save configuration as" row appears only while the custom entry is shown.
		if(serverConfigView.getText().toString().equalsIgnoreCase(getString(R.string.custom))) {
			customConfigLayout.setVisibility(View.VISIBLE);
		} else {
			customConfigLayout.setVisibility(View.GONE);
		}

		selectedConfigId = id;
	}

	/**
	 * Takes the same wait-then-finish path as a server change, so clearing data also sends pending
	 * data sets in settings mode and then resets.
	 */
	public void clearCacheAsync() {
		waitForSyncThenClear("", "");
	}

	/**
	 * Waits on a background thread until any running download or sync is done, then continues with finishOrSync.
	 */
	public final void waitForSyncThenClear(String service, String path){
		// There are three branches. With a download pending, the thread spins until it is no
		// longer pending and then until syncing stops. With a sync running, it spins only until
		// syncing stops. Otherwise it goes straight on. Each branch calls finishOrSync on a new
		// thread, and the wait dialog is shown on the calling thread first.
		if(downloadManager.isPendingSync()) {
			waitDialog.setMessage(getResources().getText(R.string.please_wait));
			waitDialog.show();
			
			Thread downloadThread = new Thread() {
				@Override
				public void run() {
					
					if(downloadManager.isPendingSync())
					{
						Logger.log(1, "Server Settings", "Waiting as Reference data is downloading - clearData()");
					}
					
					while (downloadManager.isPendingSync()) {};
					while (downloadManager.isSyncing()) {};

					finishOrSync();
				}
			};

			downloadThread.start();
		} else if(downloadManager.isSyncing()) {
			waitDialog.setMessage(getResources().getText(R.string.please_wait));
			waitDialog.show();

			Thread downloadThread = new Thread() {

				@Override
				public void run() {
					while (downloadManager.isSyncing()) {};

					finishOrSync();
				}
			};

			downloadThread.start();
		} else{
			Thread clearThread = new Thread() {
				@Override
				public void run() {
					finishOrSync();
				}
			};
			clearThread.start();
		}
	}

	/**
	 * Usually reached from a worker thread. The dialog calls are posted to the UI thread, while
	 * resetAll and the logout run on the calling thread, before the result is set.
	 */
	public final void finishWithResult() {
		runOnUiThread(() -> { showProgressDialog(); });

		AppSetup.getInstance(this).resetAll();

		resetDataIfNotLogin();

		runOnUiThread(() -> { hideProgressDialog(); });

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * In settings mode the user is logged out and the stored login token for the current user name
	 * is set to an empty string.
	 */
	public final void resetDataIfNotLogin(){
		if(!loginMode){
			dataManager.logout();
			SettingsManager.setLoginToken(SettingsManager.getUserName(this), "",  this);
			SettingsManager.setUserLogged(false, this);
			SettingsManager.setUserNameList(this, true);
		}
	}
	
}
