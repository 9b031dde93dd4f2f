/*
 * Tracks which non-VPN internet network the VPN should run over, and turns every change of that
 * choice into a rising generation number. startMonitoring seeds the selection from the active
 * network and registers the callbacks. Those callbacks update the shared selector, candidates,
 * generation and link signature under this object's lock. After activate sets underlayActive,
 * applyUnderlay binds the selected network with setUnderlyingNetworks, and publishGeneration
 * passes the generation, DNS servers and MTU to the tunnel of the owning service, reached through
 * callbacks.target. startMonitoring must run before activate, which throws otherwise; close undoes
 * the registrations and clears the selection.
 */
package com.evvivo.nthbekit;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import app.dispatch.TaggedDispatcher;
import underlay.UnderlaySelector;

/**
 * Monitors network changes and assigns a generation to every change of the
 * selected default underlay.
 *
 * <p>On API 31+ a best matching network callback is registered in addition to
 * the plain network callback. The selected network is applied with
 * {@code setUnderlyingNetworks}.
 */
public final class UnderlayMonitor implements AutoCloseable {

    /**
     * Set under the class lock only at the end of a fully successful startMonitoring; close clears
     * it only while it still points at this instance.
     */
    public static volatile UnderlayMonitor current;

    public final TaggedDispatcher callbacks;
    public final ConnectivityManager connectivity;
    public final Handler handler;
    public final VpnService service;
    public final UnderlaySelector networkState;

    public final UnderlyingNetworkCallback defaultCallback;
    public final UnderlyingNetworkCallback bestMatchCallback;

    /**
     * These two flags record which registrations succeeded, so close and the failure path
     * unregister only those.
     */
    public boolean callbackRegistered;
    public boolean bestMatchRegistered;
    public boolean closed;
    /**
     * generation counts selection and link changes, and 0 means none yet. notifiedGeneration is
     * the last one published, so a generation that was already handed on is not applied again.
     */
    public long generation;
    public long notifiedGeneration;
    public boolean underlayActive;
    /**
     * An empty value means there is no baseline yet; the next link event of the selected network
     * only stores its signature.
     */
    public String lastLinkSignature = "";

    public UnderlayMonitor(
            VpnService service,
            Handler handler,
            TaggedDispatcher callbacks) {
        this.service = Objects.requireNonNull(service);
        this.connectivity = Objects.requireNonNull(
                service.getSystemService(ConnectivityManager.class));
        // The selector is told whether API 31 or later is present, the level at which the
        // best-matching callback is also registered.
        networkState = new UnderlaySelector(
                Build.VERSION.SDK_INT >= 31);
        defaultCallback = new UnderlyingNetworkCallback(this, 0);
        bestMatchCallback = new UnderlyingNetworkCallback(this, 1);
        this.handler = handler;
        this.callbacks = callbacks;
    }

    /**
     * Seeds the selection with the active network and registers the network
     * callbacks.
     */
    public void startMonitoring() {
        synchronized (this) {
            // Calling this twice, or after close, throws.
            if (closed || callbackRegistered) throw new IllegalStateException(
                    "Underlay monitor is unavailable");
            // Only an active network that has INTERNET and is not itself a VPN seeds the
            // selection. Otherwise the selection stays empty until a callback reports a network.
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null
                    : connectivity.getNetworkCapabilities(active);
            if (caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // A VPN network is no underlay candidate.
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                networkState.update(
                        capabilityFlags(caps), active);
            }
        }
        // NOT_VPN keeps this service's own VPN network out of the reported candidates.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        // If either registration throws, the selection is reset, the default callback is
        // unregistered when it had been registered, and the failure is rethrown.
        // bestMatchRegistered is set only after its call returns, so it stays false on that path.
        try {
            connectivity.registerNetworkCallback(
                    request,
                    defaultCallback,
                    handler);
            synchronized (this) {
                callbackRegistered = true;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                connectivity.registerBestMatchingNetworkCallback(
                        request, bestMatchCallback, handler);
                synchronized (this) {
                    bestMatchRegistered = true;
                }
            }
        } catch (RuntimeException failure) {
            boolean needDefaultUnregister;
            synchronized (this) {
                ((LinkedHashMap) networkState.candidates).clear();
                networkState.selected = null;
                needDefaultUnregister = callbackRegistered;
                callbackRegistered = false;
            }
            if (needDefaultUnregister) {
                try {
                    connectivity.unregisterNetworkCallback(defaultCallback);
                } catch (RuntimeException ignored) {
                }
            }
            throw failure;
        }
        synchronized (UnderlayMonitor.class) {
            current = this;
        }
    }

    /** Activates underlay binding and applies the current generation. */
    public void activate() {
        long g;
        synchronized (this) {
            if (closed || !callbackRegistered) throw new IllegalStateException(
                    "Underlay monitor is unavailable");
            underlayActive = true;
            // applyUnderlay ignores generation 0. Starting at 1 lets the first activation publish
            // even before any callback has raised the count: generation 1 is greater than
            // notifiedGeneration 0.
            if (generation == 0) generation = 1;
            g = generation;
        }
        // applyUnderlay takes the lock itself, so it is called after this block ends.
        applyUnderlay(g);
    }

