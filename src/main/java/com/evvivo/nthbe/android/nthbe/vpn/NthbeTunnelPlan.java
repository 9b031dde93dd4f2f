package com.evvivo.nthbe.android.nthbe.vpn;

import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.VpnConnectionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What to do with the running tunnel, as a pure function of its state and its setting.
 */
public final class NthbeTunnelPlan {
    /** The overlay's own network. */
    public static final String MESH_NETWORK = "10.88.0.0/16";
    /**
     * The resolver address inside the mesh; mesh-only routing adds it as a single /32 host route.
     */
    public static final String DNS_SERVER = "10.77.0.1";

    public enum Tunnel { NONE, FULL, MESH_ONLY }

    /** What to do to the running tunnel on its way to becoming what it should be. */
    public enum Action {
        /** Nothing: it is already what it should be, or there is no tunnel and no reason for one. */
        NOTHING,
        /** Nothing runs, and it should. */
        START,
        /** A tunnel runs, and nothing wants one any more. */
        STOP,
        /** A tunnel runs, and it has to be torn down and brought up again. */
        RESTART
    }

    public static VpnConnectionState proxyState(VpnConnectionState state, boolean viaProxy, boolean proxyStarting) {
        return proxyState(state, viaProxy, proxyStarting, false);
    }

    /**
     * The state to show when traffic goes through the proxy: connecting while it starts, an error
     * when it failed under a running tunnel, otherwise stopped.
     */
    public static VpnConnectionState proxyState(VpnConnectionState state, boolean viaProxy,
                                                boolean proxyStarting, boolean proxyFailed) {
        // Without the proxy the incoming state is returned untouched.
        if (!viaProxy) return state;
        if (proxyStarting) return VpnConnectionState.CONNECTING;
        // A failure while stopped or connecting is shown as stopped; only a failure under a
        // running tunnel becomes an error.
        return proxyFailed && state == VpnConnectionState.RUNNING ? VpnConnectionState.ERROR : VpnConnectionState.STOPPED;
    }

    public static List<String> gatewaySubnets(RoutePolicy routePolicy, Iterable<String> routes) {
        return withoutLocalNetworks(routePolicy, routes, Collections.<String>emptyList());
    }

    /**
     * The whole of what a mesh-only tunnel ingests: the mesh network, the DNS server and the
     * given routes.
     */
    public static List<String> meshOnlyRoutes(List<String> physicalRoutes) {
        // Capacity covers the two fixed entries plus the given routes, so the list is filled
        // without growing.
        ArrayList<String> routes = new ArrayList<String>(physicalRoutes.size() + 2);
        routes.add(MESH_NETWORK);
        routes.add(DNS_SERVER + "/32");
        // The mesh network and DNS host always come first, ahead of any physical routes;
        // duplicates are not removed.
        routes.addAll(physicalRoutes);
        return routes;
    }

    public static List<String> withoutLocalNetworks(
            RoutePolicy routePolicy, Iterable<String> localRoutes, Iterable<String> excludedRoutes) {
        String[] out = routePolicy.routes(array(localRoutes), array(excludedRoutes));
        // An empty policy result yields the shared immutable empty list, while a non-empty one is
        // a fresh mutable copy.
        return out.length == 0 ? Collections.<String>emptyList() : new ArrayList<String>(Arrays.asList(out));
    }

    private static String[] array(Iterable<String> routes) {
        ArrayList<String> out = new ArrayList<String>();
        // Any Iterable is accepted, so it is copied element by element into the array the policy
        // expects.
        for (String route : routes) out.add(route);
        return out.toArray(new String[0]);
    }

    /**
     * Why the start button is refused, if it is.
     */
    public enum StartBlock { NONE, PLAN, SERVER }

    /**
     * @param mobileData   whether the mobile-data requirement applies; without it nothing blocks
     * @param planReady    whether a plan has landed
     * @param serverReady  whether the backend's own address is in hand
     */
    public static StartBlock startBlock(boolean mobileData, boolean planReady, boolean serverReady) {
        // Plan readiness is checked before server readiness, so a missing plan is reported even
        // when the server is also absent.
        if (!mobileData) return StartBlock.NONE;
        if (!planReady) return StartBlock.PLAN;
        return serverReady ? StartBlock.NONE : StartBlock.SERVER;
    }

    /**
     * The tunnel to bring up — or {@link Tunnel#NONE} to have none at all.
     */
    public static Tunnel desired(boolean internet, OutboundMode outbound, boolean mesh,
                                  boolean meshOnly, boolean nthbeOn, boolean mobileData) {
        if (!nthbeOn) return Tunnel.NONE;
        // A full tunnel only when traffic is routed through a non-direct outbound
        if (internet && outbound != OutboundMode.DIRECT) return Tunnel.FULL;
        // Mesh-only needs all three flags; any one false leaves no tunnel.
        return mesh && meshOnly && mobileData ? Tunnel.MESH_ONLY : Tunnel.NONE;
    }

    /** Only a real change costs anything: an unchanged, settled tunnel is left alone. */
    public static Action action(Tunnel current, boolean connecting, Tunnel wanted, boolean routesChanged) {
        // While a tunnel is still connecting, even an unchanged wanted tunnel triggers a restart
        // rather than NOTHING.
        if (current != Tunnel.NONE && connecting) {
            // A tunnel that is still coming up is torn down rather than switched in place.
            return wanted == Tunnel.NONE ? Action.STOP : Action.RESTART;
        }
        // Changed routes restart a running tunnel of the same kind but never start a missing one.
        if (wanted == current) return current != Tunnel.NONE && routesChanged ? Action.RESTART : Action.NOTHING;
        return current == Tunnel.NONE ? Action.START : wanted == Tunnel.NONE ? Action.STOP : Action.RESTART;
    }

    /**
     * Whether an arriving snapshot brings the mesh carrier with it.
     */
    public static boolean carriesProxy(VpnConnectionState state, boolean meshOnly, boolean dialerReady) {
        // A mesh-only snapshot never carries the proxy, whatever its state or dialer readiness.
        if (meshOnly) return false;
        return dialerReady || state == VpnConnectionState.CONNECTING || state == VpnConnectionState.RUNNING;
    }

    public interface RoutePolicy {
        String[] routes(String[] localRoutes, String[] excludedRoutes);
    }
}
