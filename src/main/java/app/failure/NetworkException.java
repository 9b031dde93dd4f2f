/*
 * Sorts a failed native gateway call into a FailureReason, keeping the gateway status code and an
 * optional trimmed detail. The create factory checks its inputs in a fixed order to pick the
 * reason, then decides whether the detail is kept.
 */
package app.failure;

/** Failure classification preserving the native gateway status code. */
public final class NetworkException extends IllegalStateException {
    public static final int NONE = 0;
    /** Classified failure reason. */
    public final FailureReason reason;
    /** Native gateway status code. */
    public final int errorCode;
    /** Optional trimmed native detail, or {@code null}. */
    public final String detail;

    public NetworkException(String message, FailureReason reason, String detail, int errorCode) {
        super(message);
        this.reason = reason;
        this.errorCode = errorCode;
        this.detail = detail;
    }
    /** Creates an expected native-gateway outcome. */
    public static NetworkException create(
            String operation,
            int statusCode,
            int failureKind,
            boolean offline,
            int httpStatus,
            String detail,
            boolean sessionExpired) {
        // Blank or whitespace-only detail becomes null, so " x " gives "x" and "  " gives null.
        String safeDetail = detail == null || detail.trim().isEmpty() ? null : detail.trim();
        boolean clientRejected = httpStatus >= 400 && httpStatus < 500;
        // Priority is session expiry, then offline, then failureKind or a non-200, non-4xx HTTP
        // status, then status -16. For example, failureKind 0 with HTTP 404 and status -16 gives
        // PLAN_INACTIVE, while HTTP 503 gives UNREACHABLE.
        FailureReason reason = sessionExpired
                ? FailureReason.SESSION_ENDED
                : offline
                ? FailureReason.OFFLINE
                : (failureKind != 0
                        || (httpStatus != 0 && httpStatus != 200 && !clientRejected)
                        ? FailureReason.UNREACHABLE
                        : statusCode == -16
                        ? FailureReason.PLAN_INACTIVE
                        : FailureReason.FAILED);
        // Detail is dropped for PLAN_INACTIVE and for status -19, whatever the reason.
        String displayedDetail = reason == FailureReason.PLAN_INACTIVE || statusCode == -19
                ? null
                : safeDetail;
        return new NetworkException(
                operation + " (status " + statusCode + ", failure " + failureKind
                        + ", HTTP " + httpStatus + ")",
                reason, displayedDetail, statusCode);
    }
}
