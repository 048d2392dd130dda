/*
 * Robolectric tests that drive CoreService the way the app does, through SymeZa, against a real
 * node server that StandIn starts once per JVM. Each test launches a fresh service with
 * StandIn.launch and then polls with StandIn.await, which idles the main looper while waiting,
 * because server replies arrive asynchronously. CoreService keeps its connection and login flags
 * in statics that survive from test to test in one process, so tearDown destroys any service still
 * alive to leave them cleared. The server's log and received messages also span all tests, so
 * checks compare against counts taken before acting.
 */
package com.symeza.symeza.cn_lh_10041;

import static com.symeza.symeza.cn_lh_10041.StandIn.DRIVER;
import static com.symeza.symeza.cn_lh_10041.StandIn.await;
import static com.symeza.symeza.cn_lh_10041.StandIn.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Start, login, failover, reconnect, send, bind and stop, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    /**
     * Assigned by each test so tearDown can destroy it; stays null if launch throws first.
     */
    private ServiceController<CoreService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.serve();
    }

    @After
    public void tearDown() {
        // Checking CoreServiceIsAlive avoids destroying twice when a test already called
        // service.destroy().
        if (service != null && CoreService.CoreServiceIsAlive) {
            service.destroy();
        }
    }

    private boolean broadcast(final String action) {
        // Scans every broadcast the application sent during this test, not only the latest one.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    @Test
    public void launcherStartsServiceThatLogsIn() throws Exception {
        // The server log outlives each test, so the earlier count is taken first and the test then
        // waits for exactly one more line.
        final long logins = StandIn.logged("login driverkey signType 2: success");
        service = launch(DRIVER, 2);
        // A null intent still returns START_STICKY, which asks Android to restart the service
        // after it is killed.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
        await("login", () -> CoreService.isLogined);
        await("stand-in accepts key and signType", () -> StandIn.logged("login driverkey signType 2: success") == logins + 1);
        // Once login completes, the in-progress flag must have been cleared too.
        assertFalse(CoreService.isLogining);
    }

    @Test
    public void unknownKeyDropsUserAndSendsLogout() throws Exception {
        // A key the server does not know; the service is expected to drop userModel to null and
        // broadcast socket_logout.
        service = launch("nobody", 2);
        await("logout broadcast", () -> broadcast("com.symeza.symeza.cn_lh_10041.socket_logout"));
        assertNull(SymeZaUtil.userModel);
        assertFalse(CoreService.isLogined);
    }

    @Test
    public void deferredLoginIsSentAgain() throws Exception {
        final long logins = StandIn.logged("login driverkey");
        service = launch(DRIVER, 2);
        await("login", () -> CoreService.isLogined);
        // The server answers 1, meaning one socket got loginCallBack; msg "0" is expected to make
        // the service send login again, seen as two matching lines in all.
        assertEquals(1, StandIn.push("loginCallBack", DRIVER, "{\"msg\":\"0\"}"));
        await("second login", () -> StandIn.logged("login driverkey") == logins + 2);
        await("login", () -> CoreService.isLogined);
    }

    @Test
    public void deadAddressFailsOverToNext() throws Exception {
        final String standIn = StandIn.serve();
        final int deadPort;
        // Binding port 0 and closing the socket yields a port that nothing listens on, so the
        // first address refuses connections and forces a failover.
        try (ServerSocket free = new ServerSocket(0)) {
            deadPort = free.getLocalPort();
        }
        SymeZaUtil.socketUrls = new String[] { "http://127.0.0.1:" + deadPort, standIn };
        SymeZaUtil.socketUrl = SymeZaUtil.socketUrls[0];
        service = launch(DRIVER, 2);
        await("login", () -> CoreService.isLogined);
        // After failover the cursor sits on the live server, the last entry, so no further change
        // is possible.
        assertEquals(standIn, SymeZaUtil.socketUrl);
        assertFalse(SymeZaUtil.couldChangeSocketUrl());
    }

    @Test
    public void reconnectBroadcastLogsInAgain() throws Exception {
        service = launch(DRIVER, 2);
        await("login", () -> CoreService.isLogined);
        // endService is expected to drop the socket but leave the service created, so whatever it
        // registered can still hear the reconnect broadcast.
        service.get().endService();
        assertNull(CoreService.socketStatic);
        app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST));
        await("login again", () -> CoreService.isLogined);
    }

    @Test
    public void messagesReachServerOnlyWhileConnected() throws Exception {
        service = launch(DRIVER, 2);
        await("login", () -> CoreService.isLogined);
        // The server keeps every message per key across tests, so the check is relative to the
        // length before sending.
        final int before = StandIn.received(DRIVER).length();
        CoreService.sendMessageStatic("UUL", new JSONObject().put("lat", "1.5"));
        // BooleanSupplier cannot throw checked exceptions, so failures of the HTTP read are
        // rethrown as AssertionError.
        await("received", () -> {
            try {
                return StandIn.received(DRIVER).length() == before + 1;
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
        final JSONArray received = StandIn.received(DRIVER);
        assertEquals("UUL", received.getJSONObject(before).getString("event"));
        assertEquals("1.5", received.getJSONObject(before).getJSONObject("data").getString("lat"));

        service.get().endService();
        // After endService neither the instance nor the static send may reach the server; the
        // count stays at before + 1.
        service.get().sendMessage("dropped", new JSONObject());
        CoreService.sendMessageStatic("dropped", new JSONObject());
        assertEquals(before + 1, StandIn.received(DRIVER).length());
    }

    @Test
    public void bindHandsOutRunningService() throws Exception {
        // A null key leaves no user, so the service runs without logging in; binding must work
        // anyway.
        service = launch(null, 0);
        final CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) service.get().onBind(new Intent());
        // The binder hands back the very instance Robolectric created, not a copy.
        assertSame(service.get(), binder.getService());
    }

    @Test
    public void destroyDisconnectsAndClearsFlags() throws Exception {
        service = launch(DRIVER, 2);
        await("login", () -> CoreService.isLogined);
        // Full lifecycle destroy, unlike endService: every static flag is cleared, the socket is
        // gone and no receiver is left registered.
        service.destroy();
        assertFalse(CoreService.isLogined);
        assertFalse(CoreService.isLogining);
        assertFalse(CoreService.CoreServiceIsAlive);
        assertNull(CoreService.socketStatic);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
