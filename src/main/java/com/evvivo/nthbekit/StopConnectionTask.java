/*
 * Disconnect action for the main thread that stops only a starting or connected VPN and ignores
 * every other state.
 */
package com.evvivo.nthbekit;

public final class StopConnectionTask implements Runnable {
    @Override
    public void run() {
        VpnController.checkMainThread();
        if (VpnController.state == VpnState.STARTING
                || VpnController.state == VpnState.CONNECTED) {
            // STOPPING is set first so that onServiceStopped later reports a user disconnect.
            VpnController.setState(VpnState.STOPPING, "正在断开…");
            NativeVpnService service = VpnController.vpnService;
            if (service != null) service.stopTunnel();
        }
    }
}
