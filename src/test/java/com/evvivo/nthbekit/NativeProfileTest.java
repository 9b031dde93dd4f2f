/*
 * Uses NativeVersionClient against ServiceStandIn to choose a server, saves the chosen profile to
 * a file store, and checks reconfiguring, UDP probing, reloading and editing the stored rules.
 * Each test starts from a reset ServiceStandIn and a new client, which @After closes. The choose
 * helper signs up, gives the account a plan, runs prepareServer and takes the profile out of the
 * request. Both tests use the same store path under the app's files directory.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NativeProfileTest {
    private static final String[] NO_HEADERS = new String[0];
    private static final NativeTun.SocketProtector PROTECTOR = descriptor -> true;

    /**
     * Made fresh for each test in open and closed in close.
     */
    private NativeVersionClient client;
    private File store;

    @Before
    public void open() {
        ServiceStandIn.reset();
        client = new NativeVersionClient();
        // Each test saves to this path before it loads from it or edits it.
        store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "selection");
    }

    @After
    public void close() {
        client.close();
    }

    /** Signs up a paid account (set by the test alone) and chooses a server: the profile it hands back. */
    private NativeVersionClient.ServerProfile choose(long server) {
        NativeVersionClient.Transport transport = new NativeVersionClient.Transport(new byte[] {127, 0, 0, 1}, 443,
                "roots".getBytes(StandardCharsets.UTF_8), 8_000, null);
        try (NativeVersionClient.Request signUp = client.authenticate(NativeVersionClient.SIGNUP,
                "fay@example.org".getBytes(StandardCharsets.UTF_8), "secret-1".getBytes(StandardCharsets.UTF_8),
                transport, 1 << 20, PROTECTOR, NO_HEADERS, NO_HEADERS)) {
            // The account exists only after sign-up, so it is looked up and given plan 11 and a
            // later expiry between sign-up and prepareServer.
            assertEquals(0, signUp.run().status);
        }
        ServiceStandIn.Account account = ServiceStandIn.get().account("fay@example.org");
        account.plan = 11;
        account.expiry = ServiceStandIn.now() + 30 * 86_400L;
        try (NativeVersionClient.Request select = client.prepareServer(server, NativeVersionClient.OUTBOUND_RULES,
                transport, PROTECTOR, NO_HEADERS, NO_HEADERS)) {
            assertEquals(0, select.run().status);
            // The returned profile is closed by the caller's try-with-resources.
            return select.takeProfile();
        }
    }

    @Test
    public void aSavedServerChoiceReconfiguresIntoAUsableProfile() {
        // The JSON sets the routing mode to "only" with one routed application, so routed differs
        // from saved in routing, as the sameRouting check shows.
        try (NativeVersionClient.ServerProfile chosen = choose(104);
             NativeProfile saved = client.saveSelectedProfile(chosen, store);
             NativeProfile routed = saved.reconfigure(
                     "{\"applicationRoutingMode\":\"only\",\"routedApplications\":[\"org.example\"]}"
                             .getBytes(StandardCharsets.UTF_8))) {
            assertEquals(1500, routed.mtu());
            assertEquals(3, routed.ruleCount());
            assertEquals("DOMAIN-SUFFIX,service.example,DIRECT", routed.ruleAt(0).text);
            assertTrue(routed.activatable());
            assertFalse(routed.sameRouting(saved));
            assertEquals("us1.nodes.example:8388/chacha20-ietf-poly1305", routed.nodeKey());
            // This node relays no UDP; a cancelled probe gives no verdict.
            assertEquals(2, routed.probeUdpRelay(3_000, PROTECTOR, () -> false).status);
            assertEquals(0, routed.probeUdpRelay(3_000, PROTECTOR, () -> true).status);
            // Changing the host through reconfigure is refused with IllegalStateException, unlike
            // the routing fields above.
            assertThrows(IllegalStateException.class,
                    () -> saved.reconfigure("{\"host\":\"elsewhere.example\"}".getBytes(StandardCharsets.UTF_8)));
            // Reloading by the chosen account gives back server 104 with the routing of saved
            // rather than routed, so the reconfigured copy was not written to the store.
            try (NativeVersionClient.ServerProfile restored = client.loadServerProfile(chosen.account, store)) {
                assertEquals(104, restored.server);
                assertTrue(restored.profile.sameRouting(saved));
            }
        }
    }

    @Test
    public void ruleEditsOfTheStoredProfileKeepTheServiceRules() {
        // Kept so that the saved-rule calls can reach the store after chosen and saved are closed.
        long account;
        try (NativeVersionClient.ServerProfile chosen = choose(101);
             NativeProfile saved = client.saveSelectedProfile(chosen, store)) {
            account = chosen.account;
        }
        // The loosely written rule is stored normalized, with an uppercase kind and action, a
        // lowercase domain and trimmed spaces, as the later ruleAt(0) check shows; the returned
        // object is closed at once because only the store is checked.
        client.editSavedRule(account, store, 1, "domain-suffix, Example.ORG ,Proxy").close();
        // The service's rules are not the user's to delete, and a rule must parse.
        assertThrows(IllegalStateException.class,
                () -> client.editSavedRule(account, store, 2, "GEOIP,PRIVATE,DIRECT"));
        assertThrows(IllegalStateException.class,
                () -> client.replaceSavedRule(account, store, "DOMAIN-SUFFIX,example.org,PROXY", "FOO,bar"));
        // After the switch to OUTBOUND_GLOBAL, the reloaded profile's info()[3] reads 0.
        client.configureSavedMode(account, store, NativeVersionClient.OUTBOUND_GLOBAL).close();
        try (NativeVersionClient.ServerProfile stored = client.loadServerProfile(account, store)) {
            NativeProfile.Rule added = stored.profile.ruleAt(0);
            assertEquals("DOMAIN-SUFFIX,example.org,PROXY", added.text);
            assertTrue(added.custom);
            // Four rules: the user's custom rule first, plus those kept from the service.
            assertEquals(4, stored.profile.ruleCount());
            assertEquals(0, stored.profile.info()[3]);
        }
    }
}
