/*
 * Holds one captured flow as an immutable value, built through four constructors that each
 * delegate to the next longer one, filling defaults for policy generation, rule index, rule text,
 * app, outcome and the status codes. Timestamps are nanosecond readings, and ageBucket() turns the
 * span from opening to closing, or to a caller's now for an active flow, into one ordered number.
 * sameContent() compares every stored field, so a caller can tell whether a refreshed record
 * differs from the one it already holds.
 */
package com.evvivo.nthbe.android.nthbe.domain;

/**
 * One captured flow.
 */
public final class NthbeCaptureRecord {

    private final long id;
    private final long openedAtNanos;
    private final long closedAtNanos;
    private final long uploadBytes;
    private final long downloadBytes;
    /**
     * 0 when the record is built through the shortest constructor.
     */
    private final long policyGeneration;
    /**
     * -1 when the record is built through the shortest constructor, which passes no rule data.
     */
    private final long ruleIndex;
    private final String protocol;
    private final NthbeCaptureRoute route;
    private final boolean active;
    private final boolean failed;
    private final String domain;
    private final String sourceAddress;
    private final int sourcePort;
    private final String destinationAddress;
    private final int destinationPort;
    private final String targetAddress;
    private final int targetPort;
    /**
     * Never null: the full constructor replaces a null with an empty string, as it does for app.
     */
    private final String ruleText;
    private final String app;

    /** The flow's outcome word, such as "active", "rejected", "failed" or "closed". */
    private final String outcome;
    /** The reason code accompanying {@link #outcome}. */
    private final int reason;
    /**
     * 0 unless the full constructor is used, as is closeReason.
     */
    private final int openStatus;
    private final int closeReason;

    /** Compares every stored field. */
    public boolean sameContent(NthbeCaptureRecord other) {
        // The identity check returns early, and the chain stops at the first differing field.
        // protocol, domain and the three address fields are compared with equals, so they must be
        // non-null here; only ruleText and app are normalised by the constructor. route is an
        // enum, so == is enough.
        return this == other || other != null
                && id == other.id
                && openedAtNanos == other.openedAtNanos
                && closedAtNanos == other.closedAtNanos
                && uploadBytes == other.uploadBytes
                && downloadBytes == other.downloadBytes
                && policyGeneration == other.policyGeneration
                && ruleIndex == other.ruleIndex
                && active == other.active
                && failed == other.failed
                && route == other.route
                && sourcePort == other.sourcePort
                && destinationPort == other.destinationPort
                && targetPort == other.targetPort
                && protocol.equals(other.protocol)
                && domain.equals(other.domain)
                && sourceAddress.equals(other.sourceAddress)
                && destinationAddress.equals(other.destinationAddress)
                && targetAddress.equals(other.targetAddress)
                && ruleText.equals(other.ruleText)
                && app.equals(other.app)
                && outcome.equals(other.outcome)
                && reason == other.reason
                && openStatus == other.openStatus
                && closeReason == other.closeReason;
    }

    /**
     * Shortest form: policy generation 0 and rule index -1, then on through the chain, so rule
     * text, app and outcome are filled in further down.
     */
    public NthbeCaptureRecord(
            long id,
            long openedAtNanos,
            long closedAtNanos,
            long uploadBytes,
            long downloadBytes,
            String protocol,
            NthbeCaptureRoute route,
            boolean active,
            boolean failed,
            String domain,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort,
            String targetAddress,
            int targetPort) {
        this(id, openedAtNanos, closedAtNanos, uploadBytes, downloadBytes, 0L, -1L, protocol, route, active, failed,
                domain, sourceAddress, sourcePort, destinationAddress, destinationPort, targetAddress, targetPort);
    }

    /**
     * Adds policy data; rule text and app default to empty strings.
     */
    public NthbeCaptureRecord(
            long id,
            long openedAtNanos,
            long closedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long policyGeneration,
            long ruleIndex,
            String protocol,
            NthbeCaptureRoute route,
            boolean active,
            boolean failed,
            String domain,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort,
            String targetAddress,
            int targetPort) {
        this(id, openedAtNanos, closedAtNanos, uploadBytes, downloadBytes, policyGeneration, ruleIndex, protocol,
                route, active, failed, domain, sourceAddress, sourcePort, destinationAddress, destinationPort,
                targetAddress, targetPort, "", "");
    }

