package com.evvivo.nthbekit;

import java.util.function.DoubleSupplier;

/** The monotonic clock: System.nanoTime() as fractional seconds. */
public final class NanoClock implements DoubleSupplier {
    @Override
    public double getAsDouble() {
        // Dividing by 1e9 gives seconds, e.g. 1_500_000_000 ns is 1.5 s.
        return System.nanoTime() / 1_000_000_000.0;
    }
}
