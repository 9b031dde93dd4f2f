package com.evvivo.nthbe.android.core.tunnel;

import com.evvivo.nthbe.android.core.NthbeVpnService;
import com.evvivo.nthbe.android.core.log.PZLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a proxied TCP connection on the proxy's selector: the accepted socket of an app, or
 * the outgoing socket to the destination or the proxy server. Two tunnels are linked as brothers;
 * what one reads goes through afterReceived, then the brother's beforeSend, to the brother.
 */
public abstract class Tunnel {

    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
    public static volatile int SessionCount;

    /** Room for a read of READ_LIMIT bytes plus what a subclass adds around it (framing, IVs). */
    private static final int BUFFER_SIZE = 32 * 1024;
    private static final int READ_LIMIT = 16 * 1024;

    /** The target the app dialled, set by connect. */
    protected InetSocketAddress destAddress;
    /** Received bytes a subclass could not use yet; they are put before the next read. */
    protected ByteBuffer readRemainBuffer = EMPTY_BUFFER;

    private final SocketChannel innerChannel;
    private final Selector selector;
    private final InetSocketAddress serverAddress;
    private ByteBuffer sendRemainBuffer;
    private Tunnel brotherTunnel;
    private boolean disposed;

    /** Wraps an accepted socket. */
    public Tunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        this.innerChannel = innerChannel;
        this.selector = selector;
        this.serverAddress = null;
        innerChannel.configureBlocking(false);
        SessionCount++;
    }

    /** Opens a socket that connect will dial to serverAddress. */
    public Tunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        this.innerChannel = SocketChannel.open();
        this.selector = selector;
        this.serverAddress = serverAddress;
        innerChannel.configureBlocking(false);
        SessionCount++;
    }

    protected abstract void onConnected(ByteBuffer buffer) throws Exception;

    public abstract boolean isTunnelEstablished();

    public abstract void beforeSend(ByteBuffer buffer) throws Exception;

    public abstract void afterReceived(ByteBuffer buffer) throws Exception;

    public abstract void onDispose();

    public SocketChannel getInnerChannel() {
        return innerChannel;
    }

    public void setBrotherTunnel(Tunnel brotherTunnel) {
        this.brotherTunnel = brotherTunnel;
    }

    /** The app's source port: the peer port of the accepted brother socket. */
    public short getBrotherPort() {
        return brotherTunnel == null ? 0 : (short) brotherTunnel.innerChannel.socket().getPort();
    }

    /** Dials the server address outside the VPN; destAddress is the app's target. */
    public void connect(InetSocketAddress destAddress) throws IOException {
        NthbeVpnService service = NthbeVpnService.Instance;
        if (service == null || !service.protect(innerChannel.socket())) {
            throw new IOException("VPN protect socket failed.");
        }
        this.destAddress = destAddress;
        innerChannel.register(selector, SelectionKey.OP_CONNECT, this);
        innerChannel.connect(serverAddress);
    }

    /**
     * Finishes the connect. A direct connection that fails hands back the app's side, so the
     * proxy can retry it through the proxy server; any other failure disposes both sides.
     */
    public Tunnel onConnectable() throws Exception {
        try {
            if (innerChannel.finishConnect()) {
                onConnected(ByteBuffer.allocate(BUFFER_SIZE));
            }
            return null;
        } catch (IOException e) {
            PZLogger.error("Connect to %s failed: %s", serverAddress, e.getMessage());
            Tunnel local = brotherTunnel;
            if (local != null && destAddress != null && !destAddress.isUnresolved()) {
                brotherTunnel = null;
                dispose();
                return local;
            }
            dispose();
            return null;
        }
    }

    public void onReadable(SelectionKey key) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            buffer.put(readRemainBuffer);
            readRemainBuffer = EMPTY_BUFFER;
            buffer.limit(Math.max(buffer.position() + 1, READ_LIMIT));
            int bytesRead = innerChannel.read(buffer);
            buffer.flip();
            if (bytesRead < 0) {
                dispose();
                return;
            }
            if (bytesRead == 0) {
                readRemainBuffer = buffer;
                return;
            }
            afterReceived(buffer);
            if (isTunnelEstablished() && buffer.hasRemaining()) {
                brotherTunnel.beforeSend(buffer);
                if (!brotherTunnel.write(buffer, true)) {
                    // Reading waits until the brother has sent what it holds.
                    key.interestOps(0);
                }
            }
        } catch (Exception e) {
            PZLogger.debug("Tunnel read from %s ended: %s", destAddress, e.getMessage());
            dispose();
        }
    }

    public void onWritable(SelectionKey key) {
        try {
            if (write(sendRemainBuffer, false)) {
                sendRemainBuffer = null;
                beginReceive();
                if (isTunnelEstablished()) {
                    beginReceiveBrother();
                }
            }
        } catch (Exception e) {
            PZLogger.debug("Tunnel write to %s ended: %s", destAddress, e.getMessage());
            dispose();
        }
    }

    /**
     * Sends what the channel takes now. The rest, if copyRemainData, is kept and sent when the
     * channel is writable again; until then this tunnel does not read.
     */
    protected boolean write(ByteBuffer buffer, boolean copyRemainData) throws IOException {
        while (buffer.hasRemaining()) {
            if (innerChannel.write(buffer) == 0) {
                break;
            }
        }
        if (!buffer.hasRemaining()) {
            return true;
        }
        if (copyRemainData) {
            sendRemainBuffer = ByteBuffer.allocate(buffer.remaining());
            sendRemainBuffer.put(buffer);
            sendRemainBuffer.flip();
            innerChannel.register(selector, SelectionKey.OP_WRITE, this);
        }
        return false;
    }

    protected void beginReceive() throws IOException {
        innerChannel.register(selector, SelectionKey.OP_READ, this);
    }

    protected void beginReceiveBrother() throws IOException {
        if (brotherTunnel != null) {
            brotherTunnel.beginReceive();
        }
    }

    public void dispose() {
        dispose(true);
    }

    private void dispose(boolean withBrother) {
        if (disposed) {
            return;
        }
        disposed = true;
        try {
            innerChannel.close();
        } catch (IOException e) {
            PZLogger.debug("Closing tunnel channel failed: %s", e.getMessage());
        }
        Tunnel brother = brotherTunnel;
        brotherTunnel = null;
        if (withBrother && brother != null) {
            brother.dispose(false);
        }
        onDispose();
        SessionCount--;
    }
}
