/*
 * Wraps one native local listener, created from a profile handle and a socket protector, behind a
 * long handle. start runs the native loop on its own thread, await joins that thread and returns
 * its exit code, and cancel asks the loop to stop. Mesh multiplexers retained here hold a
 * publication until close. close zeroes the handle under the monitor, then cancels and joins the
 * worker, frees the native handle and only then releases the retained paths. Most methods treat a
 * zero handle as closed and throw; cancel just does nothing.
 */
package com.evvivo.nthbekit;

import java.util.ArrayList;
import java.util.Objects;

/** One native HTTP, SOCKS5 or DNS local listener. */
public final class NativeLocalService implements AutoCloseable {
    /**
     * Distinct powers of two that are passed on as the protocols argument; the Java side does not
     * validate that argument.
     */
    public static final int HTTP = 1;
    public static final int SOCKS5 = 2;
    public static final int DNS = 4;

    static {
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Native handle, set to zero by close; volatile, so the state it marks as closed is seen by
     * every thread.
     */
    private volatile long handle;
    private Thread worker;
    private final ArrayList<NativeMeshMultiplexer> meshPaths =
            new ArrayList<>();
    /**
     * Exit code written by the worker thread; it stays Integer.MIN_VALUE until nativeRun returns.
     */
    private volatile int result = Integer.MIN_VALUE;

    public NativeLocalService(NativeProfile profile, NativeTun.SocketProtector protector) {
        // Delegates with configureTimings false and zero or null for every other setting.
        this(profile, protector, 0, false, 0, null, 0, 0, 0);
    }

    public NativeLocalService(NativeProfile profile, NativeTun.SocketProtector protector,
                              int protocols, int connectTimeoutMillis,
                              String lanInterfaceExclusion, int mtu, int ttlMinMillis,
                              int ttlMaxMillis) {
        this(profile, protector, protocols, true, connectTimeoutMillis,
                lanInterfaceExclusion, mtu, ttlMinMillis, ttlMaxMillis);
    }

    private NativeLocalService(NativeProfile profile,
                               NativeTun.SocketProtector protector,
                               int protocols,
                               boolean configureTimings,
                               int connectTimeoutMillis,
                               String lanInterfaceExclusion,
                               int mtu,
                               int ttlMinMillis,
                               int ttlMaxMillis) {
        Objects.requireNonNull(profile);
        long profileHandle = profile.nativeHandle();
        handle = nativeCreate(profileHandle, Objects.requireNonNull(protector),
                protocols, configureTimings, connectTimeoutMillis,
                lanInterfaceExclusion, mtu,
                ttlMinMillis, ttlMaxMillis);
        // Any non-positive value, including a negative code from nativeCreate, is rejected, and
        // the value appears in the message.
        if (handle <= 0) {
            throw new IllegalArgumentException("Native local service rejected: " + handle);
        }
    }

    public synchronized long meshSetupToken() {
        if (handle == 0) throw new IllegalStateException(
                "NativeLocalService is closed");
        return handle;
    }

    public synchronized void checkMeshPath(NativeMeshMultiplexer path) {
        if (handle == 0) throw new IllegalStateException(
                "NativeLocalService is closed");
        // Allows at most 16 distinct owners; a path that is already held passes even at the limit.
        // This method only checks and retains nothing.
        if (!meshPaths.contains(path) && meshPaths.size() >= 16) {
            throw new IllegalStateException("Mesh path owner limit reached");
        }
    }

    public synchronized void retainMeshPath(NativeMeshMultiplexer path) {
        if (handle == 0) throw new IllegalStateException(
                "NativeLocalService is closed");
        // Duplicates are ignored, so each path gets one retainPublication, which close matches
        // with one releasePublication.
        if (meshPaths.contains(path)) return;
        path.retainPublication();
        meshPaths.add(path);
    }

    public synchronized void start() {
        if (handle == 0 || worker != null) throw new IllegalStateException(
                "Local service already started or closed");
        // Copied so that the thread keeps its own handle value even if close later zeroes the
        // field.
        long current = handle;
        worker = new Thread(() -> result = nativeRun(current),
                "nthbekit-local-service");
        worker.start();
    }

    /** Waits for the native service to exit and returns its result. */
    public int await() throws InterruptedException {
        Thread current;
        synchronized (this) {
            current = worker;
            if (current == null) throw new IllegalStateException("Local service is not started");
        }
        // The join happens outside the monitor, so close, cancel and the synchronized accessors
        // stay callable while this waits.
        current.join();
        return result;
    }

    public synchronized void cancel() {
        long current = handle;
        if (current != 0) nativeCancel(current);
    }

    public synchronized long[] stats() {
        if (handle == 0) throw new IllegalStateException("NativeLocalService is closed");
        long[] values = nativeStats(handle);
        if (values == null) throw new IllegalStateException("Cannot read stats");
        return values;
    }

    public synchronized long[] endpoints() {
        if (handle == 0) throw new IllegalStateException("NativeLocalService is closed");
        long[] values = nativeEndpoints(handle);
        if (values == null) throw new IllegalStateException("Cannot read endpoints");
        return values;
    }

    @Override
    public void close() {
        long current;
        Thread serviceWorker;
        ArrayList<NativeMeshMultiplexer> pathOwners;
        synchronized (this) {
            current = handle;
            handle = 0;
            serviceWorker = worker;
            // Copying and clearing under the lock means that a second close sees a zero handle and
            // an empty list, and returns early.
            pathOwners = new ArrayList<>(meshPaths);
            meshPaths.clear();
        }
        if (current == 0) return;

        nativeCancel(current);
        boolean interrupted = false;
        // Skips the join when close runs on the worker itself, because a thread joining itself
        // would wait forever.
        if (serviceWorker != null && serviceWorker != Thread.currentThread()) {
            while (serviceWorker.isAlive()) {
                try {
                    // An interrupt is recorded and the join is retried, so nativeClose runs only
                    // after the worker has ended; the interrupt flag is restored at the end.
                    serviceWorker.join();
                } catch (InterruptedException exception) {
                    interrupted = true;
                }
            }
        }
        nativeClose(current);

        // Release the Mesh paths only after the native handle and worker are
        // gone, outside this object's monitor.
        for (NativeMeshMultiplexer path : pathOwners) {
            path.releasePublication();
        }

        if (interrupted) Thread.currentThread().interrupt();
    }

    private static native long nativeCreate(long profileHandle,
            NativeTun.SocketProtector protector, int protocols,
            boolean configureTimings, int connectTimeoutMillis,
            String lanInterfaceExclusion, int mtu, int ttlMinMillis,
            int ttlMaxMillis);
    private static native void nativeCancel(long handle);
    private static native int nativeRun(long handle);
    private static native void nativeClose(long handle);
    private static native long[] nativeStats(long handle);
    private static native long[] nativeEndpoints(long handle);
}
