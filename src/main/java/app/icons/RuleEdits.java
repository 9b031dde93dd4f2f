/*
 * Tears down a mesh session. It clears the service's current-session fields only if they still
 * point at this session, keeps the session's gateway routes as the override, then closes the
 * session.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import java.util.List;

/** Releases a mesh session, detaching it from the VPN service while it is still the current one. */
public final class RuleEdits implements AutoCloseable {
    public final NthbeNativeVpnService vpnService;
    public final MeshHandle session;

    public RuleEdits(NthbeNativeVpnService vpnRef, MeshHandle meshSession) {
        vpnService = vpnRef;
        session = meshSession;
    }

    @Override
    public void close() {
        synchronized (vpnService.meshLock) {
            // A newer session installed in the meantime is left in place; only this session's own
            // references are cleared.
            if (vpnService.meshSession == session) {
                vpnService.meshSession = null;
                vpnService.meshRuntime = null;
                vpnService.versionClient = null;
            }
        }
        // Routes are read before session.close, from the runtime of a session that is still open.
        // A null result leaves the previous override unchanged.
        final List rules = NthbeNativeVpnService.readGatewayRoutes(session.runtime);
        if (rules != null)
            NthbeNativeVpnService.gatewayRoutesOverride = rules;
        session.close();
    }
}
