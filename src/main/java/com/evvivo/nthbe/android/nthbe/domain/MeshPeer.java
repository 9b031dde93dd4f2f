package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable peer record; strings are never null and numbers are never negative.
 */
public final class MeshPeer {
    public final String host;
    public final String label;
    public final ConnectionState2 state;
    public final NatType natType;
    public final long txBytes;
    public final long rxBytes;
    public final List peers;
    public final String id;
    public final long lastSeen;
    public final boolean online;
    public final String tag;
    public final int latency;
    public final int remotePort;
    public final boolean proxy;
    public final int port;

    public MeshPeer(
            String id,
            String host,
            String label,
            int port,
            int remotePort,
            boolean proxy,
            ConnectionState2 peerState,
            NatType natType,
            int latency,
            long rxBytes,
            long txBytes,
            long lastSeen,
            ArrayList peers,
            String tag,
            boolean online
    ) {
        String peerId = id;
        String peerHost = host;
        String peerLabel = label;
        this.online = online;
        String peerId2 = peerId == null ? "" : peerId;
        this.id = peerId2;
        String peerHost2 = peerHost == null ? "" : peerHost;
        this.host = peerHost2;
        String peerLabel2 = peerLabel == null ? "" : peerLabel;
        this.label = peerLabel2;
        this.port = port;
        this.remotePort = remotePort;
        this.proxy = proxy;
        this.state = peerState == null ? ConnectionState2.AVAILABLE : peerState;
        this.natType = natType == null ? NatType.NONE : natType;
        this.latency = Math.max(0, latency);
        this.rxBytes = Math.max(0L, rxBytes);
        this.txBytes = Math.max(0L, txBytes);
        this.lastSeen = Math.max(0L, lastSeen);
        // Only proxy peers keep their peer list, and for them the list must not be null; for
        // others it is always empty.
        if (proxy) {
            this.peers = Collections.unmodifiableList(new ArrayList(peers));
        } else {
            this.peers = Collections.emptyList();
        }
        this.tag = tag != null ? tag : "";
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof MeshPeer)) {
            return false;
        }
        MeshPeer peerInfo = (MeshPeer) other;
        // equals must compare exactly the fields hashCode hashes; keep the two in step when adding
        // fields.
        return this.port == peerInfo.port
                && this.remotePort == peerInfo.remotePort
                && this.proxy == peerInfo.proxy
                && this.id.equals(peerInfo.id)
                && this.host.equals(peerInfo.host)
                && this.label.equals(peerInfo.label)
                && this.state == peerInfo.state
                && this.natType == peerInfo.natType
                && this.latency == peerInfo.latency
                && this.rxBytes == peerInfo.rxBytes
                && this.txBytes == peerInfo.txBytes
                && this.lastSeen == peerInfo.lastSeen
                && this.peers.equals(peerInfo.peers)
                && this.tag.equals(peerInfo.tag)
                && this.online == peerInfo.online;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(
                this.id,
                this.host,
                this.label,
                this.port,
                this.remotePort,
                this.proxy,
                this.state,
                this.natType,
                this.latency,
                this.rxBytes,
                this.txBytes,
                this.lastSeen,
                this.peers,
                this.tag,
                this.online
        );
    }
}
