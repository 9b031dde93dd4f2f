package app.callbacks;

import callbacks.Callback;

/**
 * The result of choosing a server (ServerSelectJob): it is handed on to the account result
 * handler, and when the choice changed the server under a running or connecting tunnel, the
 * tunnel is restarted on the main thread.
 */
public final class ServerSwitchCallback implements Callback {
    public final MainViewModel model;
    public final Callback result;
    public final boolean reconnect;

    public ServerSwitchCallback(MainViewModel model, Callback result, boolean reconnect) {
        this.model = model;
        this.result = result;
        this.reconnect = reconnect;
    }

    @Override
    public void onSuccess(Object selection) {
        result.onSuccess(selection);
        if (reconnect) model.mainHandler.post(() -> model.requestRefresh(true));
    }

    @Override
    public void onFailure(Throwable error) {
        result.onFailure(error);
    }
}
