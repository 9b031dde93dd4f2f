/*
 * Holds a named usage entry with connection and byte totals. A null name is stored as empty and
 * negative totals are clamped to zero, e.g. -5 bytes becomes 0; equality and hashing use all three
 * values.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

public final class NthbeRank {
	private final String name;
	private final long connections;
	private final long bytes;

	public NthbeRank(final String name, final long connections, final long bytes) {
		this.name = name == null ? "" : name;
		this.connections = Math.max(0L, connections);
		this.bytes = Math.max(0L, bytes);
	}

	@Override public boolean equals(final Object other) {
		if (!(other instanceof NthbeRank))
			return false;
		final NthbeRank value = (NthbeRank) other;
		return connections == value.connections && bytes == value.bytes
				&& name.equals(value.name);
	}

	public long getBytes() { return bytes; }
	public long getConnections() { return connections; }
	public String getName() { return name; }

	@Override public int hashCode() {
		return Objects.hash(name, connections, bytes);
	}
}
