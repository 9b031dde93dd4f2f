/*
 * Drives the MESH page end to end under Robolectric. Each test signs an account in, picks server
 * 101, then works the mesh switch, peer rows, device-name dialog and relay choice, and checks the
 * results in the VPN service's mesh runtime, in the ServiceStandIn account records and in the
 * shown texts. The account's other devices are native clients that sign into the same account, and
 * some of them run a mesh runtime of their own. The fields activity, service, tablet, laptop and
 * tabletMesh are shared by setup, tests and teardown. Every settle advances the main looper two
 * seconds and passes the service controller through StartRunner.destroyStopped, so await polls
 * with settle until its condition holds.
 */
package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.evvivo.nthbe.android.StartRunner.find;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import com.evvivo.nthbekit.NativeMeshIdentity;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan;
import com.evvivo.nthbekit.engine.ShadowVpnServiceBuilder;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbekit.service.PaidAccounts;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The MESH page's jobs, from its controls through the view model, the bridges and the VPN service's mesh runtime. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
public class MeshPageTest {
    /**
     * Given for both header-list arguments of every native client and runtime call here.
     */
    private static final String[] NO_HEADERS = new String[0];
    private static final byte[] ROOTS = "roots".getBytes(StandardCharsets.UTF_8);
    private NthbeActivity activity;
    /**
     * Set once switchMeshOn runs the started service, and re-read on every settle, so forget only
     * stops a service this field still holds.
     */
    private ServiceController<NthbeNativeVpnService> service;

    @Before
    public void signIn() throws Exception {
        // Cleared before the account is created, so the sign-in meets no account or backend kept
        // from an earlier test in this process.
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
        PaidAccounts.create("mesh@example.org", "secret-1", 101, 30);
        activity = (NthbeActivity) StartRunner.launch();
        StartRunner.signIn(activity, this::settle, "mesh@example.org", "secret-1");
        await(() -> shown(R.string.screen_connect));
        // The server list is fetched with true and awaited until routes arrive, because
        // chooseServer picks server 101 from that loaded list.
        activity.viewModel.fetchServers(true);
        await(() -> !activity.viewModel.currentState().routes.isEmpty());
        StartRunner.chooseServer(activity, this::settle, 101L);
    }

    @After
    public void forget() {
        // The next test starts with no tunnel: the service is stopped as the disconnect does it.
        if (service != null) {
            com.evvivo.nthbe.android.core.NthbeNativeVpnBridge.stop(activity);
            settle();
            // The settle above may already have set service to null through destroyStopped, hence
            // the second check.
            if (service != null) service.destroy();
            service = null;
            StartRunner.settle();
        }
        // The tablet's runtime is closed before the tablet client that created it; each is null in
        // tests that never made it.
        if (tabletMesh != null) tabletMesh.close();
        if (tablet != null) tablet.close();
        if (laptop != null) laptop.close();
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
    }

    /** The account's other devices: the tablet runs its own mesh, the laptop is only signed in. */
    private NativeVersionClient tablet, laptop;
    private NativeMeshRuntime tabletMesh;

    /**
     * Signs a fresh client into the same account with LOGIN and fails the test unless the run
     * returns status 0. The request is closed by the try block and the signed-in client is
     * returned. The descriptor check accepts every descriptor.
     */
    private static NativeVersionClient otherDevice() {
        NativeVersionClient client = new NativeVersionClient();
        NativeVersionClient.Transport transport = new NativeVersionClient.Transport(null, 443, ROOTS, 8_000, null);
        try (NativeVersionClient.Request request = client.authenticate(NativeVersionClient.LOGIN,
                "mesh@example.org".getBytes(StandardCharsets.UTF_8), "secret-1".getBytes(StandardCharsets.UTF_8),
                transport, 1 << 20, descriptor -> true, NO_HEADERS, NO_HEADERS)) {
            assertEquals(0, request.run().status);
        }
        return client;
    }

    private static NativeMeshRuntime startMesh(NativeVersionClient client, String name) {
        byte[] key = new byte[32];
        key[31] = (byte) name.length();
        NativeMeshRuntime runtime = client.createMeshRuntime(ServiceStandIn.get().account("mesh@example.org").id,
                new NativeMeshIdentity(key), null, null, null, "/tmp", false, "mesh", "device", name, null,
                new byte[] {127, 0, 0, 1}, 443, ROOTS, 8_000, descriptor -> true, NO_HEADERS, NO_HEADERS, null, 0, 0,
                5_000, 1_000, 60_000, 1_000, 25_000, 16);
        runtime.start();
        return runtime;
    }