    /**
     * Unregisters the callbacks and clears the underlying networks; the first
     * cleanup failure is rethrown.
     */
    @Override
    public void close() {
        boolean defaultRegistered, bestMatchingRegistered;
        // The registration flags are copied and cleared in one locked step, so a second close
        // returns early and cannot unregister twice.
        synchronized (this) {
            if (closed) return;
            closed = true;
            defaultRegistered = callbackRegistered;
            bestMatchingRegistered = bestMatchRegistered;
            bestMatchRegistered = false;
            callbackRegistered = false;
            underlayActive = false;
            ((LinkedHashMap) networkState.candidates).clear();
            networkState.selected = null;
            lastLinkSignature = "";
        }
        synchronized (UnderlayMonitor.class) {
            if (current == this) current = null;
        }
        // Every cleanup step runs even when an earlier one throws; only the first failure is kept
        // and thrown at the end.
        RuntimeException cleanupFailure = null;
        if (defaultRegistered) try {
            connectivity.unregisterNetworkCallback(defaultCallback);
        } catch (RuntimeException failure) {
            cleanupFailure = failure;
        }
        if (bestMatchingRegistered) try {
            connectivity.unregisterNetworkCallback(bestMatchCallback);
        } catch (RuntimeException failure) {
            if (cleanupFailure == null) cleanupFailure = failure;
        }
        try {
            // Passing null drops the explicit underlay binding made by applyUnderlay.
            service.setUnderlyingNetworks(null);
        } catch (RuntimeException failure) {
            if (cleanupFailure == null) cleanupFailure = failure;
        }
        if (cleanupFailure != null) throw cleanupFailure;
    }

    /** Returns the selected underlay, or null once closed. */
    public synchronized Network getUnderlyingNetwork() {
        return closed ? null : (Network) networkState.selected;
    }

    /**
     * Builds a signature of the link from its interface name, addresses,
     * default routes, DNS servers and MTU.
     */
    public static String linkSignature(LinkProperties link) {
        ArrayList<InetAddress> addresses =
                new ArrayList<>();
        for (LinkAddress address : link.getLinkAddresses()) {
            if (address == null || address.getAddress() == null) continue;
            addresses.add(address.getAddress());
        }
        // Only default routes; link-local gateways are left out.
        ArrayList<String> defaultRoutes =
                new ArrayList<>();
        for (RouteInfo route : link.getRoutes()) {
            if (route != null && route.isDefaultRoute()) {
                InetAddress gateway = route.getGateway();
                // A missing or link-local gateway is recorded as an empty string, so each entry
                // reads as the destination prefix, then "->", then the gateway or nothing.
                String gw = gateway != null && !gateway.isLinkLocalAddress()
                        ? gateway.getHostAddress() : "";
                defaultRoutes.add(route.getDestination() + "->"
                        + (gw != null ? gw : ""));
            }
        }
        // The interface name, addresses, default routes, DNS servers and MTU all go into the key,
        // so a change to any of them produces a different signature.
        return NthbeKitHelper.buildNetworkKey(
                link.getInterfaceName(),
                addresses,
                defaultRoutes,
                link.getDnsServers(),
                computeMtu(link));
    }

    /**
     * Computes the MTU of the link as the smallest valid value of the MTU
     * announced by the framework (API 29+), the interface MTU and the MTU of
     * the {@code v4-<iface>} companion interface; 0 when none is known.
     */
    public static int computeMtu(LinkProperties l) {
        if (l == null) return 0;
        int announced = Build.VERSION.SDK_INT >= 29 ? l.getMtu() : 0;
        // An announced value outside 576 to 65535 counts as unknown (0), as does any value below
        // API 29.
        if (announced < 576 || announced > 65535) announced = 0;
        String name = l.getInterfaceName();
        // Without an interface name, only the announced value can be used.
        if (name == null || name.isEmpty()) return announced;

        int mtu = announced;
        int iface = 0;
        // A lookup that throws or finds no interface leaves iface at 0, which counts as unknown.
        try {
            NetworkInterface ni = NetworkInterface.getByName(name);
            iface = ni == null ? 0 : ni.getMTU();
        } catch (Exception ignored) { }
        // Each valid value lowers the result. For example, announced 1500, interface 1500 and a v4
        // companion of 1472 give 1472; announced 0 with an interface of 1400 gives 1400.
        if (iface >= 576 && iface <= 65535)
            mtu = mtu == 0 ? iface : Math.min(mtu, iface);

        try {
            NetworkInterface v4 = NetworkInterface.getByName("v4-" + name);
            int v4mtu = v4 == null ? 0 : v4.getMTU();
            if (v4mtu >= 576 && v4mtu <= 65535)
                mtu = mtu == 0 ? v4mtu : Math.min(mtu, v4mtu);
        } catch (Exception ignored) { }
        return mtu;
    }

