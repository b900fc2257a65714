/*
 * Manages a local-network discovery service for offline transfer. start() polls until the app is
 * in the foreground, then starts and binds ZeroConfService; once bound, the service is given this
 * manager as its connection callback. Incoming messages are routed by their "request" attribute to
 * OfflineTransfer. The two send methods resolve a discovered device and block on a shared lock
 * until onRunningChanged signals the connection or 20 seconds pass. The flags active,
 * serviceStarted and restartPending coordinate start, stop and network changes.
 */
package app.formula;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.android.BaseActivity;
import app.core2.SettingsManager;
import app.core2.OfflineTransfer;
import app.entity.Setting;
import app.store2.DatabaseManager;
import app.util.Logger;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.util.ZeroConfService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that starts, binds and stops ZeroConfService, hands incoming requests to OfflineTransfer,
 * and waits for the connection before a push.
 */
public class ZeroConfManager implements ResponseHandler {

    public static final String TAG = "x";

    /** Prefix of the NSD service type that this app's devices advertise and browse: "_uf_mb._tcp.". */
    public static final String SERVICE_NAME = "_uf";

    /**
     * Created on the first getInstance call. sendToDevice and sendToDevices read it directly, so
     * getInstance must have run first.
     */
    public static ZeroConfManager instance;

    public Context context = null;
    public OutdoorsApplication app = null;

    /**
     * Monitor for the wait in the two send methods and the notify in signalConnected; connected is
     * written under it.
     */
    public Object lock = new Object();
    public boolean connected = false;
    /**
     * Set when start must be retried later: when offline sending is disabled in settings, or when
     * a network loss stopped an active service. onNetworkChange(true) acts on it.
     */
    public boolean restartPending = false;

    /**
     * True once discovery has been started. While it is false, getDevices returns an empty list
     * and stopZeroConf skips stopDiscovery.
     */
    public boolean serviceStarted = false;
    /**
     * Set by start() before the service is launched. It is cleared by stop(), by onStart and after
     * 10 failed foreground checks; start() returns early while it is set.
     */
    public boolean active = false;

    /**
     * Filled by onServiceConnected. startZeroConf, the send methods and a started stopZeroConf
     * call it directly, so they need the binding to have completed.
     */
    public ZeroConfService service = null;
    public ServiceConnection connection = null;

    /**
     * Service name most recently passed to start(), reused by reconnect and network restarts;
     * stop() clears it.
     */
    public String pendingName = null;

    /**
     * Synchronized lazy singleton: the context given on the first call is kept by the instance and
     * later contexts are ignored.
     */
    public static synchronized ZeroConfManager getInstance(Context context) {
        if (ZeroConfManager.instance == null) {
            ZeroConfManager.instance = new ZeroConfManager(context);
        }

        return ZeroConfManager.instance;
    }

    public ZeroConfManager(Context context) {
        this.context = context;
        // The application context must be an OutdoorsApplication or this cast throws
        // ClassCastException; the service is started and bound through it.
        this.app = (OutdoorsApplication) context.getApplicationContext();
    }

    @Override
    public void onDataReceived(HashMap<String, String> attributes, byte[] payload, ClientSession session) {
        OfflineTransfer handler = OfflineTransfer.getInstance(this.context);

        // Every message must carry a "request" attribute. A "failed" marker only makes
        // OfflineTransfer drop half-received records for the four send requests; other failed
        // requests are dropped.
        if (attributes.get("pending") != null && attributes.get("pending").equals("failed")) {
            if (attributes.get("request").equals("send_dataset") ||
                attributes.get("request").equals("send_attachment") ||
                attributes.get("request").equals("send_dataset_ack") ||
                attributes.get("request").equals("send_attachment_ack")) {
                handler.cleanupPendingIds();
            }
        } else {
            // Dataset, attachment, layout and domain handlers also get the payload, while the two
            // ack handlers get only attributes. A request name outside these ten is ignored.
            if (attributes.get("request").equals("send_dataset")) {
                handler.handleDataset(attributes, payload, session);
            } else if (attributes.get("request").equals("send_attachment")) {
                handler.handleAttachment(attributes, payload, session);
            } else if (attributes.get("request").equals("send_dataset_ack")) {
                handler.handleDatasetAck(attributes, session);
            } else if (attributes.get("request").equals("send_attachment_ack")) {
                handler.handleAttachmentAck(attributes, session);
            } else if (attributes.get("request").equals("request_layout")) {
                handler.handleLayoutRequest(attributes, payload, session);
            } else if (attributes.get("request").equals("request_domain")) {
                handler.handleDomainRequest(attributes, payload, session);
            } else if (attributes.get("request").equals("send_layout_list")) {
                handler.handleLayoutList(attributes, payload, session);
            } else if (attributes.get("request").equals("send_layout")) {
                handler.handleLayout(attributes, payload, session);
            } else if (attributes.get("request").equals("send_domain_list")) {
                handler.handleDomainList(attributes, payload, session);
            } else if (attributes.get("request").equals("send_domain")) {
                handler.handleDomain(attributes, payload, session);
            }
        }
    }

