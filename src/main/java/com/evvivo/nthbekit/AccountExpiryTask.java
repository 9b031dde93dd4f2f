/*
 * Re-checks the account's expiration when a scheduled expiry fires, then either reschedules or
 * shuts the tunnel down. The account view is read through the shared native backend outside any
 * lock. The result is then acted on under the owner's stateLock, and the task does nothing if the
 * owner's executor has since changed.
 */
package com.evvivo.nthbekit;

import app.icons.AccountHolder;
import app.icons.VpnServiceConfigurer;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import java.util.concurrent.ScheduledExecutorService;

public final class AccountExpiryTask implements Runnable {
    public final NativeVpnService owner;
    public final VpnServiceConfigurer service;
    public final double expiry;
    public final ScheduledExecutorService executor;

    public AccountExpiryTask(
        NativeVpnService owner,
        VpnServiceConfigurer service,
        double expiry,
        ScheduledExecutorService executor
    ) {
        this.owner = owner;
        this.service = service;
        this.expiry = expiry;
        this.executor = executor;
    }

    @Override
    public final void run() {
        NativeVpnService owner = this.owner;
        VpnServiceConfigurer service = this.service;
        double expiry = this.expiry;
        ScheduledExecutorService executor = this.executor;

        // Stays 0 unless the view has status 0 and is active, so an inactive account never extends
        // the expiry.
        double updatedExpiry = 0;
        // Set true only if every call in the try returns; any Throwable leaves it false and the
        // old expiry is rescheduled with 60_000L.
        boolean readable = false;
        try {
            NthbeNativeVpnService vpn = service.service;
            AccountHolder backend =
                NthbeNativeAccountBackend.getSharedInstance(vpn);
            AccountHolder.ensureReady(backend);
            NativeVersionClient.AccountView view =
                backend.client.accountView(System.currentTimeMillis() / 1000.0, 0L);
            if (view.status == 0 && view.active) {
                updatedExpiry = view.expirationUnixSeconds;
            }
            readable = true;
        } catch (Throwable ignored) {
        }

        synchronized (owner.stateLock) {
            // A different executor means this task belongs to a replaced schedule, so it exits
            // without touching the tunnel.
            if (owner.executor != executor) {
                return;
            }
            if (!readable) {
                owner.scheduleExpiry(expiry, service, 60_000L);
                return;
            }
            // Example: expiry 1000 with a fetched 1500 reschedules for 1500; a fetched 1000 or 0
            // falls through to shutdown.
            if (updatedExpiry > expiry) {
                owner.scheduleExpiry(updatedExpiry, service, -1L);
                return;
            }
        }
        // onIdle and stopTunnel run after the lock is released.
        owner.onIdle();
        owner.stopTunnel();
    }
}
