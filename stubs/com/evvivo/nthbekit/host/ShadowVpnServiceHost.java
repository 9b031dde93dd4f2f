// Stand-in for the device's VPN host (Android's VPN settings in ConnectivityService), which
// Robolectric does not have: it takes the underlying networks a VPN service names, as Android
// does for an app's VPN, and answers true. The rest is Robolectric's ShadowVpnService.
package com.evvivo.nthbekit.host;

import android.net.Network;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceHost extends ShadowVpnService {
    /** The networks last named, null for the system default. */
    public Network[] underlyingNetworks;

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return true;
    }
}
