// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshUdpTransport (library
// nthbekit_jni, not in the tree): carries the IP packets of a VPN descriptor (a TunDevice) as
// frames sealed with the tunnel key. receive() takes the next packet the apps wrote to the tun and
// returns it sealed (blocking until one comes or cancel); send() opens a frame and writes its
// packet into the tun. Connect needs no network here. Stats as NativeMeshUdpChannel's.
package com.evvivo.nthbekit.engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshUdpTransport", isInAndroidSdk = false)
public class ShadowNativeMeshUdpTransport {

    static final class Transport extends Engine.Blocker {
        final TunDevice device;
        final byte[] key;
        final int mss;
        final long[] stats = new long[9];
        final ByteBuffer buffer = ByteBuffer.allocate(65536);
        boolean connected;

        Transport(TunDevice device, byte[] key, int mss) {
            this.device = device;
            this.key = key.clone();
            this.mss = mss;
            buffer.flip();
        }
    }

    @Implementation
    protected static long nativeCreate(long conduit, int vpnFd, boolean initiator, byte[] tunnelKey, int mss) {
        ShadowNativeMeshSession.Session session = Engine.remove(conduit, ShadowNativeMeshSession.Session.class);
        TunDevice device = TunDevice.byFd(vpnFd);
        if (session == null || session.state != ShadowNativeMeshSession.INITIALIZED || tunnelKey == null
                || tunnelKey.length != 32 || mss < 536 || mss > 65535 || device == null) return 0;
        device.retain();
        return Engine.register(new Transport(device, tunnelKey, mss));
    }

    @Implementation
    protected static void nativeConnect(long handle) {
        Transport transport = Engine.lookup(handle, Transport.class);
        if (transport == null) return;
        transport.connected = true;
        transport.stats[0] = 1;
    }

    @Implementation
    protected static byte[] nativeReceive(long handle) {
        Transport transport = Engine.lookup(handle, Transport.class);
        if (transport == null || !transport.connected) return null;
        try {
            transport.device.tun.configureBlocking(false);
            try (Selector selector = Selector.open()) {
                transport.device.tun.register(selector, SelectionKey.OP_READ);
                while (transport.cancelled.getCount() > 0) {
                    ByteBuffer buffer = transport.buffer;
                    if (buffer.remaining() >= 20) {
                        int length = buffer.getShort(buffer.position() + 2) & 0xffff;
                        if (length < 20) return null;
                        if (buffer.remaining() >= length) {
                            byte[] packet = new byte[length];
                            buffer.get(packet);
                            transport.stats[4]++;
                            return MeshKeys.seal(transport.key, MeshKeys.random(12), packet, null);
                        }
                    }
                    selector.select(50);
                    selector.selectedKeys().clear();
                    buffer.compact();
                    int read = transport.device.tun.read(buffer);
                    buffer.flip();
                    if (read < 0) return null;
                }
            }
        } catch (IOException closed) {
            return null;
        }
        return null;
    }

    @Implementation
    protected static void nativeSend(long handle, byte[] encodedTunnel) {
        Transport transport = Engine.lookup(handle, Transport.class);
        byte[] packet = transport == null ? null : MeshKeys.open(transport.key, encodedTunnel, null);
        if (packet == null || packet.length > transport.mss + 40) return;
        try {
            ByteBuffer out = ByteBuffer.wrap(packet);
            while (out.hasRemaining()) transport.device.tun.write(out);
            transport.stats[3]++;
        } catch (IOException closed) {
            transport.stats[0] = 0;
        }
    }

    @Implementation
    protected static long[] nativeStats(long handle) {
        Transport transport = Engine.lookup(handle, Transport.class);
        return transport == null ? null : transport.stats.clone();
    }

    @Implementation
    protected static void nativeCancel(long handle) {
        Transport transport = Engine.lookup(handle, Transport.class);
        if (transport != null) transport.cancel();
    }

    @Implementation
    protected static void nativeClose(long handle) {
        Transport transport = Engine.remove(handle, Transport.class);
        if (transport != null) {
            transport.cancel();
            transport.device.release();
        }
    }
}
