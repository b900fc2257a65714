/*
 * Advertises this device on the local network with Android's DNS-SD service discovery and finds
 * peer devices that advertise the same service type. onStartCommand reads the username and
 * service_name extras, creates a SyncServer and a ServerClient, starts the server and registers
 * its port under the username. startDiscovery then collects peers by name in discoveredServices
 * and broadcasts the list of names. resolveDevice turns a chosen peer name into a host and port,
 * hands that to the registry client and reports the outcome to the ResponseHandler set through
 * setConnectionCallback. showDeviceNotification keeps one inbox-style notification per numeric id,
 * and the dismiss receiver registered in onCreate forgets that id's lines and count.
 */
package com.welvavex.mobile.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.core2.SettingsManager;
import app.formula.ClientSession;
import app.formula.NotificationHelper;
import app.formula.ResponseHandler;
import app.formula.ServerClient;
import app.formula.SyncServer;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class ZeroConfService extends Service {

	public static final String TAG = ZeroConfService.class.getSimpleName();
	/**
	 * Null until onStartCommand; startDiscovery, stopDiscovery and unregisterService check for
	 * that case.
	 */
	public NsdManager nsdManager;

	/**
	 * Created anew by startDiscovery, and resolveDevice passes it to NsdManager, so discovery has
	 * to be started first.
	 */
	public DeviceResolveListener resolveListener;

	/**
	 * Set to null after a failed start or an explicit stop, and stopDiscovery and onDestroy use
	 * that to tell whether discovery is active.
	 */
	public NsdManager.DiscoveryListener discoveryListener;

	/**
	 * Cleared after a failed registration or by unregisterService; while it is non-null, a
	 * registration may still be held with NsdManager.
	 */
	public NsdManager.RegistrationListener registrationListener;

	public IBinder binder = new LocalBinder();

	/**
	 * Name this device registers under: it starts as the username extra and is replaced by the
	 * name NsdManager actually registered, and discovery and resolution ignore services with this
	 * name.
	 */
	public String username = null;
	/**
	 * onStartCommand sets this to the service_name extra followed by "_mb._tcp.". For
	 * example, "_abc" gives "_abc_mb._tcp.".
	 */
	public String serviceType = "_mb._tcp.";

	/**
	 * Created in onCreate and unregistered in onDestroy.
	 */
	public BroadcastReceiver dismissReceiver;

	/**
	 * Both objects are rebuilt by initServers on every start command, so a listener set earlier
	 * through setConnectionCallback does not carry over to them.
	 */
	public SyncServer zeroConfServer = null;
	public ServerClient deviceRegistry = null;

	/**
	 * Last successful resolution; cleared when a new resolve starts or a resolve fails.
	 */
	public ResolvedDevice resolvedService = null;
	public ResponseHandler connectionCallback = null;
	/**
	 * Peer services keyed by service name; listener callbacks and public methods both use it, so
	 * every use here locks on the map itself.
	 */
	public HashMap<String, NsdServiceInfo> discoveredServices = new HashMap<>();
	/**
	 * Both maps are keyed by notification id and hold the accumulated inbox lines and the count
	 * shown in the title.
	 */
	public HashMap<String, NotificationCompat.InboxStyle> notificationBuilders = new HashMap<>();
	public HashMap<String, Integer> notificationCounts = new HashMap<>();

	// <editor-fold desc="Accessors">

	public static HashMap getNotificationBuilders(ZeroConfService service) {
		return service.notificationBuilders;
	}

	/**
	 * These static accessors let the anonymous listeners and the inner classes reach fields; the
	 * maps come back as raw HashMap, so callers cast the values.
	 */
	public static HashMap getNotificationCounts(ZeroConfService service) {
		return service.notificationCounts;
	}

	public static ServerClient getDeviceRegistry(ZeroConfService service) {
		return service.deviceRegistry;
	}

	public static String getTag() {
		return TAG;
	}

	public static String getUsername(ZeroConfService service) {
		return service.username;
	}

	public static String setUsername(ZeroConfService service, String value) {
		service.username = value;
		return value;
	}

	public static String getServiceType(ZeroConfService service) {
		return service.serviceType;
	}

	public static HashMap getDiscoveredServices(ZeroConfService service) {
		return service.discoveredServices;
	}

	public static NsdManager getNsdManager(ZeroConfService service) {
		return service.nsdManager;
	}

	public static ResolvedDevice getResolvedService(ZeroConfService service) {
		return service.resolvedService;
	}

	public static ResponseHandler getConnectionCallback(ZeroConfService service) {
		return service.connectionCallback;
	}

	public static ResolvedDevice setResolvedService(ZeroConfService service, ResolvedDevice value) {
		service.resolvedService = value;
		return value;
	}
	// </editor-fold>

	public ArrayList<String> getDiscoveredServiceNames() {
		synchronized (discoveredServices) {
			// Returns a copy of the names, so callers can iterate over it without holding the
			// lock.
			return new ArrayList<>(discoveredServices.keySet());
		}
	}

	/**
	 * Null until the first onStartCommand has run initServers.
	 */
	public ClientSession getRegistry() {
		return deviceRegistry;
	}

	private void initServers() {
		String loggedInUser = SettingsManager.getUserName(this);
		// Both are given the registration username and the logged-in user name from settings.
		zeroConfServer = new SyncServer(username, loggedInUser);
		deviceRegistry = new ServerClient(username, loggedInUser);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dismissReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The delete intent built in showDeviceNotification carries this id, and dropping
				// both entries makes the next notification for that id start again at a count of
				// one.
				String notificationId = intent.getStringExtra("notification_id");
				getNotificationBuilders(ZeroConfService.this).remove(notificationId);
				getNotificationCounts(ZeroConfService.this).remove(notificationId);
			}
		};
		registerReceiver(dismissReceiver, new IntentFilter("notification_dismiss"));
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "ZeroConf service stopped.");
		if (zeroConfServer != null) zeroConfServer.stop();
		if (connectionCallback != null) connectionCallback.onStart();
		// Unregistering and stopping discovery run before the receiver is removed, and each is
		// skipped when its listener is already null.
		if (registrationListener != null) {
			unregisterService();
		}
		if (discoveryListener != null) {
			stopDiscovery();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		unregisterReceiver(dismissReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "ZeroConf service started.");
		// The extras are read on every start, and START_REDELIVER_INTENT below means the system
		// redelivers this intent if the process is killed, so they are read again on restart.
		username = intent.getStringExtra("username");
		// Found service types are compared with this string exactly, so peers must be started with
		// the same service_name.
		serviceType = intent.getStringExtra("service_name") + "_mb._tcp.";

		nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
		Log.i(TAG, "NSD Manager initialized.");

		// A repeated start command stops the previous server and registration before new ones are
		// created, so the old port is withdrawn before the new one is advertised.
		if (zeroConfServer != null) zeroConfServer.stop();
		if (registrationListener != null) unregisterService();

		initServers();
		// The server starts first because its port is the one advertised.
		registerService(startServer());

		return Service.START_REDELIVER_INTENT;
	}

	private void createDiscoveryListener() {

		discoveryListener = new NsdManager.DiscoveryListener() {

			// One intent is reused for every broadcast, and each change overwrites its
			// available_devices extra with the current list of names.
			public Intent intent = new Intent("com.welvavex.urbanforestry.ZEROCONFDEVICES");

			@Override
			public void onDiscoveryStarted(String regType) {
				Log.d("nsdservice", "Service discovery started");
			}

			@Override
			public void onServiceFound(NsdServiceInfo service) {
				// A service was found.
				Log.d("nsdservice", "Service discovery success : " + service);
				Log.d("nsdservice", "Host = " + service.getServiceName());
				Log.d("nsdservice", "port = " + String.valueOf(service.getPort()));

				// There are three cases: a different service type is only logged, a service with
				// this device's name is its own registration and is ignored, and anything else is
				// stored by name and broadcast.
				if (!service.getServiceType().equals(getServiceType(ZeroConfService.this))) {
					// Service type is the string containing the protocol and
					// transport layer for this service.
					Log.d("nsdservice", "Unknown Service Type: " + service.getServiceType());
				} else if (service.getServiceName().equals(getUsername(ZeroConfService.this))) {
					// The service registered by this device.
					Log.d("nsdservice", "Same machine: " + getUsername(ZeroConfService.this));
				} else {
					Log.d("nsdservice", "Diff Machine : " + service.getServiceName());
					synchronized (getDiscoveredServices(ZeroConfService.this)) {
						// A peer seen again under the same name replaces the earlier entry.
						getDiscoveredServices(ZeroConfService.this).put(service.getServiceName(), service);
						intent.putStringArrayListExtra("available_devices",
								new ArrayList(getDiscoveredServices(ZeroConfService.this).keySet()));
					}
					sendBroadcast(intent);
				}
			}

			@Override
			public void onServiceLost(NsdServiceInfo service) {
				// When the network service is no longer available.
				Log.e("nsdserviceLost", "service lost" + service);
				synchronized (getDiscoveredServices(ZeroConfService.this)) {
					// Removal is by name, and then the shorter list is broadcast.
					getDiscoveredServices(ZeroConfService.this).remove(service.getServiceName());
					intent.putStringArrayListExtra("available_devices",
							new ArrayList(getDiscoveredServices(ZeroConfService.this).keySet()));
				}
				sendBroadcast(intent);
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.i("nsdserviceDstopped", "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("nsdServiceSrartDfailed", "Discovery failed: Error code:" + errorCode);
				// The field is cleared only when this is still the current listener, so
				// stopDiscovery will not stop a listener that never started, and a newer listener
				// is left alone.
				if (discoveryListener == this) discoveryListener = null;
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("nsdserviceStopDFailed", "Discovery failed: Error code:" + errorCode);
				// Retries the stop with the same listener.
				getNsdManager(ZeroConfService.this).stopServiceDiscovery(this);
			}
		};
	}

	private void createRegistrationListener() {

		registrationListener = new NsdManager.RegistrationListener() {

			@Override
			public void onServiceRegistered(NsdServiceInfo serviceInfo) {
				// Save the service name. Android may have changed it in order to
				// resolve a conflict, so update the name you initially requested
				// with the name Android actually used.
				String serviceName = serviceInfo.getServiceName();
				// Later service-found and resolve callbacks compare against this stored name.
				setUsername(ZeroConfService.this, serviceName);
				Log.d("NsdserviceOnRegister", "Registered name : " + serviceName);
			}

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.d("NsdserviceRegisterFail", "Registration failed");
				// The same guard as for discovery: after a failed registration, unregisterService
				// is not called for this listener.
				if (registrationListener == this) registrationListener = null;
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
				Log.d("NsdserviceOnUnregister", "Service Unregistered : " + serviceInfo.getServiceName());
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}

		};
	}

	private void createResolveListener() {
		resolveListener = new DeviceResolveListener();
	}

	/**
	 * Register the given port under the given service name on this machine so
	 * that other devices can discover the port.
	 *
	 * @param port
	 *            port to be advertised
	 */
	public void registerService(int port) {
		// With no username extra nothing is registered, although the server has already been
		// started.
		if (username == null) return;

		NsdServiceInfo serviceInfo = new NsdServiceInfo();
		serviceInfo.setServiceName(username);
		serviceInfo.setServiceType(serviceType);
		serviceInfo.setPort(port);

		// Each registration gets its own new listener object.
		createRegistrationListener();
		nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
	}

	@Override
	public boolean stopService(Intent name) {
		// Shuts down the server and the registration as onDestroy does, but leaves discovery and
		// the receiver as they are.
		if (zeroConfServer != null) zeroConfServer.stop();
		if (registrationListener != null)
			unregisterService();
		return super.stopService(name);
	}

	public void resolveDevice(String hostName) {
		NsdServiceInfo hostInfo;
		synchronized (discoveredServices) {
			// Only names reported by discovery and not yet lost can be resolved; an unknown name
			// does nothing and the callback is not called.
			hostInfo = discoveredServices.get(hostName);
		}
		if (hostInfo != null) {
			// Clearing the field first means an old result is not read while the new resolve is
			// pending.
			resolvedService = null;
			nsdManager.resolveService(hostInfo, resolveListener);
		}
	}

	public void setConnectionCallback(ResponseHandler callback) {
		// initServers must have run first, because both servers are dereferenced; a later start
		// command replaces them, so this has to be called again after it.
		connectionCallback = callback;
		zeroConfServer.setListener(callback);
		deviceRegistry.setListener(callback);
	}

	public void showDeviceNotification(String notificationId, String deviceName, String content) {
		OutdoorsApplication app = (OutdoorsApplication) getApplication();

		Intent activityIntent = new Intent(this, app.getSplashActivityClass());
		activityIntent.setAction(Intent.ACTION_MAIN);
		activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification opens the app's splash activity as a launcher start.
		PendingIntent newTicketPIntent =
				PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notificationDismiss = new Intent("notification_dismiss");
		notificationDismiss.putExtra("notification_id", notificationId);
		// The notification id must parse as an int; using it as the request code keeps one dismiss
		// PendingIntent per id, because intents that differ only in extras would otherwise share
		// one.
		PendingIntent onDismissPIntent = PendingIntent.getBroadcast(this,
				Integer.parseInt(notificationId), notificationDismiss, 0);

		NotificationCompat.InboxStyle builder = (NotificationCompat.InboxStyle) getNotificationBuilders(this).get(notificationId);
		if (builder == null) {
			builder = new NotificationCompat.InboxStyle();
		}
		// Each call adds one line to that id's inbox, so repeated calls grow the expanded list.
		builder.addLine(content);
		getNotificationBuilders(this).put(notificationId, builder);

		Integer notificationCount = (Integer) getNotificationCounts(this).get(notificationId);
		if (notificationCount == null) notificationCount = 0;
		// The count rises by one per call: the first call gives 1 with the singular rec string,
		// and a third call gives 3 with the plural recs string; the title is the count, the create
		// string and the label, lowercased.
		int newNotificationCount = notificationCount.intValue() + 1;
		String recLabel = getString(R.string.rec);
		if (newNotificationCount > 1) {
			recLabel = getString(R.string.recs);
		}
		String notificationTitle = newNotificationCount
				+ " " + getString(R.string.create) + " " + recLabel;
		builder.setBigContentTitle(notificationTitle.toLowerCase());

		getNotificationCounts(this).put(notificationId, Integer.valueOf(newNotificationCount));

		NotificationCompat.Builder notification =
				NotificationHelper.getInstance(app).buildNotification("device_to_device");
		notification
				.setContentTitle(deviceName)
				.setContentText(notificationTitle.toLowerCase())
				.setStyle(builder)
				.setContentIntent(newTicketPIntent)
				.setDeleteIntent(onDismissPIntent);

		NotificationManager notificationMgr =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same numeric id replaces the shown notification rather than
		// adding another.
		notificationMgr.notify(Integer.parseInt(notificationId), notification.build());
	}

	/**
	 * Discover all devices advertising the service type specified in the method
	 * call
	 */
	public void startDiscovery() {
		// Does nothing before onStartCommand has obtained the NsdManager.
		if (nsdManager == null) return;
		// New resolve and discovery listeners are made on each call.
		createResolveListener();
		createDiscoveryListener();
		nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
	}

	/**
	 * Start the prebuilt server and return the port at which the server has
	 * started
	 *
	 * @return port at which the server has started
	 */
	private int startServer() {
		zeroConfServer.start();
		return zeroConfServer.getPort();
	}

	/**
	 * Clear all previously discovered services and stop service discovery
	 */
	public void stopDiscovery() {
		// No listener is held when discovery failed to start or was already stopped.
		if (nsdManager != null && discoveryListener != null) {
			nsdManager.stopServiceDiscovery(discoveryListener);
			discoveryListener = null;
		}
		synchronized (discoveredServices) {
			// The map is emptied even when discovery was not running.
			discoveredServices.clear();
		}
	}

	public void unregisterService() {
		// Passes the current listener; every caller in this class checks that it is non-null
		// first.
		if (nsdManager != null)
			nsdManager.unregisterService(registrationListener);
		registrationListener = null;
	}

	public static class ResolvedDevice {

		/**
		 * The resolved address as text.
		 */
		public String host;
		public int port;

		public ResolvedDevice(String username, String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	public class DeviceResolveListener implements NsdManager.ResolveListener {

		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int failureCode) {
			Log.e("nsdservicetag", "Resolve failed " + failureCode);
			Log.e("nsdservicetag", "serivce = " + serviceInfo);
			// A failure clears the result and reports false to the connection callback, which must
			// already be set.
			setResolvedService(ZeroConfService.this, null);
			getConnectionCallback(ZeroConfService.this).onRunningChanged(false);
		}

		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			Log.d("nsdservicetag", "Resolve Succeeded. " + serviceInfo);
			String serviceName = serviceInfo.getServiceName();
			// A resolve that returns this device's own name is ignored, and the callback is not
			// called.
			if (serviceName.equals(getUsername(ZeroConfService.this))) // own IP
			{
				Log.d("nsdservicetag", "Same IP.");
				return;
			}

			int port = serviceInfo.getPort();
			InetAddress host = serviceInfo.getHost();

			// The result is stored, passed to the registry client and then reported as true.
			setResolvedService(ZeroConfService.this, new ResolvedDevice(serviceInfo.getServiceName(),
					host.getHostAddress(), port));
			getDeviceRegistry(ZeroConfService.this).setZeroConfInfo(
					getResolvedService(ZeroConfService.this));
			getConnectionCallback(ZeroConfService.this).onRunningChanged(true);
		}
	}

	public class LocalBinder extends Binder {

		/**
		 * Clients bound in the same process get the service instance directly.
		 */
		public ZeroConfService getService() {
			Log.d(TAG, "getService()");
			return ZeroConfService.this;
		}
	}
}
