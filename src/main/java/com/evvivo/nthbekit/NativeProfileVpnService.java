package com.evvivo.nthbekit;

import android.net.Network;
import android.net.VpnService;

/**
 * The VPN service of the kit's profile test screen, whose screen is not in the tree. Only what the
 * network callback of kind 1 uses: the VPN network it waits for, the failure that ends it, and
 * the stop. Nothing in the program starts it.
 */
public class NativeProfileVpnService extends VpnService {
    public volatile boolean vpnClosed;
    public volatile Network vpnNetwork;
    public volatile Throwable vpnFailure;

    /** Called once the tun network with the tunnel's address and default route is up. */
    public void onVpnNetworkReady() {
    }

    public void stopTunnel() {
        vpnClosed = true;
        stopSelf();
    }
}
