package com.evvivo.nthbekit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Drops the cached system roots of an AndroidSystemTrust when the trust store changes. */
public final class TrustChangeReceiver extends BroadcastReceiver {
    public final AndroidSystemTrust trust;

    public TrustChangeReceiver(AndroidSystemTrust trust) {
        this.trust = trust;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        trust.invalidate();
    }
}
