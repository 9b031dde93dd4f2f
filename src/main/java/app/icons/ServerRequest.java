/*
 * Builds the server-selection request that ServerSelectTask executes. It passes the server id, the
 * outbound mode mapped to an integer code, and a new VpnSocketProtector to the runtime client.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbekit.NativeVersionClient;

public final class ServerRequest implements RequestFactory {
    public final NthbeNativeAccountBackend backend;
    public final long serverId;
    public final OutboundMode outboundMode;

    public ServerRequest(NthbeNativeAccountBackend backend, long serverId, OutboundMode outboundMode) {
        this.backend = backend;
        this.serverId = serverId;
        this.outboundMode = outboundMode;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] missing, String[] data) {
        NativeVersionClient client = this.backend.runtime.client;
        long id = this.serverId;
        OutboundMode outboundMode = OutboundMode.GLOBAL;
        OutboundMode outboundMode2 = this.outboundMode;
        // GLOBAL maps to 1, DIRECT maps to 2, and any other mode maps to 0. Because the comparison
        // uses ==, a null mode also gives 0 and does not throw.
        int outboundMode3 = outboundMode2 == outboundMode ? 1 : outboundMode2 == OutboundMode.DIRECT ? 2 : 0;
        VpnSocketProtector vpnSocketProtector = new VpnSocketProtector();
        return client.prepareServer(id, outboundMode3, transport, vpnSocketProtector, missing, data);
    }
}
