package com.evvivo.nthbekit;

/** Mutable holder for three counter values. */
public final class ConnectionCounters {
    /**
     * Plain fields with no synchronization; shared use needs outside locking.
     */
    public long current;
    public long total;
    public long peak;
}
