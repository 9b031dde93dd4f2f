/*
 * Wraps a native multiplexer handle and exposes it as stream sockets, datagram sessions, an echo
 * probe and path publication to a NativeTun or NativeLocalService. Each operation calls begin to
 * copy the handle and raise active, makes the native call without holding this object's lock, then
 * calls end in finally. close refuses while active or publications is non-zero, closes the native
 * handle once, then releases the optional pathOwner. Streams and datagrams adopt the descriptor
 * returned by the native open and ask for their status by id through the owner, which answers -2
 * once closed.
 */
package com.evvivo.nthbekit;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

public final class NativeMeshMultiplexer implements AutoCloseable {
    public static final class Stream implements AutoCloseable {
        private final NativeMeshMultiplexer owner;
        private final long id;
        private final ParcelFileDescriptor descriptor;

        private Stream(NativeMeshMultiplexer owner, int descriptor, long id) {
            this.owner = owner;
            this.id = id;
            this.descriptor = ParcelFileDescriptor.adoptFd(descriptor);
        }

        @Override
        public void close() throws IOException {
            // Closes only the descriptor; unlike Datagram.close, no closeSession call is made.
            descriptor.close();
        }

        public FileDescriptor getFileDescriptor() {
            return descriptor.getFileDescriptor();
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                int amount = Os.read(getFileDescriptor(), buffer, offset, length);
                // Os.read returns zero at end of stream. Only a non-empty read that got zero
                // consults the native status: a non-zero status raises IOException, and a zero
                // status returns 0 as a normal end.
                if (amount == 0 && length > 0) {
                    int status = status();
                    if (status != 0)
                        throw new IOException("Mesh stream terminated: " + status);
                }
                return amount;
            } catch (ErrnoException e) {
                throw new IOException(e);
            }
        }

