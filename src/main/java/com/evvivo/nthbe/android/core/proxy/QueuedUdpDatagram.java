package com.evvivo.nthbe.android.core.proxy;

/**
 * A datagram queued by PZUDPProxyServer.forward: source, destination, the host name (domain),
 * whether to relay it, the payload and the quote for a rejection (packetTemplate).
 */
final class QueuedUdpDatagram {
    final int sourceIp;
    final short sourcePort;
    final int destinationIp;
    final short destinationPort;
    final String domain;
    final boolean useRelay;
    final byte[] payload;
    final byte[] packetTemplate;

    QueuedUdpDatagram(int sourceIp, short sourcePort, int destinationIp, short destinationPort, String domain,
        boolean useRelay, byte[] payload, byte[] packetTemplate) {
        this.sourceIp = sourceIp;
        this.sourcePort = sourcePort;
        this.destinationIp = destinationIp;
        this.destinationPort = destinationPort;
        this.domain = domain;
        this.useRelay = useRelay;
        this.payload = payload;
        this.packetTemplate = packetTemplate;
    }
}
