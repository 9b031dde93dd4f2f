/*
 * Relays connectivity callbacks to a NetworkMonitor by posting a DispatchTask to its handler, so
 * each event is processed later on that handler rather than inside the callback itself.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.vpn.task.DispatchTask;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final NetworkMonitor tracker;

    public NetworkWatcher(NetworkMonitor networkMonitor, ConnectivityManager connectivityManager) {
        this.tracker = networkMonitor;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Forwards the new capabilities under code 18; the Network argument is dropped.
        this.tracker.handler.post(new DispatchTask(this, 18, networkCapabilities));
    }

    @Override
    public final void onLost(Network network) {
        // On loss the task gets the stored ConnectivityManager instead, under code 17.
        this.tracker.handler.post(new DispatchTask(this, 17, this.connectivityManager));
    }
}
