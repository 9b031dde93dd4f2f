package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.evvivo.nthbe.android.StartRunner.find;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.account.ConnectionStatus;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.engine.ShadowVpnServiceBuilder;
import com.evvivo.nthbekit.service.PaidAccounts;
import com.evvivo.nthbekit.service.ServiceStandIn;
import com.evvivo.nthbekit.service.ShadowNativeVersionClient;

import ui.ConnectionsActivity;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The VPN jobs from the connect control of the main screen, through the service and the kit's tun. */
@RunWith(RobolectricTestRunner.class)
public class NthbeVpnTest {
    private Activity activity;
    private ServiceController<NthbeNativeVpnService> service;

    @Before
    public void signIn() throws Exception {
        // A fresh service, and a fresh account core of the program over it (statics outlive a test).
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
        PaidAccounts.create("vpn@example.org", "secret-1", 101, 30);
        activity = StartRunner.launch();
        StartRunner.signIn(activity, this::settle, "vpn@example.org", "secret-1");
        await(() -> shown(R.string.screen_connect));
        // The line is chosen on this device (the jobs of the server page and of a server row).
        ((NthbeActivity) activity).viewModel.fetchServers(true);
        await(() -> !((NthbeActivity) activity).viewModel.currentState().routes.isEmpty());
        choose(101L);
    }

    private void choose(long server) {
        StartRunner.chooseServer((NthbeActivity) activity, this::settle, server);
    }

    /** The next test starts signed out, over a fresh service, with no tunnel (statics outlive a test). */
    @After
    public void forget() {
        if (NthbeNativeVpnService.instance != null) {
            NthbeNativeVpnBridge.stop(activity);
            for (int i = 0; i < 10 && NthbeNativeVpnService.instance != null; i++) settle();
        }
        ConnectionStatus.setState(ConnectionState.STOPPED, false, false);
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
    }

