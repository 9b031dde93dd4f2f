/*
 * Keeps a VpnService's underlying network in step with the system. registerCallbacks seeds a
 * NetworkSelector with the active non-VPN network and registers request callbacks. startMonitoring
 * enables applying, and applyUnderlying pushes the selector's choice to setUnderlyingNetworks,
 * then notifies the owning NativeVpnService through notifyUnderlyingChanged. Work is needed only
 * while generation is ahead of appliedGeneration, and restartMonitoring forces a reapply.
 * registerCallbacks must succeed before startMonitoring, and close runs its release steps only
 * once.
 */
package com.evvivo.nthbekit;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;

import callbacks.ModeStore;
import network.NetworkSelector;

import java.util.LinkedHashMap;
import java.util.Objects;

public final class UnderlyingNetworkMonitor implements AutoCloseable {
    /**
     * The selector is told whether the platform is API 31 or later, the level from which
     * best-matching callbacks are also registered.
     */
    public final NetworkSelector networkState = new NetworkSelector(android.os.Build.VERSION.SDK_INT >= 31);
    public final ConnectivityManager connectivity;
    public final Handler handler;
    public final UnderlyingNetworkCallback defaultCallback;
    public final UnderlyingNetworkCallback bestMatchCallback;
    public final VpnService vpnService;
    public final ModeStore owner;
    public long appliedGeneration;
    /**
     * Generation 0 means nothing can be applied; startMonitoring lifts it to 1. A generation
     * counts as applied once notifyUnderlyingChanged copies it into appliedGeneration.
     */
    public long generation;
    public String lastLinkSignature;
    public boolean bestMatchRegistered;
    public boolean callbackRegistered;
    public boolean underlayActive;
    public boolean closed;

    public UnderlyingNetworkMonitor(VpnService vpnService, Handler handler, ModeStore owner) {
        // Kind 0 serves the plain request callback and kind 1 the best-matching one.
        defaultCallback = new UnderlyingNetworkCallback(this, 0);
        bestMatchCallback = new UnderlyingNetworkCallback(this, 1);
        lastLinkSignature = "";
        this.vpnService = Objects.requireNonNull(vpnService);
        ConnectivityManager cm = vpnService.getSystemService(ConnectivityManager.class);
        this.connectivity = Objects.requireNonNull(cm);
        this.handler = Objects.requireNonNull(handler);
        this.owner = owner;
    }

    // Bit 0: not metered, bit 1: validated, bit 2: foreground.
    public static int transportFlags(NetworkCapabilities caps) {
        // Before API 28 the foreground capability is not consulted and counts as set.
        int foreground = android.os.Build.VERSION.SDK_INT >= 28 && !caps.hasCapability(19) ? 0 : 1;
        boolean validated = caps.hasCapability(16);
        // Example: a metered, validated, foreground network gives 0 | 2 | 4 = 6.
        return (caps.hasCapability(11) ? 1 : 0) | ((foreground != 0 ? 4 : 0) | (validated ? 2 : 0));
    }

    public final synchronized void applyUnderlying(long requestedGeneration) {
        // The argument is only tested for zero; whether any work remains comes from generation
        // being ahead of appliedGeneration.
        if (requestedGeneration == 0
                || !underlayActive
                || closed
                || generation <= appliedGeneration) {
            return;
        }
        try {
            Network network = (Network) networkState.selected;
            // A null selection passes null, which hands the choice of underlay back to the system.
            // A false return becomes an exception, so it is recorded like any other failure and
            // the owner is not notified.
            if (!vpnService.setUnderlyingNetworks(network == null ? null : new Network[]{network})) {
                throw new IllegalStateException("Android rejected the selected underlay");
            }
        } catch (RuntimeException error) {
            ((NativeVpnService) owner.target).recordError(error);
            return;
        }
        notifyUnderlyingChanged();
    }
    
    public final synchronized void startMonitoring() {
        long currentGeneration;
        if (closed || !callbackRegistered) {
            throw new IllegalStateException("Underlay monitor is unavailable");
        }
        underlayActive = true;
        // Generation 0 would make applyUnderlying return at once, so the first start lifts it to
        // 1.
        if (generation == 0) {
            generation = 1;
        }
        currentGeneration = generation;
        applyUnderlying(currentGeneration);
    }

