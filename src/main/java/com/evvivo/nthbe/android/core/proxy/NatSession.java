/*
 * Per-connection record stored by NatSessionManager under a source port. Its fields are volatile
 * so that other threads see the latest writes.
 */
package com.evvivo.nthbe.android.core.proxy;

public class NatSession {
    public volatile String RemoteHost;

    public volatile int RemoteIP;
    public volatile short RemotePort;
    public volatile int BytesSent;
    public volatile int PacketSent;
    public volatile long LastNanoTime;
}
