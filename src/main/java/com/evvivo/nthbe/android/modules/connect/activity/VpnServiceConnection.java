/*
 * When the VPN service binds, the activity gets the service instance, becomes its callback and
 * receives its current state once. On disconnect the stored instance is cleared to null.
 */
package com.evvivo.nthbe.android.modules.connect.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvivo.nthbe.android.core.NthbeVpnService;

/** The connect screen's binding to the VPN service: status changes come back to the screen. */
class VpnServiceConnection implements ServiceConnection {

    private final PZConnectActivity activity;

    VpnServiceConnection(PZConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of any other type is ignored, so the activity's service stays unset.
        if (!(binder instanceof NthbeVpnService.LocalBinder)) {
            return;
        }
        NthbeVpnService service = ((NthbeVpnService.LocalBinder) binder).getService();
        PZConnectActivity.setVpnService(activity, service);
        service.setCallback(activity);
        // Pushes the state held at bind time, so the screen reflects it without waiting for a
        // change.
        activity.onServiceStatusChanged(service.state);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PZConnectActivity.setVpnService(activity, null);
    }
}
