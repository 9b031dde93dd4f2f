/*
 * Wraps a native UDP capability policy object, reached through a handle, from the nthbekit_jni
 * library. The constructor allocates the object, and decide and completed forward to it. close
 * destroys it; the synchronized methods keep these calls from overlapping. cached, prune and
 * timeoutMs are static and need no instance.
 */
package com.evvivo.nthbekit;

final class NativeUdpCapabilityPolicy implements AutoCloseable {

    static {
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Native pointer, set to zero by close.
     */
    private long handle;

    public NativeUdpCapabilityPolicy() {
        handle = create();
        // create returns 0 when allocation fails, so construction fails rather than leaving an
        // unusable object.
        if (handle == 0L) {
            throw new OutOfMemoryError("UDP capability policy");
        }
    }

    public static native int cached(
            int capability, double nowSeconds, double ttlSeconds);

    private static native void completed(
            long handle,
            String key,
            int successful,
            double nowSeconds);

    private static native long create();

    private static native int decide(
            long handle,
            String key,
            int hasCapability,
            boolean capabilityKnown,
            boolean udpAllowed,
            boolean tcpAllowed,
            double nowSeconds);

    private static native void destroy(long handle);

    public static native int[] prune(
            int[] capabilities,
            double[] timestamps,
            int entries,
            double nowSeconds);

    public static native int timeoutMs();

    /**
     * Records the outcome for key against the native state.
     */
    public synchronized void completed(
            String key, int successful, double nowSeconds) {
        completed(handle, key, successful, nowSeconds);
    }

    public synchronized int decide(
            String key,
            int requestedCapability,
            boolean thisAppRestricted,
            boolean capabilityKnown,
            boolean rememberCapability,
            double nowSeconds) {
        // Arguments pass by position: thisAppRestricted fills the native udpAllowed slot and
        // rememberCapability the tcpAllowed slot.
        return decide(
                handle,
                key,
                requestedCapability,
                thisAppRestricted,
                capabilityKnown,
                rememberCapability,
                nowSeconds);
    }

    @Override
    public synchronized void close() {
        destroy(handle);
        // Zeroing after destroy marks the native object as released.
        handle = 0L;
    }
}
