package com.evvivo.nthbe.android.core;

import java.io.OutputStream;

/**
 * The TUN writer of NthbeVpnService: the stream, guarded by the lock.
 */
final class TunWriter {
    final Object lock = new Object();
    OutputStream stream;

    /** Drops the stream, so later writes fail instead of reaching a closed interface. */
    void dropStream() {
        synchronized (lock) {
            stream = null;
        }
    }
}
