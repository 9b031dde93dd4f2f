package com.evvivo.nthbekit;

/**
 * A retained-record snapshot.
 */
public final class NativeCapture$Snapshot {
    public final boolean enabled;
    public final int capacity;
    public final int retained;
    public final long observed;
    public final long evicted;
    public final boolean more;

    private final NativeCapture$Record[] records;

    private NativeCapture$Snapshot(long[] v, NativeCapture$Record[] records) {
        // Any nonzero flag slot reads as true; slots 0 to 5 must exist.
        this.enabled = v[0] != 0;
        this.capacity = (int) v[1];
        this.retained = (int) v[2];
        this.observed = v[3];
        this.evicted = v[4];
        this.more = v[5] != 0;
        this.records = records;
    }

    /**
     * Returns a clone so callers cannot reorder or replace the held records.
     */
    public NativeCapture$Record[] records() {
        return records.clone();
    }
}
