package mesh;

import app.account.ConnectionStatus;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.evvivo.nthbe.android.core.NthbeNativeVpnBridge;
import app.callbacks.MainViewModel;
import app.dispatch.RefreshListener;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan;

/**
 * Tunnel control of the main screen: starts, stops and rebuilds the VPN through
 * NthbeNativeVpnBridge, and keeps the state that ConnectionStatus hands it.
 */
public final class MeshService {
    public interface StateListener {
        void onStateChanged(ConnectionState state, boolean meshOnly);
    }

    public final Context context;
    public final RefreshListener viewModelListener;
    /**
     * Native callbacks reach this instance through the forwarder, which holds a reference to it
     * until unbind.
     */
    public final RefreshListener refreshListener = new RefreshListener(this);
    public ConnectionState state;
    public boolean meshOnly;

    public MeshService(Context context, RefreshListener listener) {
        this.context = context.getApplicationContext();
        this.viewModelListener = listener;
        // The initial state and mesh-only flag come from the native side, so a tunnel already
        // running is reflected at once.
        synchronized (ConnectionStatus.class) {
            this.state = ConnectionStatus.state;
            this.meshOnly = ConnectionStatus.autoReconnect;
        }
    }

    public void bind() {
        // Each bind should be paired with an unbind using the same observer, or callbacks keep
        // arriving.
        synchronized (ConnectionStatus.class) { ConnectionStatus.listener = refreshListener; }
    }

    public void unbind() {
        synchronized (ConnectionStatus.class) { if (ConnectionStatus.listener == refreshListener) ConnectionStatus.listener = null; }
    }

    public static void onNativeState(MeshService controller, ConnectionState state) {
        controller.applyNativeState(state);
    }

    public ConnectionState getState() { return state; }

    public boolean isMeshOnly() { return meshOnly; }

    /**
     * Whether a running or connecting tunnel is being torn down.
     */
    public boolean isReady() {
        return getMode() != NthbeTunnelPlan.Tunnel.NONE && ConnectionStatus.isStateChanged();
    }

    /** Null when the consent already exists and service start can run immediately. */
    public Intent preparePermissionIntent() {
        return VpnService.prepare(context);
    }

    public void start() {
        updateState(ConnectionState.CONNECTING, false);
        dispatch("start");
    }

    public void startMeshOnly() {
        updateState(ConnectionState.CONNECTING, true);
        dispatch("startMeshOnly");
    }

    public void stop() {
        // Stopping is never refused by an early return.
        updateState(ConnectionState.CONNECTING, meshOnly);
        dispatch("stop");
    }

    /** The mesh-only flag is read from the native side rather than kept from the caller. */
    private void applyNativeState(ConnectionState newState) {
        // The native state is delivered even when it equals the current one, unlike setState.
        deliver(newState, ConnectionStatus.autoReconnect);
    }

    public void updateState(ConnectionState newState, boolean newMeshOnly) {
        // Repeated identical local transitions are dropped, so listeners see only real changes.
        if (state == newState && meshOnly == newMeshOnly) return;
        deliver(newState, newMeshOnly);
    }

    private void deliver(ConnectionState newState, boolean newMeshOnly) {
        state = newState;
        meshOnly = newMeshOnly;
        // Fields are updated before the listener runs, so a listener reading getState sees the new
        // value.
        ((MainViewModel) viewModelListener.target).setConnectionState(newState, newMeshOnly);
    }

    /**
     * Whether a route change can rebuild the tunnel in place: not while it is stopping.
     */
    public boolean rebuildsInPlace() { return !isReady(); }

    /** Asks the native side to rebuild a running tunnel; returns its answer, or false when
     *  nothing runs or no tunnel is wanted. */
    public boolean canStart(NthbeTunnelPlan.Tunnel want) {
        // Starting is never the rebuild's business.
        if (want == NthbeTunnelPlan.Tunnel.NONE) return false;
        // A connecting tunnel is not rebuilt; the caller gets false and must restart instead.
        if (state != ConnectionState.RUNNING) return false;
        // The boolean argument selects a mesh-only rebuild; a full rebuild passes false.
        return sendCommand("rebuild", want == NthbeTunnelPlan.Tunnel.MESH_ONLY);
    }

    public boolean restartMesh() {
        if (state != ConnectionState.RUNNING) return false;
        return sendCommand("restartMesh", null);
    }

    public NthbeTunnelPlan.Tunnel getMode() {
        // Connecting counts as a tunnel so planning treats a tunnel coming up as present.
        if (state != ConnectionState.RUNNING && state != ConnectionState.CONNECTING) {
            return NthbeTunnelPlan.Tunnel.NONE;
        }
        return meshOnly ? NthbeTunnelPlan.Tunnel.MESH_ONLY : NthbeTunnelPlan.Tunnel.FULL;
    }

    /** Switches the mesh on a running full tunnel instead of restarting it. Returns false when
     *  it was not asked or not done. */
    public boolean switchMesh(boolean wantOff) {
        // Only a running full tunnel may switch its mesh; mesh-only or connecting tunnels return
        // false.
        if (getMode() != NthbeTunnelPlan.Tunnel.FULL || state != ConnectionState.RUNNING) return false;
        return sendCommand("switchMesh", wantOff);
    }

    public void dispatch(String methodName) {
        try {
            // The bridge method is looked up by name at run time; a missing method or any
            // exception from it turns into ERROR.
            NthbeNativeVpnBridge.class.getMethod(methodName, Context.class).invoke(null, context);
        } catch (ReflectiveOperationException | RuntimeException e) {
            updateState(ConnectionState.ERROR, meshOnly);
        }
    }

    public boolean sendCommand(String methodName, Boolean argument) {
        try {
            Object r = argument == null
                ? NthbeNativeVpnBridge.class.getMethod(methodName, Context.class).invoke(null, context)
                : NthbeNativeVpnBridge.class.getMethod(methodName, Context.class, boolean.class)
                        .invoke(null, context, argument.booleanValue());
            // Any non-Boolean or null result counts as false.
            return Boolean.TRUE.equals(r);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Lookup or invocation failures are reported as false without changing the state.
            return false;
        }
    }

}
