/*
 * Immutable pair that holds a HomeViewModel reference and a long time value.
 */
package app.actions;

public final class ConnectionRef {
    public final HomeViewModel controller;
    public final long time;

    public ConnectionRef(HomeViewModel controller, long time) {
        this.controller = controller;
        this.time = time;
    }
}
