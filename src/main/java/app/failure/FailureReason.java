package app.failure;

/** Expected backend outcome categories. */
public enum FailureReason {
    /**
     * Used when the device reports no network connection.
     */
    OFFLINE,
    UNREACHABLE,
    SESSION_ENDED,
    FAILED,
    PLAN_INACTIVE;

}
