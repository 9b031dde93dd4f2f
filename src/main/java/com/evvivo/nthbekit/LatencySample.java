/*
 * Immutable value holding a timestamp with an integer kind and level, all set once in the
 * constructor.
 */
package com.evvivo.nthbekit;

public final class LatencySample {
    public final long timestamp;
    public final int kind;
    public final int level;

    public LatencySample(long timestamp, int kind, int level) {
        this.kind = kind;
        this.level = level;
        this.timestamp = timestamp;
    }
}
