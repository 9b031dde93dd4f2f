/*
 * Signs one account up from a phone client and logs it in from a tablet client, gives it a paid
 * plan in ServiceStandIn, then runs a Mesh runtime on the phone and checks peer blocking,
 * unblocking, relay choice and device removal. The auth helper sends either action with the same
 * credentials and transport, and the runtime then lists exactly one peer.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NativeMeshRuntimeTest {
    private static final String[] NO_HEADERS = new String[0];
    private static final byte[] ROOTS = "roots".getBytes(StandardCharsets.UTF_8);

    private static NativeVersionClient.Result auth(NativeVersionClient client, int action) {
        NativeVersionClient.Transport transport = new NativeVersionClient.Transport(null, 443, ROOTS, 8_000, null);
        try (NativeVersionClient.Request request = client.authenticate(action,
                "fa@example.org".getBytes(StandardCharsets.UTF_8), "secret-1".getBytes(StandardCharsets.UTF_8),
                transport, 1 << 20, descriptor -> true, NO_HEADERS, NO_HEADERS)) {
            return request.run();
        }
    }

    @Test
    public void theRuntimeKeepsNamePeersBlockedDevicesAndRelayChoice() throws Exception {
        // Resets ServiceStandIn so that accounts left by other tests cannot clash with this
        // sign-up.
        ServiceStandIn.reset();
        byte[] key = new byte[32];
        // A fixed 32-byte key, all zero except a last byte of 5, so that the identity is the same
        // on every run.
        key[31] = 5;
        try (NativeVersionClient phone = new NativeVersionClient(); NativeVersionClient tablet = new NativeVersionClient();
             NativeMeshIdentity identity = new NativeMeshIdentity(key)) {
            assertEquals(0, auth(phone, NativeVersionClient.SIGNUP).status);
            ServiceStandIn.Account account = ServiceStandIn.get().account("fa@example.org");
            // The plan and expiry are set on the account between the phone's sign-up and the
            // tablet's login, before the runtime starts.
            account.plan = 11;
            account.expiry = ServiceStandIn.now() + 86_400;
            assertEquals(0, auth(tablet, NativeVersionClient.LOGIN).status);
            NativeMeshRuntime runtime = phone.createMeshRuntime(account.id, identity, null, null, null, "/tmp", false,
                    "mesh", "device", "Phone", null, new byte[] {127, 0, 0, 1}, 443, ROOTS, 8_000, descriptor -> true,
                    NO_HEADERS, NO_HEADERS, null, 0, 0, 5_000, 1_000, 60_000, 1_000, 25_000, 16);
            try {
                runtime.start();
                assertEquals("Phone", runtime.deviceName());
                NativeMeshRuntime.Peer[] peers = runtime.peers();
                assertEquals(1, peers.length);
                // stats()[1] reads 1, matching the single listed peer.
                assertEquals(1, runtime.stats()[1]);
                // Blocking the peer's device drops it from peers and lists it among the blocked
                // devices; unblocking by the blocked entry's id brings it back.
                assertEquals(0, runtime.blockDevice(peers[0].device));
                assertEquals(0, runtime.peers().length);
                NativeMeshRuntime.BlockedDevice[] blocked = runtime.blockedDevices();
                assertEquals(1, blocked.length);
                assertEquals(0, runtime.unblockDevice(blocked[0].id));
                assertEquals(1, runtime.peers().length);
                // Relay 99 is refused with a non-zero result, while relay 2 is accepted, and both
                // the choice and the current relay in relayPool then read 2.
                assertTrue(runtime.selectRelay(99) != 0);
                assertEquals(0, runtime.selectRelay(2));
                assertEquals(2, runtime.relayPool().choice);
                assertEquals(2, runtime.relayPool().current);
                // After removal the peer list is empty again.
                assertEquals(0, runtime.removeDevice(peers[0].device));
                assertEquals(0, runtime.peers().length);
            } finally {
                // Closed in finally so that the runtime is shut down even when an assertion fails;
                // await then returns 0.
                runtime.close();
            }
            assertEquals(0, runtime.await());
        }
    }
}
