/*
 * Chooses the device request that DeviceListUpdateTask executes. With deviceReset set, it prepares
 * a device reset with both byte arguments null, which is the same call AuthenticateRequest makes
 * for type 16 with real bytes. Otherwise it prepares a plain device listing. Each request gets a
 * new VpnSocketProtector.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;

public final class DevicesRequest implements RequestFactory {
    public final NthbeNativeAccountBackend backend;
    public final boolean deviceReset;

    public DevicesRequest(NthbeNativeAccountBackend cloudBackend, boolean reset) {
        this.backend = cloudBackend;
        this.deviceReset = reset;
    }

    @Override
    public final NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] missing, String[] data) {
        NativeVersionClient client = backend.runtime.client;
        NativeVersionClient.Request request = deviceReset
                ? client.prepareDeviceReset(null, null, transport, new VpnSocketProtector(), missing, data)
                : client.prepareDevices(transport, new VpnSocketProtector(), missing, data);
        return request;
    }
}
