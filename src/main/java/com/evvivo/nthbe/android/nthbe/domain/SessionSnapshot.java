/*
 * Immutable record of one connection session: its endpoints, byte counts, the routing policy rule
 * and generation that applied, and its outcome and status codes. The constructor sets every field
 * once and turns only a null appLabel into an empty string. elapsedBucket folds the open and close
 * timestamps into one small duration code, and sameAs compares two snapshots field by field.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class SessionSnapshot {
        public final String outcome;
        public final int reason, status, closeReason;
        /**
         * Timestamps are nanoseconds: elapsedBucket divides their difference by 1e9 to get
         * seconds.
         */
        public final long id, openedAtNanos, closedAtNanos;
        public final long uploadBytes, downloadBytes, policyGeneration, ruleIndex;
        public final String protocol;
        public final RouteAction route;
        public final boolean active, failed;
        public final String domain, sourceAddress;
        public final int sourcePort;
        public final String destinationAddress;
        public final int destinationPort;
        public final String targetAddress;
        public final int targetPort;
        public final String ruleText;
        public final String appLabel;

        public SessionSnapshot(long id, long openedAtNanos, long closedAtNanos, long uploadBytes, long downloadBytes,
                        long policyGeneration, long ruleIndex, String protocol, RouteAction route, boolean active,
                        boolean failed, String domain, String sourceAddress, int sourcePort, String destinationAddress,
                        int destinationPort, String targetAddress, int targetPort, String ruleText, String appLabel,
                        String outcome, int reason, int status, int closeReason) {
                this.outcome = outcome;
                this.reason = reason;
                this.status = status;
                this.closeReason = closeReason;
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
                this.ruleText = ruleText;
                // Only appLabel is turned from null into ""; sameAs calls equals on the other String
                // fields directly, so they must be non-null.
                this.appLabel = appLabel == null ? "" : appLabel;
        }

        /**
         * Elapsed time since start (up to {@code now} while active, else up to the stop):
         * seconds below a minute, else 60 + minutes below an hour, else 120 + hours.
         */
        public long elapsedBucket(long now) {
                // An active session is measured up to now and a closed one up to closedAtNanos. A
                // negative span, such as now earlier than the start, is clamped to 0 before the
                // division, so the result is never negative.
                long seconds = Math.max(0L, (!active ? closedAtNanos : now) - openedAtNanos) / 1000000000L;
                long offset = 60L;
                // The three ranges never overlap: 0–59 are seconds, 61–119 are minutes 1–59, and
                // 121 upward are hours, so 60 and 120 never occur. For example, 90 s gives 90/60 =
                // 1 minute, returned as 61, and 7,200 s gives 2 hours, returned as 122.
                if (seconds >= 60L) {
                        long units;
                        if (seconds < 3600L) {
                                units = seconds / 60L;
                        } else {
                                offset = 120L;
                                units = seconds / 3600L;
                        }
                        seconds = units + offset;
                }
                return seconds;
        }

        /**
         * Field-by-field comparison kept apart from Object.equals, which this class does not
         * override. The reference check comes first, and a null other gives false. route is
         * compared by reference with ==, the numbers and flags by value, and the Strings with
         * equals.
         */
        public boolean sameAs(SessionSnapshot other) {
                return this == other || other != null && id == other.id
                                && openedAtNanos == other.openedAtNanos && closedAtNanos == other.closedAtNanos
                                && uploadBytes == other.uploadBytes && downloadBytes == other.downloadBytes
                                && policyGeneration == other.policyGeneration && ruleIndex == other.ruleIndex
                                && active == other.active && failed == other.failed && route == other.route
                                && sourcePort == other.sourcePort && destinationPort == other.destinationPort
                                && targetPort == other.targetPort && protocol.equals(other.protocol)
                                && domain.equals(other.domain) && sourceAddress.equals(other.sourceAddress)
                                && destinationAddress.equals(other.destinationAddress) && targetAddress.equals(other.targetAddress)
                                && ruleText.equals(other.ruleText) && appLabel.equals(other.appLabel)
                                && outcome.equals(other.outcome) && reason == other.reason
                                && status == other.status && closeReason == other.closeReason;
        }
}
