/*
 * Immutable pairing of a controller with a long timestamp.
 */
package app.callbacks;

public final class TimedRef {
    public final MainViewModel controller;
    public final long timestamp;
    public TimedRef(MainViewModel c, long t) {
        controller=c;
        timestamp=t;
    }
}
