/*
 * A single network callback type serves three owners, selected by kind: 0 drives a
 * DefaultNetworkWatcher's NetworkState, 1 tracks the tun network of a NativeProfileVpnService, and
 * 2 forwards availability to NativeServiceRecovery. Each override switches on kind and casts owner
 * to match, so owner must fit the kind given at construction. Events a kind does not handle fall
 * through to the base class. The exception is onLost, whose default branch treats every kind other
 * than 0 or 1 as a recovery owner.
 */
package com.evvivo.nthbekit;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NativeNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object owner;

    public NativeNetworkCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 2:
                ((NativeServiceRecovery) owner).defaultNetwork(network, true);
                break;
            default:
                super.onAvailable(network);
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0:
                {
                    DefaultNetworkWatcher watcher = (DefaultNetworkWatcher) owner;
                    // Events from a callback the watcher no longer holds are ignored, which is why
                    // unregister clears that field first.
                    if (watcher.networkCallback == this) {
                        NetworkState state = watcher.state;
                        // Only loss of the tracked network resets the state; losing some other
                        // network leaves it alone.
                        if (network.equals(state.network)) {
                            state.network = null;
                            state.scheduled = false;
                            state.capable = false;
                        }
                    }
                    break;
                }
            case 1:
                {
                    NativeProfileVpnService service = (NativeProfileVpnService) owner;
                    // The loss is ignored once the service is closed or when the lost network is
                    // not its tun network. Otherwise the failure is recorded before the tunnel
                    // stops.
                    if (!service.vpnClosed && network.equals(service.vpnNetwork)) {
                        service.vpnNetwork = null;
                        service.vpnFailure = new IllegalStateException("VPN network lost");
                        service.stopTunnel();
                    }
                    break;
                }
            default:
                ((NativeServiceRecovery) owner).defaultNetwork(network, false);
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
            case 0:
                {
                    DefaultNetworkWatcher watcher = (DefaultNetworkWatcher) owner;
                    if (watcher.networkCallback == this) {
                        // A network counts as usable only if it reports both the internet (12) and
                        // validated (16) capabilities.
                        boolean usable = capabilities.hasCapability(12) && capabilities.hasCapability(16);
                        NetworkState state = watcher.state;
                        // Notification is re-armed when the network changes or becomes usable. For
                        // example, the same network reporting usable while already capable keeps
                        // scheduled set, so onChange does not repeat.
                        if (!network.equals(state.network) || !state.capable && usable) {
                            state.scheduled = false;
                        }
                        state.network = network;
                        state.capable = usable;
                        watcher.notifyIfReady();
                    }
                    break;
                }
            default:
                super.onCapabilitiesChanged(network, capabilities);
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        switch (kind) {
            case 1:
                {
                    NativeProfileVpnService service = (NativeProfileVpnService) owner;
                    // Accept only a tun interface that has addresses and routes.
                    if (!service.vpnClosed && properties.getInterfaceName() != null
                            && properties.getInterfaceName().startsWith("tun")
                            && properties.getLinkAddresses().stream().anyMatch(new RouteAddressFilter(0))
                            && !properties.getRoutes().stream().noneMatch(new RouteAddressFilter(1))) {
                        // The network is stored before onVpnNetworkReady runs so that the service
                        // can already see it there.
                        service.vpnNetwork = network;
                        service.onVpnNetworkReady();
                    }
                    break;
                }
            default:
                super.onLinkPropertiesChanged(network, properties);
        }
    }
}
