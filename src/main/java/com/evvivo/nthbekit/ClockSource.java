/*
 * Supplies the current time in milliseconds from one of two clocks, chosen once at construction by
 * clockType.
 */
package com.evvivo.nthbekit;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier {
    public final int clockType;

    public ClockSource(int clockType) {
        this.clockType = clockType;
    }

    @Override
    public final long getAsLong() {
        // Type 0 reads time since boot, including sleep. Any other value reads wall-clock time.
        switch (clockType) {
            case 0:
                return SystemClock.elapsedRealtime();
            default:
                return System.currentTimeMillis();
        }
    }
}
