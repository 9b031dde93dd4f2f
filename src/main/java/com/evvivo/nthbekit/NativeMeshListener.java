/*
 * Holds a native listener handle and runs it on the calling thread through NativeVersionClient,
 * using the control token of a NativeMeshIdentity. run counts itself in active and drops this
 * object's lock during the blocking native call, so cancel and stats can proceed meanwhile. close
 * refuses while a run is in progress or a runtime holds the handle.
 */
package com.evvivo.nthbekit;

public final class NativeMeshListener implements AutoCloseable {
    private long handle;
    /**
     * Number of run calls in progress; run keeps it at zero or one.
     */
    private int active;
    private int runtimeRefs;

    public NativeMeshListener(long handle) {
        if (handle == 0) throw new IllegalArgumentException("Mesh listener creation failed");
        this.handle = handle;
    }

    public synchronized void cancel() {
        if (handle != 0) NativeVersionClient.nativeListenerCancel(handle);
    }

    @Override
    public synchronized void close() {
        if (handle == 0) return;
        if (active != 0 || runtimeRefs != 0)
            throw new IllegalStateException(
                    "Cancel and join listener/Mesh runtime before close");
        NativeVersionClient.nativeListenerClose(handle);
        handle = 0;
    }

    public synchronized long controlHandle() {
        if (handle == 0) throw new IllegalStateException("Mesh listener closed");
        return handle;
    }

    public synchronized byte[] endpoint() {
        return NativeVersionClient.nativeListenerEndpoint(controlHandle());
    }

    public synchronized long retainRuntime() {
        long handle = controlHandle();
        runtimeRefs++;
        return handle;
    }

    public synchronized void releaseRuntime() {
        if (runtimeRefs <= 0)
            throw new IllegalStateException("Mesh runtime reference mismatch");
        runtimeRefs--;
    }

    /**
     * The identity lock is taken only after this object's lock is released, so this method never
     * holds both at once. active is decremented in finally even when the native run throws.
     */
    public int run(NativeMeshIdentity identity) {
        long handle;
        synchronized (this) {
            handle = controlHandle();
            if (active != 0) throw new IllegalStateException("Mesh listener already running");
            active++;
        }
        try {
            long controlToken;
            synchronized (identity) {
                controlToken = identity.controlToken();
            }
            return NativeVersionClient.nativeListenerRun(handle, controlToken);
        } finally {
            synchronized (this) {
                active--;
            }
        }
    }

    public synchronized long[] stats() {
        return NativeVersionClient.nativeListenerStats(controlHandle());
    }
}
