/*
 * Guards a native Mesh connection handle with an in-flight counter. connect, read and write wrap
 * each native call in begin and end, which take the handle and change the count under the monitor
 * while the call itself runs unlocked. close fails while any operation is active, so a blocked
 * call must first be interrupted with cancel and its thread joined. The native functions are
 * reached through static methods on NativeVersionClient.
 */
package com.evvivo.nthbekit;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** A Mesh connection owned by the native provider. */
public final class NativeMeshConnection implements AutoCloseable {
    private long handle;
    // Count of operations in progress; close refuses while any remains active.
    private int active;

    public NativeMeshConnection(long handle) {
        if (handle == 0) {
            throw new IllegalArgumentException("Mesh connection preparation failed");
        }
        this.handle = handle;
    }

    public int connect() {
        long current = begin();
        try {
            return NativeVersionClient.nativeMeshConnect(current);
        } finally {
            end();
        }
    }

    public int read(ByteBuffer destination, int timeoutMillis) {
        return io(destination, timeoutMillis, true);
    }

    public int write(ByteBuffer source, int timeoutMillis) {
        return io(source, timeoutMillis, false);
    }

    /** Interrupts a blocked operation; callers must join its owning thread. */
    public synchronized void cancel() {
        if (handle != 0) NativeVersionClient.nativeMeshCancel(handle);
    }

    @Override
    public synchronized void close() {
        long current = handle;
        if (current == 0) return;
        if (active != 0) throw new IllegalStateException(
                "Cancel and join active Mesh operations before close");
        NativeVersionClient.nativeMeshClose(current);
        handle = 0;
    }

    public synchronized long[] stats() {
        long current = handle;
        if (current == 0) throw new IllegalStateException("Mesh connection closed");
        return NativeVersionClient.nativeMeshStats(current);
    }

    private int io(ByteBuffer buffer, int timeoutMillis, boolean reading) {
        // Native access needs a direct buffer with space left; a read needs a writable buffer, but
        // a write accepts a read-only one.
        if (buffer == null || !buffer.isDirect() || reading && buffer.isReadOnly() ||
            !buffer.hasRemaining()) {
            throw new IllegalArgumentException("Usable direct buffer required");
        }
        int position = buffer.position();
        // Each call moves at most 65536 bytes: a buffer at position 0 with 100000 bytes remaining
        // passes length 65536, so the position ends at most at 65536.
        int length = Math.min(buffer.remaining(), 65536);
        int transferred;
        long current = begin();
        try {
            transferred = reading
                    ? NativeVersionClient.nativeMeshRead(current, buffer, position, length, timeoutMillis)
                    : NativeVersionClient.nativeMeshWrite(current, buffer, position, length,
                            timeoutMillis);
            // A negative result leaves the position unchanged and is returned as it is. The cast
            // makes the call use the position(int) method declared on Buffer.
            if (transferred >= 0) ((Buffer) buffer).position(position + transferred);
        } finally {
            end();
        }
        return transferred;
    }

    private synchronized long begin() {
        long current = handle;
        if (current == 0) throw new IllegalStateException("Mesh connection closed");
        ++active;
        return current;
    }

    private synchronized void end() {
        --active;
    }
}
