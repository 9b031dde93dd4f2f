/*
 * Holds an immutable record of one mesh peer: identity strings, role, NAT type, gateway flag,
 * connection state and path, retry count, traffic counters, routes and endpoint. The shorter
 * constructors fill defaults and chain to the full one, which alone sets the fields and normalizes
 * them to non-null strings, non-negative counters and a read-only route list. The static cidr
 * helper formats raw address bytes in prefix notation.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NthbeMeshPeer {
	public enum State {
		AVAILABLE,
		CLIENT_ONLY,
		NAT_NEGOTIATING,
		RELAY_NEGOTIATING,
		RETRYING,
		CONNECTED,
		NEEDS_UPDATE;

		/**
		 * The native code indexes the declared order, so reordering constants changes the mapping;
		 * a code outside 0 to 6, such as -1, falls back to AVAILABLE.
		 */
		public static State fromNative(int value) {
			State[] values = values();
			return value >= 0 && value < values.length ? values[value] : AVAILABLE;
		}
	}

	public enum Path {
		NONE,
		LAN,
		DIRECT_NAT,
		PROXY_RELAY,
		STATIC_PORT_FORWARD,
		LOCAL_DIRECT;

		public static Path fromNative(int value) {
			Path[] values = values();
			return value >= 0 && value < values.length ? values[value] : NONE;
		}
	}

	private final String device;
	private final String name;
	private final String virtualIp;
	private final int role;
	private final int natType;
	private final boolean gatewayEnabled;
	private final boolean nameShared;
	private final State state;
	private final Path path;
	private final int retryAttempt;
	private final long activeStreams;
	private final long bytesSent;
	private final long bytesReceived;
	private final List<String> routes;
	private final String endpoint;

	/**
	 * A role of 0 starts as CLIENT_ONLY and any other role as AVAILABLE; path is NONE, counters
	 * are zero, routes and endpoint are empty, and nameShared is false.
	 */
	public NthbeMeshPeer(final String device, final String name, final String virtualIp,
			final int role, final int natType, final boolean gatewayEnabled) {
		this(device, name, virtualIp, role, natType, gatewayEnabled,
				role == 0 ? State.CLIENT_ONLY : State.AVAILABLE, Path.NONE, 0, 0L, 0L, 0L,
				Collections.emptyList());
	}
	public NthbeMeshPeer(final String device, final String name, final String virtualIp,
			final int role, final int natType, final boolean gatewayEnabled, final State state,
			final Path path, final int retryAttempt, final long activeStreams, final long bytesSent,
			final long bytesReceived, final List<String> routes) {
		this(device, name, virtualIp, role, natType, gatewayEnabled, state, path, retryAttempt,
				activeStreams, bytesSent, bytesReceived, routes, "");
	}
	public NthbeMeshPeer(final String device, final String name, final String virtualIp,
			final int role, final int natType, final boolean gatewayEnabled, final State state,
			final Path path, final int retryAttempt, final long activeStreams, final long bytesSent,
			final long bytesReceived, final List<String> routes, final String endpoint) {
		this(device, name, virtualIp, role, natType, gatewayEnabled, state, path, retryAttempt,
				activeStreams, bytesSent, bytesReceived, routes, endpoint, false);
	}
	public NthbeMeshPeer(final String device, final String name, final String virtualIp,
			final int role, final int natType, final boolean gatewayEnabled, final State state,
			final Path path, final int retryAttempt, final long activeStreams, final long bytesSent,
			final long bytesReceived, final List<String> routes, final String endpoint,
			final boolean nameShared) {
		this.nameShared = nameShared;
		// Null strings are stored as empty, so getters, equals and getDomain need no null checks.
		this.device = safe(device);
		this.name = safe(name);
		this.virtualIp = safe(virtualIp);
		this.role = role;
		this.natType = natType;
		this.gatewayEnabled = gatewayEnabled;
		this.state = state == null ? State.AVAILABLE : state;
		this.path = path == null ? Path.NONE : path;
		// Negative counts are clamped to zero, e.g. a retryAttempt of -3 is stored as 0.
		this.retryAttempt = Math.max(0, retryAttempt);
		this.activeStreams = Math.max(0L, activeStreams);
		this.bytesSent = Math.max(0L, bytesSent);
		this.bytesReceived = Math.max(0L, bytesReceived);
		// Routes survive only for a gateway peer; otherwise the supplied list is dropped. The copy
		// keeps later changes to the caller's list out of this peer.
		this.routes = gatewayEnabled && routes != null
				? java.util.Collections.unmodifiableList(new ArrayList<>(routes))
				: Collections.emptyList();
		this.endpoint = safe(endpoint);
	}

	/* Formats an IPv4 or IPv6 address with its prefix length; IPv6 uses the
	 * compressed form for the longest run of at least two zero groups. */
	public static String cidr(final byte[] address, final int prefix) {
		// Null, or any length other than 4 or 16 bytes, yields an empty string without the prefix.
		if (address == null || address.length != 4 && address.length != 16)
			return "";
		final StringBuilder out = new StringBuilder();
		if (address.length == 4) {
			for (int index = 0; index < 4; ++index) {
				if (index > 0)
					out.append('.');
				// Masking maps the signed byte to 0 to 255, so -64 prints as 192.
				out.append(address[index] & 0xff);
			}
		} else {
			final int[] groups = new int[8];
			for (int index = 0; index < groups.length; ++index)
				groups[index] = ((address[index * 2] & 0xff) << 8)
						| (address[index * 2 + 1] & 0xff);

			// Picks the longest run of two or more zero groups, keeping the first of equal runs.
			// For groups 2001,db8,0,0,1,0,0,0 the runs start at 2 (length 2) and 5 (length 3), so
			// zeroStart is 5.
			int zeroStart = -1;
			int zeroLength = 0;
			for (int index = 0; index < groups.length; ) {
				if (groups[index] != 0) {
					++index;
					continue;
				}
				final int start = index;
				while (index < groups.length && groups[index] == 0)
					++index;
				final int length = index - start;
				if (length > zeroLength && length >= 2) {
					zeroStart = start;
					zeroLength = length;
				}
			}

			for (int index = 0; index < groups.length; ++index) {
				// Only one colon is added after a group, because that group already wrote its
				// trailing colon; a run at index 0 needs two. The example above prints
				// 2001:db8:0:0:1::, and fe80,0,0,0,0,0,0,1 prints fe80::1.
				if (index == zeroStart) {
					out.append(index == 0 ? "::" : ":");
					index += zeroLength - 1;
					continue;
				}

				out.append(Integer.toHexString(groups[index]));
				if (index < groups.length - 1)
					out.append(':');
			}
		}
		// The prefix is appended as given, with no range check against the address length.
		return out.append('/').append(prefix).toString();
	}

	private static String safe(final String text) {
		return text == null ? "" : text;
	}

	@Override public boolean equals(final Object other) {
		if (!(other instanceof NthbeMeshPeer))
			return false;
		final NthbeMeshPeer value = (NthbeMeshPeer) other;
		return role == value.role && natType == value.natType
				&& gatewayEnabled == value.gatewayEnabled && device.equals(value.device)
				&& name.equals(value.name) && virtualIp.equals(value.virtualIp)
				&& state == value.state && path == value.path
				&& retryAttempt == value.retryAttempt && activeStreams == value.activeStreams
				&& bytesSent == value.bytesSent && bytesReceived == value.bytesReceived
				&& routes.equals(value.routes) && endpoint.equals(value.endpoint)
				&& nameShared == value.nameShared;
	}
	public long getActiveStreams() { return activeStreams; }
	public long getBytesReceived() { return bytesReceived; }
	public long getBytesSent() { return bytesSent; }
	public String getDevice() { return device; }
	/**
	 * Empty for an unnamed peer or a shared name; otherwise e.g. alpha becomes alpha.nbmesh.
	 */
	public String getDomain() { return name.isEmpty() || nameShared ? "" : name + ".nbmesh"; }
	public String getEndpoint() { return endpoint; }
	public String getName() { return name; }
	public int getNatType() { return natType; }
	public Path getPath() { return path; }
	public int getRetryAttempt() { return retryAttempt; }
	public int getRole() { return role; }
	public List<String> getRoutes() { return routes; }
	public State getState() { return state; }
	public String getVirtualIp() { return virtualIp; }
	/**
	 * True when any stream is open or any byte moved in either direction.
	 */
	public boolean hasTraffic() {
		return activeStreams > 0L || bytesSent > 0L || bytesReceived > 0L;
	}
	@Override public int hashCode() {
		return Objects.hash(device, name, virtualIp, role, natType, gatewayEnabled, state, path,
				retryAttempt, activeStreams, bytesSent, bytesReceived, routes, endpoint,
				nameShared);
	}
	public boolean isGatewayEnabled() { return gatewayEnabled; }
	public boolean isNameShared() { return nameShared; }
}
