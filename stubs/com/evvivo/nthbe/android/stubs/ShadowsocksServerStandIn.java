/*
 * Plays the server side of a proxy protocol on one loopback port for both TCP and UDP, and shares
 * the derived key, the random source and a closed flag among daemon threads. Each TCP connection
 * is served on its own thread: the hello and transition tags are checked, the records are joined
 * into one stream, and the client's IV and destination are read. One thread then pumps client data
 * to the destination, while the serving thread encrypts replies into records, putting a fresh IV
 * before the first. Each UDP datagram is decrypted, relayed and answered once, and close ends both
 * loops by closing the sockets.
 */
package com.evvivo.nthbe.android.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Shadowsocks(R) server the older VPN service connects to (a server that can't be
 * had). It listens on loopback, TCP and UDP on one port, with an aes-*-cfb stream cipher (JCA,
 * independent of the app's cipher classes) and relays to the destination each request names.
 * <p>
 * TCP follows the obfuscated handshake as SSRTunnel sends it today, with the TLS constants that
 * the app's code leaves blank: the client hello starts with its own length and holds the 32-byte
 * auth block and the client id; the server answers 129 bytes; the client's 32-byte transition and
 * the auth block carry HMAC-SHA1 (key + client id) tags, which are checked; then the stream comes
 * in 0x17 0x03 0x03 records, and the reply goes back in records too. UDP: each datagram is IV +
 * encrypted (address, port, payload), answered the same way.
 */
public final class ShadowsocksServerStandIn implements Closeable {

    private static final int SERVER_HANDSHAKE_BYTES = 129;
    private static final int TRANSITION_BYTES = 32;

    private final SecureRandom random = new SecureRandom();
    private final byte[] key;
    private final int keyLength;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private volatile boolean closed;
    private final java.util.concurrent.atomic.AtomicInteger relayed = new java.util.concurrent.atomic.AtomicInteger();

    /** method: aes-128-cfb, aes-192-cfb or aes-256-cfb. */
    public ShadowsocksServerStandIn(String method, String password) throws IOException {
        keyLength = Integer.parseInt(method.substring(4, 7)) / 8;
        key = bytesToKey(password.getBytes(StandardCharsets.UTF_8), keyLength);
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort()));
        start(this::acceptLoop);
        start(this::udpLoop);
    }

    public int port() {
        return tcp.getLocalPort();
    }

    /** TCP connections relayed so far: decrypted past the handshake and the destination address. */
    public int relayed() {
        return relayed.get();
    }

    @Override
    public void close() {
        closed = true;
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "ss-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] bytesToKey(byte[] password, int length) {
        try {
            byte[] out = new byte[length];
            byte[] previous = new byte[0];
            for (int filled = 0; filled < length; filled += previous.length) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(previous);
                md5.update(password);
                previous = md5.digest();
                System.arraycopy(previous, 0, out, filled, Math.min(previous.length, length - filled));
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES in 128-bit CFB mode, byte by byte, so a piece of any length is processed at once. */
    private final class Cfb {
        private final Cipher aes;
        private final boolean encrypt;
        private final byte[] register;
        private byte[] stream;
        private int used = 16;

        Cfb(byte[] iv, boolean encrypt) throws GeneralSecurityException {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            this.encrypt = encrypt;
            register = iv.clone();
        }

        byte[] update(byte[] in, int off, int len) throws GeneralSecurityException {
            byte[] out = new byte[len];
            for (int i = 0; i < len; i++, used++) {
                if (used == 16) {
                    stream = aes.doFinal(register);
                    used = 0;
                }
                out[i] = (byte) (in[off + i] ^ stream[used]);
                register[used] = encrypt ? out[i] : in[off + i];
            }
            return out;
        }
    }

    private byte[] hmac(byte[] clientId, byte[] data, int length) throws GeneralSecurityException {
        byte[] macKey = Arrays.copyOf(key, key.length + clientId.length);
        System.arraycopy(clientId, 0, macKey, key.length, clientId.length);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
        mac.update(data, 0, length);
        return Arrays.copyOf(mac.doFinal(), 10);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = tcp.accept();
                start(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            byte[] hello = new byte[in.readUnsignedShort()];
            in.readFully(hello, 2, hello.length - 2);
            byte[] auth = Arrays.copyOfRange(hello, 4, 36);
            byte[] clientId = Arrays.copyOfRange(hello, 37, 69);
            if (!Arrays.equals(hmac(clientId, auth, 22), Arrays.copyOfRange(auth, 22, 32))) {
                return;
            }
            byte[] serverHello = new byte[SERVER_HANDSHAKE_BYTES];
            random.nextBytes(serverHello);
            out.write(serverHello);

            byte[] transition = new byte[TRANSITION_BYTES];
            in.readFully(transition);
            if (!Arrays.equals(hmac(clientId, transition, 22), Arrays.copyOfRange(transition, 22, 32))) {
                return;
            }

            InputStream stream = new RecordStream(in);
            byte[] iv = new byte[16];
            new DataInputStream(stream).readFully(iv);
            Cfb decrypt = new Cfb(iv, false);
            DataInputStream plain = new DataInputStream(new ChunkStream() {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = stream.read(b, off, len);
                    try {
                        if (n > 0) {
                            System.arraycopy(decrypt.update(b, off, n), 0, b, off, n);
                        }
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                    return n;
                }
            });
            InetSocketAddress destination = readAddress(plain);
            relayed.incrementAndGet();

            try (Socket remote = new Socket()) {
                remote.connect(destination, 5000);
                start(() -> pump(plain, remote));
                byte[] replyIv = new byte[16];
                random.nextBytes(replyIv);
                Cfb encrypt = new Cfb(replyIv, true);
                byte[] buffer = new byte[4096];
                boolean first = true;
                for (int n; (n = remote.getInputStream().read(buffer)) > 0; first = false) {
                    byte[] body = encrypt.update(buffer, 0, n);
                    if (first) {
                        byte[] withIv = Arrays.copyOf(replyIv, 16 + body.length);
                        System.arraycopy(body, 0, withIv, 16, body.length);
                        body = withIv;
                    }
                    out.write(new byte[]{0x17, 0x03, 0x03, (byte) (body.length >> 8), (byte) body.length});
                    out.write(body);
                    out.flush();
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // The client went away or sent what this server does not take: the connection ends.
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static InetSocketAddress readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        InetAddress address;
        if (type == 1) {
            byte[] ip = new byte[4];
            in.readFully(ip);
            address = InetAddress.getByAddress(ip);
        } else if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            address = InetAddress.getByName(new String(name, StandardCharsets.UTF_8));
        } else {
            throw new IOException("Unsupported address type " + type);
        }
        return new InetSocketAddress(address, in.readUnsignedShort());
    }

    /** A stream read in pieces; a single byte is a piece of one. */
    private abstract static class ChunkStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }
    }

    /** The payloads of consecutive 0x17 0x03 0x03 records, as one stream. */
    private static final class RecordStream extends ChunkStream {
        private final DataInputStream in;
        private int left;

        RecordStream(DataInputStream in) {
            this.in = in;
        }

        private boolean next() throws IOException {
            while (left == 0) {
                byte[] header = new byte[5];
                try {
                    in.readFully(header);
                } catch (java.io.EOFException e) {
                    return false;
                }
                if (header[0] != 0x17 || header[1] != 0x03 || header[2] != 0x03) {
                    throw new IOException("Not a TLS application data record.");
                }
                left = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
            }
            return true;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (!next()) {
                return -1;
            }
            int n = in.read(b, off, Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[65535];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] iv = Arrays.copyOfRange(buffer, 0, 16);
                byte[] plain = new Cfb(iv, false).update(buffer, 16, packet.getLength() - 16);
                ByteBuffer message = ByteBuffer.wrap(plain);
                DataInputStream header = new DataInputStream(new java.io.ByteArrayInputStream(plain));
                InetSocketAddress destination = readAddress(header);
                int headerLength = plain.length - header.available();
                byte[] payload = Arrays.copyOfRange(plain, headerLength, plain.length);
                java.net.SocketAddress client = packet.getSocketAddress();
                start(() -> relayDatagram(Arrays.copyOf(message.array(), headerLength), destination, payload, client));
            } catch (IOException | GeneralSecurityException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    /** Sends one datagram on and returns the first answer under the same address header. */
    private void relayDatagram(byte[] addressHeader, InetSocketAddress destination, byte[] payload,
                               java.net.SocketAddress client) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(payload, payload.length, destination));
            byte[] buffer = new byte[65535];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            // Only the first answer within five seconds goes back, and each datagram uses a fresh
            // socket; a real server keeps one association per client and forwards every answer.
            socket.receive(answer);
            byte[] plain = Arrays.copyOf(addressHeader, addressHeader.length + answer.getLength());
            System.arraycopy(buffer, 0, plain, addressHeader.length, answer.getLength());
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] body = new Cfb(iv, true).update(plain, 0, plain.length);
            byte[] reply = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, reply, 16, body.length);
            udp.send(new DatagramPacket(reply, reply.length, client));
        } catch (SocketTimeoutException e) {
            // No answer: nothing goes back, as for a lost datagram.
        } catch (IOException | GeneralSecurityException e) {
            // The relay drops what it can't deliver.
        }
    }
}
