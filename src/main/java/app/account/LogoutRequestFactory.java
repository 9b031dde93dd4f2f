/*
 * Supplies the sign-out request by delegating to the shared account's version client, passing the
 * caller's transport and header arrays through unchanged.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

/**
 * Builds the SessionActionTask sign-out request, which ends the session on the server.
 */
public final class LogoutRequestFactory implements RequestFactory {
    /**
     * The version client is looked up through this backend on each createRequest call, not
     * captured when the factory is built.
     */
    public final NthbeNativeAccountBackend backend;

    public LogoutRequestFactory(NthbeNativeAccountBackend backend) {
        this.backend = backend;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport,
                                                           String[] headerNames, String[] headerValues) {
        // Each request gets its own new VpnSocketProtector and a response cap of
        // AccountCore.MAX_RESPONSE_BYTES.
        return backend.sharedAccount.versionClient.prepareLogout(transport, AccountCore.MAX_RESPONSE_BYTES,
                new VpnSocketProtector(), headerNames, headerValues);
    }
}