    @Override
    public void onStart() { this.active = false; }

    @Override
    public void onStop() {
        // An update in progress is aborted before unacknowledged records are reported as failed.
        OfflineTransfer handler = OfflineTransfer.getInstance(this.context);
        handler.abortTransfer();
        handler.handleFailedRecords();
    }

    @Override
    public void onRunningChanged(boolean isRun) {
        // Only a change to running wakes a waiting send; false is ignored, leaving the sender to
        // time out after 20 seconds.
        if (isRun) {
            this.signalConnected();
        }
    }

    /**
     * Starts with the name recorded by start(), or SERVICE_NAME when none is recorded.
     */
    public void reconnect() {
        this.start(this.pendingName);
    }

    public ArrayList<String> getDevices() {
        ArrayList<String> names = new ArrayList<String>();
        // The empty list is returned until startZeroConf has run, which also keeps service from
        // being dereferenced before binding.
        return (this.serviceStarted) ? this.service.getDiscoveredServiceNames() : names;
    }

    public ClientSession getServiceApi() {
        if (this.service != null) {
            // Null until onServiceConnected has stored the bound service.
            return this.service.getRegistry();
        }

        return null;
    }

    public final void createConnection() {
        // onServiceConnected keeps the service reference and then unbinds in both branches; a
        // service launched with startService keeps running after an unbind.
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) { }

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                ZeroConfService.LocalBinder mBinder = (ZeroConfService.LocalBinder) binder;
                ZeroConfManager.this.service = mBinder.getService();
                // If start() is still in effect, this manager becomes the service's callback. If
                // stop() ran while the bind was pending, the just-started service is stopped
                // instead.
                if (ZeroConfManager.this.active) {
                    ZeroConfManager.this.app.unbindService(ZeroConfManager.this.connection);
                    ZeroConfManager.this.service.setConnectionCallback(ZeroConfManager.this);
                } else {
                    try {
                        // Unbind failures are ignored here so the stopService call below still
                        // runs.
                        ZeroConfManager.this.app.unbindService(ZeroConfManager.this.connection);
                    } catch (Exception e) { }
                    Intent intent = new Intent(ZeroConfManager.this.app, ZeroConfService.class);
                    ZeroConfManager.this.app.stopService(intent);
                }
            }
        };
    }

    public void signalConnected() {
        synchronized(this.lock) {
            // Reached via onRunningChanged(true); connected is set before notify so the woken send
            // sees success.
            this.connected = true;
            this.lock.notify();
        }
    }

    public boolean sendToDevice(String path, String device) {
        // The device must be among the discovered names, and context must be a BaseActivity for
        // the toasts.
        if (!ZeroConfManager.instance.getDevices().contains(device)) {
            ((BaseActivity)this.context).showToast("Device no longer available.");
            return false;
        }

        synchronized(this.lock) {
            try {
                ZeroConfManager.this.service.resolveDevice(device);
                // resolveDevice runs and connected is cleared while the lock is held.
                // signalConnected cannot enter until wait releases the lock, so its notify cannot
                // be missed.
                this.connected = false;
                // Waits at most 20000 ms; a timeout and an interrupt both fall through to the
                // connected check below.
                this.lock.wait(20000);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // True only if signalConnected ran after the clear above; path and the registry session
        // are then handed to OfflineTransfer.
        if (this.connected) {
            OfflineTransfer handler = OfflineTransfer.getInstance(this.context);
            handler.requestLayoutOffline(path, ZeroConfManager.this.getServiceApi(), null);
            return true;
        }

        ((BaseActivity)this.context).showToast("Could not resolve service.");
        return false;
    }

    /**
     * Same check, resolve and wait sequence as sendToDevice, ending in sendDataSetListOffline with
     * the whole path list.
     */
    public boolean sendToDevices(List<String> paths, String device) {
        if (!ZeroConfManager.instance.getDevices().contains(device)) {
            ((BaseActivity)this.context).showToast("Device no longer available.");
            return false;
        }

        synchronized(this.lock) {
            try {
                ZeroConfManager.this.service.resolveDevice(device);
                this.connected = false;
                this.lock.wait(20000);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        if (this.connected) {
            OfflineTransfer handler = OfflineTransfer.getInstance(this.context);
            handler.sendDataSetListOffline(paths, ZeroConfManager.this.getServiceApi());
            return true;
        }

        ((BaseActivity)this.context).showToast("Could not resolve service.");
        return false;
    }

    public void forward(String user, String name, String dataId) {
        // Dropped without notice when the service is not bound.
        if (this.service != null) {
            this.service.showDeviceNotification(user, name, dataId);
        }
    }

    /**
     * Going offline while active stops the service and marks a restart. The flag is set after
     * stop(), which clears it. Coming back online restarts it.
     */
    public void onNetworkChange(boolean isOnline) {
        if (isOnline && this.restartPending) {
            this.start(this.pendingName);
        } else if (!isOnline && this.active) {
            // stop() clears pendingName, so the name is saved first and restored for the later
            // restart.
            String name = this.pendingName;
            this.stop();
            this.pendingName = name;
            this.restartPending = true;
        }
    }

    public void startZeroConf() {
        if (!this.active)
            return;

        // Discovery starts once, and repeated calls only reassert serviceStarted; service must
        // already be bound here.
        if (!this.serviceStarted) {
            this.service.startDiscovery();
        }

        this.serviceStarted = true;
    }

    public void start(String name) {
        // A null name falls back to SERVICE_NAME; for example, start(null) puts "_uf" in the
        // service_name extra.
        final String serviceName = (name != null) ? name : SERVICE_NAME;
        if (this.active)
            return;

        if (!SettingsManager.isOfflineSend(this.context)) {
            // With offline sending off nothing starts, but restartPending makes the next online
            // network change retry, and that retry checks the setting again.
            this.restartPending = true;
            return;
        }

        DatabaseManager mgr = DatabaseManager.getInstance(this.context);
        final Setting setting = mgr.getUserByName(SettingsManager.getUserName(this.context));

        // No stored user for the configured name: the method returns with no flag changed, so
        // nothing retries automatically.
        if (setting == null) {
            return;
        }

        // Flags are set before the timer runs, so a second start() during polling returns early.
        this.pendingName = serviceName;
        this.active = true;

        final ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes != null) {
            final Timer timer = new Timer();

            // Polls every 500 ms starting at once; the tenth failed check, about 4.5 seconds in,
            // clears active and stops polling.
            timer.schedule(new TimerTask() {
                private int attempts = 0;

                @Override
                public void run() {
                    this.attempts++;
                    Logger.log(1, ZeroConfManager.TAG, "Attempt #" + this.attempts + " to start ZeroConf service.");

                    // Reads the first entry of the process list fetched when start() ran.
                    int value = processes.get(0).importance;

                    /* The service is only started while the app process is in the foreground. */
                    if (value > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Logger.log(2, ZeroConfManager.TAG, "Failed to start ZeroConf service. App process importance: " + value);

                        /* Give up after 10 attempts. */
                        if (this.attempts == 10) {
                            ZeroConfManager.this.active = false;
                            timer.cancel();
                        }

                        return;
                    }

                    // Cancelling first keeps the service from being started again on later ticks.
                    timer.cancel();

                    Intent intent = new Intent(ZeroConfManager.this.app, ZeroConfService.class);
                    // The user's tag and the chosen name reach the service as intent extras.
                    intent.putExtra("username", setting.getTag());
                    intent.putExtra("service_name", serviceName);
                    ZeroConfManager.this.app.startService(intent);

                    // The connection object is created once and reused for every later bind.
                    if (ZeroConfManager.this.connection == null) {
                        createConnection();
                    }
                    Intent bindIntent = new Intent(ZeroConfManager.this.app, ZeroConfService.class);
                    ZeroConfManager.this.app.bindService(bindIntent, ZeroConfManager.this.connection, Context.BIND_AUTO_CREATE);
                }
            }, 0, 500);
        } else {
            // With no process list, active stays true and nothing retries, so later start() calls
            // return early until stop() runs.
            Logger.log(2, TAG, "Failed to start ZeroConf service. No running app processes found.");
        }
    }

    public void stopZeroConf() {
        if (!this.active)
            return;

        // stopDiscovery runs only if discovery was started; serviceStarted is cleared either way
        // while active.
        if (this.serviceStarted) {
            this.service.stopDiscovery();
        }

        this.serviceStarted = false;
    }

    public void stop() {
        // Must come before active is cleared, since stopZeroConf does nothing once active is
        // false.
        this.stopZeroConf();
        Intent intent = new Intent(ZeroConfManager.this.app, ZeroConfService.class);
        // If a bind is still pending, onServiceConnected later sees active false and stops the
        // service as well.
        ZeroConfManager.this.app.stopService(intent);
        this.pendingName = null;
        this.restartPending = false;
        this.active = false;
    }

}
