/*
 * Wraps a native NAT traversal library behind a static-only Java API with four jobs: a one-shot
 * NAT probe, a retry planner, path selection among candidates, and gateway route computation.
 * Native calls return flat long arrays, which the private constructors of Path, RetryPlan and
 * ProbeResult unpack by fixed position into immutable values. Probe and RetryPlanner each own a
 * native handle, where zero means closed or rejected, and guard it with their own monitor. A probe
 * is built, run once (cancel may come from another thread while it runs), optionally has its
 * socket taken after that, and is closed only when no run is in progress.
 */
package com.evvivo.nthbekit;

import java.util.Objects;

public final class NativeMeshTraversal {
    /**
     * These codes travel as plain ints; nothing in this class checks that inputs fall within them.
     */
    public static final int NAT_UNKNOWN = 0;
    public static final int NAT_FULL_CONE = 1;
    public static final int NAT_RESTRICTED_CONE = 2;
    public static final int NAT_PORT_RESTRICTED_CONE = 3;
    public static final int NAT_SYMMETRIC = 4;
    public static final int NAT_BLOCKED = 5;

    public static final int ENDPOINT_LAN = 0;
    public static final int ENDPOINT_DIRECT_NAT = 1;
    public static final int ENDPOINT_PROXY_RELAY = 2;
    public static final int ENDPOINT_STATIC_PORT = 3;
    public static final int ENDPOINT_UDP_RELAY = 1;

    public static final int PATH_NONE = 0;
    public static final int PATH_LAN = 1;
    public static final int PATH_DIRECT_NAT = 2;
    public static final int PATH_PROXY_RELAY = 3;
    public static final int PATH_STATIC_PORT = 4;
    public static final int PATH_LOCAL_DIRECT = 5;
    public static final int PATH_PREFER_RELAY = 1;

