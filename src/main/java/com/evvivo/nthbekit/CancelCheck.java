package com.evvivo.nthbekit;

import java.util.function.BooleanSupplier;

/** Reports whether a check session was cancelled or a tunnel became active. */
public final class CancelCheck implements BooleanSupplier {
	public CancelCheck(CheckSession state) {
		this.state = state;
	}

	@Override
	public boolean getAsBoolean() {
		// Polled during the probe; true ends it early.
		return this.state.cancelled.get() || this.state.tunnelActive.getAsBoolean();
	}

	public final CheckSession state;
}
