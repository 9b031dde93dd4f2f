package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Immutable value; sameAs compares every field, so a new field must be added there too.
 */
public final class SessionSnapshot {
        public final String title;
        public final int level, progress, total;
        public final long connectedAt, startedAt, stoppedAt;
        public final long rxBytes, txBytes, rxPackets, txPackets;
        public final String serverName;
        public final RouteAction filter;
        public final boolean running, secure;
        public final String profile, server;
        public final int nodeCount;
        public final String statusText;
        public final int statusCode;
        public final String errorText;
        public final int errorCode;
        public final String message;
        public final String detail;

        public SessionSnapshot(long connectedAt, long startedAt, long stoppedAt, long rxBytes, long txBytes,
                        long rxPackets, long txPackets, String serverName, RouteAction filter, boolean running,
                        boolean secure, String profile, String server, int nodeCount, String statusText,
                        int statusCode, String errorText, int errorCode, String message, String detail,
                        String title, int level, int progress, int total) {
                this.title = title;
                this.level = level;
                this.progress = progress;
                this.total = total;
                this.connectedAt = connectedAt;
                this.startedAt = startedAt;
                this.stoppedAt = stoppedAt;
                this.rxBytes = rxBytes;
                this.txBytes = txBytes;
                this.rxPackets = rxPackets;
                this.txPackets = txPackets;
                this.serverName = serverName;
                this.filter = filter;
                this.running = running;
                this.secure = secure;
                this.profile = profile;
                this.server = server;
                this.nodeCount = nodeCount;
                this.statusText = statusText;
                this.statusCode = statusCode;
                this.errorText = errorText;
                this.errorCode = errorCode;
                this.message = message;
                // Only detail is turned from null into ""; sameAs calls equals on the other String
                // fields directly, so they must be non-null.
                this.detail = detail == null ? "" : detail;
        }

        /**
         * Elapsed time since start (up to {@code now} while running, else up to the stop):
         * seconds below a minute, else 60 + minutes below an hour, else 120 + hours.
         */
        public long elapsedBucket(long now) {
                // Timestamps are in nanoseconds. A negative span counts as 0. Examples: 45 s gives
                // 45, 90 s gives 61, 7200 s gives 122.
                long seconds = Math.max(0L, (!running ? stoppedAt : now) - startedAt) / 1000000000L;
                long offset = 60L;
                if (seconds >= 60L) {
                        long units;
                        if (seconds < 3600L) {
                                units = seconds / 60L;
                        } else {
                                // Seconds give 0..59 and minutes give 61..119. Hours start at 121,
                                // so the three ranges never overlap.
                                offset = 120L;
                                units = seconds / 3600L;
                        }
                        seconds = units + offset;
                }
                return seconds;
        }

        /**
         * This is a field-by-field comparison rather than equals, and it also matches a snapshot
         * against itself.
         */
        public boolean sameAs(SessionSnapshot other) {
                return this == other || other != null && connectedAt == other.connectedAt
                                && startedAt == other.startedAt && stoppedAt == other.stoppedAt
                                && rxBytes == other.rxBytes && txBytes == other.txBytes
                                && rxPackets == other.rxPackets && txPackets == other.txPackets
                                && running == other.running && secure == other.secure && filter == other.filter
                                && nodeCount == other.nodeCount && statusCode == other.statusCode
                                && errorCode == other.errorCode && serverName.equals(other.serverName)
                                && profile.equals(other.profile) && server.equals(other.server)
                                && statusText.equals(other.statusText) && errorText.equals(other.errorText)
                                && message.equals(other.message) && detail.equals(other.detail)
                                && title.equals(other.title) && level == other.level
                                && progress == other.progress && total == other.total;
        }
}
