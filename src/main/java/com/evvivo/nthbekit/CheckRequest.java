/*
 * Holds one UDP probe request: the generation and tunnel epoch it was made under, its proxy key,
 * probe configurer, skip check, done action and callback. The manager sets the cancelled flag and
 * drop reason, while complete and fail deliver the single report. Whichever of complete or fail
 * runs first reports, and later calls are ignored.
 */
package com.evvivo.nthbekit;

import app.icons.TunnelConfigurer;
import app.icons.VpnActiveCheck;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * A replaceable UDP probe request and its at-most-once completion report.
 */
public final class CheckRequest {
    public final long generation;
    public final long tunnelEpoch;
    public final String proxyKey;
    public final TunnelConfigurer probe;
    public final BooleanSupplier skipCheck;
    public final CheckCallback callback;
    /**
     * Set by the manager when this request is replaced or shut down.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final Runnable onDone;
    public final AtomicBoolean reported = new AtomicBoolean();
    public String dropReason;

    public CheckRequest(
        long generation,
        long tunnelEpoch,
        TunnelConfigurer probe,
        CheckTask onDone,
        String proxyKey,
        VpnActiveCheck skipCheck,
        CheckCallback callback
    ) {
        this.generation = generation;
        this.tunnelEpoch = tunnelEpoch;
        this.probe = probe;
        this.onDone = onDone;
        this.proxyKey = proxyKey;
        this.skipCheck = skipCheck;
        this.callback = callback;
    }

    public void complete(String verdict, int status, long measuredNanos) {
        // The compare-and-set lets only the first caller reach the callback.
        if (!reported.compareAndSet(false, true)) return;
        try {
            callback.onResult(verdict, status, measuredNanos);
        } catch (RuntimeException ignored) {
            // Callback failures are ignored.
        }
    }

    public void fail(int status, String verdict) {
        try {
            onDone.run();
        } catch (RuntimeException ignored) {
            // The outcome is still reported below.
        } finally {
            // In finally, so the report happens even if onDone throws an Error; time is reported
            // as zero.
            complete(verdict, status, 0);
        }
    }

}
