/*
 * Plain mutable flags for the default network, read by DefaultNetworkWatcher and updated by its
 * callback.
 */
package com.evvivo.nthbekit;

public final class NetworkState {
    public Object network;
    public boolean ready;
    public boolean closed;
    public boolean scheduled;
    public boolean capable;
}
