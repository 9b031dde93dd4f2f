package app.ui;

/**
 * How RouteListAdapter measures a rule's age for its detail line.
 */
public enum SortMode {
    DEFAULT;

    /** Seconds from timestamp (seconds) to now, never below 0. */
    public long formatAge(long timestamp) {
        return Math.max(0L, System.currentTimeMillis() / 1000L - timestamp);
    }
}
