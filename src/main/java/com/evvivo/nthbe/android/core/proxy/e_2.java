package com.evvivo.nthbe.android.core.proxy;

import java.nio.channels.DatagramChannel;

/**
 * An open UDP flow of PZUDPProxyServer: its key (a), socket (b), last activity (c), the time of
 * the first send still unanswered or 0 (d), and the quote for a rejection (e).
 */
final class e_2 {
    final c_2 a;
    final DatagramChannel b;
    long c;
    long d;
    byte[] e;

    e_2(c_2 key, DatagramChannel channel, d_2 request, long now) {
        a = key;
        b = channel;
        c = now;
        e = request.h;
    }
}
