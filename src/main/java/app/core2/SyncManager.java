package app.core2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import app.entity.AppSettings;
import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.Inspection;
import app.entity.Option;
import app.entity.Picklist;
import app.entity.Reference;
import app.entity.Setting;
import app.entity.Site;
import app.export.xml.LayoutParser;
import app.export.xml.XmlExporter;
import app.formula.ServiceNameListener;
import app.formula.Utils;
import app.lims.json.LimsConfigParser;
import app.lims.query.QueryData;
import app.logging3.SyncLog;
import app.login.SsoTokenParser;
import app.mobile.soap.MobileSoapClient;
import app.store2.DatabaseManager;
import app.taldatro.soap.ByteVector;
import app.taldatro.soap.ErrorCallback;
import app.taldatro.soap.ResultHolder;
import app.taldatro.soap.ResultListener;
import app.util.Logger;

import com.welvavex.mobile.android.util.SyncService;
import com.welvavex.urbanforestry.R;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lims.database.LimsManager;

/**
 * The sync engine: logs on to the server over SOAP (normal, demo and SSO logins), reads the
 * services URLs and the user's settings, downloads the reference data and the records into the
 * database, sends the records and their attachments and stores the server's ids back, and runs
 * syncs on demand or on a timer. Results go to the ResultListener (the login outcome and "sync
 * done" arrive in onFailure, messages to show in onSuccess), progress to the
 * ServiceNameListeners, the state to SyncManager2 and the errors to the broadcasts the screens
 * listen to; the steps, the errors and the outcome of each sync also go to the sync log.
 */
public class SyncManager {

	public static final String TAG = SyncManager.class.getSimpleName();
	public static final String ACTION_PREFIX = "com.welvavex.urbanforestry.";

	public static SyncManager instance = null;

	public Context context = null;
	public MobileSoapClient client = null;
	public DatabaseManager database = null;
	public SyncManager2 state = null;
	public ResultListener listener = null;
	public List<ServiceNameListener> serviceNameListeners = new CopyOnWriteArrayList<ServiceNameListener>();
	public ExecutorService worker = Executors.newSingleThreadExecutor();
	public Timer timer = null;
	/** Set by stopSync; a running sync stops at its next step. */
	public volatile boolean stopped = false;
	/** The last error the SOAP client reported, read after a failed call. */
	public volatile Exception lastError = null;

