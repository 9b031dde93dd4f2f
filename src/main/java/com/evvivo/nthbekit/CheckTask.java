/*
 * Dispatches deferred work by kind: 0 runs a queued UDP check against a UdpCapabilityCache, 1 to 4
 * forward to a network watcher, a checkout watch step, an idle tunnel state or a profile close,
 * and any other kind resets a running VPN service. The check takes the cache's deferred session
 * under its lock, probes outside the lock, then checks again under the lock that the session is
 * still current before storing the result.
 */
package com.evvivo.nthbekit;

/** Runs one deferred action; {@code kind} selects the action and how {@code target} is used. */
public final class CheckTask implements Runnable {
	private void runCheck() {
		final var cache = (UdpCapabilityCache) this.target;
		CheckSession session;
		String reason;
		synchronized (cache.stateLock) {
			// Taking and clearing the deferred session in one locked block means each session is
			// run by one task only; a second task finds null and returns.
			session = cache.deferredCheck;
			cache.deferredCheck = null;
			if (session == null)
				return;
			cache.pendingCheck = session;
			if (cache.closed)
				reason = "not checked: closed";
			else if (session.sessionId == cache.generation && session.linkEpoch == cache.tunnelEpoch)
				reason = null;
			else
				reason = "dropped: replaced or a tunnel started";
		}
		// Set once the profile is handed to the probe, which closes it itself.
		var consumed = false;
		var status = 0;
		var elapsed = 0L;
		try {
			if (reason == null && session.tunnelActive.getAsBoolean())
				reason = "not checked now: a tunnel carries the proxy, or no usable network";
			if (reason == null) {
				consumed = true;
				final var configurer = session.profileAndProtector;
				final var cancel = new CancelCheck(session);
				final var profile = (NativeProfile) configurer.owner;
				final var protector = (NativeTun.SocketProtector) configurer.argument;
				final UdpProbeResult probe;
				try {
					probe = profile.probeUdpRelay(NativeUdpCapabilityPolicy.timeoutMs(), protector, cancel);
				} finally {
					profile.close();
				}
				status = probe.status;
				elapsed = probe.elapsed;
				reason = status == 0 ? "no verdict (status " + probe.detail + ")" : "checked";
				// The probe can run until its timeout, so everything compared before it is
				// compared again: a result is stored only if the session was not cancelled or
				// superseded and no tunnel became active meanwhile.
				synchronized (cache.stateLock) {
					if (!session.cancelled.get()
					    && !cache.closed
					    && cache.generation == session.sessionId
					    && cache.tunnelEpoch == session.linkEpoch
					    && !session.tunnelActive.getAsBoolean()) {
						cache.policy.completed(session.tunnelKey, status, cache.jitterSource.getAsDouble());
						if (status != 0)
							cache.recordResult(session.networkKey, session.label, status);
					}
					else {
						status = 0;
						reason = session.dropReason == null ? "dropped: replaced or a tunnel started" : session.dropReason;
					}
					cache.pendingCheck = null;
				}
			}
		} catch (final RuntimeException failure) {
			status = 0;
			reason = "check failed: " + failure.getMessage();
		} finally {
			try {
				// The fallback runs only when the profile never reached the probe, for example
				// when the session was stale or the cache was closed.
				if (!consumed)
					session.fallback.run();
			} catch (final RuntimeException ignored) {
				// The outcome is reported below either way.
			} finally {
				synchronized (cache.stateLock) {
					if (cache.pendingCheck == session)
						cache.pendingCheck = null;
				}
				session.finish(reason == null ? "check failed" : reason, status, elapsed);
			}
		}
	}

	public final int kind;
	public final Object target;

	public CheckTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			runCheck();
			return;
		case 1:
			((DefaultNetworkWatcher) target).notifyIfReady();
			return;
		case 2:
			NativeCheckoutWatch.runStep((NativeCheckoutWatch) target);
			return;
		case 3:
			TunnelController.setState(VpnState.IDLE, (String) target);
			return;
		case 4:
			((NativeProfile) target).close();
			return;
		default:
			final var service = (NativeVpnService) target;
			synchronized (service.lock) {
				if (!service.stopRequested && !service.destroyed)
					service.onTunnelReset();
			}
		}
	}
}
