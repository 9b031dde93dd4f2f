/*
 * Accepts local TCP connections on a non-blocking server socket and pairs each one with an
 * outbound tunnel to the real destination, found from the NAT session stored under the client's
 * source port. The destination is either the accepted socket's peer address with the session's
 * remote port (no proxy), or an unresolved host name and port that the tunnel resolves. The
 * constructor binds at once, start runs the select loop on its own thread, and every tunnel shares
 * that thread's selector, which dispatches readiness events to the Tunnel attached to each key.
 * stop sets the volatile flag and wakes the selector, and the loop's finally block disposes
 * tunnels and closes the channels.
 */
package com.evvivo.nthbe.android.core.proxy;

import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.core.pac.RuleManager;
import com.evvivo.nthbe.android.core.tunnel.Tunnel;
import com.evvivo.nthbe.android.core.tunnel.TunnelFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class PZTCPProxyServer implements Runnable {

    private ServerSocketChannel serverSocketChannel;
    /**
     * Shared by every tunnel this server creates; closeSelector sets it to null, so readers copy
     * it to a local first.
     */
    private Selector selector;
    /**
     * Written by stop on another thread and read by the loop, hence volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Held as a short, so ports above 32767 read as negative unless masked with 0xFFFF, e.g. 50000
     * is stored as -15536.
     */
    private short port;
    private Thread serverThread;

    public PZTCPProxyServer(int port) throws IOException {
        initializeServer(port);
    }

    private void closeRegisteredTunnels() {
        Selector selector = this.selector;
        if (selector == null || !selector.isOpen()) {
            return;
        }

        // Walks a snapshot of the key set; the accept key has no Tunnel attached and is cancelled
        // directly.
        for (SelectionKey key : new ArrayList<>(selector.keys())) {
            Object attachment = key.attachment();
            if (attachment instanceof Tunnel) {
                ((Tunnel) attachment).dispose();
            } else {
                key.cancel();
            }
        }
    }

    private void closeSelector() {
        Selector selector = this.selector;
        if (selector == null) {
            return;
        }

        try {
            selector.close();
        } catch (IOException e) {
            PZLogger.error("Failed to close selector", e);
        } finally {
            // Cleared even when close fails, so repeated cleanup calls return early.
            this.selector = null;
        }
    }

    private void closeServerSocketChannel() {
        ServerSocketChannel serverSocketChannel = this.serverSocketChannel;
        if (serverSocketChannel == null) {
            return;
        }

        try {
            serverSocketChannel.close();
        } catch (IOException e) {
            PZLogger.error("Failed to close server socket channel", e);
        } finally {
            this.serverSocketChannel = null;
        }
    }

    /**
     * refreshSession is true only on the retry after a failed connect, which skips the no-proxy
     * rule and always takes the proxy destination. The tunnels are linked before connect, so the
     * pair already exists when the remote connection's events reach the selector.
     */
    private void createAndLinkRemoteTunnel(Tunnel localTunnel, boolean refreshSession) throws Exception {
        InetSocketAddress destAddress = getDestAddress(localTunnel.getInnerChannel(), refreshSession);

        if (destAddress != null) {
            Tunnel remoteTunnel = TunnelFactory.createTunnelByConfig(destAddress, selector);
            linkTunnels(localTunnel, remoteTunnel);
            remoteTunnel.connect(destAddress);
        } else {
            PZLogger.error("Target host for socket (%s:%d) is null.",
                    localTunnel.getInnerChannel().socket().getInetAddress(),
                    localTunnel.getInnerChannel().socket().getPort());

            // Without a session the connection cannot be routed, so only the local side is
            // disposed.
            localTunnel.dispose();
        }
    }

    private InetSocketAddress getDestAddress(SocketChannel localChannel, boolean refreshSession) {
        // The session key is the client's source port cast to short, e.g. port 40000 becomes
        // -25536; the log masks it back to 40000.
        short portKey = (short) localChannel.socket().getPort();
        NatSession session = NatSessionManager.getSession(portKey);

        if (session != null) {
            if (!refreshSession && !RuleManager.getInstance().needProxy(session.RemoteHost, session.RemoteIP)) {
                PZLogger.debug("%d/%d:[noPROXY] %s => %s:%d",
                        NatSessionManager.getSessionCount(),
                        Tunnel.SessionCount,
                        session.RemoteHost,
                        localChannel.socket().getInetAddress(),
                        session.RemotePort & 0xffff);

                // Direct route: the accepted socket's peer address paired with the session's
                // remote port.
                return new InetSocketAddress(localChannel.socket().getInetAddress(), session.RemotePort & 0xffff);
            }

            PZLogger.debug("%d/%d:[PROXY] %s => %s:%d",
                    NatSessionManager.getSessionCount(),
                    Tunnel.SessionCount,
                    session.RemoteHost,
                    CommonMethods.ipIntToString(session.RemoteIP),
                    session.RemotePort & 0xffff);

            // Left unresolved so that name resolution is left to the tunnel.
            return InetSocketAddress.createUnresolved(session.RemoteHost, session.RemotePort & 0xffff);
        }

        PZLogger.debug("We lost session for local portkey=%d", portKey & 0xffff);
        return null;
    }

    private void handleNewConnection(SelectionKey key) {
        // Non-blocking accept returns null once no connection is pending, which ends the loop. A
        // failure disposes that one local tunnel and stops accepting for this event; connections
        // still pending keep the key ready for the next select.
        while (!stopped) {
            Tunnel localTunnel = null;

            try {
                SocketChannel localChannel = serverSocketChannel.accept();
                if (localChannel == null) {
                    return;
                }

                localTunnel = TunnelFactory.wrap(localChannel, selector);
                createAndLinkRemoteTunnel(localTunnel, false);
            } catch (Exception e) {
                if (localTunnel != null) {
                    localTunnel.dispose();
                }

                PZLogger.error("Error: remote socket create failed: %s", e.getMessage());
                break;
            }
        }
    }

    private void initializeServer(int port) throws IOException {
        try {
            // If any step fails, whatever was already opened is closed before the exception is
            // rethrown.
            this.selector = Selector.open();
            this.serverSocketChannel = ServerSocketChannel.open();

            serverSocketChannel.configureBlocking(false);
            serverSocketChannel.socket().bind(new InetSocketAddress(port));
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException | RuntimeException e) {
            closeServerSocketChannel();
            closeSelector();
            throw e;
        }

        // Reads back the bound port, so a port argument of 0 reports the port the system chose.
        this.port = (short) serverSocketChannel.socket().getLocalPort();
        this.stopped = false;
        PZLogger.info("PZTCPProxyServer is listening on port: " + (this.port & 0xFFFF));
    }

    private void linkTunnels(Tunnel localTunnel, Tunnel remoteTunnel) {
        remoteTunnel.setBrotherTunnel(localTunnel);
        localTunnel.setBrotherTunnel(remoteTunnel);
    }

    private void processSelectedKeys() {
        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

        while (keys.hasNext()) {
            SelectionKey key = keys.next();
            // Removed from the selected set so the key is reported again only when it becomes
            // ready anew.
            keys.remove();

            try {
                if (!key.isValid()) {
                    continue;
                }

                // Only the first matching readiness is handled on each pass; any remaining
                // readiness is reported again by a later select.
                if (key.isReadable()) {
                    ((Tunnel) key.attachment()).onReadable(key);
                } else if (key.isWritable()) {
                    ((Tunnel) key.attachment()).onWritable(key);
                } else if (key.isConnectable()) {
                    // A non-null result triggers a retry of the remote side with refreshSession
                    // true.
                    Tunnel tunnel = ((Tunnel) key.attachment()).onConnectable();
                    if (tunnel != null) {
                        PZLogger.error("Connect failed,createAndLinkRemoteTunnel");
                        createAndLinkRemoteTunnel(tunnel, true);
                    }
                } else if (key.isAcceptable()) {
                    handleNewConnection(key);
                }
            } catch (Exception e) {
                PZLogger.error("Exception while processing selection key", e);
                // Disposing the failing key's tunnel confines an exception to one connection
                // instead of ending the loop.
                Object attachment = key.attachment();
                if (attachment instanceof Tunnel) {
                    ((Tunnel) attachment).dispose();
                }
            }
        }
    }

    public short getPort() {
        return port;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                // The 1 s timeout makes the loop recheck stopped even when no wakeup arrives.
                int selected = selector.select(1000L);
                if (selected == 0) {
                    continue;
                }

                processSelectedKeys();
            }
        } catch (Exception e) {
            PZLogger.error("Exception in PZTCPProxyServer run loop", e);
        } finally {
            // Set again here so that isStopped reports true whether the loop ended through stop or
            // through an exception.
            stopped = true;
            closeRegisteredTunnels();
            closeServerSocketChannel();
            closeSelector();
            PZLogger.info("PZTCPProxyServer thread exited.");
        }
    }

    public void start() {
        this.serverThread = new Thread(this, "PZTCPProxyServerThread");
        this.serverThread.start();
    }

    public void stop() {
        stopped = true;

        Selector selector = this.selector;
        if (selector != null) {
            // Makes a blocked select return at once so the loop sees the flag.
            selector.wakeup();
        }

        closeServerSocketChannel();

        // The join is skipped when stop runs on the server thread itself, and it waits at most 1.5
        // s.
        if (this.serverThread != null && Thread.currentThread() != this.serverThread) {
            try {
                this.serverThread.join(1500L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }

        PZLogger.info("PZTCPProxyServer has stopped.");
    }

}
