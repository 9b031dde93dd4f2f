/*
 * Finishes the service's run. If the owner is not yet destroyed, it stores itself as
 * onDestroyAction, drops foreground state and calls stopSelf. Otherwise it reports the status,
 * stats and error to onFatalError.
 */
package com.evvivo.nthbekit;

public final class ServiceCompletion implements Runnable {
    public final NativeVpnService owner;
    public final int status;
    public final Throwable error;
    public final long[] stats;

    public ServiceCompletion(
        NativeVpnService owner,
        int status,
        Throwable error,
        long[] stats
    ) {
        this.owner = owner;
        this.status = status;
        this.error = error;
        this.stats = stats;
    }

    @Override
    public final void run() {
        synchronized (owner.stateLock) {
            if (!owner.destroyed) {
                owner.onDestroyAction = this;
                if (owner.foregroundStarted) {
                    // foregroundStarted is cleared in the same lock so foreground is stopped only
                    // once.
                    owner.stopForeground(1);
                    owner.foregroundStarted = false;
                }
                owner.stopSelf();
                return;
            }
        }

        Throwable error;
        synchronized (owner.stateLock) {
            error = this.error;
            // A null error falls back to the owner's pendingError; if both are null, null is
            // passed.
            if (error == null) {
                error = owner.pendingError;
            }
        }
        // Called outside the lock.
        owner.onFatalError(status, error, stats);
    }
}
