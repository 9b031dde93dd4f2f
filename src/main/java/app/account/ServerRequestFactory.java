/*
 * Builds the native request that selects one server. It translates the domain OutboundMode into
 * the integer code that prepareServer takes and passes a fresh VpnSocketProtector with the
 * headers.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

public final class ServerRequestFactory implements RequestFactory {
    public final NthbeNativeAccountBackend backend;
    public final long serverId;
    public final OutboundMode outboundMode;

    public ServerRequestFactory(NthbeNativeAccountBackend backend, long serverId, OutboundMode outboundMode) {
        this.backend = backend;
        this.serverId = serverId;
        this.outboundMode = outboundMode;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport,
                                                          String[] headerNames, String[] headerValues) {
        // 1 = global, 2 = direct, 0 = any other mode
        int outbound = outboundMode == OutboundMode.GLOBAL
                ? 1
                : outboundMode == OutboundMode.DIRECT ? 2 : 0;
        // A null outboundMode fails both equality checks and is sent as 0, like any mode other
        // than GLOBAL or DIRECT. For example, DIRECT with server 42 calls prepareServer(42, 2,
        // ...).
        return backend.sharedAccount.versionClient.prepareServer(serverId, outbound, transport,
                new VpnSocketProtector(), headerNames, headerValues);
    }
}
