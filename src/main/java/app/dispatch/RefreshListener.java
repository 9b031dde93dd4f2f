package app.dispatch;

/**
 * Holds the object that state changes are handed to: the view model (for the checkout watch, the
 * install receiver and the tunnel control) or the tunnel control (for ConnectionStatus).
 */
public final class RefreshListener {
    public final Object target;

    public RefreshListener(Object target) {
        this.target = target;
    }
}