    /** Packs the foreground (4), validated (2) and not-metered (1) states into flags. */
    public static int capabilityFlags(NetworkCapabilities caps) {
        // Below API 28 every network counts as foreground. For example, a validated, metered
        // foreground network yields 4|2 = 6.
        boolean foreground = Build.VERSION.SDK_INT < 28
                || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean notMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return (notMetered ? 1 : 0) | (foreground ? 4 : 0) | (validated ? 2 : 0);
    }

    /**
     * Binds the selected network as underlay and publishes the generation,
     * provided binding is active and the generation was not published yet.
     */
    public synchronized void applyUnderlay(long g) {
        // Nothing happens for generation 0, before activate, after close, or when the current
        // generation was already published.
        if (g == 0 || !underlayActive || closed || generation <= notifiedGeneration) return;
        try {
            Network net = (Network) networkState.selected;
            // A false return is turned into an exception, so a rejection and a thrown failure both
            // reach fail, which keeps the first error and stops the tunnel.
            if (!service.setUnderlyingNetworks(net == null ? null : new Network[] {net}))
                throw new IllegalStateException(
                        "Android rejected the selected underlay");
        } catch (RuntimeException failure) {
            ((NativeVpnService) callbacks.target).fail(failure);
            return;
        }
        // The generation is published only after the binding succeeded.
        publishGeneration();
    }

    /**
     * Passes the current generation with DNS servers and MTU to the running
     * tunnel and restarts a pending mesh.
     */
    public void publishGeneration() {
        // Callbacks stop raising the count at Long.MAX_VALUE, so later changes could no longer be
        // told apart; the service is failed instead of publishing.
        long g = generation;
        if (g == Long.MAX_VALUE) {
            ((NativeVpnService) callbacks.target).fail(new IllegalStateException(
                    "Network generation exhausted"));
            return;
        }
        // The generation is marked as published before the owner checks, so it counts as handed on
        // even when no tunnel is running. This method takes no lock itself; both of its callers
        // hold this monitor's lock.
        notifiedGeneration = g;
        final NativeVpnService owner = (NativeVpnService) callbacks.target;
        final NativeTun active;
        int rootMtu, meshMtuLimit;
        // Tunnel, MTU and limit are read under the owner's lock, and the native calls below run
        // outside it.
        synchronized (owner.lock) {
            if (owner.stopRequested || owner.destroyed) return;
            active = owner.tunnel;
            rootMtu = owner.mtu;
            meshMtuLimit = owner.mtuLimit;
        }
        if (active == null) return;
        try {
            owner.applyDnsServers();
            UnderlayMonitor monitor = owner.underlayMonitor;
            if (monitor != null) {
                // The tunnel MTU is the smaller of the owner's limit and the clamped underlay
                // width. For example, a limit of 1500 and a described 1420 give 1420, sent
                // together with the raw underlay MTU.
                int effectiveMtu = Math.min(
                        meshMtuLimit,
                        monitor.describeNetwork(rootMtu));
                Network network = monitor.getUnderlyingNetwork();
                int underlayMtu = 0;
                if (network != null) {
                    // A failing lookup leaves the underlay MTU at 0, and a null link also yields 0
                    // from computeMtu.
                    try {
                        underlayMtu = computeMtu(
                                monitor.connectivity.getLinkProperties(network));
                    } catch (RuntimeException ignored) {
                    }
                }
                active.setInterfaceMtu(effectiveMtu, underlayMtu);
            }
            // The tunnel learns the generation first, then the subclass hook runs; a runtime
            // failure in any step here goes to fail.
            active.notifyNetworkChange(g);
            owner.onGenerationChanged(g);
        } catch (RuntimeException failure) {
            owner.fail(failure);
        }
        // This runs whether or not the steps above succeeded. A started mesh with no open closer
        // gets an immediate start attempt, with its retry delay reset to 2000 ms.
        synchronized (owner.lock) {
            if (owner.mesh != null && owner.meshCloser == null) {
                owner.retryDelay = 2000L;
                owner.scheduleRetry(0L);
            }
        }
    }

    /** Forgets the published generation and activates again. */
    public void restart() {
        synchronized (this) {
            // Resetting the published marker lets the current generation be bound and published
            // again by activate.
            notifiedGeneration = 0;
        }
        activate();
    }

    /** Describes the current underlay without creating a generation. */
    public int describeNetwork(int rootMtu) {
        ConnectivityManager connectivity = this.connectivity;
        Network network = getUnderlyingNetwork();
        // With no selected underlay, clampWidth gets MTU 0 and neither the mobile nor the metered
        // flag.
        if (network == null) return NthbeKitHelper.clampWidth(
                    rootMtu, 0, false, false);
        LinkProperties link = null;
        NetworkCapabilities capabilities = null;
        try {
            link = connectivity.getLinkProperties(network);
            capabilities = connectivity.getNetworkCapabilities(network);
        } catch (RuntimeException ignored) {
            // The network may vanish between the lookup and the query.
        }
        // When capabilities could not be read, the network counts as neither mobile nor metered.
        boolean mobile = capabilities != null
                && capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean metered = capabilities != null
                && !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return NthbeKitHelper.clampWidth(
                rootMtu, computeMtu(link), mobile, metered);
    }
}
