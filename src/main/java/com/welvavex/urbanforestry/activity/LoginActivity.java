package com.welvavex.urbanforestry.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welvavex.urbanforestry.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.formula.Utils;
import app.formula.ServiceNameListener;
import app.datefilter.DrawerActivity;
import app.core2.SyncManager;
import app.core2.SettingsManager;
import app.taldatro.soap.ResultListener;

import java.util.ArrayList;

/**
 * Login screen with three view states (0 normal, 1 initializing, 2 error). Standard, demo and SSO
 * logins all report through a ResultListener installed on sessionManager just before the request.
 */
public class LoginActivity extends DrawerActivity
{
	public RelativeLayout loginSection = null, mbLoginSection = null, ssoLoginSection = null, initSection = null;
	public LinearLayout demoSection = null, registerSection = null;
	public TextView statusText = null;
	public Button retryButton = null;
	public EditText usernameField = null;
	public EditText passwordField = null;
	public String username = "", password = "";
	public ProgressDialog waitDialog = null;
	public SyncManager sessionManager = null;
	/**
	 * False only for demo login; openOrgUnitList stores it as the user-or-demo preference.
	 */
	public boolean onlineLogin = true;
	public ResultListener loginListener = null;
	public BroadcastReceiver maintenanceReceiver = null;
	
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);

		// Find controls.
		loginSection = (RelativeLayout)findViewById(R.id.rel_login_section);
		mbLoginSection = (RelativeLayout)findViewById(R.id.rel_mb_login_section);
		ssoLoginSection = (RelativeLayout)findViewById(R.id.rel_sso_login_section);
		initSection = (RelativeLayout)findViewById(R.id.rel_init_section);
		demoSection = (LinearLayout)findViewById(R.id.demo_section);
		registerSection = (LinearLayout)findViewById(R.id.register_section);
		statusText = (TextView)findViewById(R.id.txt_init_status);
		retryButton = (Button)findViewById(R.id.btn_retry);
		usernameField = (EditText)findViewById(R.id.txt_username);
		passwordField = (EditText)findViewById(R.id.txt_password);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
		passwordField.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {

				// Login starts only when a real ENTER key event arrives; an IME action with a null
				// event is ignored, and returning false keeps the default editor handling.
				if((event!=null)&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)&&(event.getAction() == KeyEvent.ACTION_DOWN)) {
					loginFromKeyboard(LoginActivity.this);
				}

				return false;
			}
		});

		// Setup progress dialog.
		waitDialog = new ProgressDialog(this);
		// Not cancelable, so it stays up until a listener or maintenanceReceiver dismisses it.
		waitDialog.setCancelable(false);

		// Get reference to session manager.
		sessionManager = SyncManager.getInstance(this);

		// One receiver serves three broadcast actions, and any of them only dismisses the progress
		// dialog.
		maintenanceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				getWaitDialog(LoginActivity.this).dismiss();
			}
		};
		IntentFilter smFilter = new IntentFilter("com.welvavex.urbanforestry.SERVER_IN_MAINTENANCE");
		registerReceiver(maintenanceReceiver, smFilter);
		IntentFilter smFilter2 = new IntentFilter("com.welvavex.urbanforestry.INVALID_SERVICES_URL");
		registerReceiver(maintenanceReceiver, smFilter2);
		IntentFilter networkBroadCast = new IntentFilter("com.welvavex.urbanforestry.NO_NETWORK_CONNECTION");
		registerReceiver(maintenanceReceiver, networkBroadCast);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A single unregister removes all three filters registered in onCreate.
		if(maintenanceReceiver != null) {
			unregisterReceiver(maintenanceReceiver);
			
		}

	}
	
	public void onLoginClicked(View view) {
		
		switch (view.getId())
		{

		case R.id.btn_login:
			attemptLogin();
		
			break;

		case R.id.btn_sso_login:
			startSsoLogin();
		
			break;
		case R.id.btn_demo:

			// Copy demo credentials.
			username = SettingsManager.getDemoUsername(this);
			password = SettingsManager.getDemoPassword(this);
			// Demo login skips the "/" and demo-username checks in attemptLogin and is marked
			// offline.
			onlineLogin = false;
			String demo = LoginActivity.this.getString(R.string.demo);
			// The listener must be set before loginAsync so the result is not missed.
			registerLoginResultListener();

			// Enter demo credentials in text boxes.
			usernameField.setText(username);
			passwordField.setText(password);

			waitDialog.setMessage(LoginActivity.this.getString(R.string.login_wait));
			waitDialog.show();

			sessionManager.loginAsync(username, password);

			break;

		case R.id.btn_retry:

			// Restart initialization.
			retryInit();

			break;

		case R.id.btn_register:

			// Open URL to create an account.
			openUrl(SettingsManager.getRegisterUrl(this));

			break;

		case R.id.btn_server_settings:

			// Open server settings screen.
			Intent intent = new Intent(this, ServerSettingsActivity.class);
			// Tells ServerSettingsActivity it was opened from the login screen.
			intent.putExtra("true_for_login_false_for_settings", true);
			startActivity(intent);

			break;
		}
		
		
	}
	
	public static void loginFromKeyboard(LoginActivity activity) {
		activity.attemptLogin();
	}

	private void setCrashlyticsUserInfo() {
		FirebaseCrashlytics.getInstance().setUserId(SettingsManager.getUserId(getApplicationContext()));
		FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_name),SettingsManager.getUserName(getApplicationContext()));
		FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_server_url),SettingsManager.getServerName(getApplicationContext()) + SettingsManager.getServerPath(getApplicationContext()));
	}
	
	@Override
	public void onResult(int resultCode, int resultValue) {
		super.onResult(resultCode, resultValue);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 matches startSsoLogin; on RESULT_OK, SSOLoginActivity always supplies
		// SSO_TOKEN.
		case 1: // SSO
			if (resultCode == RESULT_OK) loginWithSsoToken(data.getExtras().getString("SSO_TOKEN"));
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A pending services-URL fetch runs initialization first; otherwise the normal login view is
	 * shown directly.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Check if we are to get services URLs.
		if(SettingsManager.isGetUrlsPending(this)) {
			// Initialize services URLs.
			retryInit();
		}
		else {
			// No need for initialization.  Update view state.
			updateViewState(0);
		}
	}

	/**
	 * Shows the initializing state and installs the init listener before initializeAsync starts.
	 */
	public final void retryInit() {

		// Update view state.
		updateViewState(1);

		// Try to initialize again.
		registerLoginCallback();
		sessionManager.initializeAsync();
	}

	public final void registerLoginCallback()
	{
		// Create the login listener instance.
		loginListener = new ResultListener() {

			@Override
			public void onSuccess(String message)
			{
				// Success returns to the normal state, failure shows the error state, and views are
				// only touched on the UI thread.
				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						updateViewState(0);
					}
				});
			}

			@Override
			public void onFailure(String message) {
				LoginActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						// Show the error state with the Retry button.
						updateViewState(2);
					}
				});
			}
		};

		// Set the listener.
		sessionManager.setListener(loginListener);
	}
	
	/**
	 * Replaces any init listener. Routing is decided by comparing message text to string
	 * resources, so changing those strings changes the flow.
	 */
	public final void registerLoginResultListener()
	{
		// Create the login listener instance.
		loginListener = new ResultListener() {
			@Override
			public void onSuccess(final String message) {
				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getWaitDialog(LoginActivity.this).dismiss();
						LoginActivity.this.showAlertMessage(message);
					}
				});
			}

			@Override
			public void onFailure(final String message) {
				LoginActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() 
					{
						// Runs on every onFailure call, before routing.
						setCrashlyticsUserInfo();
						if (message.equals(getString(R.string.OFFLINE_LOGIN))) {

							// OFFLINE_LOGIN and any unrecognized message both lead to the org unit
							// list.
							LoginActivity.this.openOrgUnitList();
						}
						else if (message.equals(getString(R.string.login_success))) {

							// Fetch the settings then proceed to ref data download.
							getSessionManager(LoginActivity.this).fetchSettings();
							// The dialog stays open during sync, and its text is replaced by each
							// service name as it is reported.
							getWaitDialog(LoginActivity.this).setMessage(LoginActivity.this.getString(R.string.ref_data_download));

							// Shows the service names in the progress dialog.
							ServiceNameListener serviceNameListener = new ServiceNameListener() {

								@Override
								public void onServiceName(final String message) {

									LoginActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {

											getWaitDialog(LoginActivity.this).setMessage(message);
										}
									});

								}
							};

							getSessionManager(LoginActivity.this).startSync(serviceNameListener);
						}
						else {

							LoginActivity.this.openOrgUnitList();
						}
					}
				});
			}
		};

		// Set the listener.
		sessionManager.setListener(loginListener);
	}

	/**
	 * Static accessors that let other code reach this activity's members.
	 */
	public static ProgressDialog getWaitDialog(LoginActivity activity) {
		return activity.waitDialog;
		
	}

	public static void applyViewState(LoginActivity activity, int state) {
		activity.updateViewState(state);
	}

	public static SyncManager getSessionManager(LoginActivity activity) {
		return activity.sessionManager;
	}

	public static void applyCrashlyticsUserInfo(LoginActivity activity) {
		
		activity.setCrashlyticsUserInfo();
	}

	public static void showOrgUnitList(LoginActivity activity) {
		activity.openOrgUnitList();
	}

	public final void attemptLogin()
	{
		// Check the entered details.
		String user = usernameField.getText().toString().trim().toLowerCase();
		// Username is trimmed and lowercased, password only trimmed; " Alice " becomes "alice".
		String pass = passwordField.getText().toString().trim();

		// Blank input after trimming shows please_enter_details and sends nothing.
		if(!user.equals("") && !pass.equals(""))
		{
			// Save username and password.
			username = user;
			// Fields are set before validation, so a rejected name is still kept.
			password = pass;

			// in case if user name contains / then consider it as invalid user.
			if (username.contains("/"))
			{
				showToastResource(R.string.login_failed);
				return;
			}
			
			String demoUsername = SettingsManager.getDemoUsername(this);

			// The demo account is rejected here in any letter case; it is only usable through the
			// demo button.
			if(username.equalsIgnoreCase(demoUsername)) {

				// Check demo username.
				showToastResource(R.string.cannot_login_with_demo_user_credentials);
			}
			else {

				// Set the online login flag as true.
				onlineLogin = true;
				registerLoginResultListener();

				// Stored version is kept per user; any mismatch with the running app flags that
				// user's data as cleared.
				String currentVersion = SettingsManager.getApplicationVersion(username, this);
				String newVersion = Utils.getAppVersionName(this);

				// Check if current version of the user matches the new version.
				if (!currentVersion.equals(newVersion))
				{

					// Flag the user's data as cleared.
					SettingsManager.setUserDataCleared(username, true, this);

				}

				waitDialog.setMessage(LoginActivity.this.getString(R.string.login_wait));
				waitDialog.show();

				// Perform login.
				sessionManager.loginAsync(username, password);
			}
		}
		else {

			// Display message asking user to input details.
			showToastResource(R.string.please_enter_details);
		}
	}

	/**
	 * Hides every section first, so an unknown state leaves them all hidden.
	 */
	public final void updateViewState(int state) {

		// Update the login and init sections.
		loginSection.setVisibility(View.INVISIBLE);
		initSection.setVisibility(View.INVISIBLE);
		demoSection.setVisibility(View.GONE);
		registerSection.setVisibility(View.GONE);
		retryButton.setVisibility(View.INVISIBLE);
		switch(state) {
		
		case 0: // Normal.
			{
				String loginProvider = SettingsManager.getAuthenticationMethod(this);

				// Hide/show demo login section.
				if (loginProvider.isEmpty()) {
					// The demo section appears only when no authentication method is set and both
					// demo credentials are non-empty.
					if ((!SettingsManager.getDemoUsername(this).equals(""))
							&& (!SettingsManager.getDemoPassword(this).equals(""))) {
						demoSection.setVisibility(View.VISIBLE);
					}
				}

				// Show link to register an account.
				if (!SettingsManager.getRegisterUrl(this).equals("")) registerSection.setVisibility(View.VISIBLE);

				loginSection.setVisibility(View.VISIBLE);
				mbLoginSection.setVisibility(View.GONE);
				ssoLoginSection.setVisibility(View.GONE);

				// Only "CFSSO:V1" selects SSO; any other value, including empty, shows the
				// standard form.
				if (loginProvider.equals("CFSSO:V1")) {
					ssoLoginSection.setVisibility(View.VISIBLE);
				} else {
					mbLoginSection.setVisibility(View.VISIBLE);
				}
			}

			break;
		case 1: // Initializing.
			{
				statusText.setText("Initializing");
				initSection.setVisibility(View.VISIBLE);
			}

			break;
		case 2: // Error.
			{
				// The login form of the normal state stays, so that the server settings and a
				// login (offline too) remain in reach beside the Retry button.
				updateViewState(0);
				statusText.setText("An error occurred. Try again.");
				retryButton.setVisibility(View.VISIBLE);
				initSection.setVisibility(View.VISIBLE);
			}

			break;
		}
	}
	
	/**
	 * Login flags are saved before leaving, and finish() keeps back from returning here.
	 */
	public final void openOrgUnitList()
	{
		//Set user logged in true.
		SettingsManager.setUserLogged(true, getApplicationContext());

		//Set the preference setting for true for user and false for demo user.
		SettingsManager.setTrueForUserFalseForDemo(onlineLogin, getApplicationContext());

		Intent loginIntent = new Intent(LoginActivity.this, ViewGridItemActivity.class);

		//Dismiss the Progress bar dialog
		waitDialog.dismiss();
		ArrayList<String> orgUnitList = dataStore.getOrgUnitDisplayNames();

		// Set title and list data.
		String orgUnitTitle = LoginActivity.this.getResources().getString(R.string.select_org_unit);
		// List view type 2 tells ViewGridItemActivity to show the org unit picker.
		loginIntent.putExtra("list_view_type", 2);
		loginIntent.putExtra("setting_title", orgUnitTitle);
		loginIntent.putStringArrayListExtra("spin_list", orgUnitList);
		startActivity(loginIntent);
		finish();
	}

	public final void startSsoLogin() {
		Intent loginIntent = new Intent(LoginActivity.this, SSOLoginActivity.class);
		startActivityForResult(loginIntent, 1);
	}

	public final void loginWithSsoToken(String token) {
		// Set the online login flag as true.
		onlineLogin = true;
		registerLoginResultListener();

		// Keyed on the username field, which this flow does not set; it holds whatever an earlier
		// login stored, or "" initially.
		String currentVersion = SettingsManager.getApplicationVersion(username, this);
		String newVersion = Utils.getAppVersionName(this);

		// Check if current version of the user matches the new version.
		if (!currentVersion.equals(newVersion)) {
			// Flag the user's data as cleared.
			SettingsManager.setUserDataCleared(username, true, this);
		}

		waitDialog.setMessage(this.getString(R.string.login_wait));
		waitDialog.show();

		// Perform login.
		sessionManager.ssoLogin(token);
	}
}
