/*
 * Holds an immutable picture of the mesh: whether it is enabled, configured, running and
 * supported, the local device name, a generation number, the last status code, failure and active
 * path counts, the peer list, a shared-name flag and a waiting reason. Public constructors always
 * mark the state supported with no waiting reason. The unavailable and unsupported factories cover
 * the not-configured cases. waiting derives a copy whose reason obeys the rule on that method.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NthbeMeshSnapshot {
	/**
	 * isNameInUse compares lastStatus with this code.
	 */
	public static final long STATUS_NAME_IN_USE = -15L;

	private final boolean supported;
	/* Why the mesh is not running while it is enabled. */
	public enum Waiting {
		NONE,
		PLAN_REQUIRED,
		NOT_STARTED,
		START_FAILED
	}

	private final Waiting waiting;
	private final boolean enabled;
	private final boolean configured;
	private final boolean running;
	private final String deviceName;
	private final long generation;
	private final long lastStatus;
	private final long failures;
	private final long activePaths;
	private final boolean nameShared;
	private final List<NthbeMeshPeer> peers;

	public NthbeMeshSnapshot(final boolean enabled, final boolean configured,
			final boolean running, final String deviceName, final long generation,
			final long lastStatus, final long failures, final long activePaths,
			final List<NthbeMeshPeer> peers) {
		// Defaults to a supported snapshot with no waiting reason and nameShared false.
		this(enabled, configured, running, deviceName, generation, lastStatus, failures,
				activePaths, peers, true, Waiting.NONE, false);
	}

	public NthbeMeshSnapshot(final boolean enabled, final boolean configured,
			final boolean running, final String deviceName, final long generation,
			final long lastStatus, final long failures, final long activePaths,
			final List<NthbeMeshPeer> peers, final boolean nameShared) {
		this(enabled, configured, running, deviceName, generation, lastStatus, failures,
				activePaths, peers, true, Waiting.NONE, nameShared);
	}

	private NthbeMeshSnapshot(final boolean enabled, final boolean configured,
			final boolean running, final String deviceName, final long generation,
			final long lastStatus, final long failures, final long activePaths,
			final List<NthbeMeshPeer> peers, final boolean supported, final Waiting waiting,
			final boolean nameShared) {
		this.supported = supported;
		this.waiting = waiting == null ? Waiting.NONE : waiting;
		this.nameShared = nameShared;
		this.enabled = enabled;
		this.configured = configured;
		this.running = running;
		this.deviceName = deviceName == null ? "" : deviceName;
		this.generation = generation;
		this.lastStatus = lastStatus;
		this.failures = failures;
		this.activePaths = activePaths;
		// The peer list is copied, so later changes to the caller's list do not reach the
		// snapshot; a null list throws from the copy.
		this.peers = java.util.Collections.unmodifiableList(new ArrayList<>(peers));
	}

	/**
	 * Stays supported but not configured or running, with zero counters and no peers, which keeps
	 * it apart from unsupported.
	 */
	public static NthbeMeshSnapshot unavailable(final boolean enabled, final String deviceName) {
		return new NthbeMeshSnapshot(enabled, false, false, deviceName, 0L, 0L, 0L, 0L,
				Collections.emptyList());
	}

	public static NthbeMeshSnapshot unsupported(final boolean enabled, final String deviceName) {
		// The only path that sets supported to false, which in turn makes waiting always resolve
		// to NONE.
		return new NthbeMeshSnapshot(enabled, false, false, deviceName, 0L, 0L, 0L, 0L,
				Collections.emptyList(), false, Waiting.NONE, false);
	}

	@Override public boolean equals(final Object other) {
		if (!(other instanceof NthbeMeshSnapshot))
			return false;
		final NthbeMeshSnapshot value = (NthbeMeshSnapshot) other;
		return supported == value.supported && waiting == value.waiting && enabled == value.enabled
				&& configured == value.configured
				&& running == value.running && generation == value.generation
				&& lastStatus == value.lastStatus && failures == value.failures
				&& activePaths == value.activePaths && deviceName.equals(value.deviceName)
				&& peers.equals(value.peers) && nameShared == value.nameShared;
	}

	public long getActivePaths() { return activePaths; }
	public long getFailures() { return failures; }
	public long getGeneration() { return generation; }
	public long getLastStatus() { return lastStatus; }
	public String getDeviceName() { return deviceName; }
	/**
	 * Unlike a peer's getDomain, this ignores nameShared: any non-empty device name gets the
	 * .nbmesh suffix.
	 */
	public String getLocalDomain() { return deviceName.isEmpty() ? "" : deviceName + ".nbmesh"; }
	public List<NthbeMeshPeer> getPeers() { return peers; }
	public Waiting getWaiting() { return waiting; }

	@Override public int hashCode() {
		return java.util.Objects.hash(supported, waiting, enabled, configured, running, deviceName, generation,
				lastStatus, failures, activePaths, peers, nameShared);
	}

	public boolean isConfigured() { return configured; }
	public boolean isEnabled() { return enabled; }
	public boolean isNameInUse() { return lastStatus == STATUS_NAME_IN_USE; }
	public boolean isNameShared() { return nameShared; }
	public boolean isRunning() { return running; }
	public boolean isSupported() { return supported; }

	/* A reason is kept only while enabled, supported and not running; otherwise NONE. */
	public NthbeMeshSnapshot waiting(final Waiting reason) {
		// Any reason collapses to NONE when the snapshot is disabled, unsupported or running, or
		// when the reason is null; e.g. a running snapshot given START_FAILED gets NONE.
		final Waiting value = !enabled || !supported || running || reason == null
				? Waiting.NONE : reason;
		// An unchanged result returns this same instance, so repeated calls with the same reason
		// create no new object.
		if (value == waiting)
			return this;
		return new NthbeMeshSnapshot(enabled, configured, running, deviceName, generation,
				lastStatus, failures, activePaths, peers, supported, value, nameShared);
	}
}