        public int status() {
            return owner.streamStatus(id);
        }
    }

    public static final class Datagram implements AutoCloseable {
        private final NativeMeshMultiplexer owner;
        private final long id;
        private final ParcelFileDescriptor descriptor;
        /**
         * Lets the teardown in close run once; later calls return immediately.
         */
        private boolean closed;

        private Datagram(NativeMeshMultiplexer owner, int descriptor, long id) {
            this.owner = owner;
            this.id = id;
            this.descriptor = ParcelFileDescriptor.adoptFd(descriptor);
        }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            owner.closeSession(id);
            descriptor.close();
        }

        public FileDescriptor getFileDescriptor() {
            return descriptor.getFileDescriptor();
        }

        public int receive(byte[] buffer, int offset, int length) throws IOException {
            // Written as offset > buffer.length - length so the sum cannot overflow; for example,
            // a 10-byte buffer with offset 8 and length 4 throws, because 8 > 6.
            if (offset < 0 || length < 0 || offset > buffer.length - length)
                throw new IndexOutOfBoundsException();
            if (length == 0)
                throw new IllegalArgumentException("Empty receive buffer");
            try {
                // MSG_TRUNC reports the full datagram length, so oversized datagrams are detected
                int amount = Os.recvfrom(
                        getFileDescriptor(),
                        buffer,
                        offset,
                        length,
                        OsConstants.MSG_TRUNC,
                        null);
                // For example, a 1500-byte datagram read with length 1024 returns 1500, which
                // exceeds length and throws instead of yielding a cut-off payload. Zero or a
                // negative amount is treated as closed.
                if (amount <= 0 || amount > length)
                    throw new IOException(
                            "Mesh datagram closed or truncated: " + status());
                return amount;
            } catch (ErrnoException e) {
                throw new IOException(e);
            }
        }

        public void send(byte[] buffer, int offset, int length) throws IOException {
            if (offset < 0 || length < 0 || offset > buffer.length - length)
                throw new IndexOutOfBoundsException();
            if (length < 1 || length > 65507)
                throw new IllegalArgumentException("Mesh datagram length");
            try {
                // A short write counts as an error, so each datagram is either written whole or
                // the call throws.
                if (Os.write(getFileDescriptor(), buffer, offset, length) != length)
                    throw new IOException("Incomplete Mesh datagram");
            } catch (ErrnoException e) {
                throw new IOException(e);
            }
        }

        public int status() {
            return owner.streamStatus(id);
        }
    }

    private long handle;
    /**
     * Optional; released once on a successful close, because any later close sees a zero handle
     * and returns early.
     */
    private final NativeMeshSignalRuntime pathOwner;
    private int active;
    /**
     * Publications retained and not yet released; close throws while this or active is non-zero.
     */
    private int publications;

    public NativeMeshMultiplexer(long handle) {
        this(handle, null);
    }

    public NativeMeshMultiplexer(long handle, NativeMeshSignalRuntime pathOwner) {
        if (handle == 0) throw new IllegalArgumentException("Mesh multiplexer preparation failed");
        this.handle = handle;
        this.pathOwner = pathOwner;
    }

    /**
     * Copying the handle under the lock lets the native call run unlocked, while the raised count
     * keeps close from freeing the handle underneath it.
     */
    private synchronized long begin() {
        if (handle == 0) throw new IllegalStateException("Mesh multiplexer closed");
        active++;
        return handle;
    }

    private synchronized void end() {
        active--;
    }

    public synchronized void cancel() {
        // Not gated by active, so another thread can call it while a native operation started
        // through begin is running.
        if (handle != 0) NativeVersionClient.nativeMultiplexerCancel(handle);
    }

    @Override
    public synchronized void close() {
        if (handle == 0) return;
        if (active != 0 || publications != 0)
            throw new IllegalStateException(
                    "Close Mesh consumers and active operations first");
        NativeVersionClient.nativeMultiplexerClose(handle);
        handle = 0;
        if (pathOwner != null) pathOwner.releaseReference();
    }

    public int connect() {
        long handle = begin();
        try {
            return NativeVersionClient.nativeMultiplexerConnect(handle);
        } finally {
            end();
        }
    }

    public void publishTo(NativeTun tun) {
        long handle = begin();
        try {
            synchronized (tun) {
                // checkMeshPath runs before the native publish, and retainMeshPath runs only after
                // a zero status. The multiplexer lock is not held while the tun lock is.
                tun.checkMeshPath(this);
                int status = NativeVersionClient.nativeMultiplexerPublishTun(
                        handle,
                        tun.meshSetupToken());
                if (status != 0)
                    throw new IllegalStateException(
                            "Mesh TUN path publication failed: " + status);
                tun.retainMeshPath(this);
            }
        } finally {
            end();
        }
    }

    public void publishTo(NativeLocalService service) {
        long handle = begin();
        try {
            synchronized (service) {
                // Same order as the TUN case: check, publish, then retain only on status zero.
                service.checkMeshPath(this);
                int status = NativeVersionClient.nativeMultiplexerPublishService(
                        handle,
                        service.meshSetupToken());
                if (status != 0)
                    throw new IllegalStateException(
                            "Mesh local-service path publication failed: " + status);
                service.retainMeshPath(this);
            }
        } finally {
            end();
        }
    }

    public byte[] echo(byte[] packet) throws IOException {
        if (packet == null || packet.length < 28 || packet.length > 65520)
            throw new IllegalArgumentException("Invalid echo packet size");
        long handle = begin();
        try {
            // The reply buffer matches the request size, and the native call returns the number of
            // bytes filled. For example, 60 filled out of 84 comes back as a 60-byte copy; a
            // negative value is an error.
            byte[] reply = new byte[packet.length];
            int amount = NativeVersionClient.nativeMultiplexerEcho(
                    handle,
                    packet,
                    reply);
            if (amount < 0) throw new IOException("Mesh echo failed: " + amount);
            return amount == reply.length ? reply : Arrays.copyOf(reply, amount);
        } finally {
            end();
        }
    }

    public Stream open(String address, int port) throws IOException {
        long handle = begin();
        try {
            // Output slots for the native call: index 0 receives the descriptor and index 1 the
            // session id.
            long[] descriptorAndId = new long[2];
            int status = NativeVersionClient.nativeMultiplexerOpen(
                    handle,
                    address,
                    port,
                    descriptorAndId);
            if (status != 0)
                throw new IOException("Mesh stream open failed: " + status);
            try {
                // If wrapping fails, the raw descriptor is closed natively and the error is
                // rethrown.
                return new Stream(this, (int)descriptorAndId[0], descriptorAndId[1]);
            } catch (RuntimeException | Error e) {
                NativeVersionClient.nativeMultiplexerSocketClose((int)descriptorAndId[0]);
                throw e;
            }
        } finally {
            end();
        }
    }

    public Datagram openDatagram(String address, int port) throws IOException {
        long handle = begin();
        try {
            long[] descriptorAndId = new long[2];
            int status = NativeVersionClient.nativeMultiplexerOpenDatagram(
                    handle,
                    address,
                    port,
                    descriptorAndId);
            if (status != 0) {
                throw new IOException("Mesh datagram open failed: " + status);
            }
            try {
                return new Datagram(this, (int)descriptorAndId[0], descriptorAndId[1]);
            } catch (RuntimeException | Error e) {
                // Unlike open, a failed datagram wrap also closes the native session before the
                // descriptor.
                closeSession(descriptorAndId[1]);
                NativeVersionClient.nativeMultiplexerSocketClose((int)descriptorAndId[0]);
                throw e;
            }
        } finally {
            end();
        }
    }

    private synchronized void closeSession(long id) {
        if (handle != 0) NativeVersionClient.nativeMultiplexerCloseSession(handle, id);
    }

    private int streamStatus(long id) {
        synchronized (this) {
            // Returns this sentinel after close without reaching native code.
            if (handle == 0) return -2;
            return NativeVersionClient.nativeMultiplexerStreamStatus(handle, id);
        }
    }

    /**
     * Refused after close, so no publication is recorded against a freed handle.
     */
    public synchronized void retainPublication() {
        if (handle == 0) throw new IllegalStateException("Mesh multiplexer closed");
        publications++;
    }

    public synchronized void releasePublication() {
        if (publications <= 0)
            throw new IllegalStateException("Mesh publication reference mismatch");
        publications--;
    }

    public synchronized long[] stats() {
        if (handle == 0) throw new IllegalStateException("Mesh multiplexer closed");
        return NativeVersionClient.nativeMultiplexerStats(handle);
    }
}
