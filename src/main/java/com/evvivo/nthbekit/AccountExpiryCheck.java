/*
 * Runs as a scheduled task that re-reads the account's expiry from the shared account core and
 * then reschedules itself or stops the service. The expiry is taken from the account view only
 * when its status is 0 and it is active; any other view, or any throwable, counts as no expiry or
 * a failed refresh. The outcome is decided under owner.lock, and only while the owner's executor
 * is still the scheduler this check was built with. A failed refresh retries at the old expiry
 * with a 60000 ms delay, and a later expiry reschedules with -1L. Any other outcome stops the
 * service after the lock is released.
 */
package com.evvivo.nthbekit;

import app.account.AccountCore;
import app.account.VpnServiceConfigurer;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import java.util.concurrent.ScheduledExecutorService;

/** Re-reads the account expiry, then reschedules this check or stops the service once it has passed. */
public final class AccountExpiryCheck implements Runnable {
    public final NativeVpnService owner;
    public final VpnServiceConfigurer account;
    public final double expiry;
    public final ScheduledExecutorService scheduler;

    public AccountExpiryCheck(
        NativeVpnService owner,
        VpnServiceConfigurer account,
        double expiry,
        ScheduledExecutorService scheduler
    ) {
        this.owner = owner;
        this.account = account;
        this.expiry = expiry;
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        NativeVpnService owner = this.owner;
        VpnServiceConfigurer expectedAccount = this.account;
        double expectedExpiry = this.expiry;
        ScheduledExecutorService expectedScheduler = this.scheduler;

        double nextExpiry = 0;
        boolean refreshed = false;
        try {
            NthbeNativeVpnService service = expectedAccount.service;
            AccountCore core = NthbeNativeAccountBackend.getSharedAccount(service);
            AccountCore.ensureReady(core);
            // The current time is passed as fractional seconds (millis / 1000.0), so 1500 ms
            // becomes 1.5.
            NativeVersionClient.AccountView view = core.versionClient.accountView(System.currentTimeMillis() / 1000.0, 0L);
            // A fallback of 0 is never greater than a non-negative recorded expiry, so an inactive
            // account reaches the stop branch.
            nextExpiry = view.status == 0 && view.active
                ? view.expirationUnixSeconds
                : 0;
            refreshed = true;
        } catch (Throwable ignored) {
            // Treated as a failed refresh; the check is retried below.
        }

        boolean stopAccount = false;
        synchronized (owner.lock) {
            // This is an identity comparison: once the owner has swapped or cleared its executor,
            // this check does nothing.
            if (owner.executor != expectedScheduler) {
                return;
            }
            if (!refreshed) {
                owner.scheduleMeshRetry(expectedExpiry, expectedAccount, 60000L);
            } else if (nextExpiry > expectedExpiry) {
                owner.scheduleMeshRetry(nextExpiry, expectedAccount, -1L);
            } else {
                stopAccount = true;
            }
        }
        // The stop calls run only after leaving the synchronized block, so they are not made while
        // holding owner.lock.
        if (stopAccount) {
            owner.onStopped();
            owner.stopTunnel();
        }
    }
}
