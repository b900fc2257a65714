/*
 * Presents the app's settings screen. onCreate reads each stored preference from SettingsManager
 * into the views, and changes are written back as the user edits them. onMenuClick is the single
 * click dispatcher: simple choices open dialogs in place, list choices launch ViewListItemActivity
 * and come back through onActivityResult by request code, and confirmations come back through
 * onResult. Data refresh and reference-data reset run on background threads that first wait until
 * SyncManager2 reports no pending or running sync, while the shared waitDialog covers the screen
 * until the work ends. The dataRefreshed flag links refreshData to the back-key handler, which
 * returns RESULT_OK to the caller only after a refresh was started.
 */
package com.welvavex.urbanforestry.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welvavex.urbanforestry.R;

import app.formula.Utils;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.taldatro.soap.ResultListener;
import app.datefilter.DrawerActivity;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends DrawerActivity {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Row picked in whichever single-choice dialog is open, import mode or photo source. Both
	 * dialogs share it, so each resets it from its label's current text when opening. A value of
	 * -1 means the label matched no option.
	 */
	private int selectedIndex;

	private SyncManager2 syncManager2 = null; // used only to check for pending syncs
	/**
	 * Performs the refresh through syncNow and the reference-data reset; obtained in onCreate
	 * along with syncManager2.
	 */
	private SyncManager dataManager = null;

	/**
	 * One receiver whose only job is dismissing waitDialog; it is registered in onCreate for three
	 * broadcast actions and unregistered in onDestroy.
	 */
	private BroadcastReceiver dismissReceiver = null;
	/**
	 * Built by createSyncListener at the end of onCreate and attached to dataManager just before
	 * each syncNow, so refresh outcomes reach the UI thread.
	 */
	private ResultListener syncListener = null;
	/**
	 * Shared, non-cancelable progress dialog reused by the refresh and reset flows; each flow
	 * swaps its message rather than creating a new dialog.
	 */
	private ProgressDialog waitDialog = null;

	private String aboutText = null;

	/**
	 * Index into cameraQualities. The initial 2 is replaced by the stored value in
	 * refreshCameraQuality during onCreate, and the same index is sent to the list picker and read
	 * back from it.
	 */
	private int cameraQualityIndex = 2;
	private TextView daysView = null;
	private TextView keepDatasetsView = null;
	private TextView areaUnitsView = null;
	private TextView linearUnitsView = null;
	private TextView displayUnitsView = null;

	private TextView importModeView = null;

	private TextView photoSourceView = null;

	private TextView cameraQualityView = null;
	private TextView updateThresholdView = null;

	private TextView themeView = null;
	private TextView esriAccountView = null;
	private TextView esriFeatureAccountView = null;

	private SwitchCompat offlineSendSwitch = null;
	private SwitchCompat printNewDatasetsSwitch = null;

	/**
	 * Resource string arrays loaded in onCreate. Their order defines the indexes and labels that
	 * the pickers and dialogs use, and each is copied into an ArrayList before being sent to the
	 * picker screen.
	 */
	private String[] cameraQualities = null;
	private String[] areaUnits = null;
	private String[] linearUnits = null;
	private String[] displayUnits = null;
	private String[] importModes = null;
	private String[] photoSources = null;
	private String[] themes = null;

	/**
	 * Set by the refresh thread once syncNow returns; read by onKeyDown to choose the result code
	 * handed back to the caller.
	 */
	public boolean dataRefreshed = false;

	/**
	 * Shows the label for the stored quality index; the stored value has to be a valid index into
	 * cameraQualities for the array lookup to succeed.
	 */
	private void refreshCameraQuality() {
		int quality = SettingsManager.getCamQuality(this);
		cameraQualityIndex = quality;
		cameraQualityView.setText(cameraQualities[quality]);
	}
	/**
	 * Persists cameraQualityIndex. It is called both when the picker returns and in onPause.
	 */
	private void saveCameraQuality(){
		SettingsManager.setCamQuality(cameraQualityIndex,this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The offline-send switch has no change listener, so its state is persisted only here,
		// when the activity is destroyed. Toggles made from its label or row go through the same
		// switch.
		SettingsManager.setOfflineSend(offlineSendSwitch.isChecked(), this);

		if (dismissReceiver != null)
			unregisterReceiver(dismissReceiver);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled here. Repeats and all other keys return false
		// without consulting the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// RESULT_OK tells the caller that a refresh was started on this screen; otherwise the
			// caller receives RESULT_CANCELED.
			if (dataRefreshed)
				setResult(RESULT_OK);
			else
				setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Central click handler for the settings rows and their texts. Several view ids map to each
	 * case, so tapping the row, its value or its label does the same thing.
	 */
	public void onMenuClick(View v) {
		Intent in = null;
		int apiLevel = android.os.Build.VERSION.SDK_INT;

		switch (v.getId()) {
			case R.id.btn_refresh:
			case R.id.rl_refresh_data:
				showConfirmDialog(7,
						R.string.refresh_app_data,
						R.string.msg_ref_data_sync,
						R.string.ok,
						R.string.cancel);
				// clicking ok generates onResult with code 7 (case 7: below)
				break;
			case R.id.btn_register:
			case R.id.rl_register:
				// Opens the registration URL held by SettingsManager.
				openUrl(SettingsManager.getRegisterUrl(this));
				break;
			case R.id.btn_logout:
			case R.id.rl_logout:
				// The confirm dialog answers through onResult with code 99, which the superclass
				// handles as its logout confirmation.
				showConfirmDialog(99, /**LOGOUT**/
						R.string.logout,
						R.string.msg_log_out,
						R.string.ok,
						R.string.cancel);

				break;
			case R.id.btn_server_settings:
			case R.id.rl_server_settings:
				in = new Intent(this, ServerSettingsActivity.class);
				// Opens the server settings screen in settings mode rather than login mode. A
				// RESULT_OK under request code 4 makes onActivityResult log out on a background
				// thread.
				in.putExtra("true_for_login_false_for_settings", false);
				startActivityForResult(in, 4);
				break;
			case R.id.btn_sync_log:
			case R.id.rl_sync_log:
				startActivity(new Intent(this, TextWindowActivity.class));
				break;
			case R.id.rl_help_forums:
			case R.id.tv_help_forums:
				openUrl(SettingsManager.getForumsUrl(this));
				break;
			case R.id.rl_help_feedback:
			case R.id.tv_help_feedback:
				Utils.sendFeedback(this);
				break;
			case R.id.rl_help_about:
			case R.id.tv_help_about:
				in = new Intent(this, SettingsHelpActivity.class);
				// The about screen gets display mode 2, the version name as its data and a
				// localized title. Request code 2 has no case in onActivityResult here, so its
				// result goes to the superclass.
				in.putExtra("dislayMode", 2);
				in.putExtra("arrData", aboutText);
				in.putExtra("activityTitle", getString(R.string.about));
				startActivityForResult(in, 2);
				break;
			case R.id.rl_reset_settings:
			case R.id.tv_reset_settings:
				// Reset waits until no pending sync and no running sync remain, so reference data
				// is not replaced while a sync is using it. Three branches cover the pending,
				// running and idle cases.
				if (syncManager2.isPendingSync()) {
					// pending data sync, wait on completion before resetting
					waitDialog.setMessage(getResources().
							getText(R.string.please_wait));
					waitDialog.setCancelable(false);
					waitDialog.show();

					// The wait runs off the UI thread because the loops spin on the SyncManager2
					// flags until they clear. Pending is drained before syncing, so a pending sync
					// that starts running is still waited for.
					new Thread() {
						@Override
						public void run() {
							if (syncManager2.isPendingSync())
								Logger.log(1, "Server Settings",
										"Waiting as Reference data is downloading - reset settings()");
							while (syncManager2.isPendingSync()) {
							}
							while (syncManager2.isSyncing()) {
							}

							// Dialog updates are posted to the UI thread because views may only be
							// touched there, while resetReferenceData itself stays on this worker
							// thread.
							runOnUiThread(new Runnable() {
								public void run() {
									waitDialog.setMessage(getResources().getString(R.string.resetting));
									waitDialog.show();
								}
							});

							dataManager.resetReferenceData();

							runOnUiThread(new Runnable() {
								public void run() {
									waitDialog.dismiss();
								}
							});
						}
					}.start();

				} else {
					if (syncManager2.isSyncing()) {
						waitDialog.setMessage(getResources().
								getText(R.string.please_wait));
						waitDialog.setCancelable(false);
						waitDialog.show();
						new Thread() {
							@Override
							public void run() {

								// Writes a log entry on every pass while the sync runs, then
								// resets once it stops.
								while (syncManager2.isSyncing()) {
									Logger.log(1, TAG,
											"Sending data set to server (Reset reference data Clicked) ");
								}

								runOnUiThread(new Runnable() {
									public void run() {
										waitDialog.setMessage(getResources().getString(R.string.resetting));
										waitDialog.show();
									}
								});
								dataManager.resetReferenceData();
								runOnUiThread(new Runnable() {
									public void run() {
										waitDialog.dismiss();
									}
								});
							}
						}.start();
					} else {
						// With nothing to wait for, the dialog is shown on the UI thread, and the
						// reset still runs on a worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								waitDialog.setMessage(getResources().getString(R.string.resetting));
								waitDialog.setCancelable(false);
								waitDialog.show();

							}
						});
						new Thread() {
							@Override
							public void run() {

								dataManager.resetReferenceData();
								runOnUiThread(new Runnable() {
									public void run() {
										waitDialog.dismiss();
									}
								});
							}
						}.start();
					}
				}
				break;
			case R.id.rl_camera:
			case R.id.tv_cam_quality:
			case R.id.tv_camera:
				in = new Intent(this, ViewListItemActivity.class);
				// The quality picker uses list type 4 and receives the current index. It answers
				// with an "index" extra under request code 1.
				in.putExtra("list_view_type", 4);
				in.putExtra("index", cameraQualityIndex);

				ArrayList<String> arr = new ArrayList<String>(cameraQualities.length);
				for (int i = 0; i < cameraQualities.length; i++)
					arr.add(cameraQualities[i]);

				in.putStringArrayListExtra("data", arr);
				in.putExtra("setting_title", getString(R.string.image_quality));
				startActivityForResult(in, 1);
				break;
			case R.id.rl_area_units:
			case R.id.tv_area_units:
				in = new Intent(getApplicationContext(), ViewListItemActivity.class);
				// The unit and theme pickers share list type 11. They receive the options as
				// spin_list and the current label as chosen_value, and answer with a "spinner_val"
				// string under request codes 12 (area), 13 (linear), 14 (display) and 15 (theme).
				in.putExtra("list_view_type", 11);
				in.putExtra("setting_title", getString(R.string.area_units));

				ArrayList<String> spinAreaList = new ArrayList<String>(areaUnits.length);
				in.putExtra("chosen_value", areaUnitsView.getText().toString());
				for (int i = 0; i < areaUnits.length; i++)
					spinAreaList.add(areaUnits[i]);

				in.putStringArrayListExtra("spin_list", spinAreaList);
				startActivityForResult(in, 12);
				break;
			case R.id.rl_display_units:
			case R.id.tv_display_units:
				in = new Intent(getApplicationContext(), ViewListItemActivity.class);
				in.putExtra("list_view_type", 11);
				in.putExtra("setting_title", getString(R.string.display_units));

				ArrayList<String> spinDisplayList = new ArrayList<String>(displayUnits.length);
				in.putExtra("chosen_value", displayUnitsView.getText().toString());
				for (int i = 0; i < displayUnits.length; i++)
					spinDisplayList.add(displayUnits[i]);

				in.putStringArrayListExtra("spin_list", spinDisplayList);
				startActivityForResult(in, 14);
				break;
			case R.id.rl_linear_units:
			case R.id.tv_linear_units:
				in = new Intent(getApplicationContext(), ViewListItemActivity.class);
				in.putExtra("list_view_type", 11);
				in.putExtra("setting_title", getString(R.string.linear_units));

				ArrayList<String> spinLinearList = new ArrayList<String>(linearUnits.length);
				in.putExtra("chosen_value", linearUnitsView.getText().toString());
				for (int i = 0; i < linearUnits.length; i++)
					spinLinearList.add(linearUnits[i]);

				in.putStringArrayListExtra("spin_list", spinLinearList);
				startActivityForResult(in, 13);
				break;
			case R.id.rl_theme:
			case R.id.tv_theme:
			case R.id.tv_theme_label:
				in = new Intent(getApplicationContext(), ViewListItemActivity.class);
				in.putExtra("list_view_type", 11);
				in.putExtra("setting_title", getString(R.string.theme));

				ArrayList<String> spinthemesList = new ArrayList<String>(themes.length);
				in.putExtra("chosen_value", themeView.getText().toString());
				for (int i = 0; i < themes.length; i++)
					spinthemesList.add(themes[i]);

				in.putStringArrayListExtra("spin_list", spinthemesList);
				startActivityForResult(in, 15);
				break;
			case R.id.rl_update_distance:
			case R.id.tv_update_distance:
			case R.id.tv_update_threshold:
				AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
				alert1.setTitle(R.string.update_distance);

				final EditText input1 = new EditText(this);
				// Decimal numeric input, prefilled with the stored update distance expressed in
				// the current display units.
				input1.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				double updateDistance = SettingsManager.getUpdateDistance(this);
				double updateAsPerUnit=Utils.roundLength(getApplicationContext(), Double.valueOf(updateDistance),SettingsManager.getDisplayUnits(getApplicationContext()), 1);
				input1.setText(String.valueOf(updateAsPerUnit));
				alert1.setView(input1);

				alert1.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								String value = input1.getText()
										.toString();
								// Empty input and the exact text "0" are ignored, which leaves the
								// stored distance unchanged. Only that exact text is compared, so
								// "0.0" passes this check.
								if (value != null
										&& !value.equals("")
										&& !value.equals("0")) {
									double daysVal = Double
											.valueOf(value);
									// The label shows the number as parsed, in the current display
									// unit. For example, typing 10 with feet selected shows "10.0"
									// followed by the lowercased feet label. If the display unit
									// is neither feet nor meters, the label keeps its previous
									// text.
									if(SettingsManager.getDisplayUnits(getApplicationContext()).equalsIgnoreCase(getString(R.string.feet))){
										updateThresholdView.setText(daysVal+" "+getString(R.string.feet).toLowerCase());
									}else if(SettingsManager.getDisplayUnits(getApplicationContext()).equalsIgnoreCase(getString(R.string.meters))){
										updateThresholdView.setText(daysVal+" "+getString(R.string.meters).toLowerCase());
									}
									// Only an entry made while feet is the display unit passes
									// through Utils.convertFeetToUnit before being stored. With
									// any other display unit, the typed number is stored
									// unchanged.
									daysVal=( 
											SettingsManager.
											getDisplayUnits(getApplicationContext()).
											equalsIgnoreCase(getString(R.string.feet))) ?
													Utils.convertFeetToUnit(getApplicationContext(), 
															Double.valueOf(daysVal), 
															SettingsManager.getDisplayUnits(getApplicationContext()),3) 
													:
														daysVal;
													SettingsManager.setUpdateDistance(
															daysVal,
															SettingsActivity.this);
								}
							}
						});

				alert1.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert1.show();
				break;
			case R.id.rl_keep_datasets:
			case R.id.tv_keep_datasets:
			case R.id.tv_keep_datasets_for_threshold:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.keep_datasets_for);

				final EditText input = new EditText(this);

				// Whole-number input only, prefilled with the stored number of days.
				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				int days = SettingsManager.getDatasetKeepDays(this);
				input.setText(String.valueOf(days));
				alert.setView(input);

				alert.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								String value = input.getText()
										.toString();
								// Empty input is ignored. Otherwise the number is saved and shown
								// with the day label; for example, 30 becomes "30 " followed by
								// that label.
								if (value != null
										&& !value.equals("")) {
									int daysVal = Integer
											.valueOf(value);
									keepDatasetsView.setText(daysVal+" "+getString(R.string.day));
									SettingsManager.setDatasetKeepDays(
											daysVal,
											SettingsActivity.this);
								}
							}
						});

				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();
				break;
			case R.id.rl_import_mode:
			case R.id.tv_import_mode:
				// Preselects the option whose text equals the label. If none matches, indexOf
				// gives -1, no row is checked, and Save does nothing until a row is tapped.
				selectedIndex = Arrays.asList(importModes).indexOf(importModeView.getText().toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.import_mode));
				// Tapping a row only records its index; nothing is saved until the positive button
				// is pressed.
				builder.setSingleChoiceItems(importModes, selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				});
				builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skips the -1 case, so Save without a selection leaves both the label and
						// the stored mode untouched.
						if (selectedIndex >= 0) {
							importModeView.setText(importModes[selectedIndex]);
							SettingsManager.setImportMode(importModes[selectedIndex], SettingsActivity.this);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Not cancelable, so the dialog closes only through Save or Cancel.
				builder.setCancelable(false);
				builder.show();
				break;
			case R.id.rl_photo_source:
			case R.id.tv_photo_source:
				// Same flow as import mode, but it stores the chosen photo source.
				selectedIndex = Arrays.asList(photoSources).indexOf(photoSourceView.getText().toString());
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(getResources().getString(R.string.photo_source));
				builder1.setSingleChoiceItems(photoSources, selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				});
				builder1.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedIndex >= 0) {
							photoSourceView.setText(photoSources[selectedIndex]);
							SettingsManager.setPhotoSource(photoSources[selectedIndex], SettingsActivity.this);
						}
						dialog.dismiss();
					}
				});
				builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder1.setCancelable(false);
				builder1.show();
				break;
			case R.id.rl_esri_account:
			case R.id.tv_esri_account:
			case R.id.tv_esri_account_label:
				// The account dialogs are offered only from API 23 (Android M) upward; older
				// versions get an error dialog instead.
				if (apiLevel >= Build.VERSION_CODES.M)
					showEsriAccountDialog();
				else
					showErrorDialog(R.string.esri_arcgis_account,
							R.string.esri_account_not_supported,
							R.string.dismiss);
				break;
			case R.id.rl_esri_feature_account:
			case R.id.tv_esri_feature_account:
			case R.id.tv_esri_feature_account_label:
				if (apiLevel >= Build.VERSION_CODES.M)
					showEsriFeatureAccountDialog();
				else
					showErrorDialog(R.string.esri_feature_account,
							R.string.esri_account_not_supported,
							R.string.dismiss);
				break;
			case R.id.tv_offline_send_label:
			case R.id.rl_offline_send:
				// Only flips the switch; the new value is saved in onDestroy.
				offlineSendSwitch.toggle();
				break;
			case R.id.tv_print_new_datasets: {
				// Flipping this switch fires the change listener set in onCreate, which saves the
				// new value at once.
				printNewDatasetsSwitch.toggle();
				break;
			}
			case R.id.rl_print_new_datasets: {
				printNewDatasetsSwitch.toggle();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Must run before refreshData attaches the listener, or dataManager would be given null;
	 * onCreate calls it as its last step.
	 */
	public void createSyncListener() {
		syncListener = new ResultListener() {
			@Override
			public void onSuccess(final String msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (waitDialog != null && waitDialog.isShowing())
							waitDialog.dismiss();
						showAlertMessage(msg);
					}
				});
			}
			@Override
			public void onFailure(String msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						waitDialog.dismiss();
					}
				});
			}
		};
	}
	/**
	 * Edits the stored ArcGIS credentials. When a username is already saved, the username field is
	 * made unclickable, the password hint marks that the old password is kept, and a Clear button
	 * is added.
	 */
	private void showEsriAccountDialog() {
		final View layout = getLayoutInflater().inflate(R.layout.esri_account, null);
		final EditText usernameEditText = (EditText) layout.findViewById(R.id.username);
		final EditText passwordEditText = (EditText) layout.findViewById(R.id.password);

		final String username = SettingsManager.getEsriUsername(this);
		usernameEditText.setText(username);

		if (username != null) {
			usernameEditText.setClickable(false);
			passwordEditText.setHint(R.string.password_unchanged);
		}

		// The buttons get null listeners here and real ones in onShow, because listeners set
		// through the builder would close the dialog even when validation fails.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
				.setTitle(R.string.esri_arcgis_account)
				.setPositiveButton(R.string.save, null)
				.setNegativeButton(R.string.cancel, null);
		if (username != null)
			builder.setNeutralButton(R.string.clear, null);

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				AlertDialog generatedAlertDialog = (AlertDialog) dialog;

				Button saveButton = generatedAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newUsername = usernameEditText.getText().toString().trim();
						String newPassword = passwordEditText.getText().toString().trim();

						/*** if user has entered a valid username and password, but has not changed the
						 *   existing password, we retrieve this password and store it in newPassword
						 ***/
						if (newPassword.equals("") && passwordEditText.getHint().toString().
								equals(getString(R.string.password_unchanged))) {
							newPassword = SettingsManager.getEsriPassword(SettingsActivity.this);
						}

						// An empty username or password shows a toast and keeps the dialog open
						// for correction.
						if (newUsername.equals("") || newPassword.equals(""))
							showToastResource(R.string.msg_empty_username_password);
						else {
							SettingsManager.saveEsriCredentials(SettingsActivity.this, newUsername, newPassword);
							setEsriAccountText(newUsername);
							dialog.dismiss();
						}
					}
				});

				Button clearButton = generatedAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing asks for confirmation under code 16, and onResult clears the
						// credentials and the label only when the answer is 2. The edit dialog
						// closes whatever the answer.
						showConfirmDialog(16, R.string.warning,
								R.string.msg_clear_credentials,
								R.string.clear,
								R.string.cancel);
						dialog.dismiss();
					}
				});
			}
		});

		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Same flow as showEsriAccountDialog, applied to the feature-account credentials and using
	 * confirmation code 17.
	 */
	private void showEsriFeatureAccountDialog() {
		final View layout = getLayoutInflater().inflate(R.layout.esri_account, null);
		final EditText usernameEditText = (EditText) layout.findViewById(R.id.username);
		final EditText passwordEditText = (EditText) layout.findViewById(R.id.password);

		final String username = SettingsManager.getEsriFeatureUsername(this);
		usernameEditText.setText(username);

		if (username != null) {
			usernameEditText.setClickable(false);
			passwordEditText.setHint(R.string.password_unchanged);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
				.setTitle(R.string.esri_feature_account)
				.setPositiveButton(R.string.save, null)
				.setNegativeButton(R.string.cancel, null);
		if (username != null)
			builder.setNeutralButton(R.string.clear, null);

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				AlertDialog generatedAlertDialog = (AlertDialog) dialog;

				Button saveButton = generatedAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newUsername = usernameEditText.getText().toString().trim();
						String newPassword = passwordEditText.getText().toString().trim();

						/*** if user has entered a valid username and password, but has not changed the
						 *   existing password, we retrieve this password and store it in newPassword
						 ***/
						if (newPassword.equals("") && passwordEditText.getHint().toString().
								equals(getString(R.string.password_unchanged))) {
							newPassword = SettingsManager.getEsriFeaturePassword(SettingsActivity.this);
						}

						if (newUsername.equals("") || newPassword.equals(""))
							showToastResource(R.string.msg_empty_username_password);
						else {
							SettingsManager.saveFeatureCredentials(SettingsActivity.this, newUsername, newPassword);
							setEsriFeatureAccountText(newUsername);
							dialog.dismiss();
						}
					}
				});

				Button clearButton = generatedAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showConfirmDialog(17, R.string.warning,
								R.string.msg_clear_credentials,
								R.string.clear,
								R.string.cancel);
						dialog.dismiss();
					}
				});
			}
		});

		dialog.setCancelable(false);
		dialog.show();
	}

	private void setEsriAccountText(final String accText) {
		esriAccountView.setText(accText);
	}

	private void setEsriFeatureAccountText(final String accText) {
		esriFeatureAccountView.setText(accText);
	}

	/**
	 * Shows the wait dialog on the UI thread, then runs syncNow on a worker thread with
	 * syncListener attached. dataRefreshed is set once syncNow returns, whatever the outcome. The
	 * dialog is closed by the listener or by a dismiss broadcast.
	 */
	public void refreshData(){
		runOnUiThread(new Runnable() {

			public void run() {
				waitDialog.setMessage(getString(R.string.refresh_data));
				if (!waitDialog.isShowing())
					waitDialog.show();
			}
		});
		new Thread() {

			public void run() {
				dataManager.setListener(syncListener);
				dataManager.syncNow();
				dataRefreshed = true;
			}
		}.start();
	}
	@Override
	public void onResult(int reqCode, int result) {
		switch (reqCode) {
			case 16: // clear ESRI account
				if (result == 2) {
					SettingsManager.clearEsriCredentials(SettingsActivity.this);
					// Passing null leaves the account label showing no text.
					setEsriAccountText(null);
				}
				break;
			case 17: // clear ESRI feature account
				if (result == 2) {
					SettingsManager.clearEsriFeatureCredentials(SettingsActivity.this);
					setEsriFeatureAccountText(null);
				}
				break;
			case 7: // confirm refresh data
				if (result == 2 && dataManager != null) {
					// Mirrors the reset flow: it waits for any pending sync and then any running
					// sync to finish before calling refreshData, so the refresh does not overlap
					// another sync.
					if (syncManager2.isPendingSync()) {
						// pending data sync, but wait on completion before refreshing data
						// on success, we refresh data

						waitDialog.setMessage(getResources().
								getText(R.string.please_wait));
						waitDialog.show();

						new Thread() {
							public void run() {
								if (syncManager2.isPendingSync())
									Logger.log(1, TAG,
											"Reference data is downloading (Refresh data Clicked)");
								while (syncManager2.isPendingSync()) {
								}
								while (syncManager2.isSyncing()) {
								}
								// refreshData is safe to call from this worker thread, since it
								// posts its own UI work and starts its own thread.
								refreshData();
							}
						}.start();

					} else {
						if (syncManager2.isSyncing()) {
							waitDialog.setMessage(getResources().
									getText(R.string.please_wait));
							waitDialog.show();
							new Thread() {
								public void run() {
									if (syncManager2.isSyncing())
										Logger.log(1, TAG,
												"Sending data set to server (Refresh data Clicked) ");
									while (syncManager2.isSyncing()) {
									}

									refreshData();
								}
							}.start();
						} else {
							refreshData();
						}
					}
				}
				break;
			default:
				super.onResult(reqCode, result);
				break;
		}
	}

	@Override
	public void onActivityResult(int reqCode, int result, Intent data) {
		Bundle bun = null;
		switch (reqCode) {
			case 1: // camera quality
				if (data != null) {
					bun = data.getExtras();
					if (bun != null) {
						// Bundle.getInt returns 0 when "index" is missing, so a result without it
						// selects the first quality.
						cameraQualityIndex = bun.getInt("index");
						saveCameraQuality();
						cameraQualityView.setText(cameraQualities[cameraQualityIndex]);
					}
				}
				break;
			case 4: // configuration (URL)
				if (result == RESULT_OK) {
					new Thread() {
						@Override
						public void run() {
							logout();
						}
					}.start();
				}
				break;
			case 5: // update datasets every
				// Code 5 is not started from onMenuClick here. An empty value defaults to every
				// 240 minutes; otherwise the second space-separated word is parsed, so "Every 30
				// minutes" stores 30. The disabled label stores 0.
				if (data != null) {
					bun = data.getExtras();
					if (bun != null) {
						String spin_val = bun.getString("spinner_val");
						if (spin_val.equals(""))
							spin_val = getString(R.string.every)
									+ " 240 "
									+ getString(R.string.minutes);
						daysView.setText(spin_val);
						int val = spin_val.equalsIgnoreCase(getString(R.string.disabled)) ? 0
								: Integer.parseInt(spin_val.split(" ")[1]);
						SettingsManager.setSyncInterval(val, this);
						// The break sits inside the checks. Without data or extras, control falls
						// into case 12, whose identical checks then do nothing.
						break;
					}
				}
			case 12: // area units
				if (data != null) {
					bun = data.getExtras();
					if (bun != null) {
						String spinElem = bun.getString("spinner_val");
						areaUnitsView.setText(spinElem);
						SettingsManager.setAreaUnits(spinElem, this);
					}
				}
				break;
			case 13: // linear units
				if (data != null) {
					bun = data.getExtras();
					if (bun != null) {
						String spinElem = bun.getString("spinner_val");
						linearUnitsView.setText(spinElem);
						SettingsManager.setLinearUnits(spinElem, this);
					}
				}
				break;
			case 14: // Display units
				if (data != null) {
					bun = data.getExtras();
					if (bun != null) {
						String spinElem = bun.getString("spinner_val");
						displayUnitsView.setText(spinElem);
						SettingsManager.setDisplayUnits(spinElem, this);
						// Changing the display units re-renders the update threshold from the
						// stored distance in the new unit; the stored distance itself is not
						// changed.
						double updateDistance = SettingsManager.getUpdateDistance(this);
						double updateAsPerUnit=Utils.roundLength(getApplicationContext(), Double.valueOf(updateDistance),SettingsManager.getDisplayUnits(getApplicationContext()), 1);
						if(SettingsManager.getDisplayUnits(getApplicationContext()).equalsIgnoreCase(getString(R.string.feet))){
							updateThresholdView.setText(updateAsPerUnit+" "+getString(R.string.feet).toLowerCase());
						}else if(SettingsManager.getDisplayUnits(getApplicationContext()).equalsIgnoreCase(getString(R.string.meters))){
							updateThresholdView.setText(updateAsPerUnit+" "+getString(R.string.meters).toLowerCase());
						}
					}
				}
				break;
			case 15: // Themes
				if (data != null) {
					bun = data.getExtras();
					if (bun != null) {
						String spinElem = bun.getString("spinner_val");
						// Saves only when the pick differs from the stored theme, ignoring case,
						// so reselecting the current theme writes nothing.
						if(!spinElem.equalsIgnoreCase(SettingsManager.getTheme(this))){
							themeView.setText(spinElem);
							SettingsManager.setTheme(spinElem,this);
						}
					}
				}
				break;
			default:
				super.onActivityResult(reqCode, result, data);
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int syncInterval;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		SettingsManager.isTrueForUserFalseForDemo(this);
		daysView = (TextView) findViewById(R.id.tv_days);

		keepDatasetsView = (TextView) findViewById(R.id.tv_keep_datasets_for_threshold);
		cameraQualityView = (TextView) findViewById(R.id.tv_cam_quality);
		updateThresholdView = (TextView) findViewById(R.id.tv_update_threshold);
		areaUnitsView = (TextView) findViewById(R.id.tv_area_units);
		linearUnitsView = (TextView) findViewById(R.id.tv_linear_units);
		displayUnitsView = (TextView) findViewById(R.id.tv_display_units);
		importModeView = (TextView) findViewById(R.id.tv_import_mode);
		photoSourceView = (TextView) findViewById(R.id.tv_photo_source);
		themeView = (TextView) findViewById(R.id.tv_theme);
		esriAccountView = (TextView) findViewById(R.id.tv_esri_account);
		esriFeatureAccountView = (TextView) findViewById(R.id.tv_esri_feature_account);
		offlineSendSwitch = (SwitchCompat) findViewById(R.id.sw_offline_send);
		printNewDatasetsSwitch = (SwitchCompat) findViewById(R.id.sw_print_new_datasets);
		((RelativeLayout) findViewById(R.id.rl_ssl_settings)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.rl_sync_settings)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.rl_sync_on_save_settings)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.rl_wifi_settings)).setVisibility(View.GONE);
		findViewById(R.id.divider).setVisibility(View.GONE);
		areaUnits = getResources().getStringArray(R.array.area_units);
		linearUnits = getResources().getStringArray(R.array.linear_units);
		displayUnits = getResources().getStringArray(R.array.display_units);
		importModes = getResources().getStringArray(R.array.import_mode);
		photoSources= getResources().getStringArray(R.array.photo_source);
		themes = getResources().getStringArray(R.array.themes);

		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		cameraQualities = getResources().getStringArray(R.array.settings_camera_img_qualities);
		aboutText = Utils.getAppVersionName(SettingsActivity.this);
		refreshCameraQuality();
		syncInterval = SettingsManager.getSyncInterval(this);

		// A zero interval is shown as the disabled label, and any other value as that many
		// minutes.
		if (syncInterval == 0)
			daysView.setText(getString(R.string.disabled));
		else {
			String days = String.valueOf(syncInterval);
			daysView.setText(days+" "+getString(R.string.minutes));
		}

		String keepDatasetDays = String.valueOf(SettingsManager.getDatasetKeepDays(this));
		keepDatasetsView.setText(keepDatasetDays+" "+getString(R.string.day));
		areaUnitsView.setText(SettingsManager.getAreaUnits(this));
		linearUnitsView.setText(SettingsManager.getLinearUnits(this));
		displayUnitsView.setText(SettingsManager.getDisplayUnits(this));
		importModeView.setText(SettingsManager.getImportMode(this));
		photoSourceView.setText(SettingsManager.getPhotoSource(this));

		esriAccountView.setText(SettingsManager.getEsriUsername(this));
		esriFeatureAccountView.setText(SettingsManager.getEsriFeatureUsername(this));

		double updateDistance = SettingsManager.getUpdateDistance(this);
		double updateAsPerUnit=Utils.roundLength(getApplicationContext(), Double.valueOf(updateDistance),SettingsManager.getDisplayUnits(getApplicationContext()), 1);
		// A unit label is added only for feet or meters. With any other display unit, the
		// threshold text stays as the layout set it.
		if(SettingsManager.getDisplayUnits(getApplicationContext()).equalsIgnoreCase(getString(R.string.feet))){
			updateThresholdView.setText(updateAsPerUnit+" "+getString(R.string.feet).toLowerCase());
		}else if(SettingsManager.getDisplayUnits(getApplicationContext()).equalsIgnoreCase(getString(R.string.meters))){
			updateThresholdView.setText(updateAsPerUnit+" "+getString(R.string.meters).toLowerCase());
		}

		// When the client is locked, the listed rows, labels and switches are disabled, so taps on
		// them no longer reach onMenuClick or toggle the switches. The theme and account rows stay
		// enabled.
		boolean isClientSupport = SettingsManager.isClientLocked(this);
		cameraQualityView.setEnabled(!isClientSupport);
		areaUnitsView.setEnabled(!isClientSupport);
		linearUnitsView.setEnabled(!isClientSupport);
		displayUnitsView.setEnabled(!isClientSupport);
		keepDatasetsView.setEnabled(!isClientSupport);
		updateThresholdView.setEnabled(!isClientSupport);
		offlineSendSwitch.setEnabled(!isClientSupport);
		printNewDatasetsSwitch.setEnabled(!isClientSupport);
		((TextView) findViewById(R.id.tv_offline_send_label)).setEnabled(!isClientSupport);
		((TextView) findViewById(R.id.tv_camera)).setEnabled(!isClientSupport);
		((RelativeLayout) findViewById(R.id.rl_import_mode)).setEnabled(!isClientSupport);
		((TextView) findViewById(R.id.tv_import_mode)).setEnabled(!isClientSupport);
		((TextView) findViewById(R.id.tv_keep_datasets)).setEnabled(!isClientSupport);
		((RelativeLayout) findViewById(R.id.rl_area_units)).setEnabled(!isClientSupport);
		((RelativeLayout) findViewById(R.id.rl_linear_units)).setEnabled(!isClientSupport);
		((RelativeLayout) findViewById(R.id.rl_display_units)).setEnabled(!isClientSupport);
		((TextView) findViewById(R.id.tv_update_distance)).setEnabled(!isClientSupport);
		findViewById(R.id.rl_print_new_datasets).setEnabled(!isClientSupport);
		findViewById(R.id.tv_print_new_datasets).setEnabled(!isClientSupport);
		findViewById(R.id.rl_camera).setEnabled(!isClientSupport);
		findViewById(R.id.rl_keep_datasets).setEnabled(!isClientSupport);
		findViewById(R.id.rl_update_distance).setEnabled(!isClientSupport);
		findViewById(R.id.rl_offline_send).setEnabled(!isClientSupport);
		String theme = SettingsManager.getTheme(this);
		themeView.setText(theme);

		TextView offSendLabelView = (TextView) findViewById(R.id.tv_offline_send_label);
		// Prefixes "Enable" to the label text taken from the layout.
		offSendLabelView.setText("Enable " + offSendLabelView.getText());
		// Initial states are set before the listener is attached, so loading them does not write
		// the same values back to SettingsManager.
		offlineSendSwitch.setChecked(SettingsManager.isOfflineSend(this));
		printNewDatasetsSwitch.setChecked(SettingsManager.isPrintNewDatasets(this));
		printNewDatasetsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsManager.setPrintNewDatasets(isChecked, SettingsActivity.this);
			}
		});
		SettingsManager.getRegionName(this);

		// Non-cancelable, so the user cannot dismiss it while a wait loop or reset is still
		// running.
		waitDialog = new ProgressDialog(this);
		waitDialog.setCancelable(false);

		// used only for checking for pending syncs
		syncManager2 = SyncManager2.getInstance(this);
		dataManager = SyncManager.getInstance(this);

		// Dismisses the wait dialog when a server-maintenance, invalid-URL or no-network broadcast
		// arrives, so those conditions close the dialog as well as the sync listener does.
		dismissReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				waitDialog.dismiss();
			}
		};
		IntentFilter filter = new IntentFilter(
				"com.welvavex.urbanforestry.SERVER_IN_MAINTENANCE");
		registerReceiver(dismissReceiver, filter);

		filter = new IntentFilter(
				"com.welvavex.urbanforestry.INVALID_SERVICES_URL");
		registerReceiver(dismissReceiver, filter);

		filter = new IntentFilter(
				"com.welvavex.urbanforestry.NO_NETWORK_CONNECTION");
		registerReceiver(dismissReceiver, filter);
		createSyncListener();
	}
	@Override
	public void onPause(){
		super.onPause();
		// Saves the camera quality each time the screen leaves the foreground.
		saveCameraQuality();
	}
}
