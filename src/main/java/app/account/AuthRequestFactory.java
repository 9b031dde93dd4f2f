/*
 * Turns a stored credential pair into one native account request. It chooses between a device
 * reset and an authenticate call that passes the mode through unchanged, and each call builds a
 * fresh VpnSocketProtector.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

public final class AuthRequestFactory implements RequestFactory {
    public final NthbeNativeAccountBackend backend;
    public final int mode;
    /**
     * The arrays are kept by reference, not copied. When a caller zeroes its own arrays after the
     * request, as SignInJob does, these fields are cleared as well.
     */
    public final byte[] username;
    public final byte[] password;

    public AuthRequestFactory(NthbeNativeAccountBackend backend, int mode, byte[] username, byte[] password) {
        this.backend = backend;
        this.mode = mode;
        this.username = username;
        this.password = password;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport,
                                                          String[] headerNames, String[] headerValues) {
        // Mode 16 asks for a device reset instead of sign-in or registration
        return mode == 16
                ? backend.sharedAccount.versionClient.prepareDeviceReset(username, password, transport,
                new VpnSocketProtector(), headerNames, headerValues)
                : backend.sharedAccount.versionClient.authenticate(mode, username, password, transport,
                8 * 1024 * 1024, new VpnSocketProtector(), headerNames, headerValues);
    }
}
