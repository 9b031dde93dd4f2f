package com.evvivo.nthbe.android.core;

import java.io.OutputStream;

/**
 * The TUN writer of NthbeVpnService: the stream (b), guarded by the lock (a).
 */
final class h0 {
    final Object a = new Object();
    OutputStream b;

    /** Drops the stream, so later writes fail instead of reaching a closed interface. */
    void a() {
        synchronized (a) {
            b = null;
        }
    }
}
