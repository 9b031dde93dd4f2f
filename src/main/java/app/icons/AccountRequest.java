/*
 * Builds one of two account requests on the runtime client for the shared request executor. Kind 0
 * prepares a feedback submission carrying the stored bytes, and every other kind prepares an
 * account deletion with those same bytes. Each call creates a new VpnSocketProtector, and the
 * transport and both string arrays are passed through unchanged.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

public final class AccountRequest implements RequestFactory {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final byte[] feedback;

    public AccountRequest(NthbeNativeAccountBackend backend, byte[] feedback, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.feedback = feedback;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] missing, String[] data) {
        // Any kind other than 0, negatives included, takes the deletion branch.
        switch (this.kind) {
            case 0:
                NativeVersionClient nativeVersionClient = this.backend.runtime.client;
                byte[] payload = this.feedback;
                VpnSocketProtector vpnSocketProtector = new VpnSocketProtector();
                return nativeVersionClient.prepareFeedback(payload, transport, vpnSocketProtector, missing, data);
            default:
                NativeVersionClient deleteClient = this.backend.runtime.client;
                byte[] deletePayload = this.feedback;
                VpnSocketProtector deleteProtector = new VpnSocketProtector();
                return deleteClient.prepareDeleteAccount(deletePayload, transport, 8388608, deleteProtector, missing, data);
        }
    }
}
