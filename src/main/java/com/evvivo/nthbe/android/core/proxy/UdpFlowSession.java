package com.evvivo.nthbe.android.core.proxy;

import java.nio.channels.DatagramChannel;

/**
 * An open UDP flow of PZUDPProxyServer: its key, socket (channel), last activity, the time of the
 * first send still unanswered or 0 (unansweredSince), and the quote for a rejection
 * (packetTemplate).
 */
final class UdpFlowSession {
    final UdpFlowKey key;
    final DatagramChannel channel;
    long lastActivity;
    long unansweredSince;
    byte[] packetTemplate;

    UdpFlowSession(UdpFlowKey key, DatagramChannel channel, QueuedUdpDatagram request, long now) {
        this.key = key;
        this.channel = channel;
        lastActivity = now;
        packetTemplate = request.packetTemplate;
    }
}
