/*
 * Feeds network events into the monitor's shared selector under the monitor's lock, and raises its
 * generation when the selected underlay or its link properties change. Afterwards it lets the
 * monitor bind and publish outside that lock. Mode 0 feeds every matching network into the
 * selector with its capability flags, picks a replacement when the selected one is lost, and
 * tracks link changes. Any other mode makes each reported network the selection and passes loss,
 * link and capability events to the base class. The generation stops at Long.MAX_VALUE instead of
 * overflowing.
 */
package com.evvivo.nthbekit;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Network callback of {@link UnderlayMonitor}. Mode 0 follows every matching
 * network, any other mode only the best matching one. Each change of the
 * selected underlay raises the monitor's generation.
 */
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final int mode;

    public final UnderlayMonitor monitor;

    public UnderlyingNetworkCallback(UnderlayMonitor monitor, int mode) {
        this.mode = mode;
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        // g stays 0 when the selection did not change, and applyUnderlay ignores 0.
        long g = 0;
        synchronized (monitor) {
            if (monitor.closed) return;

            switch (mode) {
                case 0:
                    // A true result from update is treated as a selection change: the link
                    // baseline is cleared and the generation raised.
                    if (monitor.networkState.update(0, network)) {
                        monitor.lastLinkSignature = "";
                        synchronized (monitor) {
                            if (monitor.generation != Long.MAX_VALUE) ++monitor.generation;
                            g = monitor.generation;
                        }
                    }
                    break;
                default:
                    // In best-match mode the network is added as a candidate and becomes the
                    // selection; a network that is already selected leaves the generation
                    // unchanged.
                    Map map = (LinkedHashMap) monitor.networkState.candidates;
                    Objects.requireNonNull(network);
                    if (!map.containsKey(network)) {
                        map.put(network, 0);
                    }
                    if (!network.equals(monitor.networkState.selected)) {
                        monitor.networkState.selected = network;
                        monitor.lastLinkSignature = "";
                        synchronized (monitor) {
                            if (monitor.generation != Long.MAX_VALUE) ++monitor.generation;
                            g = monitor.generation;
                        }
                    }
                    break;
            }
        }
        monitor.applyUnderlay(g);
    }

    @Override
    public void onLost(Network network) {
        long g = 0;
        synchronized (monitor) {
            if (monitor.closed) return;

            switch (mode) {
                case 0:
                    ((LinkedHashMap) monitor.networkState.candidates).remove(network);
                    if (network.equals(monitor.networkState.selected)) {
                        Object next = monitor.networkState.pickBest();
                        if (!Objects.equals(next, monitor.networkState.selected)) {
                            monitor.networkState.selected = next;
                            monitor.lastLinkSignature = "";
                            synchronized (monitor) {
                                if (monitor.generation != Long.MAX_VALUE) ++monitor.generation;
                                g = monitor.generation;
                            }
                        }
                    }
                    break;
                default:
                    // In best-match mode a loss changes nothing in the monitor.
                    super.onLost(network);
                    return;
            }
        }
        monitor.applyUnderlay(g);
    }

    /**
     * Only link changes of the selected network count; the first signature
     * seen is kept as the baseline.
     *
     * @param network The affected network
     * @param link The new link properties
     */
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties link) {
        long g = 0;
        synchronized (monitor) {
            switch (mode) {
                case 0:
                    // Link changes of networks other than the selected one are ignored.
                    if (monitor.closed
                            || !network.equals(monitor.networkState.selected))
                        return;
                    String signature = UnderlayMonitor.linkSignature(link);
                    // Because every selection change clears the baseline, the first link event
                    // after a switch is only stored and raises no generation.
                    if (monitor.lastLinkSignature.isEmpty()) {
                        monitor.lastLinkSignature = signature;
                        return;
                    }
                    if (!signature.equals(monitor.lastLinkSignature)) {
                        monitor.lastLinkSignature = signature;
                        synchronized (monitor) {
                            if (monitor.generation != Long.MAX_VALUE) ++monitor.generation;
                            g = monitor.generation;
                        }
                    }
                    break;
                default:
                    super.onLinkPropertiesChanged(network, link);
                    return;
            }
        }
        // The network itself is unchanged, so publishGeneration is called directly without
        // rebinding. It runs under the monitor's lock and with the same guards as applyUnderlay.
        UnderlayMonitor m = monitor;
        synchronized (m) {
            if (g != 0
                    && m.underlayActive
                    && !m.closed
                    && m.generation > m.notifiedGeneration)
                m.publishGeneration();
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        long g = 0;
        synchronized (monitor) {
            if (monitor.closed) return;

            switch (mode) {
                case 0:
                    // The packed foreground, validated and not-metered flags let the selector
                    // compare candidates.
                    if (monitor.networkState.update(UnderlayMonitor.capabilityFlags(caps), network)) {
                        monitor.lastLinkSignature = "";
                        synchronized (monitor) {
                            if (monitor.generation != Long.MAX_VALUE) ++monitor.generation;
                            g = monitor.generation;
                        }
                    }
                    break;
                default:
                    super.onCapabilitiesChanged(network, caps);
                    return;
            }
        }
        monitor.applyUnderlay(g);
    }
}
