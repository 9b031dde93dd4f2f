/*
 * Forwards bytes between two tunnels unchanged, since beforeSend and afterReceived do nothing. It
 * counts as established from creation for an accepted socket, or once the outgoing connect
 * finishes, until dispose.
 */
package com.evvivo.nthbe.android.core.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * The direct tunnel: bytes pass unchanged, for an app's accepted socket and for a destination
 * reached without the proxy server.
 */
public class RawTunnel extends Tunnel {

    private boolean established;

    public RawTunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        super(innerChannel, selector);
        // An accepted socket is already connected, so it is established at once.
        established = true;
    }

    public RawTunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        super(serverAddress, selector);
    }

    @Override
    protected void onConnected(ByteBuffer buffer) throws IOException {
        established = true;
        // Once connected, this side and the app's brother both register for OP_READ, and data
        // starts flowing both ways.
        beginReceive();
        beginReceiveBrother();
    }

    @Override
    public boolean isTunnelEstablished() {
        return established;
    }

    @Override
    public void beforeSend(ByteBuffer buffer) {
    }

    @Override
    public void afterReceived(ByteBuffer buffer) {
    }

    @Override
    public void onDispose() {
        // isTunnelEstablished reports this, so a disposed tunnel no longer forwards what it reads.
        established = false;
    }
}
