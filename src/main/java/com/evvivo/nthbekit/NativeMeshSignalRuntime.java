/*
 * Owns a native Mesh signal runtime handle and counts references held on it. close() is a no-op
 * once the handle is 0. It refuses to run while refCount is nonzero, and otherwise closes the
 * native handle before releasing the runtime from the version client and the identity. Candidate
 * owns a socket descriptor until takeSocket hands it off or close closes it.
 */
package com.evvivo.nthbekit;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class NativeMeshSignalRuntime implements AutoCloseable {
    public final NativeVersionClient versionClient;
    public final NativeMeshIdentity identity;
    public long handle;
    public int refCount;

    public NativeMeshSignalRuntime(long handle, NativeVersionClient versionClient, NativeMeshIdentity identity) {
        this.handle = handle;
        this.versionClient = versionClient;
        this.identity = identity;
    }

    public synchronized void releaseReference() {
        // Releasing at zero throws instead of going negative.
        if (refCount <= 0) {
            throw new IllegalStateException("Mesh path reference mismatch");
        }
        refCount--;
    }

    @Override
    public void close() {
        long current;
        // The handle is cleared under the lock, so only one concurrent close reaches the native
        // close. The native work runs outside the lock.
        synchronized (this) {
            current = handle;
            if (current == 0) return;
            if (refCount != 0) {
                throw new IllegalStateException("Cancel and close Mesh paths before signal runtime");
            }
            handle = 0;
        }
        NativeVersionClient.nativeMeshSignalRuntimeClose(current);
        versionClient.releaseMeshRuntime();
        identity.releaseRuntime();
    }

    /** Holds one Mesh signaling candidate socket and its remote endpoint. */
    public static final class Candidate implements AutoCloseable {
        private ParcelFileDescriptor socket;
        public final byte[] remoteAddress;
        public final int remotePort;

        public Candidate(int descriptor, byte[] remoteAddress, int remotePort) {
            socket = ParcelFileDescriptor.adoptFd(descriptor);
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
        }

        @Override
        public synchronized void close() {
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) {}
                socket = null;
            }
        }

        /**
         * detachFd moves ownership of the descriptor to the caller. A later close then does
         * nothing, and a second take throws.
         */
        public synchronized int takeSocket() {
            if (socket == null) throw new IllegalStateException("Mesh candidate socket already taken");
            int value = socket.detachFd();
            socket = null;
            return value;
        }
    }
}
