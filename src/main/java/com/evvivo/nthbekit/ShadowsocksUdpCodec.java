/*
 * Builds and parses Shadowsocks UDP relay datagrams. encode puts a SOCKS5-style address header
 * (type byte, IPv4 bytes or a length-prefixed name, big-endian port) in front of the payload and
 * encrypts the whole message with the cipher that CryptFactory returns for the method and
 * password. decode decrypts a datagram, skips its address header and returns the port and the
 * payload. The two calls share no state, and each looks up its cipher afresh.
 */
package com.evvivo.nthbekit;

import com.evvivo.nthbe.android.core.proxy.f;
import com.evvivo.nthbe.android.core.tunnel.ss.crypt.CryptFactory;
import com.evvivo.nthbe.android.core.tunnel.ss.crypt.ICrypt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The Shadowsocks UDP relay codec: each datagram is a fresh IV followed by the encrypted SOCKS5
 * address (type, address, port) and the payload.
 */
public final class ShadowsocksUdpCodec {

    private ShadowsocksUdpCodec() {
    }

    /** Encodes payload for host:port; a dotted IPv4 host is sent as an address, others as a name. */
    public static byte[] encode(String method, String password, String host, int port, byte[] payload) throws IOException {
        ICrypt crypt = CryptFactory.get(method, password);
        if (crypt == null) {
            throw new IOException("Unsupported cipher: " + method);
        }
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        byte[] address = ipv4(host);
        // The header is 7 bytes for IPv4 (type, four address bytes, two port bytes), or else 4
        // plus the name length (type, length byte, name, port). For example, an 11-byte name gives
        // 15.
        ByteBuffer plain = ByteBuffer.allocate(address != null ? 7 : 4 + name.length);
        if (address != null) {
            plain.put((byte) 1).put(address);
        } else if (name.length > 0 && name.length < 256) {
            plain.put((byte) 3).put((byte) name.length).put(name);
        } else {
            throw new IOException("Invalid relay host name.");
        }
        // ByteBuffer writes big-endian, so port 443 becomes 0x01 0xBB. Ports above 32767 still
        // give their two low bytes.
        plain.putShort((short) port);
        // copyOf widens the header to the full message length with zero padding, and the payload
        // then fills the space after the header.
        byte[] message = Arrays.copyOf(plain.array(), plain.capacity() + payload.length);
        System.arraycopy(payload, 0, message, plain.capacity(), payload.length);
        return crypt.encrypt(message);
    }

    /** Decodes a relayed datagram into its source port (a) and payload (b). */
    public static f decode(String method, String password, byte[] raw) throws IOException {
        ICrypt crypt = CryptFactory.get(method, password);
        if (crypt == null) {
            throw new IOException("Unsupported cipher: " + method);
        }
        ByteBuffer message = ByteBuffer.wrap(crypt.decrypt(raw));
        try {
            // The type is a signed byte, so any type other than 1, 3 or 4, including negative
            // values, ends in the IOException below.
            int type = message.get();
            if (type == 1) {
                message.position(message.position() + 4);
            } else if (type == 3) {
                // A name is one unsigned length byte followed by that many bytes, all skipped.
                message.position(message.position() + (message.get() & 0xFF));
            } else if (type == 4) {
                // Type 4 is a 16-byte IPv6 address, which is accepted here although encode never
                // writes it.
                message.position(message.position() + 16);
            } else {
                throw new IOException("Unknown relay address type " + type);
            }
            // The mask turns the signed short into 0 to 65535.
            int port = message.getShort() & 0xFFFF;
            byte[] payload = new byte[message.remaining()];
            message.get(payload);
            return new f(port, payload);
        } catch (RuntimeException e) {
            throw new IOException("Truncated relay datagram.", e);
        }
    }

    private static byte[] ipv4(String host) {
        // The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts and fails
        // on the empty one.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each part needs 1 to 3 digits and a value of at most 255. "256" or "1a" returns null
            // and the host is sent as a name, while "010" is read as 10.
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        return address;
    }
}
