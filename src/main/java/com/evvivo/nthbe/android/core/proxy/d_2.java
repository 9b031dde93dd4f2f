package com.evvivo.nthbe.android.core.proxy;

/**
 * A datagram queued by PZUDPProxyServer.forward: source (a, b), destination (c, d), the host name
 * (e), whether to relay it (f), the payload (g) and the quote for a rejection (h).
 */
final class d_2 {
    final int a;
    final short b;
    final int c;
    final short d;
    final String e;
    final boolean f;
    final byte[] g;
    final byte[] h;

    d_2(int sourceIp, short sourcePort, int destinationIp, short destinationPort, String domain,
        boolean useRelay, byte[] payload, byte[] packetTemplate) {
        a = sourceIp;
        b = sourcePort;
        c = destinationIp;
        d = destinationPort;
        e = domain;
        f = useRelay;
        g = payload;
        h = packetTemplate;
    }
}
