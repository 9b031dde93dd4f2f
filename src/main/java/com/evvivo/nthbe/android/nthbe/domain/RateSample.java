package com.evvivo.nthbe.android.nthbe.domain;

public final class RateSample {
    public static final RateSample ZERO = new RateSample(0L, 0L);

    public final long usedBytes;
    public final long totalBytes;

    /**
     * Both figures are clamped to 0 or more.
     */
    public RateSample(long usedBytes, long totalBytes) {
        this.usedBytes = Math.max(0L, usedBytes);
        this.totalBytes = Math.max(0L, totalBytes);
    }

    /**
     * Returns 0 when deltaBytes is below elapsedNanos; otherwise scales the difference by 1e9 over
     * the third argument. For example, 1500 and 500 with 1000 give 1.0e9.
     */
    public static long nanosPerUnit(long elapsedNanos, long deltaBytes, long thousand) {
        if (deltaBytes < elapsedNanos) {
            return 0L;
        }
        double value = ((double) (deltaBytes - elapsedNanos)) * 1.0E9d / thousand;
        // Large doubles saturate at Long.MAX_VALUE rather than relying on the cast.
        if (value >= 9.223372036854776E18d) {
            return Long.MAX_VALUE;
        }
        return (long) value;
    }
}
