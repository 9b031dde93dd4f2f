/*
 * Runs a native per-peer UDP channel protocol over a mesh session, while the caller does the
 * actual I/O and supplies the clock. The caller feeds received packets to receive, pushes payloads
 * through send, calls tick with the current time for timed work, drains delivered data with read,
 * and reads counters from stats. Every operation is synchronized on the instance and fails once
 * the handle has been zeroed by close or closeFrame.
 */
package com.evvivo.nthbekit;

public final class NativeMeshUdpChannel implements AutoCloseable {
    /**
     * Evaluates to 1100; nothing in this class checks payload length against it.
     */
    public static final int MAX_PAYLOAD = 1024 + 76;

    static {
        System.loadLibrary("nthbekit_jni");
    }

    public static final class ReceiveResult {
        public final byte[] replyFrame;
        public final byte[] payload;

        /**
         * Slot 0 holds the reply frame and slot 1 the payload, as returned by nativeReceive.
         */
        private ReceiveResult(byte[][] values) {
            replyFrame = values[0];
            payload = values[1];
        }
    }

    public static final class Stats {
        public final boolean open;
        public final long pendingPackets;
        public final long reorderedPackets;
        public final long sent;
        public final long received;
        public final long acknowledged;
        public final long retransmitted;
        public final long pendingBytes;
        public final long lastRttMs;

        /**
         * Public, unlike the other result constructors, and expects at least nine slots: slot 0 is
         * a flag where nonzero means open, and slots 1 through 8 are copied as longs.
         */
        public Stats(long[] values) {
            open = values[0] != 0;
            pendingPackets = values[1];
            reorderedPackets = values[2];
            sent = values[3];
            received = values[4];
            acknowledged = values[5];
            retransmitted = values[6];
            pendingBytes = values[7];
            lastRttMs = values[8];
        }
    }

    private long handle;

    public NativeMeshUdpChannel(NativeMeshSession session, long peerId) {
        // Defaults by parameter: initialResendMs 300, keepAliveMs 15000, idleTimeoutMs 45000,
        // storeForwardQuotaBytes 8.
        this(session, peerId, 300, 15000, 45000, 8);
    }

    public NativeMeshUdpChannel(NativeMeshSession session,
            long peerId,
            int initialResendMs,
            int keepAliveMs,
            int idleTimeoutMs,
            int storeForwardQuotaBytes) {
        // Checked before transferToUdpChannel is called, so a null session fails with
        // IllegalArgumentException instead of a NullPointerException.
        if (session == null) {
            throw new IllegalArgumentException("Mesh session is required");
        }
        handle = nativeCreate(session.transferToUdpChannel(),
                peerId,
                initialResendMs,
                keepAliveMs,
                idleTimeoutMs,
                storeForwardQuotaBytes);
        // A zero handle is how nativeCreate reports rejected settings.
        if (handle == 0) {
            throw new IllegalArgumentException("Mesh UDP channel configuration rejected");
        }
    }

    private static native long nativeCreate(long sessionHandle,
            long peerId,
            int initialResendMs,
            int keepAliveMs,
            int idleTimeoutMs,
            int storeForwardQuotaBytes);

    private void requireOpen() {
        if (handle == 0) {
            throw new IllegalStateException("Mesh UDP channel is closed");
        }
    }

    public synchronized byte[] send(byte[] payload, long nowMs) {
        requireOpen();
        // Time is always passed in by the caller, so the native timers depend only on the nowMs
        // values the caller supplies.
        return nativeSend(handle, payload, nowMs);
    }

    public synchronized byte[] read() {
        requireOpen();
        return nativeRead(handle);
    }

    public synchronized byte[] tick(long nowMs) {
        requireOpen();
        return nativeTick(handle, nowMs);
    }

    public synchronized ReceiveResult receive(byte[] encodedPacket, long nowMs) {
        requireOpen();
        return new ReceiveResult(nativeReceive(handle, encodedPacket, nowMs));
    }

    public synchronized Stats stats() {
        requireOpen();
        return new Stats(nativeStats(handle));
    }

    /**
     * Builds the final frame and frees the handle under one lock, so nothing can use the channel
     * in between; afterwards operations throw and close() does nothing.
     */
    public synchronized byte[] closeFrame(long nowMs) {
        requireOpen();
        byte[] frame = nativeCloseFrame(handle, nowMs);
        nativeClose(handle);
        handle = 0;
        return frame;
    }

    @Override
    public synchronized void close() {
        // Safe to call repeatedly, including after closeFrame.
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    private static native byte[] nativeCloseFrame(long handle, long nowMs);

    private static native byte[] nativeSend(long handle, byte[] payload, long nowMs);

    private static native byte[] nativeRead(long handle);

    private static native byte[] nativeTick(long handle, long nowMs);

    private static native byte[][] nativeReceive(long handle, byte[] encodedPacket, long nowMs);

    private static native long[] nativeStats(long handle);

    private static native void nativeClose(long handle);
}
