package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

/**
 * Builds the DeviceListJob request: a reset without credentials when reset is set, otherwise a
 * device listing.
 */
public final class DevicesRequestFactory implements RequestBuilder {
    public final NthbeNativeAccountBackend backend;
    public final boolean reset;

    public DevicesRequestFactory(NthbeNativeAccountBackend backend, boolean reset) {
        this.backend = backend;
        this.reset = reset;
    }

    @Override
    public final NativeVersionClient.Request buildRequest(NativeVersionClient.Transport transport,
                                                          String[] headerNames, String[] headerValues) {
        // Null credentials set this reset apart from the credentialed one in AuthRequestFactory.
        return reset
                ? backend.sharedAccount.client.prepareDeviceReset(null, null, transport,
                new RequestCallback(), headerNames, headerValues)
                : backend.sharedAccount.client.prepareDevices(transport, new RequestCallback(),
                headerNames, headerValues);
    }
}
