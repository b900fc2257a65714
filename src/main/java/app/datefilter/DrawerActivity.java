/*
 * Base activity for the screens that have a navigation drawer. It builds the drawer menu from the
 * URLs and options held in SettingsManager, and it sends each menu click to settings, to web pages
 * opened in Custom Tabs, to bulk record actions, to barcode import or to logout. Broadcast
 * receivers for sync completion and server errors are registered in onCreate and removed in
 * onDestroy; the transfer receiver is registered in onResume and removed in onPause, so it only
 * acts while the screen is in front. Dialogs are AlertDialogFragment instances whose request code
 * is the fragment tag, and answers come back through onResult: 99 starts logout, 10 confirms
 * logout with pending data, and 51 opens location settings. Logout runs onResult(99), then waits
 * for sync, then calls performLogout, finishLogout and logout in that order.
 */
package app.datefilter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.android.BaseActivity;
import app.taldatro.soap.ResultListener;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.dialog.AlertDialogFragment;
import app.dialog.CheckboxDialogFragment;
import app.entity.AppSettings;
import app.entity.DataSet;
import app.entity.Feature2;
import app.formula.CsvExporter;
import app.formula.Utils;
import app.formula.ZeroConfManager;
import app.store2.DatabaseManager;
import app.util.Logger;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.client.android.CaptureActivity;
import com.welvavex.mobile.android.util.AdvancedBarcodeManager;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.LoginActivity;
import com.welvavex.urbanforestry.activity.SettingsActivity;
import com.welvavex.urbanforestry.activity.SettingsHelpActivity;
import com.welvavex.urbanforestry.activity.ViewListItemActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * drawerLayout, navigationView, menuList and rootLayout are never assigned in this class, so a
 * subclass must set them before it calls setupMenu or setDrawerLocked, and before any drawer click
 * reaches these handlers.
 */
public abstract class DrawerActivity extends BaseActivity implements ExpandableListView.OnChildClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, CheckboxDialogFragment.CheckboxResultListener, AlertDialogFragment.ResultListener {
    /**
     * Runs in a fixed order: it restores state, creates the progress dialog, requests permission,
     * sets up Crashlytics, creates the dialogs, applies the theme, gets the stores and builds the
     * receivers. The transfer receiver is only built here; onResume registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A scan started before the activity was recreated still imports into its field.
        if (savedInstanceState != null) {
            pendingFieldTag = savedInstanceState.getString("pendingFieldTag");
        }

        // The progress dialog cannot be cancelled, so the user cannot dismiss it with Back while
        // logout is waiting for sync to finish.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // The answer arrives in onRequestPermissionsResult under WRITE_STORAGE_REQ. If the user
        // refuses, a warning is shown that closes the activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, WRITE_STORAGE_REQ);
        }

        initCrashlytics();

        checkboxDialog = new CheckboxDialogFragment();
        messageDialog = new AlertDialogFragment();

        // The match is case-insensitive, and any stored value other than the dark theme string
        // gives the light theme. The chosen value is kept in currentTheme so that onResume can see
        // a change and recreate the screen.
        String theme = SettingsManager.getTheme(DrawerActivity.this);
        if (theme.equalsIgnoreCase(getString(R.string.theme_dark)))
            setTheme(R.style.AppTheme_Dark);
        else
            setTheme(R.style.AppTheme_Light);

        currentTheme = theme;

        // At this point currentScreen still holds its initial empty string, unless a subclass set
        // it before calling super.onCreate.
        SettingsManager.setQuickTipShown(false, currentScreen, getApplicationContext());
        dataStore = DatabaseManager.getInstance(this);
        syncManager = ZeroConfManager.getInstance(this);

        // Handles the reply to Utils.requestTransfer by building serverName + "/" + configured
        // path + "?token=" + token. For example, server "S", domain path "P" and token "T" give
        // "S/P?token=T", which openUrl then shows in a Custom Tab.
        transferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.welvavex.urbanforestry.TRANSFER")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String category = extras.getString("TRANSFER_CATEGORY");
                        String token = extras.getString("TRANSFER_TOKEN");

                        // Categories are compared with the same string resources that onChildClick
                        // and changePassword pass to requestTransfer, so each reply reaches its
                        // own branch. A category that matches none of them is ignored.
                        if (category.equalsIgnoreCase(getString(R.string.domains))) {
                            String thisUrl = SettingsManager.getServerName(context) + "/" + SettingsManager.getDomainUrl(context) + "?token=" + token;
                            openUrl(thisUrl);
                        } else if (category.equalsIgnoreCase(getString(R.string.reports))) {
                            String thisUrl = SettingsManager.getServerName(context) + "/" + SettingsManager.getReportUrl(context) + "?token=" + token;
                            openUrl(thisUrl);
                        } else if (category.equalsIgnoreCase(getString(R.string.change_password))) {
                            String thisUrl = SettingsManager.getServerName(context) + "/" + SettingsManager.getPasswordChangeUrl(context) + "?token=" + token;
                            openUrl(thisUrl);
                        }
                    }
                }
            }
        };

        IntentFilter syncCompleteFilter = new IntentFilter("com.welvavex.urbanforestry.SYNCCOMPLETE");
        // Utils.onSyncComplete runs on a new thread so that onReceive, which runs on the main
        // thread, returns at once.
        syncCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                new Thread() {
                    @Override
                    public void run() {
                        Utils.onSyncComplete(context);
                    }
                }.start();
            }
        };

        registerAppReceiver(syncCompleteReceiver, syncCompleteFilter);

        // The no-network action shows no toast, while the other three actions each show their own
        // message. Every action then broadcasts SYNCCOMPLETE, so the sync-complete handling also
        // runs after a failed sync.
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals("com.welvavex.urbanforestry.NO_NETWORK_CONNECTION")) {
                    if (intent.getAction().equals("com.welvavex.urbanforestry.TIMEOUT")) {
                        showToastResource(R.string.server_timeout);
                    } else if (intent.getAction().equals("com.welvavex.urbanforestry.INVALID_SERVICES_URL")) {
                        showToastResource(R.string.invalid_services_url);
                    } else if (intent.getAction().equals("com.welvavex.urbanforestry.SERVER_IN_MAINTENANCE")) {
                        showToastResource(R.string.server_in_maintenance);
                    }
                }

                Intent allSynced = new Intent();
                allSynced.setAction("com.welvavex.urbanforestry.SYNCCOMPLETE");
                context.sendBroadcast(allSynced);
            }
        };

        IntentFilter maintenanceFilter = new IntentFilter("com.welvavex.urbanforestry.SERVER_IN_MAINTENANCE");
        registerAppReceiver(errorReceiver, maintenanceFilter);
        IntentFilter invalidUrlFilter = new IntentFilter("com.welvavex.urbanforestry.INVALID_SERVICES_URL");
        registerAppReceiver(errorReceiver, invalidUrlFilter);
        IntentFilter noNetworkFilter = new IntentFilter("com.welvavex.urbanforestry.NO_NETWORK_CONNECTION");
        registerAppReceiver(errorReceiver, noNetworkFilter);
        // One receiver object is registered under four filters.
        IntentFilter timeoutFilter = new IntentFilter("com.welvavex.urbanforestry.TIMEOUT");
        registerAppReceiver(errorReceiver, timeoutFilter);
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so it only takes broadcasts
     * sent from inside this app. Older versions use the two-argument form. Every receiver in this
     * class goes through here.
     */
    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * These request codes are matched in onRequestPermissionsResult to choose the warning text and
     * to decide whether the activity closes.
     */
    private static final int WRITE_STORAGE_REQ = 100;
    private static final int LOCATION_REQ = 101;

