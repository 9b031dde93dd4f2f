/*
 * Builds a list request on the runtime client and forwards selector unchanged. Kind 0 prepares a
 * plan listing and any other kind prepares a server listing. Each call makes a new
 * VpnSocketProtector, and the transport and both string arrays go through untouched.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

public final class PlanListRequest implements RequestFactory {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final int selector;

    public PlanListRequest(NthbeNativeAccountBackend backend, int selector, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.selector = selector;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] missing, String[] data) {
        // Both branches read the same selector field, so its meaning depends on which listing is
        // requested.
        switch (this.kind) {
            case 0:
                NativeVersionClient nativeVersionClient = this.backend.runtime.client;
                int selector = this.selector;
                VpnSocketProtector vpnSocketProtector = new VpnSocketProtector();
                return nativeVersionClient.preparePlans(selector, transport, vpnSocketProtector, missing, data);
            default:
                NativeVersionClient serverClient = this.backend.runtime.client;
                int serverSelector = this.selector;
                VpnSocketProtector serverProtector = new VpnSocketProtector();
                return serverClient.prepareServers(serverSelector, transport, serverProtector, missing, data);
        }
    }
}
