package com.evvivo.nthbekit;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** Holds one Mesh signaling candidate socket and its remote endpoint. */
public final class NativeMeshSignalRuntime$Candidate implements AutoCloseable {
    private ParcelFileDescriptor socket;
    public final byte[] remoteAddress;
    public final int remotePort;

    public NativeMeshSignalRuntime$Candidate(int descriptor, byte[] remoteAddress, int remotePort) {
        // adoptFd takes ownership of the descriptor, so closing this object closes it.
        socket = ParcelFileDescriptor.adoptFd(descriptor);
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    @Override
    public synchronized void close() {
        // Idempotent, and close errors are ignored.
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
            socket = null;
        }
    }

    /**
     * Detaches the descriptor once. The caller then owns and must close it, and close() here does
     * nothing.
     */
    public synchronized int takeSocket() {
        if (socket == null) throw new IllegalStateException("Mesh candidate socket already taken");
        int value = socket.detachFd();
        socket = null;
        return value;
    }
}
