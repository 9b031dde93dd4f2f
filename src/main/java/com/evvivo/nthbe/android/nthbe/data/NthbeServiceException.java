/*
 * Turns the outcome of a service call into an exception that carries a Reason, the raw status and,
 * in some cases, the server's trimmed message. check returns null for a clean success and
 * otherwise calls of, which picks the reason in this order: session ended, offline, transport or
 * HTTP failure, inactive plan, then generic failure. The exception's own message lists the action,
 * status, failure code and HTTP status.
 */
package com.evvivo.nthbe.android.nthbe.data;

public final class NthbeServiceException extends IllegalStateException {
    public enum Reason {
        OFFLINE,
        UNREACHABLE,
        SESSION_ENDED,
        FAILED,
        PLAN_INACTIVE
    }

    /** Status returned when this app version is no longer accepted. */
    static final int STATUS_VERSION_REQUIRED = -19;

    /** Returns null when the call succeeded, otherwise the classified failure. */
    public static NthbeServiceException check(
            String action,
            int result,
            int code,
            boolean offline,
            int httpCode,
            String serverMessage,
            boolean sessionEnded
    ) {
        // Success needs status 0 and neither flag; a status-0 call flagged offline or ended still
        // fails, but with its server message dropped.
        if (result == 0 && !offline && !sessionEnded) return null;
        return of(
                action,
                result,
                code,
                offline,
                httpCode,
                result == 0 ? null : serverMessage,
                sessionEnded
        );
    }

    /** Classifies a failed call by its status, transport failure code and HTTP status. */
    public static NthbeServiceException of(
            String action,
            int result,
            int code,
            boolean offline,
            int httpCode,
            String serverMessage,
            boolean sessionEnded
    ) {
        // A null or blank message becomes null, so callers only ever see non-empty text.
        String trimmed = serverMessage == null || serverMessage.trim().isEmpty() ? null : serverMessage.trim();
        Reason reason;

        if (sessionEnded) {
            reason = Reason.SESSION_ENDED;
        } else if (offline) {
            reason = Reason.OFFLINE;
        } else if (code != 0 || (httpCode != 0 && httpCode != 200 && (httpCode < 400 || httpCode >= 500))) {
            reason = Reason.UNREACHABLE;
        } else if (result == STATUS_PLAN_INACTIVE) {
            reason = Reason.PLAN_INACTIVE;
        } else {
            reason = Reason.FAILED;
        }

        // The message is dropped for offline, for unreachable with no HTTP status, for an inactive
        // plan and for the version-required status; an HTTP 503 keeps it.
        if (
                reason == Reason.OFFLINE
                        || (reason == Reason.UNREACHABLE && httpCode == 0)
                        || reason == Reason.PLAN_INACTIVE
                        || result == STATUS_VERSION_REQUIRED
        ) {
            trimmed = null;
        }

        return new NthbeServiceException(
                action + " (status " + result + ", failure " + code + ", HTTP " + httpCode + ")",
                reason,
                trimmed,
                result
        );
    }

    /**
     * Status that classifies as PLAN_INACTIVE when no earlier reason applies.
     */
    public static final int STATUS_PLAN_INACTIVE = -16;

    public final Reason reason;
    public final String serverMessage;
    public final int status;

    private NthbeServiceException(String detail, Reason reason, String serverMessage, int status) {
        super(detail);
        this.reason = reason;
        this.status = status;
        this.serverMessage = serverMessage;
    }
}