    public static final String TAG = DrawerActivity.class.getSimpleName();
    public static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static String pendingUrl = null;
    public static String pendingTitle = null;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    public AlertDialogFragment messageDialog = null;
    public CheckboxDialogFragment checkboxDialog = null;
    public RelativeLayout rootLayout;
    public ExpandableListView menuList;
    /**
     * A null selectedIds means all records of the layout named in selectedItemType. chooseRecords,
     * importBarcode, validateItemType and the CSV export all read these two fields.
     */
    public ArrayList<String> selectedIds = null;
    public String selectedItemType = "";
    public String selectedCategory = "";
    public String currentTheme = "";
    public String currentScreen = "";
    /**
     * Holds the field name while the camera scan (request 11) is open. It is saved in
     * onSaveInstanceState and restored in onCreate, so the scan result still pairs with its field
     * after the activity is recreated.
     */
    private String pendingFieldTag = null;

    public BroadcastReceiver errorReceiver = null;
    public BroadcastReceiver syncCompleteReceiver = null;
    public BroadcastReceiver transferReceiver = null;
    public DatabaseManager dataStore = null;
    public ZeroConfManager syncManager = null;
    /**
     * Holds the plain dialogs shown through showDialog so that a message which is still open is
     * not shown twice. Entries that are no longer awaiting a result are pruned the next time
     * showDialog runs.
     */
    public List<AlertDialogFragment> messageDialogs = new ArrayList<AlertDialogFragment>();
    public ProgressDialog progressDialog = null;

