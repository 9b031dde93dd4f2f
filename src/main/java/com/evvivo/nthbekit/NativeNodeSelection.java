/*
 * Holds native node-selection state for one account: resetAccount sets the revision, begin starts
 * a request and returns its id, and that id is later passed to complete or cancel. snapshot
 * returns the native state as a long array. Every method is synchronized and reaches the handle
 * through nativeHandle, which throws once close has zeroed it.
 */
package com.evvivo.nthbekit;

public final class NativeNodeSelection implements AutoCloseable {
    private long handle;

    public NativeNodeSelection() {
        handle = nativeCreate();
        if (handle == 0) {
            throw new IllegalStateException("Cannot create native node selection");
        }
    }

    /**
     * Any nonzero native result is treated as a rejection, and the code is included in the
     * message.
     */
    public synchronized void resetAccount(long revision) {
        int result = nativeReset(nativeHandle(), revision);
        if (result != 0) {
            throw new IllegalArgumentException("Native account reset rejected: " + result);
        }
    }

    public synchronized long begin(long nowSeconds) {
        long result = nativeBegin(nativeHandle(), nowSeconds);
        // Only positive values are request ids; zero or a negative value is a rejection code and
        // is thrown with the code included.
        if (result <= 0) {
            throw new IllegalStateException("Native node request rejected: " + result);
        }
        return result;
    }

    /**
     * Unlike reset and begin, the native status is returned to the caller without being checked.
     */
    public synchronized int complete(long requestId, long revision, byte[] response) {
        return nativeComplete(nativeHandle(), requestId, revision, response);
    }

    public synchronized int cancel(long requestId) {
        return nativeCancel(nativeHandle(), requestId);
    }

    public synchronized long[] snapshot() {
        return nativeSnapshot(nativeHandle());
    }

    /**
     * The returned value remains owned by this object and is invalid after close frees it.
     */
    public synchronized long nativeHandle() {
        if (handle == 0) {
            throw new IllegalStateException("NativeNodeSelection is closed");
        }
        return handle;
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }

    private static native long nativeCreate();

    private static native int nativeReset(long handle, long revision);

    private static native long nativeBegin(long handle, long nowSeconds);

    private static native int nativeComplete(long handle,
            long requestId,
            long revision,
            byte[] response);

    private static native int nativeCancel(long handle, long requestId);

    private static native long[] nativeSnapshot(long handle);

    private static native void nativeClose(long handle);

    static {
        System.loadLibrary("nthbekit_jni");
    }
}
