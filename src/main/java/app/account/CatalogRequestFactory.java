/*
 * Builds the native request for one catalog page when createRequest is called. kind 0 asks the
 * version client to prepare plans, and any other value prepares servers. Either way the page
 * token, the transport, a new VpnSocketProtector and both string arrays are passed through.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

public final class CatalogRequestFactory implements RequestFactory {
    /**
     * Must match the mode CatalogLoadTask passes: 0 for plans, anything else for servers.
     */
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final int id;

    public CatalogRequestFactory(NthbeNativeAccountBackend backend, int id, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.id = id;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] primary, String[] secondary) {
        switch (kind) {
            case 0 -> {
                NthbeNativeAccountBackend value = this.backend;
                int pageToken = this.id;
                // A fresh VpnSocketProtector is created for every request.
                return value.sharedAccount.versionClient.preparePlans(pageToken, transport, new VpnSocketProtector(), primary, secondary);
            }
            default -> {
                NthbeNativeAccountBackend value = this.backend;
                int pageToken = this.id;
                return value.sharedAccount.versionClient.prepareServers(pageToken, transport, new VpnSocketProtector(), primary, secondary);
            }
        }
    }
}