    static {
        // Runs at class initialization, before any native method can be reached; if the library
        // cannot be loaded, the class fails to initialize and none of its members are usable.
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Built only by selectPath from the native status array: index 0 is status, 1 is type, 2 is
     * candidate index, each narrowed from long to int.
     */
    public static final class Path {
        public final int status;
        public final int type;
        public final int candidateIndex;

        private Path(long[] values) {
            status = (int) values[0];
            type = (int) values[1];
            candidateIndex = (int) values[2];
        }
    }

    public static final class RetryPlan {
        public final int pathType;
        public final int failureCount;
        /**
         * Kept as a full long because it is a millisecond timestamp, while the first two slots are
         * narrowed to int.
         */
        public final long retryAtMs;

        private RetryPlan(long[] values) {
            pathType = (int) values[0];
            failureCount = (int) values[1];
            retryAtMs = values[2];
        }
    }

    public static final class ProbeResult {
        public final int status;
        public final int natType;
        public final boolean udpReachable;
        public final boolean alternateReachable;
        public final boolean changedAddressReachable;
        public final boolean mappingStable;
        public final int reflexivePort;
        public final int alternateReflexivePort;
        public final long requestsSent;
        public final long responsesReceived;
        public final long durationMs;
        public final byte[] reflexiveAddress;
        public final byte[] alternateReflexiveAddress;

        /**
         * Expects at least eleven slots: 0 and 1 are codes, 2 through 5 are flags where any
         * nonzero value reads as true, 6 and 7 are ports, and 8 through 10 stay as longs; the two
         * address arrays are stored as given.
         */
        private ProbeResult(long[] values, byte[] reflexiveAddress,
                byte[] alternateReflexiveAddress) {
            status = (int) values[0];
            natType = (int) values[1];
            udpReachable = values[2] != 0;
            alternateReachable = values[3] != 0;
            changedAddressReachable = values[4] != 0;
            mappingStable = values[5] != 0;
            reflexivePort = (int) values[6];
            alternateReflexivePort = (int) values[7];
            requestsSent = values[8];
            responsesReceived = values[9];
            durationMs = values[10];
            this.reflexiveAddress = reflexiveAddress;
            this.alternateReflexiveAddress = alternateReflexiveAddress;
        }
    }

    public static final class Probe implements AutoCloseable {
        /**
         * Zero once closed; running is true only while run() is inside the native call, and ran
         * makes run() one-shot.
         */
        private long handle;
        private boolean running;
        private boolean ran;

        public Probe(byte[] localDeviceKey,
                int localPort,
                byte[] serverAddress,
                int serverPort,
                byte[] key,
                int keyFill,
                int timeoutMs,
                int attempts,
                NativeTun.SocketProtector protector) {
            // Only the device key and protector are null-checked here; the other references go to
            // native code unchecked.
            this.handle = nativeCreateProbe(
                    Objects.requireNonNull(localDeviceKey),
                    localPort,
                    serverAddress,
                    serverPort,
                    key,
                    keyFill,
                    timeoutMs,
                    attempts,
                    Objects.requireNonNull(protector));
            // A zero handle is how the native side reports a rejected configuration.
            if (this.handle == 0) {
                throw new IllegalArgumentException("NAT probe configuration rejected");
            }
        }

        /**
         * run() does not hold this lock during the native call, so cancel can get in from another
         * thread and interrupt a probe in progress; after close it does nothing.
         */
        public synchronized void cancel() {
            if (handle != 0) {
                nativeCancelProbe(handle);
            }
        }

        @Override
        public synchronized void close() {
            // Freeing the handle while run() is still using its copy of it would leave that call
            // on released native state, so close is refused until the run finishes.
            if (running) {
                throw new IllegalStateException("Join NAT probe worker before close");
            }
            if (handle != 0) {
                nativeCloseProbe(handle);
                handle = 0;
            }
        }

        /**
         * Copies the handle and sets both flags under the lock, then runs without it so cancel and
         * close can take the monitor. Because ran is set before the native call, a second call
         * throws even when the first one failed.
         */
        public ProbeResult run() {
            long active;
            synchronized (this) {
                active = handle;
                if (active == 0 || ran) {
                    throw new IllegalStateException("NAT probe is one-shot");
                }
                running = true;
                ran = true;
            }
            try {
                long[] status = nativeRunProbe(active);
                // The finally block still clears running, but ran stays set, so a failed probe
                // cannot be run again.
                if (status == null) {
                    throw new IllegalStateException("NAT probe result unavailable");
                }
                // Both addresses are read from the same handle after the run completes: false
                // gives the primary reflexive address, true the alternate.
                return new ProbeResult(status,
                        nativeProbeAddress(active, false),
                        nativeProbeAddress(active, true));
            } finally {
                // Cleared under the lock so that a waiting close() sees the run as finished.
                synchronized (this) {
                    running = false;
                }
            }
        }

        public synchronized int takeSocket() {
            if (handle == 0 || !ran) {
                throw new IllegalStateException("NAT probe has not completed");
            }
            int fd = nativeTakeProbeSocket(handle);
            // A negative descriptor from native code is turned into an exception instead of being
            // returned.
            if (fd < 0) {
                throw new IllegalStateException("NAT probe socket unavailable");
            }
            return fd;
        }
    }

    public static final class RetryPlanner implements AutoCloseable {
        private long handle;

        /**
         * By the native signature these arguments are maxFailures 5, baseDelayMs 1000, maxDelayMs
         * 300000 and jitterSeed 999.
         */
        public RetryPlanner() {
            // Fixed retry parameters handed to the native planner.
            handle = nativeCreateRetry(5, 1000, 300000, 999);
            if (handle == 0) {
                throw new IllegalStateException("Mesh retry planner unavailable");
            }
        }

        /**
         * Called at the start of every operation except close, which can safely be repeated.
         */
        private void check() {
            if (handle == 0) {
                throw new IllegalStateException("Mesh retry planner is closed");
            }
        }

        @Override
        public synchronized void close() {
            if (handle != 0) {
                nativeCloseRetry(handle);
                handle = 0;
            }
        }

        /**
         * Records a failed attempt on the given path type at the caller-supplied time and returns
         * the native plan; a null result means the native side rejected the input.
         */
        public synchronized RetryPlan failure(int pathType, boolean networkChanged, long nowMs) {
            check();
            long[] status = nativeRetryFailure(handle, pathType, networkChanged, nowMs);
            if (status == null) {
                throw new IllegalArgumentException("Mesh retry failure rejected");
            }
            return new RetryPlan(status);
        }

        public synchronized void success() {
            check();
            // success and networkChanged share one native reset and differ only in this flag.
            nativeRetryReset(handle, false);
        }

        public synchronized void networkChanged() {
            check();
            nativeRetryReset(handle, true);
        }
    }

    /**
     * Never instantiated; only the nested classes carry state.
     */
    private NativeMeshTraversal() {
    }

    /**
     * The native side returns the routes as one comma-joined string. An empty string is handled
     * separately because "".split(",") gives a one-element array holding an empty string; "a,b"
     * gives {"a","b"}.
     */
    public static String[] gatewayRoutes(String[] transportAddresses,
            String[] tunnelAddresses) {
        String value = nativeGatewayRoutes(
                Objects.requireNonNull(transportAddresses),
                Objects.requireNonNull(tunnelAddresses));
        if (value == null) {
            throw new IllegalStateException("Mesh gateway routes unavailable");
        }
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /**
     * The candidate arrays are passed through without any Java-side checks of length or content;
     * all validation is native, and a null result is reported as rejected input.
     */
    public static Path selectPath(int[] candidateNatTypes,
            int[] candidateTypes,
            int[] candidatePorts,
            int[] candidatePriorities,
            byte[][] candidateAddresses,
            int[] localNatTypes,
            String[] networkClasses,
            int policy,
            int runtimeRequirements,
            int maximumLatencyMs,
            boolean cellular) {
        long[] status = nativeSelectPath(candidateNatTypes,
                candidateTypes,
                candidatePorts,
                candidatePriorities,
                candidateAddresses,
                localNatTypes,
                networkClasses,
                policy,
                runtimeRequirements,
                maximumLatencyMs,
                cellular);
        if (status == null) {
            throw new IllegalArgumentException("Mesh path input rejected");
        }
        return new Path(status);
    }

    private static native long nativeCreateProbe(byte[] localDeviceKey,
            int localPort,
            byte[] serverAddress,
            int serverPort,
            byte[] key,
            int keyFill,
            int timeoutMs,
            int attempts,
            NativeTun.SocketProtector protector);

    private static native void nativeCancelProbe(long handle);

    private static native int nativeTakeProbeSocket(long handle);

    private static native long[] nativeRunProbe(long handle);

    private static native byte[] nativeProbeAddress(long handle, boolean alternate);

    private static native void nativeCloseProbe(long handle);

    private static native String nativeGatewayRoutes(String[] transportAddresses,
            String[] tunnelAddresses);

    private static native long[] nativeSelectPath(int[] candidateNatTypes,
            int[] candidateTypes,
            int[] candidatePorts,
            int[] candidatePriorities,
            byte[][] candidateAddresses,
            int[] localNatTypes,
            String[] networkClasses,
            int policy,
            int runtimeRequirements,
            int maximumLatencyMs,
            boolean cellular);

    private static native long nativeCreateRetry(int maxFailures,
            int baseDelayMs,
            int maxDelayMs,
            int jitterSeed);

    private static native long[] nativeRetryFailure(long handle,
            int pathType,
            boolean networkChanged,
            long nowMs);

    private static native void nativeRetryReset(long handle, boolean networkChanged);

    private static native void nativeCloseRetry(long handle);
}
