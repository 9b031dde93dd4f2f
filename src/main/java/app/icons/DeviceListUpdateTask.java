/*
 * Fetches the account's device list, or resets devices when asked, and hands a sorted NthbeDevices
 * result to the callback. run checks the runtime, opens an operation, executes a DevicesRequest
 * and validates the result. It then copies each native device row into a domain Device, sorts the
 * list so the current device comes first, and delivers it with the list's quota, credit and month
 * figures. The RecoveryResult is closed on both the success and the failure path.
 */
package app.icons;

import app.failure.Callback;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryResult;

import java.util.ArrayList;

public final class DeviceListUpdateTask implements Task {
    public final Callback callback;
    public final boolean deviceReset;
    public final NthbeNativeAccountBackend backend;

    public DeviceListUpdateTask(NthbeNativeAccountBackend backend, boolean z, Callback callback) {
        this.backend = backend;
        this.deviceReset = z;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Callback result = this.callback;
        NthbeNativeAccountBackend svc = this.backend;
        AccountHolder backend = svc.runtime;
        AccountHolder.ensureRuntime(backend);
        boolean authenticated = backend.operation.beginOperation(true, "Unable to update devices");
        boolean reset = this.deviceReset;
        // The second argument to execute is true for a plain fetch and false for a reset.
        RecoveryResult response = backend.execute(new DevicesRequest(svc, reset), !reset);
        try {
            backend.checkResult(response, "Unable to update devices", authenticated);
            NativeVersionClient.Devices list = response.getRequest().devices();
            if (list == null) {
                throw new IllegalStateException("Missing devices response");
            }
            ArrayList<NthbeDevices.Device> devices = new ArrayList<NthbeDevices.Device>();
            for(NativeVersionClient.Device item : list.rows) {
                devices.add(new NthbeDevices.Device(item.name, item.brand, item.current, item.created));
            }
            // Only the current flag is compared, and List.sort is stable, so the other devices
            // keep the order in which they were fetched.
            devices.sort(new EntryComparator(0));
            AccountHolder.deliver(backend, result, new NthbeDevices(devices, list.maxDevice, list.freePerMonth, list.freeLeft, list.credits, list.removed, list.monthEnd));
        } catch (Throwable throwable) {
            try {
                response.close();
            } catch (Throwable suppressed) {
                throwable.addSuppressed(suppressed);
            }
            throw throwable;
        }
        response.close();
    }
}
