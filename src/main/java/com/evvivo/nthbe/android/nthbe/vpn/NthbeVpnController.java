package com.evvivo.nthbe.android.nthbe.vpn;

import listeners.NativeStateForwarder;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.evvivo.nthbe.android.core.NthbeNativeVpnBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnState;
import com.evvivo.nthbe.android.nthbe.domain.VpnConnectionState;

public final class NthbeVpnController {
    public interface StateListener {
        void onStateChanged(VpnConnectionState state, boolean meshOnly);
    }

    private final Context appContext;
    private final StateListener listener;
    /**
     * Native callbacks reach this instance through the forwarder, which holds a reference to it
     * until unbind.
     */
    private final NthbeNativeVpnState.Listener nativeObserver = new NativeStateForwarder(this);
    private VpnConnectionState state;
    private boolean meshOnly;

    public NthbeVpnController(Context context, StateListener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        // The initial state and mesh-only flag come from the native side, so a tunnel already
        // running is reflected at once.
        this.state = NthbeNativeVpnState.current();
        this.meshOnly = NthbeNativeVpnState.meshOnly();
    }

    public void bind() {
        // Each bind should be paired with an unbind using the same observer, or callbacks keep
        // arriving.
        NthbeNativeVpnState.observe(nativeObserver);
    }

    public void unbind() {
        NthbeNativeVpnState.stopObserving(nativeObserver);
    }

    public static void onNativeState(NthbeVpnController controller, VpnConnectionState state) {
        controller.applyNativeState(state);
    }

    public VpnConnectionState getState() { return state; }

    public boolean isMeshOnly() { return meshOnly; }

    /**
     * Whether a running or connecting tunnel is being torn down.
     */
    public boolean isStopping() {
        return tunnel() != NthbeTunnelPlan.Tunnel.NONE && NthbeNativeVpnState.stopping();
    }

    /** Null when the consent already exists and service start can run immediately. */
    public Intent preparePermissionIntent() {
        return VpnService.prepare(appContext);
    }

    public void start() {
        setState(VpnConnectionState.CONNECTING, false);
        invokeNative("start");
    }

    public void startMeshOnly() {
        setState(VpnConnectionState.CONNECTING, true);
        invokeNative("startMeshOnly");
    }

    public void stop() {
        // Stopping is never refused by an early return.
        setState(VpnConnectionState.CONNECTING, meshOnly);
        invokeNative("stop");
    }

    /** The mesh-only flag is read from the native side rather than kept from the caller. */
    private void applyNativeState(VpnConnectionState newState) {
        // The native state is delivered even when it equals the current one, unlike setState.
        deliver(newState, NthbeNativeVpnState.meshOnly());
    }

    private void setState(VpnConnectionState newState, boolean newMeshOnly) {
        // Repeated identical local transitions are dropped, so listeners see only real changes.
        if (state == newState && meshOnly == newMeshOnly) return;
        deliver(newState, newMeshOnly);
    }

    private void deliver(VpnConnectionState newState, boolean newMeshOnly) {
        state = newState;
        meshOnly = newMeshOnly;
        // Fields are updated before the listener runs, so a listener reading getState sees the new
        // value.
        listener.onStateChanged(newState, newMeshOnly);
    }

    /**
     * Whether a route change can rebuild the tunnel in place: not while it is stopping.
     */
    public boolean rebuildsInPlace() { return !isStopping(); }

    /** Asks the native side to rebuild a running tunnel; returns its answer, or false when
     *  nothing runs or no tunnel is wanted. */
    public boolean rebuild(NthbeTunnelPlan.Tunnel want) {
        // Starting is never the rebuild's business.
        if (want == NthbeTunnelPlan.Tunnel.NONE) return false;
        // A connecting tunnel is not rebuilt; the caller gets false and must restart instead.
        if (state != VpnConnectionState.RUNNING) return false;
        // The boolean argument selects a mesh-only rebuild; a full rebuild passes false.
        return askNative("rebuild", want == NthbeTunnelPlan.Tunnel.MESH_ONLY);
    }

    public boolean restartMesh() {
        if (state != VpnConnectionState.RUNNING) return false;
        return askNative("restartMesh", null);
    }

    public NthbeTunnelPlan.Tunnel tunnel() {
        // Connecting counts as a tunnel so planning treats a tunnel coming up as present.
        if (state != VpnConnectionState.RUNNING && state != VpnConnectionState.CONNECTING) {
            return NthbeTunnelPlan.Tunnel.NONE;
        }
        return meshOnly ? NthbeTunnelPlan.Tunnel.MESH_ONLY : NthbeTunnelPlan.Tunnel.FULL;
    }

    /** Switches the mesh on a running full tunnel instead of restarting it. Returns false when
     *  it was not asked or not done. */
    public boolean switchMesh(boolean wantOff) {
        // Only a running full tunnel may switch its mesh; mesh-only or connecting tunnels return
        // false.
        if (tunnel() != NthbeTunnelPlan.Tunnel.FULL || state != VpnConnectionState.RUNNING) return false;
        return askNative("switchMesh", wantOff);
    }

    private void invokeNative(String methodName) {
        try {
            // The bridge method is looked up by name at run time; a missing method or any
            // exception from it turns into ERROR.
            NthbeNativeVpnBridge.class.getMethod(methodName, Context.class).invoke(null, appContext);
        } catch (ReflectiveOperationException | RuntimeException e) {
            setState(VpnConnectionState.ERROR, meshOnly);
        }
    }

    private boolean askNative(String methodName, Boolean argument) {
        try {
            Object r = argument == null
                ? NthbeNativeVpnBridge.class.getMethod(methodName, Context.class).invoke(null, appContext)
                : NthbeNativeVpnBridge.class.getMethod(methodName, Context.class, boolean.class)
                        .invoke(null, appContext, argument.booleanValue());
            // Any non-Boolean or null result counts as false.
            return Boolean.TRUE.equals(r);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Lookup or invocation failures are reported as false without changing the state.
            return false;
        }
    }

}
