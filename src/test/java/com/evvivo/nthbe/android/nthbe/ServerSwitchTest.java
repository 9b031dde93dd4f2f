package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import app.ui.MainClickListener;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.service.PaidAccounts;
import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ui.ConnectionsActivity;

/** A server picked on the SERVERS page while the tunnel runs: the tunnel is rebuilt on it. */
@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

    @After
    public void forget() {
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
    }

    @Test
    public void pickingAnotherServerRebuildsTheRunningTunnelOnIt() throws Exception {
        ServiceStandIn.reset();
        PaidAccounts.create("switch@example.org", "secret-1", 0, 30);
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        ConnectionsActivity root = activity.rootView;
        // The login form's inputs are set on the root view after this click and read by the click
        // that follows.
        new MainClickListener(root, 3).onClick(root);
        StartRunner.settle();
        root.usernameInput = "switch@example.org";
        root.passwordInput = "secret-1";
        new MainClickListener(root, 18).onClick(root);
        StartRunner.settle();
        // Tokyo is picked on the SERVERS page before connecting, so the first tunnel is built on
        // its line.
        root.dispatcher.selectServer(Screen.SERVERS);
        StartRunner.settle();
        CatalogPagesTest.click(activity, "Tokyo");
        root.dispatcher.selectServer(Screen.OVERVIEW);
        StartRunner.settle();

        // Connect: the notification prompt is refused, the system's VPN consent given, and
        // Android starts the service the program asked for.
        CatalogPagesTest.click(activity, activity.getString(R.string.screen_connect));
        // The connect click first asks for a permission; answering it with a denial has to leave
        // the flow going on to VPN consent.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        StartRunner.settle();
        // Consent is granted, and the service the activity asked Android to start is then run,
        // since Robolectric does not start it by itself.
        StartRunner.grantVpnConsent(activity);
        StartRunner.runStartedService(activity);
        StartRunner.settle();
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        // 101 is the line id this test expects for Tokyo.
        assertEquals(101L, service.lineId);
        NativeTun first = service.currentTun;
        assertNotNull(first);

        root.dispatcher.selectServer(Screen.SERVERS);
        StartRunner.settle();
        // Picking a server while connected is the action under test; settle() lets the service
        // rebuild its tunnel.
        CatalogPagesTest.click(activity, "Singapore");
        StartRunner.settle();

        // The running service built a new tunnel on the new server's line, and still runs.
        assertEquals(102L, service.lineId);
        // A different tunnel object shows that the tunnel was rebuilt instead of the old one being
        // kept.
        assertNotSame(first, service.currentTun);
        // The profile shown on the page has to follow the new line as well.
        assertEquals(102L, root.state.profile.kind.getId());
        root.dispatcher.selectServer(Screen.OVERVIEW);
        StartRunner.settle();
        // The overview has to show Disconnect, showing the tunnel still runs, and the new server's
        // name.
        assertTrue(StartRunner.texts(activity).toString(), StartRunner.texts(activity)
                .containsAll(java.util.Arrays.asList(activity.getString(R.string.screen_disconnect), "Singapore")));
    }
}