	public static synchronized SyncManager getInstance(Context context) {
		if (instance == null) {
			instance = new SyncManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public SyncManager(Context context) {
		this.context = context;
		this.client = new MobileSoapClient(context);
		this.client.errorListener = new ErrorCallback() {
			@Override
			public void onError(Exception ex) {
				lastError = ex;
			}
		};
		this.database = DatabaseManager.getInstance(context);
		this.state = SyncManager2.getInstance(context);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public void addServiceNameListener(ServiceNameListener l) {
		if (l != null && !serviceNameListeners.contains(l)) serviceNameListeners.add(l);
	}

	public void removeServiceNameListener(ServiceNameListener l) {
		serviceNameListeners.remove(l);
	}

	/************************* Login *************************/

	public void loginAsync(final String userName, final String password) {
		worker.execute(new Runnable() {
			public void run() {
				login(userName, password);
			}
		});
	}

	public void ssoLogin(final String idToken) {
		worker.execute(new Runnable() {
			public void run() {
				lastError = null;
				String answer = isNetworkAvailable() ? client.ssoLogin(idToken) : "";
				HashMap<String, String> data = SsoTokenParser.parseLoginToken(answer.getBytes(StandardCharsets.UTF_8));
				String userName = data.get("username");
				String token = data.get("token");
				if (userName == null || token == null) {
					AnalyticsEvents.logLogin(context, userName == null ? "" : userName, false);
					notifySuccess(context.getString(R.string.login_failed));
					return;
				}
				onLoggedOn(userName, "", token);
			}
		});
	}

	/**
	 * Logs on with the server when it can be reached; otherwise a user who logged on here before
	 * with the same password is let in offline.
	 */
	public final void login(String userName, String password) {
		lastError = null;
		String token = isNetworkAvailable() ? client.logon(userName, password) : "";
		if (token == null || token.equals("")) {
			// Logon reports no errors of its own: a refused logon and an unreachable server both
			// give "". A call that does report them tells the two apart.
			if (isNetworkAvailable() && client.getUrls() != null) {
				AnalyticsEvents.logLogin(context, userName, false);
				notifySuccess(context.getString(R.string.login_failed));
				return;
			}
			Setting user = database.getUserByName(userName);
			if (user != null && password.equals(user.getCode())) {
				SettingsManager.setUserName(userName, context);
				SettingsManager.setUserId(user.getKey(), context);
				AnalyticsEvents.logLogin(context, userName, true);
				notifyFailure(context.getString(R.string.OFFLINE_LOGIN));
			} else {
				reportError(lastError != null ? lastError : new ConnectException());
				AnalyticsEvents.logLogin(context, userName, false);
				notifySuccess(context.getString(R.string.login_failed));
			}
			return;
		}
		onLoggedOn(userName, password, token);
	}

	/**
	 * Keeps the session of a successful logon: user, password, token and the user's id, read from
	 * the server's user list.
	 */
	public final void onLoggedOn(String userName, String password, String token) {
		SettingsManager.setUserName(userName, context);
		SettingsManager.addUserName(userName, context);
		SettingsManager.setPassword(password, context);
		// The password text is read only by the NTLM transport, for users given with a domain.
		if (userName.contains("\\")) SettingsManager.savePasswordText(password, context);
		SettingsManager.setLoginToken(userName, token, context);
		stopped = false;
		downloadUsers(token);
		AnalyticsEvents.logLogin(context, userName, true);
		notifyFailure(context.getString(R.string.login_success));
	}

	public void logout() {
		String userName = SettingsManager.getUserName(context);
		String token = SettingsManager.getLoginToken(userName, context);
		stopSync();
		if (token != null && !token.equals("") && isNetworkAvailable()) {
			client.logoff(token);
		}
		SettingsManager.setLoginToken(userName, "", context);
	}

	public void requestPasswordChange(final ResultListener resultListener) {
		worker.execute(new Runnable() {
			public void run() {
				String token = getToken();
				if (token != null && client.ssoChangePassword(token)) {
					resultListener.onSuccess(context.getString(R.string.password_change_requested));
				} else {
					resultListener.onFailure(context.getString(R.string.password_change_failed));
				}
			}
		});
	}

	/************************* Services URLs and settings *************************/

	/**
	 * Reads the services URLs (register, help, SSO and demo settings) before anyone logs on.
	 */
	public void initializeAsync() {
		worker.execute(new Runnable() {
			public void run() {
				lastError = null;
				String urls = isNetworkAvailable() ? client.getUrls() : null;
				if (urls == null) {
					reportError(lastError == null ? new ConnectException() : lastError);
					notifyFailure(context.getString(R.string.invalid_services_url));
					return;
				}
				applySettings(urls);
				SettingsManager.setGetUrlsPending(context, false);
				notifySuccess("");
			}
		});
	}

	public void fetchSettings() {
		worker.execute(new Runnable() {
			public void run() {
				downloadSettings(getToken());
			}
		});
	}

	public final boolean downloadSettings(String token) {
		if (token == null) return false;
		String settings = client.getSettings(token);
		if (settings == null) return false;
		applySettings(settings);
		return true;
	}

	/**
	 * Stores each ClientSetting of the server's settings XML under its own setting.
	 */
	public final void applySettings(String xml) {
		if (xml.trim().equals("")) return;
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		LayoutParser parser = new LayoutParser(context);
		parser.setXmlData(xml.getBytes(StandardCharsets.UTF_8));
		if (!parser.parseUserSettings(codes, values)) return;
		for (int i = 0; i < codes.size(); i++) {
			String value = values.get(i) == null ? "" : values.get(i);
			switch (codes.get(i)) {
				case "RegisterUrl": SettingsManager.setRegisterUrl(context, value); break;
				case "ForumsUrl": SettingsManager.setForumsUrl(context, value); break;
				case "TutorialUrl": SettingsManager.setTutorialUrl(context, value); break;
				case "FeedbackEmail": SettingsManager.setFeedbackEmail(context, value); break;
				case "SsoClientId": SettingsManager.setSsoClientId(context, value); break;
				case "SsoLoginUrl": SettingsManager.setSsoLoginUrl(context, value); break;
				case "DemoUsername": SettingsManager.setDemoUsername(context, value); break;
				case "DemoPassword": SettingsManager.setDemoPassword(context, value); break;
				case "AuthenticationMethod": SettingsManager.setAuthenticationMethod(context, value); break;
				case "ReportUrl": SettingsManager.setReportUrl(context, value); break;
				case "DomainUrl": SettingsManager.setDomainUrl(context, value); break;
				case "PasswordChangeUrl": SettingsManager.setPasswordChangeUrl(context, value); break;
				case "WmsUrl": SettingsManager.setWmsUrl(context, value); break;
				case "BasemapUrls": SettingsManager.setBasemapUrls(context, value); break;
				case "BatchGetAllowed": SettingsManager.setBatchGetAllowed(context, value); break;
				case "ClientLockSettings": SettingsManager.setClientLockSettings(context, value); break;
				case "SendDeviceLogFile": SettingsManager.setSendDeviceLogFile(context, value); break;
				case "SyncInterval": if (!value.equals("")) SettingsManager.setSyncInterval(Integer.parseInt(value), context); break;
				case "DatasetKeepDays": if (!value.equals("")) SettingsManager.setDatasetKeepDays(Integer.parseInt(value), context); break;
				case "CustomIdKeys":
					for (String key : value.split(";")) {
						if (!key.equals("")) SettingsManager.saveCustomIdKey(key, SettingsManager.getStringValue(key, context), context);
					}
					break;
				default: Logger.log(1, TAG, "Unknown setting " + codes.get(i));
			}
		}
	}

	/************************* Sync *************************/

	/**
	 * Runs a sync on the worker and reports the service names to the given listener meanwhile.
	 */
	public void startSync(final ServiceNameListener serviceNameListener) {
		worker.execute(new Runnable() {
			public void run() {
				addServiceNameListener(serviceNameListener);
				syncNow();
				removeServiceNameListener(serviceNameListener);
			}
		});
	}

	/**
	 * Blocking sync that tells the listener it is over.
	 */
	public void syncNow() {
		sync();
		notifyFailure(context.getString(R.string.sync_complete));
	}

	/**
	 * Blocking sync: sends the records waiting, then downloads the reference data and the records
	 * that are new or changed on the server. Returns whether every step worked.
	 */
	public synchronized boolean sync() {
		stopped = false;
		broadcast("SYNCSTART");
		boolean ok = false;
		try {
			String token = getToken();
			if (token != null) {
				ok = sendDataSets(token, null);
				ok = downloadReferenceData(token) && ok;
				SettingsManager.setLastRefDataDownloadTime(SettingsManager.getUserName(context), System.currentTimeMillis(), context);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			state.setPendingSync(false);
			state.setSyncing(false);
		}
		SyncLog.getInstance(context).append(context.getString(ok ? R.string.sync_complete : R.string.sync_failed));
		return ok;
	}

	public void stopSync() {
		stopped = true;
		cancelTimer();
	}

	/**
	 * Starts SyncService every SyncInterval minutes while the timer runs (not when syncs run on
	 * save only); the service syncs in the background with its notification.
	 */
	public synchronized void schedulePeriodicSync() {
		cancelTimer();
		int minutes = SettingsManager.getSyncInterval(context);
		if (minutes <= 0 || SettingsManager.isSyncOnSaveOnly(context)) return;
		timer = new Timer("periodic-sync", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!state.isSyncing() && !state.isPendingSync()) {
					ContextCompat.startForegroundService(context, new Intent(context, SyncService.class));
				}
			}
		}, minutes * 60000L, minutes * 60000L);
	}

	public synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void sendDataSetInBackground(final String recordId) {
		state.addQueuedId(recordId);
		worker.execute(new Runnable() {
			public void run() {
				sendOne(recordId);
			}
		});
	}

	public void syncDataSet(String guid) {
		sendDataSetInBackground(guid);
	}

	public void sendPendingDataSets() {
		worker.execute(new Runnable() {
			public void run() {
				sendDataSetsAndReport(false);
			}
		});
	}

	/**
	 * Blocking send of every record waiting; with report set, the listener hears of records that
	 * could not be sent.
	 */
	public synchronized void sendDataSetsAndReport(boolean report) {
		String token = getToken();
		boolean ok = token != null && sendDataSets(token, null);
		state.setSyncing(false);
		if (report && !ok) notifySuccess(context.getString(R.string.upload_failed));
	}

	public final synchronized void sendOne(String recordId) {
		String token = getToken();
		if (token != null) sendDataSets(token, recordId);
		state.removeQueuedId(recordId);
		state.setSyncing(false);
	}

	/**
	 * Reads the settings and sends the records waiting; with refresh set, also downloads the
	 * reference data.
	 */
	public synchronized void syncServerSettings(boolean refresh) {
		String token = getToken();
		if (token == null) return;
		downloadSettings(token);
		sendDataSets(token, null);
		if (refresh) downloadReferenceData(token);
		state.setPendingSync(false);
		state.setSyncing(false);
	}

	/**
	 * Recomputes the display text and sync status of every record of the user's layouts.
	 */
	public void refreshDataSets() {
		database.refreshDataSets(new ArrayList<AppSettings>(database.getLayouts("", "")));
	}

	/**
	 * Drops the layouts, domains and their records and downloads them again.
	 */
	public synchronized void resetReferenceData() {
		database.deleteLayoutData();
		String token = getToken();
		if (token != null) downloadReferenceData(token);
		state.setPendingSync(false);
		notifyFailure(context.getString(R.string.sync_complete));
	}

	/**
	 * Downloads the named basemaps (basemap ids) into their files.
	 */
	public synchronized void downloadBasemaps(List<String> basemapNames) {
		String token = getToken();
		if (token == null || basemapNames == null) return;
		notifyServiceName(context.getString(R.string.downloading_basemaps));
		for (String name : basemapNames) {
			Assignment basemap = database.getMobileBasemap(name);
			if (basemap == null) continue;
			byte[] xml = payload(client.getBasemapAttachmentCompressed(token, Long.parseLong(basemap.getTitle())));
			if (xml == null) continue;
			LayoutParser parser = new LayoutParser(context);
			parser.setXmlData(xml);
			if (parser.parseBasemapAttachment(basemap)) database.updateMobileBasemap(basemap);
		}
	}

	/************************* Upload *************************/

	/**
	 * Sends the records waiting (or only the given one) with their attachments. A record the
	 * server took gets its server id, and is marked sent once its attachments are sent too.
	 */
	public final boolean sendDataSets(String token, String onlyRecordId) {
		List<DataSet> pending = new ArrayList<DataSet>();
		for (DataSet ds : database.getDataSetsForUser()) {
			if (ds == null || ds.getNotes() == null) continue;
			if (onlyRecordId != null ? ds.getNotes().equals(onlyRecordId) : isWaiting(ds)) pending.add(ds);
		}
		if (pending.isEmpty()) return true;

		state.setSyncing(true);
		notifyServiceName(context.getString(R.string.sending_datasets));
		long start = System.currentTimeMillis();
		boolean ok = true;
		XmlExporter exporter = new XmlExporter(context);
		for (DataSet ds : pending) {
			if (stopped) return false;
			String recordId = ds.getNotes();
			String xml = exporter.exportDataset(recordId);
			if (xml == null) {
				state.addIgnoredId(recordId);
				ok = false;
				continue;
			}
			lastError = null;
			long serverId = client.sendDatasetCompressed(token, new ByteVector(Utils.gzipCompress(xml)));
			if (serverId <= 0) {
				reportError(lastError);
				ok = false;
				continue;
			}
			boolean attachmentsSent = true;
			for (Inspection attachment : database.getAttachmentsByDataSet(ds.getId())) {
				String attachXml = exporter.exportAttachment(attachment.getTitle());
				long attachmentId = attachXml == null ? 0
						: client.sendAttachmentCompressed(token, new ByteVector(Utils.gzipCompress(attachXml)));
				if (attachmentId > 0) {
					database.setAttachmentCompleted(true, attachment.getTitle());
				} else {
					attachmentsSent = false;
				}
			}
			DataSet sent = database.getDataSetByRef(recordId);
			sent.setName(String.valueOf(serverId));
			if (attachmentsSent) {
				sent.setRank(1);
				sent.setSortOrder(DatabaseManager.getSyncStatusUploadCompleted());
				sent.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
			} else {
				ok = false;
			}
			database.dataSetDao.update(sent);
		}
		AnalyticsEvents.logDatasetSync(context, ok, System.currentTimeMillis() - start);
		return ok;
	}

	/**
	 * A complete record not yet sent, which is not being held back.
	 */
	public final boolean isWaiting(DataSet ds) {
		Integer status = ds.getSortOrder();
		return status != null && status.intValue() == DatabaseManager.getSyncStatusToBeUploaded()
				&& !DatabaseManager.getDataSetStatusDeleted().equals(ds.getCreatedBy())
				&& !state.isIgnored(ds.getNotes());
	}

	/************************* Download *************************/

	public final boolean downloadReferenceData(String token) {
		state.setPendingSync(true);
		boolean ok = downloadUsers(token);
		ok = step(token, "org_units") && ok;
		ok = step(token, "applications") && ok;
		ok = step(token, "layouts") && ok;
		ok = step(token, "domains") && ok;
		ok = step(token, "import_types") && ok;
		ok = step(token, "basemaps") && ok;
		ok = step(token, "ticket_sequences") && ok;
		ok = step(token, "lims") && ok;
		ok = step(token, "datasets") && ok;
		ok = step(token, "attachments") && ok;
		state.setPendingSync(false);
		return ok;
	}

	/**
	 * One download step; a step that throws counts as failed and the next one still runs.
	 */
	public final boolean step(String token, String name) {
		if (stopped) return false;
		try {
			switch (name) {
				case "org_units": return downloadOrgUnits(token);
				case "applications": return downloadApplications(token);
				case "layouts": return downloadLayouts(token);
				case "domains": return downloadDomains(token);
				case "import_types": return downloadImportTypes(token);
				case "basemaps": return downloadBasemapList(token);
				case "ticket_sequences": return downloadTicketSequences(token);
				case "lims": return downloadLimsConfiguration(token);
				case "datasets": return downloadDataSets(token);
				default: return downloadAttachments(token);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The user list; the signed-in user's id is taken from it, and a wipe it asks for is done.
	 */
	public final boolean downloadUsers(String token) {
		notifyServiceName(context.getString(R.string.downloading_users));
		byte[] xml = gunzip(client.getSecurityUserListCompressed(token));
		if (xml == null) return false;
		ArrayList<Setting> users = new ArrayList<Setting>();
		LayoutParser parser = parser(xml);
		if (!parser.parseSecurityUserList(users)) return false;
		Setting me = null;
		String userName = SettingsManager.getUserName(context);
		if (userName.contains("\\")) userName = userName.split("\\\\")[1];
		for (Setting user : users) {
			if (user != null && user.getValue() != null && user.getValue().equalsIgnoreCase(userName)) me = user;
		}
		if (me != null) SettingsManager.setUserId(me.getKey(), context);
		database.saveUsers(users);
		if (me != null && "true".equalsIgnoreCase(me.getExtra())) {
			database.deleteDataSetsForUser(true);
			client.deviceDataCleared(token);
		}
		return true;
	}

	public final boolean downloadOrgUnits(String token) {
		notifyServiceName(context.getString(R.string.downloading_org_units));
		byte[] xml = gunzip(client.getOrgUnitListCompressed(token));
		ArrayList<Reference> orgUnits = new ArrayList<Reference>();
		if (xml == null || !parser(xml).parseOrgUnitList(orgUnits)) return false;
		database.saveOrgUnits(orgUnits);
		return true;
	}

	public final boolean downloadApplications(String token) {
		notifyServiceName(context.getString(R.string.downloading_applications));
		byte[] xml = payload(client.getApplicationListCompressed(token));
		ArrayList<Site> applications = new ArrayList<Site>();
		if (xml == null || !parser(xml).parseApplicationList(applications)) return false;
		database.saveApplications(applications);
		return true;
	}

	/**
	 * The layout list, then each layout that is new or whose updated time changed (one batch
	 * when the server allows batches), pushed into the database by DataPusher.
	 */
	public final boolean downloadLayouts(String token) {
		notifyServiceName(context.getString(R.string.downloading_layouts));
		byte[] xml = payload(client.getLayoutListCompressed(token));
		ArrayList<AppSettings> layouts = new ArrayList<AppSettings>();
		if (xml == null || !parser(xml).parseLayoutList(layouts)) return false;
		ArrayList<String> changed = new ArrayList<String>();
		for (AppSettings layout : layouts) {
			AppSettings local = database.getLayoutByName(layout.getTitle());
			if (local == null || local.getVersion() == null || !local.getVersion().equals(layout.getVersion())
					|| database.getSections(layout.getTitle()).isEmpty()) {
				changed.add(layout.getTitle());
			}
		}
		database.saveLayouts(layouts, true);
		String userName = SettingsManager.getUserName(context);
		DataPusher pusher = new DataPusher(context);
		boolean ok = true;
		if (SettingsManager.isBatchGetAllowed(context) && changed.size() > 1) {
			String batch = join(changed);
			byte[] blob = rawPayload(client.getLayoutBatchCompressed(token, batch));
			if (blob != null && pusher.pushLayoutData(blob, userName, null)) client.layoutBatchReceived(token, batch);
			else ok = false;
		} else {
			for (String layoutId : changed) {
				if (stopped) return false;
				byte[] blob = rawPayload(client.getLayoutCompressed(token, Long.parseLong(layoutId)));
				if (blob != null && pusher.pushLayoutData(blob, userName, null)) client.layoutReceived(token, Long.parseLong(layoutId));
				else ok = false;
			}
		}
		database.updateFilters(layouts);
		database.refreshDataSets(layouts);
		return ok;
	}

	/**
	 * The domain list, then the values of each domain that is new or whose updated time changed.
	 */
	public final boolean downloadDomains(String token) {
		notifyServiceName(context.getString(R.string.downloading_domains));
		long start = System.currentTimeMillis();
		byte[] xml = payload(client.getDomainListCompressed(token));
		ArrayList<Picklist> domains = new ArrayList<Picklist>();
		if (xml == null || !parser(xml).parseDomainList(domains)) return false;
		ArrayList<String> changed = new ArrayList<String>();
		for (Picklist domain : domains) {
			Picklist local = database.getDomain(domain.getName());
			if (local == null || local.getDefaultValue() == null || !local.getDefaultValue().equals(domain.getDefaultValue())
					|| database.getDomainValues(domain.getName()).isEmpty()) {
				changed.add(domain.getName());
			}
		}
		database.saveDomains(domains, true);
		boolean ok = true;
		if (SettingsManager.isBatchGetAllowed(context) && changed.size() > 1) {
			String batch = join(changed);
			byte[] values = payload(client.getDomainBatchCompressed(token, batch));
			HashMap<String, ArrayList<Attribute>> map = new HashMap<String, ArrayList<Attribute>>();
			if (values != null && parser(values).parseBatchDomainValuesList(map)) {
				for (Map.Entry<String, ArrayList<Attribute>> e : map.entrySet()) {
					database.replaceDomainValues(e.getKey(), e.getValue());
				}
				client.domainBatchReceived(token, batch);
			} else {
				ok = false;
			}
		} else {
			for (String domainId : changed) {
				if (stopped) return false;
				byte[] values = payload(client.getDomainCompressed(token, Long.parseLong(domainId)));
				ArrayList<Attribute> list = new ArrayList<Attribute>();
				if (values != null && parser(values).parseDomainValuesList(list)) {
					database.replaceDomainValues(domainId, list);
					client.domainReceived(token, Long.parseLong(domainId));
				} else {
					ok = false;
				}
			}
		}
		AnalyticsEvents.logDomainSync(context, ok, System.currentTimeMillis() - start);
		return ok;
	}

	public final boolean downloadImportTypes(String token) {
		notifyServiceName(context.getString(R.string.downloading_import_types));
		byte[] xml = payload(client.getAllImportTypeListCompressed(token));
		ArrayList<Feature2> importTypes = new ArrayList<Feature2>();
		if (xml == null || !parser(xml).parseImportTypeList(importTypes)) return false;
		database.saveImportTypes(importTypes, true);
		return true;
	}

	/**
	 * Optional: a server that does not offer basemaps answers nothing, which is no failure.
	 */
	public final boolean downloadBasemapList(String token) {
		ResultHolder result = client.getBasemapListCompressed(token);
		if (notOffered(result)) return true;
		byte[] xml = payload(result);
		ArrayList<Assignment> basemaps = new ArrayList<Assignment>();
		if (xml == null || !parser(xml).parseBasemapList(basemaps)) return false;
		database.updateBasemap(basemaps);
		return true;
	}

	/**
	 * Optional: sends the ranges issued so far and keeps the ranges the server answers with.
	 */
	public final boolean downloadTicketSequences(String token) {
		notifyServiceName(context.getString(R.string.downloading_ticket_sequences));
		String issued = new XmlExporter(context).exportTicketSequences(database.getTicketSequences());
		byte[] issuedBytes = Utils.gzipCompress(issued == null ? "" : issued);
		ResultHolder result = client.getTicketSequencesCompressed(token, new ByteVector(issuedBytes));
		if (notOffered(result)) return true;
		byte[] xml = payload(result);
		ArrayList<Option> ranges = new ArrayList<Option>();
		if (xml == null || !parser(xml).parseSequenceRangeList(ranges)) return false;
		database.saveTicketSequences(ranges, true);
		return true;
	}

	/**
	 * Optional: the LIMS configuration (JSON) into the LIMS database.
	 */
	public final boolean downloadLimsConfiguration(String token) {
		ResultHolder result = client.getLimsConfigurationCompressed(token);
		if (notOffered(result)) return true;
		byte[] json = payload(result);
		if (json == null) return false;
		QueryData config = LimsConfigParser.parseLimsConfig(json);
		LimsManager lims = LimsManager.getInstance(context);
		lims.syncConditions(config.getLayouts());
		lims.syncCounties(config.getLabels());
		lims.syncDestinations(config.getConditions());
		lims.syncForms(config.getTags());
		lims.syncProducts(config.getSortOrders());
		lims.syncSortCodes(config.getRules());
		lims.syncSourceDestinations(config.getExpressions());
		lims.syncSourceDetails(config.getColumns());
		lims.syncSources(config.options);
		lims.syncSpeciesGroups(config.tables);
		lims.syncSpecies(config.groups);
		lims.syncStates(config.indexes);
		lims.syncTransports(config.getEntries());
		lims.syncUsx(config.getLinks());
		client.limsConfigurationReceived(token, new String(json, StandardCharsets.UTF_8));
		return true;
	}

	/**
	 * The server's record list: records deleted there go, records new or changed there come
	 * down (unless this device holds changes of its own to them), each acknowledged.
	 */
	public final boolean downloadDataSets(String token) {
		notifyServiceName(context.getString(R.string.downloading_datasets));
		byte[] xml = payload(client.getDatasetListCompressed(token));
		ArrayList<String> recordIds = new ArrayList<String>();
		ArrayList<String> serverIds = new ArrayList<String>();
		ArrayList<String> statuses = new ArrayList<String>();
		if (xml == null || !parser(xml).parseDataSetList(recordIds, serverIds, statuses)) return false;
		boolean ok = true;
		for (int i = 0; i < recordIds.size() && i < serverIds.size(); i++) {
			if (stopped) return false;
			String recordId = recordIds.get(i);
			String status = statuses.get(i);
			DataSet local = database.getDataSetByRef(recordId);
			if (local != null && isWaiting(local)) continue;
			if (status.equals(DatabaseManager.getDataSetStatusDeleted())) {
				if (local != null) database.deleteDataSet(local.getId());
				continue;
			}
			if (local != null && !status.equals(DatabaseManager.getDataSetStatusUpdated())
					&& !status.equals(DatabaseManager.getDataSetStatusServerNew())) {
				continue;
			}
			long serverId = Long.parseLong(serverIds.get(i));
			byte[] record = payload(client.getDatasetCompressed(token, serverId));
			if (record != null && storeDataSet(record)) client.datasetReceived(token, serverId);
			else ok = false;
		}
		return ok;
	}

	/**
	 * Stores one record from the server, replacing its values when it is held already.
	 */
	public final boolean storeDataSet(byte[] xml) {
		LayoutParser parser = parser(xml);
		DataSet dataSet = new DataSet();
		if (!parser.parseDataSet(dataSet, context) || dataSet.getNotes() == null) return false;
		dataSet.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
		dataSet.setArchived(false);
		dataSet.setLocked(true);
		database.saveDataSet(dataSet);
		DataSet saved = database.getDataSetByRef(dataSet.getNotes());
		saved.setRank(1);
		database.dataSetDao.update(saved);
		// The values are replaced; the record's attachments stay.
		database.deleteDataSetItems(new ArrayList<DataSetItem>(database.loadDataSetItems(saved.getId())));
		ArrayList<DataSetItem> items = new ArrayList<DataSetItem>();
		parser.parseDataSetItemList(saved.getId(), items);
		if (items.size() > 0) database.saveDataSetItems(items);
		return true;
	}

	/**
	 * The attachments of the records held here that are new on the server.
	 */
	public final boolean downloadAttachments(String token) {
		byte[] xml = payload(client.getDatasetItemAttachmentsCompressed(token));
		ArrayList<String> recordIds = new ArrayList<String>();
		ArrayList<String> attachmentIds = new ArrayList<String>();
		if (xml == null || !parser(xml).parseDatasetAttachmentList(recordIds, attachmentIds)) return false;
		if (attachmentIds.isEmpty()) return true;
		notifyServiceName(context.getString(R.string.downloading_attachments));
		boolean ok = true;
		for (String attachmentId : attachmentIds) {
			if (stopped) return false;
			long id = Long.parseLong(attachmentId);
			byte[] attachmentXml = payload(client.getAttachmentCompressed(token, id));
			Inspection attachment = new Inspection();
			if (attachmentXml == null || !parser(attachmentXml).parseAttachment(attachment)) {
				ok = false;
				continue;
			}
			DataSetItem item = database.getFileItemByValue(attachment.getTitle());
			// Only a stored attachment is acknowledged; one whose record is not held here yet
			// stays on the server for a later sync.
			if (item != null) {
				attachment.setUserId(item.getDataSetId());
				database.saveAttachment(attachment);
				client.attachmentReceived(token, id);
			}
		}
		return ok;
	}

	/************************* Helpers *************************/

	/**
	 * The session token, checked with the server; an expired one is renewed with the stored
	 * password. null when there is no session (the error is broadcast).
	 */
	public final String getToken() {
		if (!isNetworkAvailable()) {
			broadcast("NO_NETWORK_CONNECTION");
			return null;
		}
		String userName = SettingsManager.getUserName(context);
		String token = SettingsManager.getLoginToken(userName, context);
		lastError = null;
		if (token != null && !token.equals("") && client.verifyToken(token)) return token;
		if (lastError != null) {
			reportError(lastError);
			return null;
		}
		String password = SettingsManager.getPassword(context);
		if (password == null || password.equals("")) return null;
		token = client.logon(userName, password);
		if (token == null || token.equals("")) return null;
		SettingsManager.setLoginToken(userName, token, context);
		return token;
	}

	public final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Tells the screens what went wrong: no network, a timeout, a server in maintenance, or a
	 * server that does not answer as a services URL should.
	 */
	public final void reportError(Exception ex) {
		if (ex == null) return;
		SyncLog.getInstance(context).append(ex.toString());
		String message = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
		if (!isNetworkAvailable() || ex instanceof ConnectException || ex instanceof UnknownHostException
				|| ex instanceof NoRouteToHostException) {
			broadcast("NO_NETWORK_CONNECTION");
		} else if (ex instanceof SocketTimeoutException) {
			broadcast("TIMEOUT");
		} else if (message.contains("maintenance")) {
			broadcast("SERVER_IN_MAINTENANCE");
		} else {
			broadcast("INVALID_SERVICES_URL");
		}
	}

	public final void broadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + action);
		context.sendBroadcast(intent);
	}

	public final void notifyServiceName(String name) {
		SyncLog.getInstance(context).append(name);
		for (ServiceNameListener l : serviceNameListeners) l.onServiceName(name);
	}

	public final void notifySuccess(String message) {
		if (listener != null) listener.onSuccess(message);
	}

	public final void notifyFailure(String message) {
		if (listener != null) listener.onFailure(message);
	}

	public final LayoutParser parser(byte[] xml) {
		LayoutParser parser = new LayoutParser(context);
		parser.setXmlData(xml);
		return parser;
	}

	/** A server that does not offer an optional operation answers code 0 without data. */
	public static boolean notOffered(ResultHolder result) {
		return result.getCode() == 0 && result.getPayload() == null;
	}

	public static byte[] rawPayload(ResultHolder result) {
		return result.getCode() != 0 || result.getPayload() == null ? null : result.getPayload().toByteArray();
	}

	public static byte[] payload(ResultHolder result) {
		return Utils.gzipDecompress(rawPayload(result));
	}

	public static byte[] gunzip(ByteVector data) {
		return data == null ? null : Utils.gzipDecompress(data.toByteArray());
	}

	public static String join(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) sb.append(sb.length() == 0 ? "" : ",").append(id);
		return sb.toString();
	}
}
