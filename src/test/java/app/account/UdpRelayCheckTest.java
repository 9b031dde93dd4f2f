/*
 * Checks that a server line found to relay no UDP is recorded as unavailable only for the network
 * it was checked on. The test signs in to a paid account and loads the catalog, then chooses the
 * server through ServerSelectJob, which starts the check. The check runs on its own thread and
 * writes its verdicts into a shared-preferences file, and awaitUnavailable polls that file.
 * Changing the address of the same Network object makes it count as another network, so choosing
 * the server again produces a second verdict.
 */
package app.account;

import static app.account.AccountJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.account.AccountJobsTest.Outcome;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbekit.NativeFileLog;
import com.evvivo.nthbekit.service.PaidAccounts;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.net.InetAddress;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The UDP relay check that a server choice starts, as the account core runs it over the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UdpRelayCheckTest {
    @After
    public void stopFileLog() {
        NativeFileLog.stop();
    }

    @Test
    public void aLineWithoutUdpRelayIsMarkedSoOnlyOnTheNetworkItWasCheckedOn() throws Exception {
        // Clears the service's state, so no verdict or account is left over from an earlier test.
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        // The network gets its address before the backend is built, so the first check runs on
        // this network.
        joinNetwork(connectivity, network, "192.0.2.10");
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) new TaggedDispatcher(app, 22).target;
        AccountCore core = backend.sharedAccount;
        PaidAccounts.create("udp@mail.example", "secret-1", 101, 30);
        Outcome signedIn = new Outcome();
        // Signs in with mode 1 because PaidAccounts.create has already made the account.
        run(core, new SignInJob(backend, "udp@mail.example", "secret-1", 1, signedIn), signedIn);
        assertEquals(null, signedIn.error);
        // Both catalog pages load on the core's thread before any server is chosen, and their
        // outcomes are not checked.
        for (int page = 1; page <= 2; page++) {
            Outcome listed = new Outcome();
            run(core, new CatalogLoadTask(backend, page, listed, 1), listed);
        }
        SharedPreferences verdicts = app.getSharedPreferences("nthbekit-udp-capability", 0);

        // Line 104 relays no UDP (stubs/service-data.json): the verdict holds for this network.
        choose(core, backend, 104L);
        // One key bound to a network, because only one network has been seen so far.
        awaitUnavailable(verdicts, 1);

        // Another network: the line is checked again there and gets a verdict of its own.
        joinNetwork(connectivity, network, "198.51.100.7");
        choose(core, backend, 104L);
        awaitUnavailable(verdicts, 2);
    }

    /** The device's network now has this address on wlan0. */
    private static void joinNetwork(ConnectivityManager connectivity, Network network, String address) throws Exception {
        // Wi-Fi with internet capability, set on the network the device already has as active.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        shadowOf(connectivity).setLinkProperties(network, properties);
    }

    private static void choose(AccountCore core, NthbeNativeAccountBackend backend, long server) throws Exception {
        Outcome chosen = new Outcome();
        // The outbound mode is fixed at RULE_BASED, and a failed choice stops the test before any
        // waiting.
        run(core, new ServerSelectJob(backend, server, OutboundMode.RULE_BASED, chosen), chosen);
        assertEquals(null, chosen.error);
    }

    /** Waits for the check, which runs on the cache's own thread, to store its network-bound verdicts. */
    private static void awaitUnavailable(SharedPreferences verdicts, int networks) throws InterruptedException {
        Set<String> keys = new TreeSet<>();
        // Polls for up to 200 rounds of 50 ms, about ten seconds, and stops as soon as enough
        // verdicts have appeared.
        for (int round = 0; round < 200 && keys.size() < networks; round++) {
            Thread.sleep(50);
            // Idles the main looper, so that anything the check posted there also runs.
            shadowOf(Looper.getMainLooper()).idle();
            // The keys are counted again from scratch in each round, so only verdicts present in
            // the latest read count.
            keys.clear();
            verdicts.getAll().forEach((key, value) -> {
                if (key.contains("#net=") && String.valueOf(value).startsWith("unavailable:")) keys.add(key);
            });
        }
        // An exact count, so an extra network-bound verdict fails the test just as a missing one
        // does.
        assertEquals(verdicts.getAll().toString(), networks, keys.size());
        // Every unavailable verdict must be bound to a network; one without "#net=" would mark the
        // line unavailable on every network.
        verdicts.getAll().forEach((key, value) -> assertTrue(key, !String.valueOf(value).startsWith("unavailable:")
                || key.contains("#net=")));
    }
}