    @Override
    public final synchronized void close() {
        boolean releaseDefault;
        boolean releaseBestMatch;
        if (closed) {
            return;
        }
        closed = true;
        // State is captured and cleared before any release, and every release step is attempted.
        // The first exception seen is rethrown after all three have run.
        releaseDefault = callbackRegistered;
        releaseBestMatch = bestMatchRegistered;
        bestMatchRegistered = false;
        callbackRegistered = false;
        underlayActive = false;
        ((LinkedHashMap) networkState.networks).clear();
        networkState.selected = null;
        lastLinkSignature = "";
        RuntimeException failure = null;
        if (releaseDefault) {
            try {
                connectivity.unregisterNetworkCallback(defaultCallback);
            } catch (RuntimeException error) {
                failure = error;
            }
        }
        if (releaseBestMatch) {
            try {
                connectivity.unregisterNetworkCallback(bestMatchCallback);
            } catch (RuntimeException error) {
                if (failure == null) {
                    failure = error;
                }
            }
        }
        try {
            vpnService.setUnderlyingNetworks(null);
        } catch (RuntimeException error) {
            if (failure == null) {
                failure = error;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Not synchronized itself, but here it is reached only from applyUnderlying, which holds the
     * monitor lock.
     */
    public final void notifyUnderlyingChanged() {
        long currentGeneration;
        NativeTun currentTun;
        currentGeneration = generation;
        // At Long.MAX_VALUE the generation cannot advance, so the error is recorded and nothing is
        // marked applied.
        if (currentGeneration == Long.MAX_VALUE) {
            ((NativeVpnService) owner.target).recordError(new IllegalStateException("Network generation exhausted"));
            return;
        }
        // The generation is marked applied before the service checks, so a stopping service or a
        // missing tun still consumes it.
        appliedGeneration = currentGeneration;
        NativeVpnService service = (NativeVpnService) owner.target;
        // Only the tun reference is read under stateLock; the DNS update and the change notices
        // run outside the lock.
        synchronized (service.stateLock) {
            if (service.stopping || service.destroyed) {
                return;
            }
            currentTun = service.tun;
        }
        if (currentTun == null) {
            return;
        }
        try {
            service.updateSystemDns();
            currentTun.notifyNetworkChange(currentGeneration);
            service.onGenerationChanged(currentGeneration);
        } catch (RuntimeException error) {
            service.recordError(error);
        }
        synchronized (service.stateLock) {
            // When a mesh exists and no closer is pending, the retry delay is reset to 2000 ms and
            // a retry is scheduled at once.
            if (service.mesh == null || service.meshCloser != null) {
                return;
            }
            service.retryDelay = 2_000L;
            service.scheduleRetry(0L);
        }
    }

    public final synchronized void registerCallbacks() {
        Network active;
        NetworkCapabilities capabilities;
        NetworkRequest request;
        boolean registered = false;
        if (closed || callbackRegistered) {
            throw new IllegalStateException("Underlay monitor is unavailable");
        }
        active = connectivity.getActiveNetwork();
        capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
        // The active network seeds the selector only if it has the internet capability (12) and no
        // VPN transport (4).
        if (capabilities != null
                && capabilities.hasCapability(12)
                && !capabilities.hasTransport(4)) {
            networkState.update(transportFlags(capabilities), active);
        }
        // Both callbacks use one request for networks with the internet (12) and not-VPN (15)
        // capabilities.
        request = new NetworkRequest.Builder()
                .addCapability(12)
                .addCapability(15)
                .build();
        try {
            connectivity.registerNetworkCallback(request, defaultCallback, handler);
            registered = true;
            callbackRegistered = true;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                connectivity.registerBestMatchingNetworkCallback(request, bestMatchCallback, handler);
                bestMatchRegistered = true;
            }
        } catch (RuntimeException error) {
            ((LinkedHashMap) networkState.networks).clear();
            networkState.selected = null;
            if (registered) {
                callbackRegistered = false;
                try {
                    connectivity.unregisterNetworkCallback(defaultCallback);
                } catch (RuntimeException ignored) {
                }
            }
            throw error;
        }
    }
    
    public final synchronized void restartMonitoring() {
        // Zeroing appliedGeneration makes the current generation count as new, so it is applied
        // again even if it has not changed.
        appliedGeneration = 0L;
        startMonitoring();
    }
}