    /** The mesh switch of the MESH page, with the notification prompt and the system's VPN consent. */
    private void switchMeshOn() {
        // The first click opens the MESH page by its tab; the second hits the switch, which
        // carries the same label (the other tests find a Switch by this string).
        click(R.string.screen_page_mesh);
        click(R.string.screen_page_mesh);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        // The notification permission is asked first; once it is granted, the system's VPN consent
        // follows.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        StartRunner.grantVpnConsent(activity);
        // Robolectric only records a started service, so it is run by hand before waiting for the
        // instance and its mesh runtime.
        runStartedService();
        await(() -> NthbeNativeVpnService.instance != null && NthbeNativeVpnService.instance.meshRuntime != null);
    }

    @Test
    public void meshOnShowsThePeersWithStateAndPathAndTheDeviceNameAndRefreshReachTheRuntime() throws Exception {
        tablet = otherDevice();
        laptop = otherDevice();
        tabletMesh = startMesh(tablet, "Tablet");
        switchMeshOn();
        // Mesh alone: no proxy tunnel was running.
        assertTrue(NthbeNativeVpnService.instance.meshOnly);
        assertEquals(activity.getString(R.string.vpn_notification_mesh), StartRunner.notificationText(activity));
        await(() -> shown("Tablet") && shown(activity.getString(R.string.nthbe_status_connected)));
        // The tablet, running its own mesh, is connected over the proxy relay path; the laptop,
        // only signed in, is offline with an unknown path.
        assertTrue(shownContaining(activity.getString(R.string.nthbe_path_proxy_relay)));
        assertTrue(shown(activity.getString(R.string.nthbe_status_offline)));
        assertTrue(shownContaining(activity.getString(R.string.nthbe_path_unknown)));

        // The laptop starts its mesh: a refresh shows it connected too.
        NativeMeshRuntime laptopMesh = startMesh(laptop, "Laptop");
        try {
            click(R.string.mesh_refresh);
            await(() -> shown("Laptop") && !shown(activity.getString(R.string.nthbe_status_offline)));
        } finally {
            laptopMesh.close();
        }

        // A name too long is normalised as the kit does and cut; the mesh restarts under it.
        StringBuilder typed = new StringBuilder("  My\tphone ");
        // The leading spaces go and the tab becomes a space, so the name starts "My phone x" and
        // runs 9 + 80 = 89 characters; the runtime holds it cut to 63.
        for (int i = 0; i < 80; i++) typed.append('x');
        click(R.string.mesh_device_name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), activity.getString(R.string.mesh_device_name))).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Awaited because the mesh restarts under the new name rather than renaming in place.
        await(() -> NthbeNativeVpnService.instance.meshRuntime.deviceName().startsWith("My phone x"));
        assertEquals(63, NthbeNativeVpnService.instance.meshRuntime.deviceName().length());
        // The tablet sees this device under the new name.
        boolean seen = false;
        // Any of the tablet's peers whose name starts with the new name counts; the |= keeps a
        // match once found.
        for (NativeMeshRuntime.Peer peer : tabletMesh.peers()) seen |= peer.name.startsWith("My phone x");
        assertTrue(seen);

        // Mesh off: the mesh-only tunnel stops.
        click(R.string.screen_page_mesh);
        await(() -> NthbeNativeVpnService.instance == null);
        assertFalse(activity.viewModel.settingsStore.isMeshEnabled());
    }

    @Test
    public void aQueryAtTheTunsResolverForAShownPeerNameGetsThePeersShownAddress() throws Exception {
        tablet = otherDevice();
        tabletMesh = startMesh(tablet, "Tomas Tablet");
        switchMeshOn();
        // A peer row reads "name.nbmesh · address", and the address here starts with 10.88.
        await(() -> shownContaining("Tomas Tablet.nbmesh · 10.88."));
        String shown = ((android.widget.TextView) StartRunner.findContaining(activity.getWindow().getDecorView(),
                "Tomas Tablet.nbmesh · ")).getText().toString();
        // An app asks the tun's resolver for the name as a DNS label, in any case; the answer's
        // A record is the address shown beside it.
        RulesCapturePagesTest.write(RulesCapturePagesTest.ip(17,
                InetAddress.getByName(NthbeTunnelPlan.DNS_SERVER).getAddress(), RulesCapturePagesTest.dns("TOMAS-tablet.nbmesh")));
        java.nio.channels.SocketChannel kernel = ShadowVpnServiceBuilder.kernel();
        // Non-blocking, so each read returns at once with nothing until the answer comes and await
        // keeps polling.
        kernel.configureBlocking(false);
        ByteBuffer answer = ByteBuffer.allocate(1500);
        await(() -> {
            try { kernel.read(answer); } catch (java.io.IOException e) { throw new AssertionError(e); }
            return answer.position() > 0;
        });
        // The A record's four address bytes end the reply, so the last four bytes read are taken
        // as the IPv4 address.
        byte[] address = java.util.Arrays.copyOfRange(answer.array(), answer.position() - 4, answer.position());
        // The address shown is the part of the row text after " · ".
        assertEquals(shown.split(" · ")[1], InetAddress.getByAddress(address).getHostAddress());
    }

    @Test
    public void peersAreBlockedUnblockedAndRemovedAndTheRelayIsChosen() throws Exception {
        tablet = otherDevice();
        laptop = otherDevice();
        tabletMesh = startMesh(tablet, "Tablet");
        switchMeshOn();
        await(() -> shown("Tablet") && shown(activity.getString(R.string.nthbe_status_offline)));

        // Block the tablet: it leaves the peers and stands in the blocked list.
        AlertDialog confirm = peerAction("Tablet", 1);
        assertTrue(titled(confirm, activity.getString(R.string.mesh_consent_allow_title, "Tablet")));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The blocked list is headed by the previously-connected label in upper case, hence the
        // Locale.ROOT upper-casing.
        await(() -> shownContaining(activity.getString(R.string.nthbe_label_previously_connected).toUpperCase(java.util.Locale.ROOT))
                && shown("Tablet"));
        // The block reaches the service: the account's blocked list holds exactly one entry.
        assertEquals(1, ServiceStandIn.get().account("mesh@example.org").blocked.size());
        // A second block of the same device (a list not yet refreshed) says it is blocked already.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        await(() -> activity.getString(R.string.mesh_consent_allowed_message, "Tablet").equals(ShadowToast.getTextOfLatestToast()));

        // Unblock it from the blocked list.
        clickText("Tablet");
        AlertDialog unblock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(titled(unblock, activity.getString(R.string.mesh_forget_title, "Tablet")));
        unblock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        await(() -> !shownContaining(activity.getString(R.string.nthbe_label_previously_connected).toUpperCase(java.util.Locale.ROOT)) && shown("Tablet"));
        assertTrue(ServiceStandIn.get().account("mesh@example.org").blocked.isEmpty());

        // Remove the laptop: it is signed out of the account.
        String laptopName = android.os.Build.MODEL;
        AlertDialog remove = peerAction(laptopName, 0);
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The phone, tablet and laptop made three devices; with the laptop signed out, two remain.
        await(() -> ServiceStandIn.get().account("mesh@example.org").devices.size() == 2);
        // The laptop was the only offline peer, so the offline status disappears with it.
        await(() -> !shown(activity.getString(R.string.nthbe_status_offline)));

        // The relay: a refresh loads the pool; the line dialog of the overview lists it and
        // Frankfurt is picked.
        click(R.string.mesh_refresh);
        await(() -> !activity.viewModel.currentState().entryList.entries.isEmpty());
        click(R.string.screen_page_overview);
        clickText(activity.getString(R.string.line_dialog_title));
        View relay = StartRunner.findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Relay Frankfurt");
        while (!relay.hasOnClickListeners()) relay = (View) relay.getParent();
        relay.performClick();
        settle();
        // Awaited because the choice reaches the runtime only after the program runs a little.
        await(() -> NthbeNativeVpnService.instance.meshRuntime.relayPool().choice == 2);
    }

    @Test
    public void meshAloneSwitchesToTheProxyTunnelWithItsMeshAndBack() throws Exception {
        switchMeshOn();
        assertTrue(NthbeNativeVpnService.instance.meshOnly);
        // Connect asks for the proxy tunnel: the running service rebuilds itself, the mesh on it.
        click(R.string.screen_page_overview);
        click(R.string.screen_connect);
        // Kept to show later that switching modes rebuilds this same service instance instead of
        // replacing it.
        NthbeNativeVpnService running = NthbeNativeVpnService.instance;
        await(() -> !running.meshOnly && running.meshRuntime != null && shown(R.string.screen_disconnect));
        assertEquals(activity.getString(R.string.vpn_notification_running), StartRunner.notificationText(activity));
        // Mesh off and on again on the proxy tunnel: the mesh is switched in place, the tunnel runs on.
        click(R.string.screen_page_mesh);
        click(R.string.screen_page_mesh);
        await(() -> !running.meshStarted);
        click(R.string.screen_page_mesh);
        // A non-null currentTun shows the proxy tunnel kept running while the mesh was switched
        // off and back on.
        await(() -> running.meshStarted && running.currentTun != null);
        assertSame(running, NthbeNativeVpnService.instance);
        // Disconnect with the mesh on goes back to the mesh alone.
        click(R.string.screen_page_overview);
        click(R.string.screen_disconnect);
        // With the mesh still on, disconnect returns the same service to mesh-only mode instead of
        // stopping it.
        await(() -> running.meshOnly && running.meshRuntime != null && shown(R.string.screen_connect));
        assertEquals(activity.getString(R.string.vpn_notification_mesh), StartRunner.notificationText(activity));
    }

    @Test
    public void withTheVpnTakenAwayThePageListsTheAccountsDevicesWithNoPath() throws Exception {
        tablet = otherDevice();
        switchMeshOn();
        // Another VPN takes the device's VPN: the tunnel and its mesh stop, the mesh stays on.
        service.get().onRevoke();
        settle();
        await(() -> NthbeNativeVpnService.instance == null);
        assertTrue(activity.viewModel.settingsStore.isMeshEnabled());
        // The page, opened again, lists the account's other device as the service knows it.
        click(R.string.screen_page_overview);
        click(R.string.screen_page_mesh);
        // Without a runtime the page lists devices from the service's account records: the tablet,
        // only signed in, shows under the device model as online with an unknown path.
        await(() -> shown(android.os.Build.MODEL) && shown(activity.getString(R.string.nthbe_status_online)));
        assertTrue(shownContaining(activity.getString(R.string.nthbe_path_unknown)));
    }

    @Test
    public void aRefusedVpnConsentTurnsTheMeshOffAgain() throws Exception {
        click(R.string.screen_page_mesh);
        click(R.string.screen_page_mesh);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The notification permission is refused; the mesh setting stays on and the VPN consent is
        // still asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(activity.viewModel.settingsStore.isMeshEnabled());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        settle();
        // Cancelling the consent turns the setting off, and no service was started.
        assertFalse(activity.viewModel.settingsStore.isMeshEnabled());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        // The switch shows the mesh off, and the next tap asks for the consent again.
        assertFalse(((android.widget.Switch) find(activity.getWindow().getDecorView(), activity.getString(R.string.screen_page_mesh))).isChecked());
        // The page is already open, so one click is a fresh tap on the switch.
        click(R.string.screen_page_mesh);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withoutMeshSupportTheSwitchStartsNoTunnel() throws Exception {
        // SDK level 30 is the case the test expects to lack mesh support; the field is static and
        // outlives the test, so the finally block sets it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // Relaunched so the new activity reads the lowered SDK level.
            activity = (NthbeActivity) StartRunner.launch();
            await(() -> shown(R.string.screen_connect));
            click(R.string.screen_page_mesh);
            click(R.string.screen_page_mesh);
            assertTrue(activity.viewModel.settingsStore.isMeshEnabled());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** Long-presses a peer row and picks an action (0 remove, 1 block); gives the confirmation. */
    private AlertDialog peerAction(String name, int which) {
        View row = find(activity.getWindow().getDecorView(), name);
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        settle();
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick is given the adapter's view for that position, as a real tap on the
        // list item would pass it.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, items.getItemIdAtPosition(which));
        settle();
        // The action's confirmation is now the latest dialog, replacing the list dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean titled(AlertDialog dialog, String title) {
        // A title counts as present if any view in the dialog shows that exact text.
        return find(dialog.getWindow().getDecorView(), title) != null;
    }

    private boolean shown(String text) {
        return StartRunner.shown(activity, text);
    }

    private boolean shownContaining(String part) {
        // Matches on a substring, unlike shown, which needs the whole text.
        for (String text : StartRunner.texts(activity)) if (text.contains(part)) return true;
        return false;
    }

    private void clickText(String text) {
        StartRunner.clickText(activity, this::settle, text);
    }

    private void runStartedService() {
        service = StartRunner.runStartedService(activity);
        settle();
    }

    /** Lets the program run, two seconds of it (the MESH page polls its state every two seconds). */
    private void settle() {
        StartRunner.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        // The controller is passed through StartRunner.destroyStopped and its result kept, which
        // is why forget checks service for null again.
        service = StartRunner.destroyStopped(activity, service);
    }

    private boolean shown(int text) {
        return StartRunner.shown(activity, text);
    }

    private void click(int text) {
        StartRunner.click(activity, this::settle, text);
    }

    private void await(BooleanSupplier condition) {
        // Each check comes after a settle, so it follows at least two more seconds of looper time.
        StartRunner.await(activity, this::settle, condition);
    }
}
