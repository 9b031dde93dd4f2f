/*
 * Delivers a ping result to its owner when run. Kind 0 forwards the index and time to
 * NativeCheckoutWatch.onChecked. Any other kind updates a NetworkMonitor's reachability and
 * latency text, then pushes it to the UI.
 */
package com.evvivo.nthbekit;

import app.ui.NetworkMonitor;

public final class PingTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final long timeNanos;

    public PingTask(Object target, int index, long timeNanos, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.timeNanos = timeNanos;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                NativeCheckoutWatch watch = (NativeCheckoutWatch) target;
                NativeCheckoutWatch.onChecked(watch, index, timeNanos);
                break;
            }
            default: {
                // Ignore results from an older probe or an unregistered monitor.
                NetworkMonitor monitor = (NetworkMonitor) target;
                // For monitors, index carries the generation the probe started with, so a mismatch
                // means a newer probe has begun.
                if (index != monitor.generation || !monitor.registered) {
                    return;
                }
                monitor.probing = false;
                // A negative time marks a failed probe.
                if (timeNanos < 0) {
                    monitor.detail = "-";
                    monitor.reachable = false;
                } else {
                    double millis = timeNanos / 1_000_000.0;
                    // Times under one millisecond show as "<=1 ms", and others round up. For
                    // example, 1_500_000 ns is 1.5 ms and shows "2 ms", while exactly 1_000_000 ns
                    // shows "1 ms".
                    if (millis < 1.0) {
                        monitor.detail = "<=1 ms";
                    } else {
                        monitor.detail = (long) Math.ceil(millis) + " ms";
                    }
                    monitor.reachable = true;
                }
                monitor.pushToUi();
                break;
            }
        }
    }
}
