/*
 * Carries the inputs of one UDP relay check and its two flags. The inputs are identifiers that are
 * compared against the cache's generation and tunnel epoch, network and tunnel keys, the profile
 * and protector pair, a fallback action and a listener. Whatever path a check takes, finish
 * reports at most one outcome, because the finished flag is claimed by compare-and-set before the
 * listener is called.
 */
package com.evvivo.nthbekit;

import app.icons.VpnActiveCheck;
import app.account.VpnSessionConfigurer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class CheckSession {
	public CheckSession(long sessionId,
			long linkEpoch,
			VpnSessionConfigurer profileAndProtector,
			CheckTask fallback,
			String networkKey,
			String tunnelKey,
			String label,
			VpnActiveCheck tunnelActive,
			NativeEventListener reporter) {
		this.sessionId = sessionId;
		this.linkEpoch = linkEpoch;
		this.profileAndProtector = profileAndProtector;
		this.fallback = fallback;
		this.networkKey = networkKey;
		this.tunnelKey = tunnelKey;
		this.label = label;
		this.tunnelActive = tunnelActive;
		this.reporter = reporter;
	}

	public void finish(String detail, int recommendation, long cacheSeconds) {
		if (!this.finished.compareAndSet(false, true))
			return;
		try {
			this.reporter.onEvent(detail, recommendation, cacheSeconds);
		} catch (final RuntimeException ignored) {
			// Listener failures are ignored.
		}
	}

	/**
	 * Used when no probe runs: the fallback runs first, and the outcome is still reported if it
	 * throws, always with a cache time of 0.
	 */
	public void runThenFinish(int recommendation, String detail) {
		try {
			this.fallback.run();
		} catch (final RuntimeException ignored) {
			// Fallback failures are ignored; the result is still reported.
		} finally {
			finish(detail, recommendation, 0L);
		}
	}

	public final AtomicBoolean cancelled = new AtomicBoolean();
	public final long linkEpoch, sessionId;
	public final String label, networkKey, tunnelKey;
	public final NativeEventListener reporter;
	public final BooleanSupplier tunnelActive;
	public final Runnable fallback;
	public final VpnSessionConfigurer profileAndProtector;
	/**
	 * Not final; when set, CheckTask reports this text instead of the generic drop text if a
	 * finished probe turns out to be stale.
	 */
	public String dropReason;

	public final AtomicBoolean finished = new AtomicBoolean();
}