    /** Derives the outcome from the flags when none is given. */
    public NthbeCaptureRecord(
            long id,
            long openedAtNanos,
            long closedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long policyGeneration,
            long ruleIndex,
            String protocol,
            NthbeCaptureRoute route,
            boolean active,
            boolean failed,
            String domain,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort,
            String targetAddress,
            int targetPort,
            String ruleText,
            String app) {
        // The outcome is chosen in order: active wins over everything, then a REJECT route, then
        // the failed flag, otherwise "closed". For example, an active flow on REJECT reads
        // "active", and a closed, failed flow on REJECT reads "rejected". The reason and both
        // status codes are 0.
        this(id, openedAtNanos, closedAtNanos, uploadBytes, downloadBytes, policyGeneration, ruleIndex, protocol,
                route, active, failed, domain, sourceAddress, sourcePort, destinationAddress, destinationPort,
                targetAddress, targetPort, ruleText, app,
                active ? "active" : route == NthbeCaptureRoute.REJECT ? "rejected" : failed ? "failed" : "closed",
                0, 0, 0);
    }

    /**
     * Full form. Only ruleText and app are null-checked; the outcome, route and other strings are
     * stored as given.
     */
    public NthbeCaptureRecord(
            long id,
            long openedAtNanos,
            long closedAtNanos,
            long uploadBytes,
            long downloadBytes,
            long policyGeneration,
            long ruleIndex,
            String protocol,
            NthbeCaptureRoute route,
            boolean active,
            boolean failed,
            String domain,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort,
            String targetAddress,
            int targetPort,
            String ruleText,
            String app,
            String outcome,
            int reason,
            int openStatus,
            int closeReason) {
        this.id = id;
        this.openedAtNanos = openedAtNanos;
        this.closedAtNanos = closedAtNanos;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.policyGeneration = policyGeneration;
        this.ruleIndex = ruleIndex;
        this.protocol = protocol;
        this.route = route;
        this.active = active;
        this.failed = failed;
        this.domain = domain;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
        this.targetAddress = targetAddress;
        this.targetPort = targetPort;
        // The empty-string fallback lets sameContent() call equals on these two fields without a
        // null check.
        this.ruleText = ruleText != null ? ruleText : "";
        this.app = app != null ? app : "";
        this.outcome = outcome;
        this.reason = reason;
        this.openStatus = openStatus;
        this.closeReason = closeReason;
    }

    /**
     * The flow's age as a bucket: seconds below a minute, then 60 + minutes below an hour, then
     * 120 + hours.
     */
    public long ageBucket(long now) {
        // For an active flow the caller's now is the end, so it must come from the same nanosecond
        // clock as openedAtNanos.
        long endNanos = active ? now : closedAtNanos;
        // Math.max turns an end earlier than the opening into an age of 0, and integer division
        // truncates to whole seconds.
        long ageSeconds = Math.max(0L, endNanos - openedAtNanos) / 1_000_000_000L;
        // Worked values: 45 s gives 45, 150 s gives 60 + 2 = 62, and 7,200 s gives 120 + 2 = 122.
        // Seconds fill 0 to 59, minutes 61 to 119 and hours start at 121, so a larger bucket
        // always means an older flow, and 60 and 120 never occur.
        return ageSeconds < 60L ? ageSeconds
                : ageSeconds < 3_600L ? 60L + ageSeconds / 60L : 120L + ageSeconds / 3_600L;
    }

    public String getApp() {
        return app;
    }
    public int getCloseReason() {
        return closeReason;
    }
    public long getClosedAtNanos() {
        return closedAtNanos;
    }
    public String getDestinationAddress() {
        return destinationAddress;
    }
    public int getDestinationPort() {
        return destinationPort;
    }
    public String getDomain() {
        return domain;
    }
    public long getDownloadBytes() {
        return downloadBytes;
    }
    public long getId() {
        return id;
    }
    public int getOpenStatus() {
        return openStatus;
    }
    public long getOpenedAtNanos() {
        return openedAtNanos;
    }
    public String getOutcome() {
        return outcome;
    }
    public long getPolicyGeneration() {
        return policyGeneration;
    }
    public String getProtocol() {
        return protocol;
    }
    public int getReason() {
        return reason;
    }
    public NthbeCaptureRoute getRoute() {
        return route;
    }
    public long getRuleIndex() {
        return ruleIndex;
    }
    public String getRuleText() {
        return ruleText;
    }
    public String getSourceAddress() {
        return sourceAddress;
    }
    public int getSourcePort() {
        return sourcePort;
    }
    public String getTargetAddress() {
        return targetAddress;
    }
    public int getTargetPort() {
        return targetPort;
    }
    /**
     * Derived on each call from the two stored counters; no total is kept.
     */
    public long getTotalBytes() {
        return uploadBytes + downloadBytes;
    }
    public long getUploadBytes() {
        return uploadBytes;
    }
    public boolean isActive() {
        return active;
    }
    public boolean isFailed() {
        return failed;
    }
}
