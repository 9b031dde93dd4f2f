package com.evvivo.nthbe.android.core.proxy;

/**
 * A UDP flow of PZUDPProxyServer: the app's address (a, b), the destination (c, d) and whether it
 * goes through the relay (e).
 */
final class c_2 {
    final int a;
    final short b;
    final int c;
    final short d;
    final boolean e;

    c_2(int sourceIp, short sourcePort, int destinationIp, short destinationPort, boolean relay) {
        a = sourceIp;
        b = sourcePort;
        c = destinationIp;
        d = destinationPort;
        e = relay;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof c_2)) return false;
        c_2 key = (c_2) other;
        return a == key.a && b == key.b && c == key.c && d == key.d && e == key.e;
    }

    @Override
    public int hashCode() {
        return ((a * 31 + b) * 31 + c) * 31 + d + (e ? 1 : 0);
    }
}
