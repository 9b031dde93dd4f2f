/*
 * Tracks the default network through a NetworkState shared with a NativeNetworkCallback, which
 * updates the state and calls notifyIfReady. onChange runs once the state is ready, not closed,
 * capable and not yet announced. unregister and close detach the callback and clear the
 * per-network state.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

public final class DefaultNetworkWatcher implements AutoCloseable {
    public final ConnectivityManager connectivity;
    public final NetworkState state;
    public final Handler handler;
    public final CheckTask recheckAction;
    public final Runnable onChange;

    public DefaultNetworkWatcher(Context context, Handler handler, Runnable onChange) {
        this.state = new NetworkState();
        this.recheckAction = new CheckTask(1, this);
        this.connectivity = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        this.handler = handler;
        this.onChange = onChange;
    }

    public final void notifyIfReady() {
        // The scheduled flag makes onChange run once per usable network until the callback or
        // unregister resets it.
        if (closed || !state.ready || state.closed || !state.capable || state.scheduled) {
            return;
        }
        state.scheduled = true;
        onChange.run();
    }

    public final void unregister() {
        handler.removeCallbacks(recheckAction);
        // The field is cleared before unregistering so that late events from the old callback fail
        // the callback's identity check and are ignored. Any RuntimeException from unregistering
        // is swallowed.
        NativeNetworkCallback callback = networkCallback;
        networkCallback = null;
        if (callback != null) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
        state.network = null;
        state.scheduled = false;
        state.capable = false;
    }

    public NativeNetworkCallback networkCallback;
    public boolean closed;

    @Override
    public final void close() {
        // Set before unregister so that notifyIfReady stays silent from now on.
        closed = true;
        unregister();
    }
}
