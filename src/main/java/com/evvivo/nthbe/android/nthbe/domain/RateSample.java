package com.evvivo.nthbe.android.nthbe.domain;

public final class RateSample {
    public static final RateSample ZERO = new RateSample(0L, 0L);

    public final long uploadBytesPerSecond;
    public final long downloadBytesPerSecond;

    /**
     * Both figures are clamped to 0 or more.
     */
    public RateSample(long uploadBytesPerSecond, long downloadBytesPerSecond) {
        this.uploadBytesPerSecond = Math.max(0L, uploadBytesPerSecond);
        this.downloadBytesPerSecond = Math.max(0L, downloadBytesPerSecond);
    }

    /**
     * Returns 0 when currentBytes is below previousBytes; otherwise scales the difference by 1e9
     * over elapsedNanos. For example, 500 and 1500 over 1000 give 1.0e9.
     */
    public static long bytesPerSecond(long previousBytes, long currentBytes, long elapsedNanos) {
        if (currentBytes < previousBytes) {
            return 0L;
        }
        double value = ((double) (currentBytes - previousBytes)) * 1.0E9d / elapsedNanos;
        // Large doubles saturate at Long.MAX_VALUE rather than relying on the cast.
        if (value >= 9.223372036854776E18d) {
            return Long.MAX_VALUE;
        }
        return (long) value;
    }
}
