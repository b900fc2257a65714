/*
 * Checks that a screen-start reconnect makes ZeroConfManager start ZeroConfService with the
 * signed-in user's display name and the manager's service name, bind to it, and take its registry.
 * It also checks that the service advertises that name over network service discovery on its
 * server's port. setUp signs in user 1 "alice", saves the users parsed from
 * OfflineTransferTest.USERS so that "Alice Green" can be found, and builds a created service for
 * binds to return. The test then switches offline send off and on, expecting a stop and a fresh
 * start.
 */
package app.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import app.core.HostFixture;
import app.core2.OfflineTransferTest;
import app.core2.SettingsManager;
import app.entity.Setting;
import app.export.xml.LayoutParserTest;

import com.welvavex.mobile.android.util.ZeroConfService;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * ZeroConfManager starts ZeroConfService for the signed-in user under the app's service name,
 * binds it, and follows the offline-send setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroConfManagerTest {

    Application app;
    ServiceController<ZeroConfService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsManager.setUserName("alice", app);
        SettingsManager.setUserId("1", app);
        ArrayList<Setting> users = new ArrayList<>();
        // The display name "Alice Green" that the start intent must carry comes from this saved
        // user list, not from the login name "alice".
        LayoutParserTest.parser(OfflineTransferTest.USERS).parseSecurityUserList(users);
        HostFixture.database().saveUsers(users);
        controller = Robolectric.buildService(ZeroConfService.class).create();
        // Any bind to ZeroConfService now yields this already created service's binder, which is
        // why manager.service can be the same object as controller.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZeroConfService.class), controller.get().binder);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the host is reset, so it is not left running against a
        // cleared database.
        controller.destroy();
        HostFixture.reset();
    }

    /** The next start of the service (Robolectric lists the intents of binds among the starts too). */
    Intent awaitStartedService() throws InterruptedException {
        // This waits at most 200 × 50 ms, about ten seconds, when no intent is queued.
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            // Intents without a "username" extra, such as the recorded bind, are skipped.
            if (intent != null && intent.hasExtra("username")) {
                return intent;
            }
            // The loop sleeps only when the queue is empty, so a skipped intent is followed at
            // once by the next one.
            if (intent == null) {
                Thread.sleep(50);
            }
        }
        fail("ZeroConfService was not started");
        // fail throws, so this return exists only for the compiler.
        return null;
    }

    @Test
    public void aScreenStartRunsTheServiceUnderTheAppsNameAndTheOfflineSendSettingStopsAndRestartsIt() throws Exception {
        ZeroConfManager manager = ZeroConfManager.getInstance(app);
        // What a screen does when it starts.
        manager.reconnect();

        Intent started = awaitStartedService();
        assertEquals(ZeroConfService.class.getName(), started.getComponent().getClassName());
        assertEquals("Alice Green", started.getStringExtra("username"));
        assertEquals(ZeroConfManager.SERVICE_NAME, started.getStringExtra("service_name"));
        // Robolectric does not run the service on a start request, so the captured intent is
        // delivered to onStartCommand here.
        controller.withIntent(started).startCommand(0, 1);
        // Idling the main looper runs the posted bind callback and discovery registration before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        ZeroConfService service = controller.get();
        assertSame(service, manager.service);
        assertSame(service.getRegistry(), manager.getServiceApi());
        assertSame(manager, service.zeroConfServer.listener);
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo advertised = ((ShadowNsdManager) Shadow.extract(nsd)).getRegisteredServiceInfo(service.registrationListener);
        assertEquals("Alice Green", advertised.getServiceName());
        assertEquals("_uf_mb._tcp.", advertised.getServiceType());
        assertEquals(service.zeroConfServer.getPort(), advertised.getPort());

        // Turning offline send off must stop the service at once, with no reconnect call.
        SettingsManager.setOfflineSend(false, app);
        assertEquals(ZeroConfService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        SettingsManager.setOfflineSend(true, app);
        assertEquals(ZeroConfManager.SERVICE_NAME, awaitStartedService().getStringExtra("service_name"));
    }
}
