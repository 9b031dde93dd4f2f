package app.ui;

/**
 * A link a capture row can open (ConnectionClickListener action 0).
 */
public final class ConnectionLink {
    public final String url;

    public ConnectionLink(String url) {
        this.url = url;
    }
}
