package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.service.BackgroundTask;

/**
 * Each callback only posts to the main handler, because ConnectivityManager invokes it on another
 * thread.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final NetworkMonitor monitor;

    public NetworkChangeCallback(NetworkMonitor networkMonitor, ConnectivityManager connectivityManager) {
        this.monitor = networkMonitor;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        this.monitor.mainHandler.post(new BackgroundTask(this, 18, networkCapabilities));
    }

    @Override
    public final void onLost(Network network) {
        // Passes the ConnectivityManager so the handler can query the current network after the
        // loss.
        this.monitor.mainHandler.post(new BackgroundTask(this, 17, this.connectivityManager));
    }
}
