package com.evvivo.nthbekit;

import java.util.function.DoubleSupplier;

/** Reads elapsed monotonic time in seconds. */
public final class MonotonicSeconds implements DoubleSupplier {
	@Override
	public double getAsDouble() {
		// nanoTime has an arbitrary origin, so only differences are meaningful; 1_500_000_000 ns
		// reads as 1.5.
		return System.nanoTime() / 1_000_000_000.0d;
	}
}
