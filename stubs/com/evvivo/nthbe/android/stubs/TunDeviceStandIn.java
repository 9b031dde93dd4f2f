package com.evvivo.nthbe.android.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the TUN device of the older VPN service (a device): VpnService.Builder#establish
 * hands out one end of a connected loopback datagram pair, so each write is one IP packet and
 * each read returns one; the test holds the other end as the network stack's side (list the
 * three shadows in the test's config). Sockets are
 * "protected" without a device to protect them from. Written here because no establish shadow
 * was on the engine stand-in's branch when this was needed.
 */
public final class TunDeviceStandIn {

    private static volatile DatagramChannel peer;
    /** Kept reachable, so its descriptor is not closed under the service. */
    private static volatile DatagramChannel device;
    private static volatile ParcelFileDescriptor tunDescriptor;

    private TunDeviceStandIn() {
    }

    /** The test's end of the last interface established; null before establish. */
    public static DatagramChannel peer() {
        return peer;
    }

    public static void write(byte[] packet) throws IOException {
        peer.write(ByteBuffer.wrap(packet));
    }

    /** The next packet the service writes, or null when none comes within timeoutMillis. */
    public static byte[] read(long timeoutMillis) throws IOException {
        DatagramChannel channel = peer;
        DatagramSocket socket = channel.socket();
        socket.setSoTimeout((int) timeoutMillis);
        byte[] buffer = new byte[65535];
        java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (java.net.SocketTimeoutException e) {
            return null;
        }
        return java.util.Arrays.copyOf(buffer, packet.getLength());
    }

    private static FileDescriptor descriptorOf(DatagramChannel channel) throws IOException {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = Class.forName("sun.nio.ch.DatagramChannelImpl").getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            throw new IOException("No descriptor for the TUN stand-in.", e);
        }
    }

    /**
     * The address, route and DNS calls parse with Android's own InetAddress methods, which the
     * JVM lacks; here they are taken as given.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder realBuilder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return realBuilder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            device = DatagramChannel.open();
            DatagramChannel stack = DatagramChannel.open();
            device.bind(new InetSocketAddress(loopback, 0));
            stack.bind(new InetSocketAddress(loopback, 0));
            device.connect(stack.getLocalAddress());
            stack.connect(device.getLocalAddress());
            peer = stack;
            tunDescriptor = new ParcelFileDescriptor(descriptorOf(device));
            return tunDescriptor;
        }
    }

    /**
     * Closing the interface wakes the service's blocked read with an empty datagram, which it
     * takes as the end of the interface; its streams then close the descriptor.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor realDescriptor;

        @Implementation
        @Override
        protected void close() throws IOException {
            if (realDescriptor != tunDescriptor) {
                super.close();
            } else if (peer != null) {
                peer.write(ByteBuffer.allocate(0));
            }
        }
    }

    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
