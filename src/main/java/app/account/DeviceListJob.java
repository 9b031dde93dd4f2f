/*
 * Fetches the account's device list, or resets devices, and reports the result as an NthbeDevices
 * through the callback. run first makes the account ready and checks the session, then submits a
 * DevicesRequestFactory request and lets checkResult judge the outcome. It then copies every
 * native row into a domain Device, sorts the list and completes with those rows plus the quota
 * figures from the same response.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryHandle;

import app.icons.EntryComparator;
import app.icons.Task;

import callbacks.Callback;

import java.util.ArrayList;

public final class DeviceListJob implements Task {
    public final NthbeNativeAccountBackend backend;
    public final boolean resetDevices;
    public final Callback callback;

    public DeviceListJob(NthbeNativeAccountBackend backend, boolean resetDevices,
                         Callback callback) {
        this.backend = backend;
        this.resetDevices = resetDevices;
        this.callback = callback;
    }

    @Override
    public void run() {
        AccountCore account = backend.sharedAccount;
        AccountCore.ensureReady(account);
        boolean backgroundSession = account.sessionGate.checkSession(true, "Unable to update devices");
        // submit's second argument is the negation of resetDevices, so a plain listing passes true
        // and a reset passes false. The handle is closed when the block ends, even on failure.
        try (RecoveryHandle request = account.submit(new DevicesRequestFactory(backend, resetDevices), !resetDevices)) {
            account.checkResult(request, "Unable to update devices", backgroundSession);
            NativeVersionClient.Devices dv = request.requireRequest().devices();
            // A null devices section is treated as a failure rather than as an empty list.
            if (dv == null) {
                throw new IllegalStateException("Missing devices response");
            }
            ArrayList<NthbeDevices.Device> devices = new ArrayList<>();
            for (NativeVersionClient.Device d : dv.rows) {
                devices.add(new NthbeDevices.Device(d.name, d.brand, d.current, d.created));
            }
            devices.sort(new EntryComparator(0));
            AccountCore.complete(account, callback, new NthbeDevices(
                    devices,
                    dv.maxDevice,
                    dv.freePerMonth,
                    dv.freeLeft,
                    dv.credits,
                    dv.removed,
                    dv.monthEnd
            ));
        }
    }
}
