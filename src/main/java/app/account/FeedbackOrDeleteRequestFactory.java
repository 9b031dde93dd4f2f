/*
 * Builds either a feedback request or an account-deletion request around the same payload bytes,
 * picked by kind.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

public final class FeedbackOrDeleteRequestFactory implements RequestFactory {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final byte[] payload;

    /**
     * The parameter order (backend, payload, kind) differs from the field order, so kind is the
     * last argument.
     */
    public FeedbackOrDeleteRequestFactory(NthbeNativeAccountBackend backend, byte[] payload, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.payload = payload;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport,
                                                          String[] headerNames, String[] headerValues) {
        return switch (kind) {
            case 0 -> backend.sharedAccount.versionClient.prepareFeedback(payload, transport, new VpnSocketProtector(), headerNames, headerValues);
            // Every kind other than 0, negatives included, becomes a deletion request. Only the
            // deletion request passes a size argument, of 8 * 1024 * 1024 = 8,388,608.
            default -> backend.sharedAccount.versionClient.prepareDeleteAccount(payload, transport, 8 * 1024 * 1024, new VpnSocketProtector(), headerNames, headerValues);
        };
    }
}
