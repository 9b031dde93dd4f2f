/*
 * Builds the request that DeviceListJob submits. With reset set it prepares a device reset with a
 * null username and password; otherwise it prepares a device-list request. Both get a new
 * VpnSocketProtector and the supplied header arrays.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

public final class DevicesRequestFactory implements RequestFactory {
    public final NthbeNativeAccountBackend backend;
    public final boolean reset;

    public DevicesRequestFactory(NthbeNativeAccountBackend backend, boolean reset) {
        this.backend = backend;
        this.reset = reset;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport,
                                                          String[] headerNames, String[] headerValues) {
        // Unlike AuthRequestFactory's reset path, no credentials are sent here.
        return reset
                ? backend.sharedAccount.versionClient.prepareDeviceReset(null, null, transport,
                new VpnSocketProtector(), headerNames, headerValues)
                : backend.sharedAccount.versionClient.prepareDevices(transport, new VpnSocketProtector(),
                headerNames, headerValues);
    }
}
