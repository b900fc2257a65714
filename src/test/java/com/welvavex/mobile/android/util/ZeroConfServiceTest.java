/*
 * Runs two ZeroConfService instances in one Robolectric process on the same shadowed NsdManager.
 * The test plays the network by calling the registered discovery and resolve listeners itself.
 * start stores a user name in the settings before building each service, so each device sends its
 * own name. The shared callback records what the server side receives in received and the client's
 * running state in resolved. stopDevices destroys every device built by start after each test,
 * whether or not the test passed.
 */
package com.welvavex.mobile.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.core2.SettingsManager;
import app.formula.ClientSession;
import app.formula.ResponseHandler;
import app.formula.ServerClient;
import app.formula.SyncServerTest;
import app.formula.ZeroConfManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Two devices' ZeroConfServices on one NsdManager as Robolectric provides it: one advertises its
 * server, the other finds it, resolves it and reaches it over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroConfServiceTest {

    /**
     * The service type the discovery listeners are registered under. The lookup at the discovery
     * step depends on it.
     */
    static final String TYPE = ZeroConfManager.SERVICE_NAME + "_mb._tcp.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<ZeroConfService>> devices = new ArrayList<>();
    /**
     * A blocking queue, because the data arrives through the server's callback and the test waits
     * on it with a timeout.
     */
    final LinkedBlockingQueue<HashMap<String, String>> received = new LinkedBlockingQueue<>();
    /**
     * A one-element array so the anonymous callback can write the flag.
     */
    final boolean[] resolved = {false};

    /**
     * Only these two callbacks matter; the others keep SyncServerTest.Quiet's behaviour.
     */
    final ResponseHandler callback = new SyncServerTest.Quiet() {
        @Override
        public void onDataReceived(HashMap<String, String> parms, byte[] data, ClientSession session) {
            received.add(parms);
        }

        @Override
        public void onRunningChanged(boolean isRunning) {
            resolved[0] = isRunning;
        }
    };

    ZeroConfService start(String user, String fullName) {
        // This stored name travels as "username" in a sent header, while the fullName extra
        // travels as "name" and is the name that peers see.
        SettingsManager.setUserName(user, app);
        Intent intent = new Intent(app, ZeroConfService.class).putExtra("username", fullName)
                .putExtra("service_name", ZeroConfManager.SERVICE_NAME);
        ServiceController<ZeroConfService> device = Robolectric.buildService(ZeroConfService.class, intent).create().startCommand(0, 1);
        devices.add(device);
        // Both devices share this callback, so received and resolved reflect whichever side acts.
        device.get().setConnectionCallback(callback);
        return device.get();
    }

    @After
    public void stopDevices() {
        for (ServiceController<ZeroConfService> device : devices) {
            device.destroy();
        }
    }

    @Test
    public void aPeerIsFoundResolvedAndReachedOnItsAdvertisedPort() throws Exception {
        ZeroConfService alice = start("alice", "Alice Green");
        ZeroConfService bob = start("bob", "Bob Oakes");
        // Only the second device discovers; the first device only advertises.
        bob.startDiscovery();

        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo aliceInfo = nsd.getRegisteredServiceInfo(alice.registrationListener);
        NsdServiceInfo bobInfo = nsd.getRegisteredServiceInfo(bob.registrationListener);
        NsdServiceInfo otherApp = new NsdServiceInfo();
        otherApp.setServiceName("Printer");
        otherApp.setServiceType("_ipp._tcp.");
        // Each listener is shown the device's own registration, a service of another type, and the
        // peer. Only the peer's name must survive.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE)) {
            listener.onServiceFound(bobInfo);
            listener.onServiceFound(otherApp);
            listener.onServiceFound(aliceInfo);
        }

        assertEquals(Arrays.asList("Alice Green"), bob.getDiscoveredServiceNames());
        Intent devicesFound = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The last matching broadcast is kept, so the check sees the most recent device list.
            if ("com.welvavex.urbanforestry.ZEROCONFDEVICES".equals(intent.getAction())) {
                devicesFound = intent;
            }
        }
        assertEquals(Arrays.asList("Alice Green"), devicesFound.getStringArrayListExtra("available_devices"));

        bob.resolveDevice("Alice Green");
        // The resolve answer is built by hand with the loopback address and the peer's advertised
        // port, so the client reaches the server running in this process.
        NsdServiceInfo answer = new NsdServiceInfo();
        answer.setServiceName("Alice Green");
        answer.setServiceType(TYPE);
        answer.setHost(InetAddress.getByName("127.0.0.1"));
        answer.setPort(aliceInfo.getPort());
        // The first resolve listener for the peer's info receives the answer, which should switch
        // the client to running.
        nsd.getResolveListeners(aliceInfo).get(0).onServiceResolved(answer);
        assertTrue(resolved[0]);

        // After resolving, the registry is the client that talks to the resolved peer.
        ServerClient client = (ServerClient) bob.getRegistry();
        assertTrue(client.connect());
        HashMap<String, String> header = new HashMap<>();
        header.put("request", "request_layout");
        header.put("id", "101");
        // The server answers a request with status 200.
        assertEquals(200, client.send(header, new byte[] {1}));
        // Waits up to 5 seconds for the header. If nothing arrives, got is null and the test
        // fails.
        HashMap<String, String> got = received.poll(5, TimeUnit.SECONDS);
        assertEquals("request_layout", got.get("request"));
        assertEquals("bob", got.get("username"));
        assertEquals("Bob Oakes", got.get("name"));
        // Disconnecting closes the connection before stopDevices destroys both services.
        client.disconnect();
    }
}
