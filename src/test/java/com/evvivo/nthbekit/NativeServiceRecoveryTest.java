/*
 * Builds NativeServiceRecovery over the app's preferences and checks two cases: a stored
 * checkpoint with a signed manifest that does not verify against the given roots, and a client
 * whose recovery is marked offline. In the first case, preferences written to the bootstrap file
 * before construction are what the recovery migrates. In the second, a request made through the
 * client after useRecovery fails with FAILURE_OFFLINE.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class NativeServiceRecoveryTest {
    private static final byte[] ROOT = "root".getBytes(StandardCharsets.UTF_8);

    @Test
    public void anUnverifiedSignedManifestIsRefusedAtMigrationWhileTheCheckpointIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // commit rather than apply writes the values synchronously, so they are in place before
        // the constructor reads them.
        context.getSharedPreferences("nthbe-service-bootstrap", Context.MODE_PRIVATE).edit()
                .putLong("native-checkpoint-issued-v1", 1_700_000_000L)
                .putString("native-checkpoint-digest-v1", Base64.getEncoder().encodeToString(new byte[32]))
                .putString("signed-manifest-v1", "{\"routes\":[]}")
                .commit();
        try (NativeServiceRecovery recovery = new NativeServiceRecovery(context, new byte[0], ROOT, ROOT)) {
            assertTrue(recovery.setupNote(), recovery.setupNote().contains("partly migrated"));
            assertTrue(recovery.setupNote(), recovery.setupNote().contains("checkpoint and floor kept"));
            KeyMaterial route = recovery.preferredStandardEndpoint();
            assertArrayEquals(new byte[] {127, 0, 0, 1}, route.bytes);
            assertEquals(443, route.keyVersion);
        }
    }

    @Test
    public void requestsOfAClientWhoseRecoveryIsOfflineFailOffline() {
        ServiceStandIn.reset();
        try (NativeServiceRecovery recovery = new NativeServiceRecovery(RuntimeEnvironment.getApplication(),
                new byte[0], ROOT, ROOT);
             NativeVersionClient client = new NativeVersionClient()) {
            client.useRecovery(recovery);
            // The recovery is attached to the client first and only then marked offline; the
            // request that follows fails with FAILURE_OFFLINE.
            recovery.networkOffline(true);
            NativeVersionClient.Transport transport = new NativeVersionClient.Transport(null, 443, ROOT, 8_000, null);
            try (NativeVersionClient.Request request = client.prepareServers(1, transport, descriptor -> true,
                    new String[0], new String[0])) {
                assertEquals(NativeVersionClient.FAILURE_OFFLINE, request.run().failure);
            }
        }
    }
}
