package com.evvivo.nthbe.android.core;

import com.evvivo.nthbe.android.constant.PZKey;

/**
 * NthbeVpnService activity callbacks.
 */

public interface NthbeVpnServiceCallback
{
    /**
     * Invoked when the connection status changes.
     *
     * @param newStatus  Connection status change to {@code newStatus}.
     * */
    void onServiceStatusChanged(PZKey.VPNStatus newStatus);
}
