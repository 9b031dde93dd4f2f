/*
 * Immutable traffic sample holding byte totals, capture state, per-session entries, top lists and
 * an optional block of fifteen counters. bytesFor sums the session entries for one route.
 * totalBytesFor and rawBytesFor read the counter block through modeCode, which maps every action
 * except ALL to slot 0–4 inside each of three five-long groups.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrafficSnapshot {
    public final long[] counters;
    public final List entries;
    public final long memoryBytes;
    public final boolean more;
    public final long sampledAtNanos;
    public final long uploadBytes;
    public final long observedCount;
    public final int activeCount;
    public final boolean captureEnabled;
    public final long downloadBytes;
    public final List topDomains;
    public final List topApps;

    public TrafficSnapshot(
            long sampledAtNanos,
            long uploadBytes,
            long downloadBytes,
            boolean captureEnabled,
            long observedCount,
            boolean more,
            int activeCount,
            ArrayList entries,
            long memoryBytes,
            long[] counters,
            ArrayList topDomains,
            ArrayList topApps
    ) {
        // Counters are kept only when exactly 15 long; otherwise null is stored and the readers
        // return 0. The clone keeps later writes to the caller's array from showing here.
        this.counters = counters != null && counters.length == 15 ? (long[]) counters.clone() : null;
        this.topDomains = topDomains == null ? null : Collections.unmodifiableList(new ArrayList(topDomains));
        this.topApps = topApps == null ? null : Collections.unmodifiableList(new ArrayList(topApps));
        // A negative memory size is clamped to 0; time, upload and download are stored unclamped.
        this.memoryBytes = Math.max(0L, memoryBytes);
        this.sampledAtNanos = sampledAtNanos;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.captureEnabled = captureEnabled;
        this.observedCount = observedCount;
        this.more = more;
        this.activeCount = activeCount;
        // Unlike topDomains and topApps, entries must not be null.
        this.entries = Collections.unmodifiableList(new ArrayList(entries));
    }

    /**
     * Returns a slot 0–4 within each counter group; ALL gives -1, which the readers treat as no
     * data.
     */
    public static int modeCode(RouteAction routeAction) {
        switch (routeAction) {
            case DIRECT:
                return 1;
            case REJECT:
                return 2;
            case PROXY:
                return 3;
            case DEVICE:
                return 4;
            case UNKNOWN:
                return 0;
            default:
                return -1;
        }
    }

    public final long bytesFor(RouteAction routeAction) {
        long total = 0L;
        // Adds upload and download for every entry whose route is this action, compared by
        // identity.
        for (SessionSnapshot entry : (List<SessionSnapshot>) entries) {
            if (entry.route == routeAction) {
                total += entry.uploadBytes + entry.downloadBytes;
            }
        }
        return total;
    }

    public final long totalBytesFor(RouteAction routeAction) {
        int code = modeCode(routeAction);
        if (counters == null || code < 0) {
            return 0L;
        }
        // Reads the second and third groups, so PROXY (code 3) sums counters[8] and counters[13];
        // negative counters count as zero.
        return Math.max(0L, counters[5 + code]) + Math.max(0L, counters[10 + code]);
    }

    public final long rawBytesFor(RouteAction routeAction) {
        int code = modeCode(routeAction);
        if (counters == null || code < 0) {
            return 0L;
        }
        // Reads the first group only, so DIRECT (code 1) returns counters[1].
        return Math.max(0L, counters[code]);
    }
}
