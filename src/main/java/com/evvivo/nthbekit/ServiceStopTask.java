/*
 * Stops the service in two phases keyed on owner.destroyed. While the service is alive, it
 * registers itself as owner.onDestroyCallback, removes any foreground notification and calls
 * stopSelf. Once destroyed, it reports resultCode, an error and samples through owner.onStopped.
 */
package com.evvivo.nthbekit;

import android.app.Service;

/** Stops the service, then reports the result once the service has been destroyed. */
public final class ServiceStopTask implements Runnable {
    public final NativeVpnService owner;
    public final int resultCode;
    public final Throwable error;
    public final long[] samples;

    public ServiceStopTask(NativeVpnService owner, int resultCode, Throwable error, long[] samples) {
        this.owner = owner;
        this.resultCode = resultCode;
        this.error = error;
        this.samples = samples;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (!owner.destroyed) {
                owner.onDestroyCallback = this;
                if (owner.foregroundStarted) {
                    owner.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    owner.foregroundStarted = false;
                }
                owner.stopSelf();
                return;
            }
        }
        Throwable deliveredError;
        synchronized (owner.lock) {
            // An error passed to the constructor takes precedence over owner.pendingError, which
            // is read under the lock.
            deliveredError = error != null ? error : owner.pendingError;
        }
        owner.onStopped(resultCode, deliveredError, samples);
    }
}