    @Test
    public void connectShowsConnectingThenRunningAndDisconnectStopsAndAnEndedPlanFailsTheStart() throws Exception {
        click(R.string.screen_connect);
        // The notification prompt comes first; a refusal still connects.
        ShadowActivity.PermissionsRequest asked = answerNotificationPrompt(PackageManager.PERMISSION_DENIED);
        StartRunner.grantVpnConsent(activity);
        assertTrue(StartRunner.texts(activity).toString(), shown(R.string.screen_connecting));
        runStartedService();
        await(() -> shown(R.string.screen_disconnect));
        assertEquals(activity.getString(R.string.vpn_notification_running), StartRunner.notificationText(activity));

        click(R.string.screen_disconnect);
        await(() -> shown(R.string.screen_connect));

        // The prompt is asked once: the next connect goes straight on.
        click(R.string.screen_connect);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        runStartedService();
        await(() -> shown(R.string.screen_disconnect));
        click(R.string.screen_disconnect);
        await(() -> shown(R.string.screen_connect));

        // A plan that ended since sign-in: the service refuses to build the tunnel.
        ServiceStandIn.get().account("vpn@example.org").expiry = ServiceStandIn.now() - 1;
        click(R.string.screen_connect);
        runStartedService();
        await(() -> shown(R.string.screen_connect));
        // The failure code (plan inactive) has the session checked: the plan's end is shown.
        await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), activity.getString(R.string.screen_plan_expired)) != null);
    }

    @Test
    public void outboundModeAndPerAppRoutingRebuildTheRunningTunnelInPlace() throws Exception {
        connect();
        NthbeNativeVpnService running = NthbeNativeVpnService.instance;
        // Rule-based (the account's mode): a flow the rules leave to the final action is proxied.
        assertEquals(1, flow()[PROXIED_FLOWS]);

        // The app picker: an app is ticked and saved while the mode is not APP_RULES yet.
        pickApp("org.example.browser");
        assertSame(running.currentTun, NthbeNativeVpnService.instance.currentTun);

        // APP_RULES, confirmed: the running service builds a new interface in place (no new start)
        // with only the picked app routed (the picker's default); a flow of no picked app goes
        // direct.
        chooseMode(R.string.mode_app_rules_description, running);
        assertEquals(1, flow()[DIRECT_FLOWS]);

        // All apps but the picked ones: rebuilt in place again; the flow of no picked app is proxied.
        Object before = running.currentTun;
        clickText(activity.getString(R.string.app_rules_hint_except));
        awaitRebuild(running, before);
        assertEquals(1, flow()[PROXIED_FLOWS]);

        // GLOBAL: the per-app routing is dropped and every flow is proxied.
        chooseMode(R.string.mode_global_description, running);
        assertEquals(1, flow()[PROXIED_FLOWS]);
        assertEquals(OutboundMode.GLOBAL, ((NthbeActivity) activity).viewModel.currentState().outboundMode);
    }

    @Test
    public void thePolicyPageShowsAndActsOnTheCurrentPerAppRouting() throws Exception {
        pickApp("org.example.chat");
        String remove = activity.getString(R.string.app_rules_remove, "org.example.chat");
        await(() -> StartRunner.shown(activity, remove) && current(R.string.app_rules_hint_only));
        // All apps but the picked one, tapped on the same page: the mark moves, the app is kept.
        clickText(activity.getString(R.string.app_rules_hint_except));
        assertTrue(current(R.string.app_rules_hint_except) && !current(R.string.app_rules_hint_only) && StartRunner.shown(activity, remove));
        // Removing the app keeps the mode.
        clickText(remove);
        assertTrue(current(R.string.app_rules_hint_except) && !StartRunner.shown(activity, remove));
    }

    @Test
    public void theTrafficPageShowsTheTunnelsCountersAndFollowsThem() throws Exception {
        connect();
        click(R.string.screen_page_traffic);
        assertEquals("[TRAFFIC, Download, 0 B, Upload, 0 B, Total, 0 B, RATES, Download, 0 B/s, Upload, 0 B/s]", trafficShown());
        // An app sends a packet; a second later the open page's poll has read the engine again.
        flow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        String shown = trafficShown();
        assertTrue(shown, shown.matches("\\[TRAFFIC, Download, 0 B, Upload, 36 B, Total, 36 B, RATES, Download, 0 B/s, Upload, [1-9]\\d* B/s]"));
        // Opened again, the page shows the totals the engine holds.
        click(R.string.screen_page_overview);
        click(R.string.screen_page_traffic);
        assertTrue(trafficShown(), trafficShown().startsWith("[TRAFFIC, Download, 0 B, Upload, 36 B, Total, 36 B, "));
    }

    @Test
    public void theRunningTunnelStopsWhenThePlanEnds() throws Exception {
        // The plan ends some seconds after the tunnel comes up.
        ServiceStandIn.get().account("vpn@example.org").expiry = ServiceStandIn.now() + 10;
        connect();
        // The service's expiry check finds the plan over and stops the tunnel; the session check
        // that follows shows the plan's end.
        await(() -> shown(R.string.screen_connect));
        await(() -> NthbeNativeVpnService.instance == null);
        await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), activity.getString(R.string.screen_plan_expired)) != null);
    }

    @Test
    public void rulesTheDeviceCannotApplyFailTheStartWithTheServiceUnavailableAlert() throws Exception {
        // A rule this device cannot apply (no regex engine) that would route otherwise than the
        // final action, added after the server pick: the profile is not activatable (failure:
        // rules unsupported), the state is ERROR and the alert says so.
        NthbeNativeRuntimeBridge.editRule(1, "DOMAIN-REGEX,^ads\\.,REJECT");
        connect(false);
        await(() -> shown(R.string.screen_connect));
        await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), activity.getString(R.string.dialog_no_backend_message)) != null);
    }

    @Test
    public void aLineWithoutUdpRelayIsCheckedOnThePickAndItsTunnelRunsWithProxiedUdpOff() throws Exception {
        // A usable network (not a VPN, with internet, an interface and an address): the UDP relay
        // check may probe, and its verdict is kept for this network.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);

        // Picking the line whose node relays no UDP (on a later page) starts the check, which
        // keeps its verdict.
        ConnectionsActivity root = ((NthbeActivity) activity).rootView;
        root.dispatcher.selectServer(Screen.SERVERS);
        for (int i = 0; i < 3 && !root.state.paused; i++) {
            root.dispatcher.flushPendingPeers();
            settle();
        }
        choose(104L);
        SharedPreferences verdicts = activity.getSharedPreferences("nthbekit-udp-capability", 0);
        await(() -> verdicts.getAll().values().stream().anyMatch(v -> String.valueOf(v).startsWith("unavailable:")));

        // The tunnel on that line is built with proxied UDP off.
        click(R.string.screen_page_overview);
        connect();
        JSONObject profile = ShadowNativeVersionClient.profile(NthbeNativeVpnService.instance.profile.nativeHandle());
        assertEquals(profile.toString(), 104, profile.optLong("server"));
        assertEquals(profile.toString(), 2, profile.optInt("udpRelay"));
    }

    @Test
    public void aFailingLineIsRefreshedAndTheRunningTunnelMovesToTheNewLine() throws Exception {
        connect();
        NthbeNativeVpnService running = NthbeNativeVpnService.instance;
        Object before = running.currentTun;
        // Apps' proxied connections end unanswered: the line health sampler finds the line failing,
        // the service hands a new line, which is saved, and the running service builds a new
        // interface on it in place.
        for (int port = 41000; port < 41020 && running.currentTun == before; port++) {
            ShadowVpnServiceBuilder.kernel().write(ByteBuffer.wrap(ByteBuffer.allocate(40).put((byte) 0x45)
                    .put((byte) 0).putShort((short) 40).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0)
                    .put(new byte[] {10, 77, 0, 2}).put(new byte[] {(byte) 192, 0, 2, 7}).putShort((short) port)
                    .putShort((short) 443).putInt(0).putInt(0).put((byte) 0x50).put((byte) 0x03).putShort((short) 0)
                    .putInt(0).array()));
            settle();
        }
        await(() -> running.currentTun != null && running.currentTun != before
                && ((NthbeActivity) activity).viewModel.currentState().status == ConnectionState.RUNNING);
        assertSame(running, NthbeNativeVpnService.instance);
        JSONObject profile = ShadowNativeVersionClient.profile(running.profile.nativeHandle());
        assertEquals(profile.toString(), 1, profile.optInt("line"));
    }

    @Test
    public void aServerTheAccountChoseOnAnotherDeviceIsPickedAgainHereAndConnects() throws Exception {
        // Another account chose Singapore on another device: this device stores no profile of it.
        PaidAccounts.create("second@example.org", "secret-1", 102, 30);
        click(R.string.screen_page_settings);
        clickText(activity.getString(R.string.screen_sign_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.type(activity, this::settle, R.string.screen_email, "second@example.org");
        StartRunner.type(activity, this::settle, R.string.screen_password, "secret-1");
        click(R.string.screen_sign_in);
        await(() -> shown(R.string.screen_connect) && StartRunner.shown(activity, "Singapore"));
        // The start finds no profile of it stored here: the overview names no server any more,
        // and Connect asks for one and opens the list, where Singapore is picked.
        connect(false);
        await(() -> !StartRunner.shown(activity, "Singapore"));
        click(R.string.screen_connect);
        assertEquals(activity.getString(R.string.pick_server_first), ShadowToast.getTextOfLatestToast());
        clickText("Singapore");
        click(R.string.screen_page_overview);
        click(R.string.screen_connect);
        runStartedService();
        await(() -> shown(R.string.screen_disconnect) && StartRunner.shown(activity, "Singapore"));
        assertEquals(102L, NthbeNativeVpnService.instance.lineId);
    }

    /** Ticks the installed app in the POLICY page's app picker and saves it. */
    private void pickApp(String name) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        app.applicationInfo.uid = 10123;
        shadowOf(activity.getPackageManager()).installPackage(app);
        click(R.string.screen_page_policy);
        clickText(activity.getString(R.string.app_rules_title));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int i = 0; i < 10 && find(picker, name) == null; i++) settle();
        View row = find(picker, name);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The TRAFFIC page's cards as shown: the totals' title, its rows, the rates' title and rows. */
    private String trafficShown() {
        java.util.List<String> texts = StartRunner.texts(activity);
        int at = texts.indexOf(activity.getString(R.string.capture_traffic).toUpperCase(java.util.Locale.getDefault()));
        return texts.subList(at, at + 12).toString();
    }

    /** Whether the POLICY page's row with the title shows the "current" mark. */
    private boolean current(int title) {
        View row = (View) find(activity.getWindow().getDecorView(), activity.getString(title)).getParent();
        return find(row, activity.getString(R.string.line_current)) != null;
    }

    /** Picks and confirms an outbound mode on the policy page; the running service rebuilds its tunnel. */
    private void chooseMode(int title, NthbeNativeVpnService running) {
        Object before = running.currentTun;
        click(R.string.screen_page_policy);
        clickText(activity.getString(title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRebuild(running, before);
    }

    /** The running service has a new interface up (no new service start). */
    private void awaitRebuild(NthbeNativeVpnService running, Object before) {
        await(() -> running.currentTun != null && running.currentTun != before
                && ((NthbeActivity) activity).viewModel.currentState().status == ConnectionState.RUNNING);
        assertSame(running, NthbeNativeVpnService.instance);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    /** The first connect: the notification prompt (refused), the system consent, the service run. */
    private void connect() {
        connect(true);
    }

    private void connect(boolean runs) {
        click(R.string.screen_connect);
        answerNotificationPrompt(PackageManager.PERMISSION_DENIED);
        StartRunner.grantVpnConsent(activity);
        runStartedService();
        if (runs) await(() -> shown(R.string.screen_disconnect) && NthbeNativeVpnService.instance != null
                && NthbeNativeVpnService.instance.currentTun != null);
    }

    private static final int DIRECT_FLOWS = 13, PROXIED_FLOWS = 14;

    /** An app sends one UDP packet through the running tunnel; the engine's counters once it is read. */
    private static long[] flow() throws Exception {
        NativeTun tun = NthbeNativeVpnService.instance.currentTun;
        long read = tun.stats()[0];
        ShadowVpnServiceBuilder.kernel().write(ByteBuffer.wrap(ByteBuffer.allocate(28 + 8).put((byte) 0x45)
                .put((byte) 0).putShort((short) 36).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(new byte[] {10, 77, 0, 2}).put(new byte[] {(byte) 192, 0, 2, 7}).putShort((short) 40000)
                .putShort((short) 443).putShort((short) 16).putShort((short) 0).put(new byte[8]).array()));
        for (int i = 0; i < 500 && tun.stats()[0] == read; i++) Thread.sleep(10);
        return tun.stats();
    }

    private ShadowActivity.PermissionsRequest answerNotificationPrompt(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        StartRunner.settle();
        return asked;
    }

    /** Android starts the service the program asked for. */
    private void runStartedService() {
        service = StartRunner.runStartedService(activity);
        settle();
    }

    /** Lets the program run; a service it stopped is destroyed, as Android does. */
    private void settle() {
        StartRunner.settle();
        service = StartRunner.destroyStopped(activity, service);
    }

    private boolean shown(int text) {
        return StartRunner.shown(activity, text);
    }

    private void click(int text) {
        StartRunner.click(activity, this::settle, text);
    }

    private void clickText(String text) {
        StartRunner.clickText(activity, this::settle, text);
    }

    private void await(BooleanSupplier condition) {
        StartRunner.await(activity, this::settle, condition);
    }
}
