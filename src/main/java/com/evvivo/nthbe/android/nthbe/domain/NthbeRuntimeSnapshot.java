/*
 * Holds one immutable reading of capture and traffic state: byte and packet counters, capture
 * buffer counts, the retained connection records, and optional per-route totals and top-domain and
 * top-source rankings. Shorter constructors chain into the full one and fill in defaults: the
 * active count is derived from the records, memory defaults to zero, and route totals and rankings
 * default to null. Lists and the route array are copied when the snapshot is built, so later
 * changes to the caller's collections do not reach it. Per-route figures come from the fixed
 * 15-slot array, and per-record figures from the records list.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NthbeRuntimeSnapshot {
    private final long capturedAtNanos;
    private final long uploadBytes;
    private final long downloadBytes;
    private final long inputPackets;
    private final long outputPackets;
    private final boolean captureEnabled;
    private final int captureCapacity;
    private final int retainedCount;
    private final long observedCount;
    private final long evictedCount;
    private final boolean more;
    private final int activeCount;
    private final List<NthbeCaptureRecord> records;
    private final long memoryBytes;
    private final long[] routeTotals;
    private final List<NthbeRank> topDomains;
    private final List<NthbeRank> topSources;

    public NthbeRuntimeSnapshot(
            long capturedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long inputPackets,
            long outputPackets,
            boolean captureEnabled,
            int captureCapacity,
            int retainedCount,
            long observedCount,
            long evictedCount,
            boolean more,
            List<NthbeCaptureRecord> records
    ) {
        // The active count is derived by scanning the records, so records must be non-null here;
        // the loop in countActive would otherwise throw.
        this(capturedAtNanos, uploadBytes, downloadBytes, inputPackets, outputPackets, captureEnabled, captureCapacity, retainedCount, observedCount, evictedCount, more, countActive(records), records);
    }

    public NthbeRuntimeSnapshot(
            long capturedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long inputPackets,
            long outputPackets,
            boolean captureEnabled,
            int captureCapacity,
            int retainedCount,
            long observedCount,
            long evictedCount,
            boolean more,
            int activeCount,
            List<NthbeCaptureRecord> records
    ) {
        // A memory figure of 0 is used when none is supplied.
        this(capturedAtNanos, uploadBytes, downloadBytes, inputPackets, outputPackets, captureEnabled, captureCapacity, retainedCount, observedCount, evictedCount, more, activeCount, records, 0L);
    }

    public NthbeRuntimeSnapshot(
            long capturedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long inputPackets,
            long outputPackets,
            boolean captureEnabled,
            int captureCapacity,
            int retainedCount,
            long observedCount,
            long evictedCount,
            boolean more,
            int activeCount,
            List<NthbeCaptureRecord> records,
            long memoryBytes
    ) {
        // Null route totals and rankings make hasRouteTotals false, and the ranking getters return
        // null.
        this(capturedAtNanos, uploadBytes, downloadBytes, inputPackets, outputPackets, captureEnabled, captureCapacity,
                retainedCount, observedCount, evictedCount, more, activeCount, records, memoryBytes, null, null, null);
    }

    public NthbeRuntimeSnapshot(
            long capturedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long inputPackets,
            long outputPackets,
            boolean captureEnabled,
            int captureCapacity,
            int retainedCount,
            long observedCount,
            long evictedCount,
            boolean more,
            int activeCount,
            List<NthbeCaptureRecord> records,
            long memoryBytes,
            long[] routeTotals,
            List<NthbeRank> topDomains,
            List<NthbeRank> topSources
    ) {
        // The array must hold exactly 15 slots: five connection counts, then two five-slot byte
        // groups, each in routeIndex order. Any other length is stored as null, as if no totals
        // were given.
        this.routeTotals = routeTotals == null || routeTotals.length != 15 ? null : routeTotals.clone();
        // Null is kept as null rather than turned into an empty list, so callers can tell that
        // rankings are missing.
        this.topDomains = topDomains == null ? null : Collections.unmodifiableList(new ArrayList<>(topDomains));
        this.topSources = topSources == null ? null : Collections.unmodifiableList(new ArrayList<>(topSources));
        // Negative memory readings are stored as 0.
        this.memoryBytes = Math.max(0L, memoryBytes);
        this.capturedAtNanos = capturedAtNanos;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.inputPackets = inputPackets;
        this.outputPackets = outputPackets;
        this.captureEnabled = captureEnabled;
        this.captureCapacity = captureCapacity;
        this.retainedCount = retainedCount;
        this.observedCount = observedCount;
        this.evictedCount = evictedCount;
        this.more = more;
        this.activeCount = activeCount;
        // Copying through ArrayList throws NullPointerException on a null list.
        this.records = Collections.unmodifiableList(new ArrayList<NthbeCaptureRecord>(records));
    }

    /**
     * Counts the records whose isActive is true. An empty list gives 0.
     */
    private static int countActive(List<NthbeCaptureRecord> records) {
        int active = 0;
        for (NthbeCaptureRecord record : records) {
            if (record.isActive()) {
                active++;
            }
        }
        return active;
    }

    public long getCapturedAtNanos() {
        return capturedAtNanos;
    }

    public long getUploadBytes() {
        return uploadBytes;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    /**
     * Sum of the two stored byte counters, with no clamping.
     */
    public long getTotalBytes() {
        return uploadBytes + downloadBytes;
    }

    public long getInputPackets() {
        return inputPackets;
    }

    public long getOutputPackets() {
        return outputPackets;
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public int getCaptureCapacity() {
        return captureCapacity;
    }

    public int getRetainedCount() {
        return retainedCount;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public long getObservedCount() {
        return observedCount;
    }

    public long getEvictedCount() {
        return evictedCount;
    }

    public boolean hasMore() {
        return more;
    }

    public long getMemoryBytes() {
        return memoryBytes;
    }

    public boolean hasRouteTotals() {
        return routeTotals != null;
    }

    /**
     * Reads the connection slot for the route. An unmatched route or missing totals give 0, and
     * negative entries are clamped to 0. A null route throws, because the switch in routeIndex
     * dereferences it.
     */
    public long getRouteConnections(NthbeCaptureRoute route) {
        int offset = routeIndex(route);
        return offset < 0 || routeTotals == null ? 0L : Math.max(0L, routeTotals[offset]);
    }

    public long getRouteBytes(NthbeCaptureRoute route) {
        int offset = routeIndex(route);
        if (offset < 0 || routeTotals == null) {
            return 0L;
        }
        // The two byte groups sit 5 and 10 slots after the connection slot. For example, DIRECT
        // has offset 1, so this adds slots 6 and 11, each clamped at 0.
        return Math.max(0L, routeTotals[offset + 5]) + Math.max(0L, routeTotals[offset + 10]);
    }

    /**
     * Adds only slots 0 to 4, the connection counts, so the byte groups are not included. The
     * result is 0 when no totals are present.
     */
    public long getTotalConnections() {
        long total = 0L;
        if (routeTotals != null) {
            for (int i = 0; i < 5; i++) {
                total += Math.max(0L, routeTotals[i]);
            }
        }
        return total;
    }

    public List<NthbeRank> getTopDomains() {
        return topDomains;
    }

    public List<NthbeRank> getTopSources() {
        return topSources;
    }

    /**
     * Converts three route amounts into fractions of their sum. Negative inputs count as 0, and an
     * all-zero total gives three zeros instead of dividing by zero.
     */
    public static float[] routeShares(long direct, long reject, long proxy) {
        double safeDirect = Math.max(0L, direct);
        double safeReject = Math.max(0L, reject);
        double safeProxy = Math.max(0L, proxy);
        double total = safeDirect + safeReject + safeProxy;
        if (total == 0.0d) {
            return new float[] {0f, 0f, 0f};
        }
        float directShare = (float) (safeDirect / total);
        float rejectShare = (float) (safeReject / total);
        // Proxy takes the remainder so the three shares add to 1 despite float rounding, clamped
        // at 0. For example, 1, 1 and 2 give 0.25, 0.25 and 0.5.
        float proxyShare = Math.max(0f, 1f - directShare - rejectShare);
        return new float[] {directShare, rejectShare, proxyShare};
    }

    /**
     * Maps each route to its slot in the first five-slot group of routeTotals. Changing this order
     * changes which array slots every route getter reads.
     */
    private static int routeIndex(NthbeCaptureRoute route) {
        switch (route) {
            case UNKNOWN:
                return 0;
            case DIRECT:
                return 1;
            case REJECT:
                return 2;
            case PROXY:
                return 3;
            case DEVICE:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Adds getTotalBytes of the records in this snapshot's list that carry the given route. It
     * does not use routeTotals, so it covers only the records held here.
     */
    public long bytesForRoute(NthbeCaptureRoute route) {
        long total = 0L;
        for (NthbeCaptureRecord record : records) {
            if (record.getRoute() == route) {
                total += record.getTotalBytes();
            }
        }
        return total;
    }

    public List<NthbeCaptureRecord> getRecords() {
        return records;
    }
}
