/*
 * Computes upload and download speeds in bytes per second from the change in the byte counters of
 * two runtime snapshots. Readings that are too close together or too far apart, a missing earlier
 * snapshot, and counters that went down all yield zero rather than an odd rate.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class NthbeTrafficRate {
    public static final NthbeTrafficRate ZERO = new NthbeTrafficRate(0L, 0L);

    private final long uploadBytesPerSecond;
    private final long downloadBytesPerSecond;

    public NthbeTrafficRate(long uploadBytesPerSecond, long downloadBytesPerSecond) {
        // Negative rates are stored as 0.
        this.uploadBytesPerSecond = Math.max(0L, uploadBytesPerSecond);
        this.downloadBytesPerSecond = Math.max(0L, downloadBytesPerSecond);
    }

    public long getUploadBytesPerSecond() {
        return uploadBytesPerSecond;
    }

    public long getDownloadBytesPerSecond() {
        return downloadBytesPerSecond;
    }

    public static NthbeTrafficRate between(NthbeRuntimeSnapshot previous, NthbeRuntimeSnapshot current) {
        if (previous == null) {
            return ZERO;
        }

        long elapsedNanos = current.getCapturedAtNanos() - previous.getCapturedAtNanos();
        // Gaps shorter than 0.2 s or longer than 10 s return ZERO. The current snapshot must be
        // non-null.
        if (elapsedNanos < 200_000_000L || elapsedNanos > 10_000_000_000L) {
            return ZERO;
        }

        long upload = delta(previous.getUploadBytes(), current.getUploadBytes(), elapsedNanos);
        long download = delta(previous.getDownloadBytes(), current.getDownloadBytes(), elapsedNanos);
        return new NthbeTrafficRate(upload, download);
    }

    /**
     * A counter that went down returns 0. Otherwise the byte change is scaled to one second. For
     * example, 1,000,000 bytes over 500,000,000 ns gives 2,000,000.
     */
    private static long delta(long previous, long current, long elapsedNanos) {
        if (current < previous) {
            return 0L;
        }

        double bytesPerSecond = ((double) (current - previous) * 1_000_000_000.0d) / (double) elapsedNanos;
        // The double result is capped at Long.MAX_VALUE before it is cast to long.
        if (bytesPerSecond >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return (long) bytesPerSecond;
    }
}
