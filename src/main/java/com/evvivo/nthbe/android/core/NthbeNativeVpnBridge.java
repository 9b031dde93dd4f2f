package com.evvivo.nthbe.android.core;

import app.account.ConnectionStatus;

import logging.Log2;

import android.content.Context;
import android.content.Intent;

import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbekit.NativeVpnService;

/**
 * Bridge from the Activity (UI) layer to the VPN service: start, stop, live rebuild and
 * mesh mode changes.
 */
public final class NthbeNativeVpnBridge {

    /**
     * Publishes CONNECTING before launching the service in the given mode; if the launch
     * is refused, publishes ERROR and rethrows.
     */
    public static void startVpnWithMode(Context context, boolean meshOnly) {
        // The mode flag is set before CONNECTING is published and before the launch, and it is
        // left set if the launch is refused.
        NthbeNativeVpnService.pendingMeshOnly = meshOnly;
        ConnectionStatus.setState(ConnectionState.CONNECTING, meshOnly, false);
        try {
            NativeVpnService.startVpnService(context, new Intent(context, NthbeNativeVpnService.class)
                    .putExtra("com.evvivo.nthbe.android.extra.MESH_ONLY", meshOnly));
        } catch (RuntimeException refused) {
            // Android refused to launch the service.
            ConnectionStatus.setState(ConnectionState.ERROR, null, false);
            throw refused;
        }
    }

    /** Turning the VPN on: proxied mode. */
    public static void start(Context context) {
        startVpnWithMode(context, false);
    }

    /** Starting mesh-only. */
    public static void startMeshOnly(Context context) {
        startVpnWithMode(context, true);
    }

    /**
     * Mode switch Proxied ↔ Mesh-only while the VPN is on, handled by the running service.
     *
     * @return the service's result, or false when the service is not running, is busy
     *     or a transition is in progress.
     */
    public static boolean switchMesh(Context context, boolean meshOnly) {
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        // Unlike rebuild(), this also refuses while the service is stopping.
        if (service == null || service.stopRequested || ConnectionStatus.isStateChanged()) {
            return false;
        }
        return service.applyMeshState(meshOnly, false);
    }

    /**
     * Live rebuild of the tunnel in the running service.
     *
     * @return true if it started, false if not (service not running or transition in progress).
     */
    public static boolean rebuild(Context context, boolean meshOnly) {
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        if (service == null || ConnectionStatus.isStateChanged()) {
            return false;
        }
        // The override is set before requestStop(), so the rebuilt interface takes this mode
        // (createBuilder reads it first).
        service.meshOnlyOverride = meshOnly;
        // Publish the new mode before the service stops.
        NthbeNativeVpnService.pendingMeshOnly = meshOnly;
        ConnectionStatus.setState(ConnectionState.CONNECTING, meshOnly, false);
        Log2.info("Native VPN rebuild in the running service: %s",
                meshOnly ? "mesh-only" : "proxy");
        service.requestStop();
        return true;
    }

    /** Live mesh restart in the running service. */
    public static boolean restartMesh(Context context) {
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        // Passes true for both flags; false means the service is absent, a transition is in
        // progress, or the service declined.
        return service != null && !ConnectionStatus.isStateChanged()
                && service.applyMeshState(true, true);
    }

    /** Turning the VPN off. */
    public static void stop(Context context) {
        // Publish CONNECTING (forced) before stopping.
        ConnectionStatus.setState(ConnectionState.CONNECTING, null, true);
        // Stop the running instance's tunnel before requesting the service stop.
        NativeVpnService current = NthbeNativeVpnService.instance;
        // Records whether an instance existed before stopping; only then is STOPPED left for that
        // instance rather than published here.
        boolean signaled = current != null;
        if (signaled) {
            current.stopTunnel();
        }
        context.stopService(new Intent(context, NthbeNativeVpnService.class));
        // With no running instance, STOPPED is published here.
        if (!signaled) {
            ConnectionStatus.setState(ConnectionState.STOPPED, null, false);
        }
    }
}
