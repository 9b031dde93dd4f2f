/*
 * Turns a request type and two byte arrays into a request on the runtime client. Type 16 goes to a
 * device-reset request that takes both arrays, and any other type goes to authenticate with the
 * type itself. SignInTask's action value therefore decides which call is made.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

public final class AuthenticateRequest implements RequestFactory {
    public final NthbeNativeAccountBackend backend;
    public final int requestType;
    public final byte[] secretOne;
    public final byte[] secretTwo;

    public AuthenticateRequest(NthbeNativeAccountBackend backend, int requestType, byte[] secretOne, byte[] secretTwo) {
        this.backend = backend;
        this.requestType = requestType;
        this.secretOne = secretOne;
        this.secretTwo = secretTwo;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] missing, String[] data) {
        NativeVersionClient client = this.backend.runtime.client;
        int type = this.requestType;
        byte[] one = this.secretOne;
        byte[] two = this.secretTwo;
        // SignInTask zeroes both arrays once execute returns or throws.
        NativeVersionClient.Request request = type == 16
                ? client.prepareDeviceReset(one, two, transport, new VpnSocketProtector(), missing, data)
                : client.authenticate(type, one, two, transport, 8388608, new VpnSocketProtector(), missing, data);
        return request;
    }
}
