/*
 * Immutable snapshot of one mesh peer: identity and address text, role and NAT codes, a decoded
 * state and path, retry and traffic counters, routes and an endpoint. The constructor normalizes
 * every reference field and clamps the counters. equals and hashCode can therefore compare all
 * fifteen fields without null checks.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MeshPeer {
    public final String name;
    public final String virtualIp;
    public final ConnectionState2 state;
    public final NatType path;
    public final long bytesSent;
    public final long activeStreams;
    public final List routes;
    public final String id;
    public final long bytesReceived;
    public final boolean nameShared;
    public final String endpoint;
    public final int retryAttempt;
    public final int natType;
    public final boolean gateway;
    public final int role;

    public MeshPeer(
            String id,
            String name,
            String virtualIp,
            int role,
            int natType,
            boolean gateway,
            ConnectionState2 peerState,
            NatType path,
            int retryAttempt,
            long activeStreams,
            long bytesSent,
            long bytesReceived,
            ArrayList routes,
            String endpoint,
            boolean nameShared
    ) {
        String peerId = id;
        String peerName = name;
        String peerVirtualIp = virtualIp;
        this.nameShared = nameShared;
        // Null id, name and address become empty strings.
        String peerId2 = peerId == null ? "" : peerId;
        this.id = peerId2;
        String peerName2 = peerName == null ? "" : peerName;
        this.name = peerName2;
        String peerVirtualIp2 = peerVirtualIp == null ? "" : peerVirtualIp;
        this.virtualIp = peerVirtualIp2;
        this.role = role;
        this.natType = natType;
        this.gateway = gateway;
        // A null state becomes AVAILABLE and a null path becomes NONE, the same fallbacks
        // fromNative uses for unknown codes.
        this.state = peerState == null ? ConnectionState2.AVAILABLE : peerState;
        this.path = path == null ? NatType.NONE : path;
        // Negative values are clamped to zero; retryAttempt -1 is stored as 0, so peers built with
        // -1 and 0 compare equal.
        this.retryAttempt = Math.max(0, retryAttempt);
        this.activeStreams = Math.max(0L, activeStreams);
        this.bytesSent = Math.max(0L, bytesSent);
        this.bytesReceived = Math.max(0L, bytesReceived);
        // Only gateway peers keep their routes, and for them the list must not be null; for
        // others it is always empty.
        if (gateway) {
            // Copies the list, so later changes to the caller's ArrayList do not alter this peer;
            // a non-gateway peer discards any routes it is given.
            this.routes = Collections.unmodifiableList(new ArrayList(routes));
        } else {
            this.routes = Collections.emptyList();
        }
        // A null endpoint becomes "", like the other strings.
        this.endpoint = endpoint != null ? endpoint : "";
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof MeshPeer)) {
            return false;
        }
        MeshPeer peerInfo = (MeshPeer) other;
        // Enums are compared by identity; routes equality is order-sensitive. Traffic counters
        // take part, so the same peer with new byte counts is a different value.
        return this.role == peerInfo.role
                && this.natType == peerInfo.natType
                && this.gateway == peerInfo.gateway
                && this.id.equals(peerInfo.id)
                && this.name.equals(peerInfo.name)
                && this.virtualIp.equals(peerInfo.virtualIp)
                && this.state == peerInfo.state
                && this.path == peerInfo.path
                && this.retryAttempt == peerInfo.retryAttempt
                && this.activeStreams == peerInfo.activeStreams
                && this.bytesSent == peerInfo.bytesSent
                && this.bytesReceived == peerInfo.bytesReceived
                && this.routes.equals(peerInfo.routes)
                && this.endpoint.equals(peerInfo.endpoint)
                && this.nameShared == peerInfo.nameShared;
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hash(
                this.id,
                this.name,
                this.virtualIp,
                this.role,
                this.natType,
                this.gateway,
                this.state,
                this.path,
                this.retryAttempt,
                this.activeStreams,
                this.bytesSent,
                this.bytesReceived,
                this.routes,
                this.endpoint,
                this.nameShared
        );
    }
}