    /**
     * LOCK_MODE_LOCKED_CLOSED closes the drawer and also stops the user from opening it with a
     * swipe.
     */
    public void setDrawerLocked(boolean locked) {
        if (locked)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Sends the LOGOUT broadcast before it finishes. finish only schedules the teardown, so
     * startActivity still opens the login screen afterwards.
     */
    public void logout() {
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.welvavex.urbanforestry.LOGOUT");
        sendBroadcast(stopIntent);
        finish();

        Intent i = new Intent(DrawerActivity.this, LoginActivity.class);
        startActivity(i);
    }

    /**
     * A null or empty URL is ignored without any message. When no browser is installed an error
     * dialog is shown instead. Otherwise the page opens in a Custom Tab with the themed toolbar
     * and the page title.
     */
    public void openUrl(String thisUrl) {
        if (thisUrl != null && !thisUrl.isEmpty()) {
            if (Utils.getBrowserCount(this) == 0) {
                showErrorDialog(R.string.error, R.string.browser_not_found, R.string.dismiss);
            } else {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.theme_color));
                builder.setShowTitle(true);
                builder.build().launchUrl(this, Uri.parse(thisUrl));
            }
        }
    }

    /**
     * The adapter pairs headers with child groups by position, so both lists must have the same
     * order and length. When isTrueForUserFalseForDemo is false and a register URL exists, the
     * headers are Register, Manage, Help and Logout, and the children are [], [Settings…], [Help
     * items…] and [].
     */
    public void setupMenu(int actMode) {
        ArrayList<String> menuHeaders = new ArrayList<String>();

        // This test must stay identical to the one in buildMenuGroups, which adds the empty
        // Register child list; otherwise every later group shifts by one position.
        if (!SettingsManager.isTrueForUserFalseForDemo(this) && !SettingsManager.getRegisterUrl(this).equals(""))
            menuHeaders.add(getString(R.string.register));

        menuHeaders.add(getString(R.string.manage));
        menuHeaders.add(getString(R.string.help));
        menuHeaders.add(getString(R.string.logout));

        ArrayList<Object> menuItems = buildMenuGroups(actMode);
        menuList.setAdapter(new app.formula.DrawerListAdapter(this, menuHeaders, menuItems));
    }

    /**
     * Wires the group and child click listeners and returns one child list per header, in header
     * order. It is final so that subclasses cannot change the group layout that setupMenu relies
     * on.
     */
    public final ArrayList<Object> buildMenuGroups(int actMode) {
        if (menuList != null) {
            menuList.setOnGroupClickListener(new GroupClickListener());
            menuList.setOnChildClickListener(this);
        }

        // Add elements to the group
        ArrayList<Object> childList = new ArrayList<Object>();

        if (!SettingsManager.isTrueForUserFalseForDemo(this) && !SettingsManager.getRegisterUrl(this).equals(""))
            childList.add(new ArrayList<String>());  // This is the Register (URL) section.

        // Settings is always the first entry in the Manage group. Domains, Reports and Change
        // Password appear only when their URL setting is not empty.
        ArrayList<String> section = new ArrayList<String>();
        section.add(getString(R.string.settings));

        if (!SettingsManager.getDomainUrl(this).equals(""))
            section.add(getString(R.string.domains));

        if (!SettingsManager.getReportUrl(this).equals(""))
            section.add(getString(R.string.reports));

        if (!SettingsManager.getPasswordChangeUrl(this).equals(""))
            section.add(getString(R.string.change_password));

        childList.add(section);

        ArrayList<String> childData = new ArrayList<String>();

        // The forums, tutorial and feedback settings are checked for null before the empty check.
        // The domain, report and password URLs are compared with equals directly.
        if (SettingsManager.getForumsUrl(this) != null && !SettingsManager.getForumsUrl(this).equals(""))
            childData.add(getString(R.string.forums));

        // Quick Tips is listed only when actMode is 2 or 3; any other mode leaves it out.
        if (actMode == 3)
            childData.add(getString(R.string.quick_tips));
        else if (actMode == 2)
            childData.add(getString(R.string.quick_tips));

        if (SettingsManager.getTutorialUrl(this) != null && !SettingsManager.getTutorialUrl(this).equals(""))
            childData.add(getString(R.string.tutorial));

        if (SettingsManager.getFeedbackEmail(this) != null && !SettingsManager.getFeedbackEmail(this).equals(""))
            childData.add(getString(R.string.send_feedback));

        // About is always the last entry of the Help group.
        childData.add(getString(R.string.about));
        childList.add(childData);

        // The Logout group has no children. Its header click is handled in GroupClickListener.
        childList.add(new ArrayList<String>());
        return childList;
    }

    /**
     * With the CFSSO:V1 method, SyncManager makes the request itself: success shows the returned
     * text as a toast, and failure shows it in a dialog. Any other method asks for a transfer
     * token, and transferReceiver then opens the password page.
     */
    public final void changePassword() {
        if (SettingsManager.getAuthenticationMethod(this).equals("CFSSO:V1"))
            SyncManager.getInstance(this).requestPasswordChange(new ResultListener() {
                @Override
                public void onSuccess(String result) {
                    showToast(result);
                }

                @Override
                public void onFailure(String result) {
                    showMessage(R.string.change_password, result, R.string.ok);
                }
            });
        else
            Utils.requestTransfer(this, getString(R.string.change_password));
    }

    /**
     * When called from onResult(99) this runs on a worker thread. If isTrueForUserFalseForDemo is
     * false, all local data and settings are wiped and the logout completes at once. Otherwise
     * pending data sets are first pushed with syncServerSettings(false), and the check is repeated
     * before logout continues.
     */
    public void performLogout() {
        if (!SettingsManager.isTrueForUserFalseForDemo(this)) {
            dataStore.deleteAll();
            SettingsManager.clearAllSettings(DrawerActivity.this);

            String userName = SettingsManager.getUserName(DrawerActivity.this);
            SettingsManager.setLastRefDataDownloadTime(userName, 0L, DrawerActivity.this);

            finishLogout();
        } else {
            // If there are pending data sets, warn before logout
            List<DataSet> dataSets = dataStore.getPendingDataSets();
            if (dataSets != null && dataSets.size() > 0) {
                // Try to push just the server settings first
                SyncManager.getInstance(DrawerActivity.this).syncServerSettings(false);

                // if there are still results then just let the user know
                dataSets = dataStore.getPendingDataSets();
                if (dataSets != null && dataSets.size() > 0) {
                    // The answer comes back in onResult under request 10: OK finishes the logout
                    // and Cancel dismisses the progress dialog.
                    showConfirmDialog(10, R.string.error, R.string.pending_dataset_server_settings_sync_error_2, R.string.ok, R.string.cancel);
                } else {
                    finishLogout();
                }
            } else {
                finishLogout();
            }
        }
    }

    /**
     * Sync is stopped before the data store is disabled and reset. The user is then marked as
     * logged out and the region label is reset to the choose prompt. The login token is cleared
     * only when Utils.getLogoutMessage is empty.
     */
    public void finishLogout() {
        SyncManager.getInstance(this).stopSync();
        dataStore.setEnabled(false);
        dataStore.initAll();

        SettingsManager.setUserLogged(false, DrawerActivity.this);
        if (Utils.getLogoutMessage(DrawerActivity.this).equals("")) {
            String userName = SettingsManager.getUserName(DrawerActivity.this);
            SettingsManager.setLoginToken(userName, "", DrawerActivity.this);
        }

        SettingsManager.setRegionName(getString(R.string.tap_to_choose), this);

        logout();
    }

    /**
     * Group views carry their header text as the tag. The Help, Email, Manage and Actions headers
     * skip the body entirely. The method always returns false, so ExpandableListView still expands
     * or collapses the group itself.
     */
    public class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            if (!v.getTag().toString().equalsIgnoreCase(getString(R.string.help)) &&
                    !v.getTag().toString().equalsIgnoreCase(getString(R.string.email)) &&
                    !v.getTag().toString().equalsIgnoreCase(getString(R.string.manage)) &&
                    !v.getTag().toString().equalsIgnoreCase(getString(R.string.actions))) {
                if (v.getTag().toString().equalsIgnoreCase(getString(R.string.logout))) {
                    String authMethod = SettingsManager.getAuthenticationMethod(DrawerActivity.this);
                    // With CFSSO:V1 a non-empty logout message is shown as a toast in place of the
                    // confirm dialog, so logout does not start. In every other case a confirm
                    // dialog with request code 99 leads to onResult.
                    if (authMethod.equals("CFSSO:V1")) {
                        String logoutMessage = Utils.getLogoutMessage(DrawerActivity.this);
                        if (!logoutMessage.isEmpty()) {
                            showToast(logoutMessage);
                        } else {
                            showConfirmDialog(99, R.string.logout, R.string.msg_log_out, R.string.ok, R.string.cancel);
                        }
                    } else {
                        showConfirmDialog(99, R.string.logout, R.string.msg_log_out, R.string.ok, R.string.cancel);
                    }
                } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.register))) {
                    String Url = SettingsManager.getRegisterUrl(DrawerActivity.this);
                    openUrl(Url);
                }

                drawerLayout.closeDrawers();
            }

            return false;
        }
    }

    /**
     * Each child view tag is compared case-insensitively with the menu strings. On the Map screen,
     * Complete and Reassign broadcast SELECT_MAP_FEATURES with mode 1 or 2. On other screens they
     * open a pick list, and when chooseRecords finds nothing the method returns early so the
     * drawer stays open behind the error dialog.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        if (v.getTag().toString().equalsIgnoreCase(getString(R.string.settings))) {
            Intent i = new Intent(DrawerActivity.this, SettingsActivity.class);
            startActivity(i);
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.domains))) {
            Utils.requestTransfer(DrawerActivity.this, getString(R.string.domains));
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.reports))) {
            Utils.requestTransfer(DrawerActivity.this, getString(R.string.reports));
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.change_password))) {
            changePassword();
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.about))) {
            Intent i = new Intent(DrawerActivity.this, SettingsHelpActivity.class);
            i.putExtra("dislayMode", 2);

            ArrayList<String> aboutList = Utils.getAboutData(DrawerActivity.this);
            // The About screen reads the version name, the first entry, as a string.
            i.putExtra("arrData", aboutList.get(0));
            i.putExtra("activityTitle", getString(R.string.about));

            startActivity(i);
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.forums))) {
            String url = SettingsManager.getForumsUrl(DrawerActivity.this);
            openUrl(url);
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.quick_tips))) {
            // The quick tip is marked as shown for currentScreen before the QUICKTIPS broadcast is
            // sent.
            SettingsManager.setQuickTipShown(true, currentScreen, getApplicationContext());
            Intent quickTipsIntent = new Intent();
            quickTipsIntent.setAction("com.welvavex.urbanforestry.QUICKTIPS");
            sendBroadcast(quickTipsIntent);
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.tutorial))) {
            String url = SettingsManager.getTutorialUrl(this);
            openUrl(url);
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.send_feedback))) {
            Utils.sendFeedback(this);
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.complete))) {
            if (currentScreen.equals("Map")) {
                Intent closeIntent = new Intent();
                closeIntent.setAction("com.welvavex.urbanforestry.SELECT_MAP_FEATURES");
                closeIntent.putExtra("SELECT_MAP_FEATURES_MODE", 1);
                sendBroadcast(closeIntent);
            } else if (!chooseRecords(12)) {
                return true;
            }
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.reassign))) {
            if (currentScreen.equals("Map")) {
                Intent closeIntent = new Intent();
                closeIntent.setAction("com.welvavex.urbanforestry.SELECT_MAP_FEATURES");
                closeIntent.putExtra("SELECT_MAP_FEATURES_MODE", 2);
                sendBroadcast(closeIntent);
            } else if (!chooseRecords(13)) {
                return true;
            }
        } else if (v.getTag().toString().equalsIgnoreCase(getString(R.string.csv))) {
            // The export covers the records named by selectedItemType and selectedIds for the
            // current screen; a null selectedIds means all records.
            CsvExporter exporter = new CsvExporter(this);
            exporter.initFromSections(selectedItemType, selectedIds, currentScreen);
        }

        drawerLayout.closeDrawer(Gravity.LEFT);
        return true;
    }

    /**
     * Opens the pick list of the selected records (all of the layout's for null) whose
     * assigned-status field (list type 12, Complete) or assigned-user field (13, Reassign) holds
     * its edit condition; with none, shows that there is nothing to do and returns false.
     */
    public boolean chooseRecords(int listViewType) {
        // Only 12 picks the assigned-status item; every other value is treated as Reassign and
        // picks the assigned-user item.
        String spinnerSelection = listViewType == 12 ? dataStore.getAssignedStatusItem(selectedItemType) : dataStore.getAssignedUserItem(selectedItemType);
        ArrayList<DataSet> thisDs = dataStore.getDataSetsMatching(selectedItemType, selectedIds, spinnerSelection, "edit_condition");
        if (thisDs.size() == 0) { // Nothing to do
            showErrorDialog(R.string.alert, listViewType == 12 ? R.string.msg_bulk_complete_no_records : R.string.msg_bulk_reassign_no_records, R.string.ok);
            return false;
        }
        // Both lists come from the same thisDs list. They go to the pick list as its record ids
        // (spin_list_id) and its display names (spin_list).
        ArrayList<String> id_list = dataStore.getRecordIds(thisDs);
        ArrayList<String> name_list = dataStore.getDataSetNames(thisDs);

        Intent i = new Intent(DrawerActivity.this, ViewListItemActivity.class);
        // Both bulk actions use request code 22. They are told apart by list_view_type, 12 for
        // Complete and 13 for Reassign, which the pick list hands back with selected_ids.
        i.putExtra("list_view_type", listViewType);
        i.putExtra("setting_title", getString(R.string.select_items));
        i.putExtra("spinner_val", selectedItemType);
        i.putStringArrayListExtra("spin_list", name_list);
        i.putStringArrayListExtra("spin_list_id", id_list);
        startActivityForResult(i, BaseRecordListActivity.REQUEST_PICK_RECORDS);
        return true;
    }

    /**
     * Only code 51 shows a prompt; any other code is ignored. Choosing Enable arrives in onResult
     * under 51, which opens the location source settings.
     */
    public void showGpsPrompt(int location_error_code) {
        if (location_error_code == 51) {
            showConfirmDialog(location_error_code, R.string.gps_title, R.string.gps_disabled, R.string.enable, R.string.cancel);
        }
    }

    /**
     * Passes every touch to a GestureDetector whose listener turns flings and taps into these
     * callbacks. Subclasses must override onSingleTap, onSwipeLeft and onSwipeRight, because the
     * base versions throw a NullPointerException.
     */
    public class SwipeListener implements View.OnTouchListener {
        public final GestureDetector gestureDetector;

        public SwipeListener(Context context) {
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public void onSingleTap() {
            throw null;
        }

        public void onSwipeLeft() {
            throw null;
        }

        public void onSwipeRight() {
            throw null;
        }

        public final class GestureListener extends GestureDetector.SimpleOnGestureListener
                implements GestureDetector.OnGestureListener {

            /**
             * Returning true on down lets the detector keep following the gesture. If it returned
             * false, onFling and onSingleTapUp would never be called.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // A fling counts as a swipe only when the horizontal distance is larger than the
                // vertical one and both the distance and the horizontal velocity exceed 100. For
                // example, dx -150, dy 40 and vx -800 give a left swipe, while dx 90 returns
                // false.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                    if (distanceX > 0)
                        SwipeListener.this.onSwipeRight();
                    else if (distanceX < 0)
                        SwipeListener.this.onSwipeLeft();
                    return true;
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returns false after the callback, so the tap is reported but not consumed.
                SwipeListener.this.onSingleTap();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }
        }
    }

    /**
     * If the theme was changed in settings while this screen was in the background, recreate runs
     * onCreate again, which applies the new theme and resets currentTheme.
     */
    @Override
    public void onResume() {
        super.onResume();

        String thisTheme = SettingsManager.getTheme(DrawerActivity.this);
        if (!currentTheme.equalsIgnoreCase(thisTheme))
            recreate();

        // Setup broadcast receiver
        IntentFilter transferFilter = new IntentFilter("com.welvavex.urbanforestry.TRANSFER");
        // Registered on every resume to match the unregister in onPause, so transfer replies are
        // handled only while this screen is in front.
        registerAppReceiver(transferReceiver, transferFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects the sync manager each time the activity becomes visible.
        syncManager.reconnect();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (transferReceiver != null)
            unregisterReceiver(transferReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingFieldTag", pendingFieldTag);
    }

    /**
     * Clears the data store caches and removes the two receivers registered in onCreate. The
     * transfer receiver was already removed in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dataStore.clearCaches();

        if (syncCompleteReceiver != null)
            unregisterReceiver(syncCompleteReceiver);

        // unregisterReceiver removes every filter registered for this receiver, so one call undoes
        // all four registrations made in onCreate.
        if (errorReceiver != null)
            unregisterReceiver(errorReceiver);
    }

    /**
     * An empty grantResults counts as a refusal. The {0} placeholder in the message is replaced
     * with the permission name. A refused storage permission closes the activity when the user
     * taps Close, while a refused location permission only dismisses the warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_REQ: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning).setMessage(getString(R.string.permission_required).replace("{0}", "Write External Storage")).setCancelable(false).setPositiveButton(R.string.close, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
            case LOCATION_REQ: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning).setMessage(getString(R.string.permission_required).replace("{0}", "Access Location")).setCancelable(false).setPositiveButton(R.string.close, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }

        }
    }

    /**
     * A getResult of -1 means no dialog was deferred. Any other value is the request code that a
     * show helper saved when show failed, and it is reused here as the fragment tag.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        // Dialog fragments can cause issues with state loss if they are resumed during onActivityResult.
        // We just restart them during onPostResume
        if (messageDialog.getResult() != -1) {
            messageDialog.show(getSupportFragmentManager(), String.valueOf(messageDialog.getResult()));
            messageDialog.setAwaitingResult(true);
        }
    }

    /**
     * Request 11 is the camera scan started by startBarcodeImport. A cancelled scan, or one with
     * no extras, imports nothing. All other request codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String resultVal = extras.getString("barcode_text");
                    // The field tag is kept in its original string form when the scan starts.
                    importBarcode(pendingFieldTag, resultVal);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up the layout named by selectedItemType and passes all layouts of its org unit (locale
     * and name) to the barcode manager. On success it shows a toast, broadcasts REFRESH so that
     * open screens reload, and refreshes the data sets. An AdvancedBarcodeException is shown with
     * its own message; other exceptions are not caught here.
     */
    public void importBarcode(String fieldName, String barcode) {
        AppSettings appSettings = dataStore.getLayoutByName(selectedItemType);
        AdvancedBarcodeManager barcM = new AdvancedBarcodeManager(DrawerActivity.this);
        try {
            barcM.importData(fieldName, dataStore.getLayoutsForOrgUnit(appSettings.getLocale(), appSettings.getName()), barcode, true);
            showToast(getString(R.string.import_success));
            Intent closeIntent = new Intent();
            closeIntent.setAction("com.welvavex.urbanforestry.REFRESH");
            sendBroadcast(closeIntent);

            SyncManager.getInstance(DrawerActivity.this).refreshDataSets();
        } catch (AdvancedBarcodeManager.AdvancedBarcodeException abe) {
            this.showMessage(R.string.import_failed, abe.getMessage(), R.string.dismiss);
        }
    }

    /**
     * Shows the error and returns false when no data set has the selected name. Callers must stop
     * when it returns false.
     */
    public boolean validateItemType() {
        if (!dataStore.hasDataSetWithName(selectedItemType)) {
            showMessage(R.string.error, getString(R.string.msg_invalid_item_type), R.string.ok);
            return false;
        }
        return true;
    }

    /**
     * The import mode setting chooses the input: camera scan starts the scanner for QR, Data
     * Matrix and PDF417 codes under request 11, and input field shows a text dialog. Any other
     * mode does nothing.
     */
    public void startBarcodeImport(String field_tag) {
        String mode = SettingsManager.getImportMode(DrawerActivity.this);

        if (mode.equals(getString(R.string.camera_scan))) {
            // Start up the scanner activity
            Intent scanIntent = new Intent(DrawerActivity.this, CaptureActivity.class);
            scanIntent.putExtra("SCAN_FORMATS", "QR_CODE,DATA_MATRIX,PDF_417");
            // The field tag is passed and kept as the original name string.
            pendingFieldTag = field_tag;
            scanIntent.putExtra("field_tag", field_tag);
            startActivityForResult(scanIntent, 11);
        } else if (mode.equals(getString(R.string.input_field))) {
            final EditText inputField = new EditText(this);

            AlertDialog inputDialog = new AlertDialog.Builder(this).setTitle(R.string.import_data).setMessage(R.string.msg_import_external).setView(inputField).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    importBarcode(field_tag, inputField.getText().toString());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Return to the activity, don't need to do anything here
                }
            }).setNeutralButton(R.string.clear, null).setCancelable(false).show();

            // The listener is replaced after show because getButton only returns the button once
            // the dialog is shown. The default neutral handler would close the dialog, while this
            // one only clears the text and keeps the dialog open.
            Button clearButton = inputDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputField.setText(null);
                }
            });
        }
    }

    /**
     * An empty list does nothing, and a single feature imports into its name straight away. With
     * more than one feature a list of their kinds is shown, and the tapped row index picks the
     * feature at the same position; for example, row 1 imports into the second feature's name.
     */
    public void chooseImportType(final List<Feature2> importable_features) {
        if (importable_features.size() == 0) {
            return;
        }

        if (importable_features.size() == 1) {
            String field_tag = importable_features.get(0).getName();
            startBarcodeImport(field_tag);
            return;
        }

        List<String> kinds = new ArrayList<>();
        for (Feature2 f : importable_features) {
            kinds.add(f.getKind());
        }

        AlertDialog.Builder choose_dialog = new AlertDialog.Builder(this);
        choose_dialog.setTitle(getResources().getString(R.string.import_type_select));
        choose_dialog.setItems(kinds.toArray(new CharSequence[kinds.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBarcodeImport(importable_features.get(which).getName());
            }
        });
        choose_dialog.show();
    }

    /**
     * Does nothing here; subclasses that show checkbox dialogs override it.
     */
    @Override
    public void onCheckboxResult(int requestCode, int resultCode, ArrayList<String> selectedItems) {
    }

    /**
     * As the cases are written here, which 2 is the positive button and 3 the negative one. For
     * logout (99) the worker thread loops until isPendingSync and isSyncing are both false, then
     * shows the logging-out message on the UI thread and calls performLogout. When neither is busy
     * it skips the wait and starts performLogout on a new thread.
     */
    @Override
    public void onResult(int requestCode, int which) {
        switch (requestCode) {
            case 99: {
                if (which == 2) {
                    SyncManager2 syncManager2 = SyncManager2.getInstance(this);
                    if (syncManager2.isPendingSync()) {
                        progressDialog.setMessage(getResources().getText(R.string.please_wait));
                        progressDialog.show();

                        new Thread() {
                            @Override
                            public void run() {
                                if (syncManager2.isPendingSync()) {
                                    Logger.log(1, getLogTag(), "Waiting as Reference data is downloading - logout()");
                                }

                                // Wait until the running downloads and uploads are finished
                                while (syncManager2.isPendingSync()) {

                                }

                                while (syncManager2.isSyncing()) {

                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getResources().getString(R.string.logging_out));
                                        progressDialog.show();
                                    }
                                });

                                performLogout();
                            }
                        }.start();
                    } else if (syncManager2.isSyncing()) {
                        progressDialog.setMessage(getResources().getText(R.string.please_wait));
                        progressDialog.show();

                        new Thread() {
                            @Override
                            public void run() {
                                while (syncManager2.isSyncing()) {

                                }

                                Logger.log(1, getLogTag(), "Sending data set to server(Logout Clicked) ");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getResources().getString(R.string.logging_out));
                                        progressDialog.show();
                                    }
                                });

                                performLogout();
                            }
                        }.start();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(getResources().getString(R.string.logging_out));
                                progressDialog.show();
                            }
                        });

                        new Thread() {
                            @Override
                            public void run() {
                                performLogout();
                            }
                        }.start();
                    }

                }
                break;
            }
            // OK posts finishLogout to the UI thread, then sets RESULT_OK and finishes this
            // activity. Cancel only dismisses the progress dialog if it is showing.
            case 10: {
                if (which == 2) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finishLogout();
                        }
                    });

                    setResult(RESULT_OK);
                    finish();
                } else if (which == 3) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
                }

                break;
            }
            case 51: {
                if (which == 2) {
                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
                break;
            }
        }
    }

    /**
     * Plain messages use request code 0, and they go through showDialog so that a message already
     * open is not shown twice.
     */
    public void showErrorDialog(int title, int msgId, int oktext) {
        showDialog(0, title, getString(msgId), oktext);
    }

    /**
     * Does nothing once the activity is finishing. An "ERROR=" prefix, matched without regard to
     * case, switches to the error title and sound. Both that prefix and "WARNING=" are cut up to
     * the first "=", so "error=Disk full" shows "Disk full" under the error title. The tone plays
     * even when showDialog drops a duplicate.
     */
    public void showAlertMessage(String message) {
        if (isFinishing())
            return;

        int title = R.string.warning;
        Uri notificationSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.warningsound);

        // Check for possible processing error.
        if (message.toUpperCase().startsWith("ERROR=")) {
            notificationSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.errorsound);
            title = R.string.error;
            message = message.substring(message.indexOf("=") + 1);
        } else if (message.toUpperCase().startsWith("WARNING=")) {
            message = message.substring(message.indexOf("=") + 1);
        }

        showMessage(title, message, R.string.ok);

        Ringtone toneMessenger = RingtoneManager.getRingtone(this.getApplicationContext(), notificationSound);
        toneMessenger.play();
    }

    public void showMessage(int title, String message, int oktext) {
        showDialog(0, title, message, oktext);
    }

    public void showTitledDialog(int request_code, int title, int message, int button_text) {
        showDialog(request_code, title, getString(message), button_text);
    }

    /**
     * Adds a neutral button label. Like the confirm dialogs, it is not recorded in messageDialogs,
     * so it is never checked for duplicates.
     */
    public void showNeutralDialog(int request_code, int title, int message, int okay_text, int cancel_text, int toggle_check_text) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("messageText", getString(message));
        args.putInt("pos", okay_text);
        args.putInt("neg", cancel_text);
        args.putInt("neutral", toggle_check_text);

        messageDialog = new AlertDialogFragment();
        messageDialog.setArguments(args);

        try {
            messageDialog.show(getSupportFragmentManager(), String.valueOf(request_code));
            messageDialog.setAwaitingResult(true);
        } catch (IllegalStateException ise) {
            // This code is running within an onActivityResult, delay exec till onPostResume
            messageDialog.setResult(request_code);
        }
    }

    public void showConfirmDialog(int request_code, int title, int message, int okay_text, int cancel_text) {
        showConfirmDialogText(request_code, title, getString(message), okay_text, cancel_text);
    }

    /**
     * The request code becomes the fragment tag. When show throws IllegalStateException, the code
     * is stored with setResult so that onPostResume can show the dialog later.
     */
    public void showConfirmDialogText(int request_code, int title, String message, int okay_text, int cancel_text) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("messageText", message);
        args.putInt("pos", okay_text);
        args.putInt("neg", cancel_text);
        messageDialog = new AlertDialogFragment();
        messageDialog.setArguments(args);

        try {
            messageDialog.show(getSupportFragmentManager(), String.valueOf(request_code));
            messageDialog.setAwaitingResult(true);
        } catch (IllegalStateException ise) {
            // This code is running within an onActivityResult, delay exec till onPostResume
            messageDialog.setResult(request_code);
        }
    }

    /**
     * On IllegalStateException the request code is passed to onItemSelected in place of showing
     * the dialog.
     */
    public void showCheckboxDialog(int requestCode, int title, String[] checkboxIdItems, String[] checkboxDisplayItems, int okay_text, int cancel_text) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("pos", okay_text);
        args.putInt("neg", cancel_text);
        args.putStringArray("checkboxDisplayItems", checkboxDisplayItems);
        args.putStringArray("checkboxIdItems", checkboxIdItems);
        checkboxDialog = new CheckboxDialogFragment();
        checkboxDialog.setArguments(args);

        try {
            checkboxDialog.show(getSupportFragmentManager(), String.valueOf(requestCode));
            checkboxDialog.onCheckboxToggled(true);
        } catch (IllegalStateException ise) {
            // This code is running within an onActivityResult, delay exec till onPostResume
            checkboxDialog.onItemSelected(requestCode);
        }
    }

    /**
     * If any listed dialog that is still awaiting a result has the same message text, the call
     * returns without showing anything; for example, a second "Server timeout" before the first is
     * closed is dropped. Closed dialogs are collected and removed after the loop, because removing
     * them inside the for-each would throw ConcurrentModificationException.
     */
    public void showDialog(int request_code, int title, String message, int button_text) {
        // Will not reshow dialogs with the same message until user confirms outstanding one
        List<AlertDialogFragment> removeThese = new ArrayList<AlertDialogFragment>();
        for (AlertDialogFragment dialog : messageDialogs) {
            if (dialog != null) {
                if (dialog.isAwaitingResult()) { // Will only show the dialog if it has not already been shown
                    if (dialog.getArguments().get("messageText") != null && dialog.getArguments().get("messageText").toString().equals(message)) {
                        return;
                    }
                } else { // message dialog has been closed
                    removeThese.add(dialog);
                }
            }
        }

        // Clean up the list of dialogs
        messageDialogs.removeAll(removeThese);

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("messageText", message);
        args.putInt("pos", button_text);
        messageDialog = new AlertDialogFragment();
        messageDialog.setArguments(args);

        try {
            messageDialog.show(getSupportFragmentManager(), String.valueOf(request_code));
            messageDialog.setAwaitingResult(true);
            // Only a dialog that was actually shown is added to the list; a deferred one is not
            // tracked for duplicates.
            messageDialogs.add(messageDialog);
        } catch (IllegalStateException ise) {
            // This code is running within an onActivityResult, delay exec till onPostResume
            messageDialog.setResult(request_code);
        }
    }

    /**
     * The user id and user name are sent to Crashlytics only when sending the device log file is
     * enabled. The server key is always set, to the server name and server path joined with no
     * separator.
     */
    public final void initCrashlytics() {
        if (SettingsManager.isSendDeviceLogFile(DrawerActivity.this)) {
            FirebaseCrashlytics.getInstance().setUserId(SettingsManager.getUserId(DrawerActivity.this));
            FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_user_name), SettingsManager.getUserName(DrawerActivity.this));
        }

        FirebaseCrashlytics.getInstance().setCustomKey(getString(R.string.crashlytics_server_url), SettingsManager.getServerName(DrawerActivity.this) + SettingsManager.getServerPath(DrawerActivity.this));
    }
}
