// Stand-in for the TUN device the system hands a VPN app: one end of a local socket pair
// (Unix-domain, no network) is the app's tun descriptor, the other end stands for the device's
// IP stack, on which a test writes the IPv4 packets that apps would send and reads what the tun
// writes back. The descriptor number is a made-up one that leads back here; like a real
// descriptor it stays open while any duplicate of it is open.
package com.evvivo.nthbekit.engine;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TunDevice {
    private static final AtomicInteger NEXT_FD = new AtomicInteger(1000);
    private static final Map<Integer, TunDevice> BY_FD = new ConcurrentHashMap<>();

    final int fd;
    /** The app's end: what the tun engine reads packets from and writes packets to. */
    final SocketChannel tun;
    /** The device's end: the IP stack of the phone. */
    final SocketChannel kernel;
    private int references;

    private TunDevice(SocketChannel tun, SocketChannel kernel) {
        this.fd = NEXT_FD.incrementAndGet();
        this.tun = tun;
        this.kernel = kernel;
    }

    static TunDevice open() throws IOException {
        Path directory = Files.createTempDirectory("tun");
        Path socket = directory.resolve("s");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            SocketChannel kernel = SocketChannel.open(StandardProtocolFamily.UNIX);
            kernel.connect(UnixDomainSocketAddress.of(socket));
            TunDevice device = new TunDevice(server.accept(), kernel);
            BY_FD.put(device.fd, device);
            return device;
        } finally {
            Files.deleteIfExists(socket);
            Files.deleteIfExists(directory);
        }
    }

    /** The device behind a descriptor number, or null when it is not a tun of this stand-in. */
    static TunDevice byFd(int fd) {
        return BY_FD.get(fd);
    }

    synchronized void retain() {
        references++;
    }

    /** Closes the app's end once the last descriptor that refers to it is closed. */
    synchronized void release() {
        if (--references > 0) return;
        BY_FD.remove(fd);
        try {
            tun.close();
        } catch (IOException ignored) {
        }
    }

    static void reset() {
        for (TunDevice device : BY_FD.values()) {
            try {
                device.tun.close();
                device.kernel.close();
            } catch (IOException ignored) {
            }
        }
        BY_FD.clear();
    }
}
