package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NativeVersionClientTest {
    private static final String[] NO_HEADERS = new String[0];
    private static final NativeTun.SocketProtector PROTECTOR = descriptor -> true;

    private NativeVersionClient first;
    private NativeVersionClient second;

    @Before
    public void open() {
        ServiceStandIn.reset();
        first = new NativeVersionClient();
        second = new NativeVersionClient();
    }

    @After
    public void close() {
        first.close();
        second.close();
    }

    private static NativeVersionClient.Transport transport() {
        return new NativeVersionClient.Transport(new byte[] {127, 0, 0, 1}, 443,
                "roots".getBytes(StandardCharsets.UTF_8), 8_000, null);
    }

    /** Runs a prepared request to its end and closes it. */
    private static NativeVersionClient.Result run(NativeVersionClient.Request request) {
        try (request) {
            return request.run();
        }
    }

    private static NativeVersionClient.Result auth(NativeVersionClient client, int action, String login,
            String password) {
        return run(client.authenticate(action, login.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8), transport(), 1 << 20, PROTECTOR, NO_HEADERS,
                NO_HEADERS));
    }

    /** The test alone sets an account paid: the stand-in's checkout never completes a purchase. */
    private static void payFor(String email) {
        ServiceStandIn.Account account = ServiceStandIn.get().account(email);
        account.plan = 11;
        account.expiry = ServiceStandIn.now() + 30 * 86_400L;
    }

    @Test
    public void signInChecksThePasswordAndTheDeviceLimit() {
        assertEquals(0, auth(first, NativeVersionClient.SIGNUP, "Ann@Example.org", "secret-1").status);
        assertEquals(NativeVersionClient.NAME_IN_USE,
                auth(second, NativeVersionClient.SIGNUP, "ann@example.org", "other-22").status);

        NativeVersionClient.Result wrong = auth(second, NativeVersionClient.LOGIN, "ann@example.org", "secret-2");
        assertEquals(NativeVersionClient.PERMISSION_DENIED, wrong.status);
        assertEquals(401, wrong.httpStatus);
        // The free plan allows one device, and the first client holds it.
        assertEquals(403, auth(second, NativeVersionClient.LOGIN, "ann@example.org", "secret-1").httpStatus);

        assertEquals(0, run(first.prepareLogout(transport(), 1 << 20, PROTECTOR, NO_HEADERS, NO_HEADERS)).status);
        assertEquals(0, auth(second, NativeVersionClient.LOGIN, "ann@example.org", "secret-1").status);
        NativeVersionClient.AccountView view = second.accountView(ServiceStandIn.now(), 0);
        assertEquals(0, view.status);
        assertEquals("ann@example.org", view.email);
        assertFalse(view.active);
        assertEquals(NativeVersionClient.AUTHENTICATION_REQUIRED, first.accountView(ServiceStandIn.now(), 0).status);
    }

    @Test
    public void serversArePagedAndTheChoiceNeedsAPlanAndIsKeptPerAccount() {
        assertEquals(0, run(first.prepareServers(1, transport(), PROTECTOR, NO_HEADERS, NO_HEADERS)).status);
        NativeVersionClient.Servers page = first.servers();
        assertEquals(3, page.rows.length);
        assertFalse(page.finished);
        assertEquals("Tokyo 1", page.rows[0].name);
        run(first.prepareServers(3, transport(), PROTECTOR, NO_HEADERS, NO_HEADERS));
        assertEquals(1, first.servers().rows.length);
        assertTrue(first.servers().finished);

        auth(first, NativeVersionClient.SIGNUP, "bo@example.org", "secret-1");
        assertEquals(NativeVersionClient.PLAN_INACTIVE,
                run(first.prepareServer(102, 0, transport(), PROTECTOR, NO_HEADERS, NO_HEADERS)).status);
        payFor("bo@example.org");
        try (NativeVersionClient.Request select = first.prepareServer(102, NativeVersionClient.OUTBOUND_GLOBAL,
                transport(), PROTECTOR, NO_HEADERS, NO_HEADERS)) {
            assertEquals(0, select.run().status);
            try (NativeVersionClient.ServerProfile profile = select.takeProfile()) {
                assertEquals(102, profile.server);
            }
        }
        NativeVersionClient.AccountView view = first.accountView(ServiceStandIn.now(), 0);
        assertTrue(view.active);
        assertEquals(102, view.server);
        assertEquals("Singapore 1", view.serverName);
    }

    @Test
    public void feedbackIsCheckedAndDeletingNeedsThePassword() {
        auth(first, NativeVersionClient.SIGNUP, "cy@example.org", "secret-1");
        assertTrue(run(first.prepareFeedback("  ".getBytes(StandardCharsets.UTF_8), transport(), PROTECTOR,
                NO_HEADERS, NO_HEADERS)).status != 0);
        assertEquals(0, run(first.prepareFeedback("Fast".getBytes(StandardCharsets.UTF_8), transport(), PROTECTOR,
                NO_HEADERS, NO_HEADERS)).status);
        assertEquals("Fast", ServiceStandIn.get().feedback.get(0).text);

        assertEquals(NativeVersionClient.PERMISSION_DENIED, run(first.prepareDeleteAccount(
                "secret-2".getBytes(StandardCharsets.UTF_8), transport(), 1 << 20, PROTECTOR, NO_HEADERS,
                NO_HEADERS)).status);
        assertEquals(0, run(first.prepareDeleteAccount("secret-1".getBytes(StandardCharsets.UTF_8), transport(),
                1 << 20, PROTECTOR, NO_HEADERS, NO_HEADERS)).status);
        assertEquals(null, ServiceStandIn.get().account("cy@example.org"));
    }

    @Test
    public void theAccountsOtherDevicesAreMeshPeersAndAResetSignsThemOut() {
        auth(first, NativeVersionClient.SIGNUP, "di@example.org", "secret-1");
        payFor("di@example.org");
        assertEquals(0, auth(second, NativeVersionClient.LOGIN, "di@example.org", "secret-1").status);
        NativeVersionClient.MeshPeers peers = first.meshPeers();
        assertEquals(1, peers.rows.length);

        NativeVersionClient.Devices devices;
        try (NativeVersionClient.Request reset = first.prepareDeviceReset(null, null, transport(), PROTECTOR,
                NO_HEADERS, NO_HEADERS)) {
            assertEquals(0, reset.run().status);
            devices = reset.devices();
        }
        assertEquals(1, devices.removed);
        assertEquals(1, devices.rows.length);
        assertTrue(devices.rows[0].current);
        assertEquals(0, first.meshPeers().rows.length);
        // The reset device learns at its next request that its session has ended.
        assertEquals(NativeVersionClient.AUTHENTICATION_REQUIRED,
                run(second.prepare(transport(), 1 << 20, PROTECTOR, NO_HEADERS, NO_HEADERS)).status);
    }

    @Test
    public void aBoundSessionOwnerReportsTheSignedInAccount() {
        try (NativeSessionOwner owner = new NativeSessionOwner()) {
            first.bindSession(owner);
            assertEquals(0, owner.snapshot()[1]);
            auth(first, NativeVersionClient.SIGNUP, "ed@example.org", "secret-1");
            assertEquals(ServiceStandIn.get().account("ed@example.org").id, owner.snapshot()[1]);
            assertNotNull(first.currentUser(0).bytes);
        }
    }
}
