package com.evvivo.nthbe.android.core.tunnel;

import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.core.tunnel.ssr.SSRTunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Makes the tunnels of the TCP proxy: the app's side, and the remote side, which is direct for a
 * resolved address and goes through the proxy server of the current connection for an unresolved
 * host name.
 */
public class TunnelFactory {

    public static Tunnel wrap(SocketChannel channel, Selector selector) throws IOException {
        return new RawTunnel(channel, selector);
    }

    public static Tunnel createTunnelByConfig(InetSocketAddress destAddress, Selector selector) throws IOException {
        if (destAddress.isUnresolved()) {
            return new SSRTunnel(NthbeDataManager.getConnectDto(), selector);
        }
        return new RawTunnel(destAddress, selector);
    }
}
