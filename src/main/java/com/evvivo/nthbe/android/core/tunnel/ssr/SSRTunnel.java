/*
 * Client side of a tunnel that ciphers traffic and carries it inside TLS-style records.
 * onConnected moves status from 0 to 1 and writes a hello built around authData, whose HMAC-SHA1
 * is keyed by the cipher key followed by a random 32-byte client id. afterReceived in status 1
 * counts server bytes until exactly SERVER_HANDSHAKE_BYTES have arrived, then calls beforeSend on
 * an empty buffer. That call writes the encrypted destination header, frames it, prefixes the
 * stream transition and sets status 8. In status 8, beforeSend encrypts and splits outgoing data
 * into records, while afterReceived strips record headers, holds back any partial record and
 * decrypts.
 */
package com.evvivo.nthbe.android.core.tunnel.ssr;

import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.core.tunnel.Tunnel;
import com.evvivo.nthbe.android.core.tunnel.ss.crypt.CryptFactory;
import com.evvivo.nthbe.android.core.tunnel.ss.crypt.ICrypt;
import com.evvivo.nthbe.android.dto.ConnectDto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SSRTunnel extends Tunnel {

    /**
     * Bytes written before the random part of the stream transition.
     */
    private static final byte[] STREAM_TRANSITION_HEADER = new byte[]{};
    private static final int STREAM_TRANSITION_RANDOM_BYTES = 22;
    private static final int STREAM_TRANSITION_HMAC_BYTES = 10;
    /**
     * Header, 22 random bytes and the first 10 bytes of an HMAC-SHA1, inserted once in front of
     * the first framed send.
     */
    private static final int STREAM_TRANSITION_BYTES = STREAM_TRANSITION_HEADER.length
            + STREAM_TRANSITION_RANDOM_BYTES
            + STREAM_TRANSITION_HMAC_BYTES;
    private static final int SERVER_HANDSHAKE_BYTES = 129;
    private static final int TLS_RECORD_SCRATCH_COUNT = 1024;

    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Scratch list of record lengths reused by every beforeSend call, so one tunnel must not run
     * beforeSend concurrently; char holds lengths up to 4096 without loss.
     */
    private final char[] tlsRecordSizes = new char[TLS_RECORD_SCRATCH_COUNT];
    private ConnectDto config;
    private ICrypt encryptor;
    /**
     * 0 before connecting, 1 while the handshake runs, 8 once data is relayed; other code paths
     * test only 1 and 8.
     */
    private int status;
    private byte[] key;
    private byte[] clientID;
    /**
     * Makes sure the destination header is built only once.
     */
    private boolean headerSent;
    private boolean tunnelEstablished;
    /**
     * Running total of server bytes received in status 1, which may arrive over several reads (for
     * example 100 then 29).
     */
    private int serverHandshakeBytes;
    private short localPort;

    public SSRTunnel(ConnectDto config, Selector selector) throws IOException {
        super(config.getInetSocketAddress(), selector);
        this.config = config;
        encryptor = CryptFactory.get(config.method, config.password);
        key = encryptor.getKeyByte();
        // The same client id is sent in the hello and used in every HMAC key, so it must stay
        // fixed for the tunnel's life.
        clientID = generateRandomBytes(32);

        // Initialize tunnel state.
        headerSent = false;
        status = 0;

        PZLogger.info("Initialized SSRTunnel for %s", config.host);
    }

    /**
     * Returns exactly 32 bytes: a 4-byte big-endian seconds timestamp, 18 random bytes, then the
     * first 10 bytes of the HMAC-SHA1 of those 22 bytes keyed by key followed by clientID.
     */
    private byte[] authData() {
        try {
            long utc_time = System.currentTimeMillis() / 1000;
            ByteBuffer out = ByteBuffer.allocate(32);

            // Seconds since the epoch, cut to the low 32 bits.
            out.putInt((int) utc_time);
            out.put(this.generateRandomBytes(18));

            // SSR AUTH ALWAYS USE HMAC-SHA1
            byte[] auth = new byte[this.key.length + this.clientID.length];
            System.arraycopy(this.key, 0, auth, 0, this.key.length);
            System.arraycopy(this.clientID, 0, auth, this.key.length, this.clientID.length);

            byte[] hmac = SSRTunnel.computeHMAC(out.array(), 22, "HmacSHA1", auth);
            System.arraycopy(hmac, 0, out.array(), 22, 10);
            return out.array();

        } catch (Exception e) {
            // Checked crypto errors are wrapped so onConnected can call this without declaring
            // them.
            throw new RuntimeException(e);
        }
    }

    /**
     * HMAC of the first len bytes of bytes; method names both the Mac algorithm and the key
     * algorithm, and an unknown name throws NoSuchAlgorithmException.
     */
    public static byte[] computeHMAC(byte[] bytes, int len, String method, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] content = new byte[len];
        System.arraycopy(bytes, 0, content, 0, len);

        Mac sha1_HMAC = Mac.getInstance(method);
        SecretKeySpec secret_key = new SecretKeySpec(key, method);
        sha1_HMAC.init(secret_key);

        return sha1_HMAC.doFinal(content);
    }

    private byte[] generateRandomBytes(int length) {
        byte[] start = new byte[length];
        secureRandom.nextBytes(start);
        return start;
    }

    /**
     * Needs a heap-backed buffer whose position..limit holds the framed payload. Moves the payload
     * forward by STREAM_TRANSITION_BYTES, writes the header, 22 random bytes and 10 HMAC bytes
     * into the gap, and leaves position..limit covering transition plus payload.
     */
    private void prependStreamTransition(ByteBuffer buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        final int start = buffer.position();
        final int plainLength = buffer.remaining();
        // The shifted payload must still fit below capacity, else nothing is moved and an
        // IOException is thrown.
        if (plainLength + STREAM_TRANSITION_BYTES > buffer.capacity() - start) {
            throw new IOException("SSR transition exceeds the tunnel transform buffer.");
        }
        final byte[] target = buffer.array();
        final int sourcePosition = buffer.arrayOffset() + start;
        final int transitionPosition = sourcePosition + STREAM_TRANSITION_BYTES;
        // System.arraycopy copes with overlapping ranges, so shifting forward inside one array
        // does not corrupt the payload.
        System.arraycopy(target, sourcePosition, target, transitionPosition, plainLength);

        // Limit is raised first because the old limit may lie before the gap being written.
        buffer.limit(buffer.capacity());
        buffer.position(start);
        buffer.put(STREAM_TRANSITION_HEADER);
        buffer.put(this.generateRandomBytes(STREAM_TRANSITION_RANDOM_BYTES));

        // SSR AUTH ALWAYS USE HMAC-SHA1
        byte[] auth = new byte[this.key.length + this.clientID.length];
        System.arraycopy(this.key, 0, auth, 0, this.key.length);
        System.arraycopy(this.clientID, 0, auth, this.key.length, this.clientID.length);

        // The HMAC covers the backing array from index 0 up to the current position, which is
        // everything before the HMAC slot when the buffer starts at index 0.
        byte[] hmac = SSRTunnel.computeHMAC(target, buffer.position(), "HmacSHA1", auth);
        buffer.put(hmac, 0, STREAM_TRANSITION_HMAC_BYTES);

        buffer.position(start);
        buffer.limit(start + STREAM_TRANSITION_BYTES + plainLength);
    }


    /**
     * In status 1 the first call discards the buffer's contents and replaces them with the
     * encrypted destination address; later calls in status 1 mark the buffer as consumed. In
     * status 8 the remaining bytes are encrypted in place.
     */
    private void streamObfuscater(ByteBuffer buffer) {
        if (status == 1) {
            // send init header
            if (headerSent) {
                buffer.position(buffer.limit());
                return;
            }

            headerSent = true;
            int bs = encryptor.getIVLength();

            buffer.clear();
            // Plaintext starts IV-length bytes in, and encrypt writes its output from index 0 of
            // the same array; the returned count becomes the limit.
            buffer.position(bs);

            // build remote addr
            // Begin SOCKS5 request by building the destination address.
            buffer.put((byte) 3); // Address type: domain name.
            // Expect domain name (unresolved host)
            byte[] hostnameBytes = destAddress.getHostName().getBytes(StandardCharsets.UTF_8);

            // Write type and hostname
            buffer.put((byte) hostnameBytes.length);
            buffer.put(hostnameBytes);
            // Example: host "a.com" on port 443 gives 1 + 1 + 5 + 2 = 9 plaintext bytes.
            buffer.putShort((short) destAddress.getPort());

            int length = buffer.position() - bs;

            // encrypt header
            int encryptedResult = encryptor.encrypt(buffer.array(), bs, length, buffer.array(), 0);
            buffer.position(0);
            buffer.limit(encryptedResult);
        } else {
            if (status == 8) {
                if (buffer.hasRemaining()) {
                    int startPos = buffer.position();
                    int length = encryptor.encrypt(buffer.array(), startPos, buffer.remaining(), buffer.array(), startPos);
                    // The cipher may return a count different from the input length, so the limit
                    // follows the returned count.
                    buffer.limit(startPos + length);
                }
            }
        }
    }

    /**
     * Walks complete 5-byte-header records from position to limit, packing their payloads toward
     * the start, then decrypts the packed bytes in place. Leftover bytes that do not form a full
     * record go to readRemainBuffer.
     */
    private void unpack(ByteBuffer buffer) throws IOException {
        int start = buffer.position();
        if (!buffer.hasArray() || buffer.isReadOnly()) {
            throw new IllegalArgumentException("TLS record codec requires a writable heap buffer.");
        }

        final int bufferStart = buffer.position();
        final int bufferEnd = buffer.limit();
        final byte[] bytes = buffer.array();
        final int arrayOffset = buffer.arrayOffset();
        int readOffset = bufferStart;
        int writeOffset = bufferStart;

        while (true) {
            final int remaining = bufferEnd - readOffset;
            if (remaining < 5) {
                break;
            }
            final int headerPosition = arrayOffset + readOffset;
            // Each record must start with the TLS application-data header 0x17 0x03 0x03,
            // otherwise the stream is rejected.
            if (bytes[headerPosition] != 0x17
                    || bytes[headerPosition + 1] != 0x03
                    || bytes[headerPosition + 2] != 0x03) {
                throw new IOException("Invalid TLS record header from proxy server.");
            }

            // Big-endian length, e.g. bytes 0x01 0x2C give 300.
            final int recordLen = ((bytes[headerPosition + 3] & 0xFF) << 8)
                    | (bytes[headerPosition + 4] & 0xFF);
            // A record whose payload has not fully arrived stops the walk. Example: a header
            // announcing 300 with 200 bytes behind it leaves all 205 bytes unread.
            if (remaining - 5 < recordLen) {
                break;
            }

            // writeOffset never passes readOffset, so this forward copy only overwrites headers
            // and payloads already processed.
            System.arraycopy(bytes, headerPosition + 5, bytes, arrayOffset + writeOffset, recordLen);
            readOffset += 5 + recordLen;
            writeOffset += recordLen;
        }

        buffer.position(bufferStart);
        buffer.limit(writeOffset);
        final int encryptedLength = writeOffset - bufferStart;
        if (readOffset < bufferEnd) {
            final int unreadRemaining = bufferEnd - readOffset;
            readRemainBuffer = ByteBuffer.allocate(unreadRemaining);
            readRemainBuffer.put(buffer.array(), buffer.arrayOffset() + readOffset, unreadRemaining);
            readRemainBuffer.flip();
        } else {
            // With nothing left over the shared empty buffer is used instead of allocating.
            readRemainBuffer = Tunnel.EMPTY_BUFFER;
        }
        // No complete record: the buffer is left empty and decrypt is skipped.
        if (encryptedLength == 0) {
            buffer.position(start);
            buffer.limit(start);
            return;
        }

        // decrypt
        int count = encryptor.decrypt(buffer.array(), buffer.arrayOffset() + start, encryptedLength,
                buffer.array(), buffer.arrayOffset() + start);
        buffer.position(start);
        buffer.limit(start + count);
    }

    @Override
    public void afterReceived(ByteBuffer buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // In status 0 incoming data is left untouched.
        if (buffer.hasRemaining()) {
            if (status == 8) {
                unpack(buffer);
            } else if (status == 1) {
                serverHandshakeBytes += buffer.remaining();
                // Handshake bytes from the server are consumed unread; only their count matters.
                buffer.position(buffer.limit());
                if (serverHandshakeBytes > SERVER_HANDSHAKE_BYTES) {
                    throw new IOException("Unexpected SSR server handshake length.");
                }
                if (serverHandshakeBytes == SERVER_HANDSHAKE_BYTES) {
                    // clear then flip leaves an empty buffer (position 0, limit 0), which
                    // beforeSend refills with the destination header because headerSent is still
                    // false.
                    buffer.clear();
                    buffer.flip();
                    beforeSend(buffer);
                    boolean success = write(buffer, true);
                    if (success) {
                        tunnelEstablished = true;
                        // beforeSend already set status 8 after prepending the transition, so both
                        // branches leave the tunnel in status 8; only success starts receiving
                        // from the paired side.
                        status = 8;
                        PZLogger.info("SSRTunnel localport=%d handshake accepted for %s", localPort & 0xFFFF, destAddress);
                        beginReceiveBrother();
                    } else {
                        tunnelEstablished = true;
                        PZLogger.info("SSRTunnel localport=%d handshake queued for %s", localPort & 0xFFFF, destAddress);
                    }
                }
            }
        } else {
            PZLogger.warn("No data to decrypt in afterReceived.");
        }
    }

    @Override
    public void beforeSend(ByteBuffer buffer) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // In status 1 this replaces the buffer with the header; in status 8 it encrypts in place.
        streamObfuscater(buffer);

        if (!buffer.hasRemaining()) {
            PZLogger.warn("No data to encrypt in beforeSend.");
            return;
        }

        // Only the first framed send in status 1 gets the stream transition.
        boolean prependTransition = status == 1;
        if (!prependTransition && status != 8) {
            return;
        }

        final Random random = secureRandom;
        final char[] packetLengths = tlsRecordSizes;
        if (!buffer.hasArray() || buffer.isReadOnly()) {
            throw new IllegalArgumentException("TLS record codec requires a writable heap buffer.");
        }

        final int headerStart = buffer.position();
        final int payloadLength = buffer.remaining();
        int remaining = payloadLength;
        int recordCount = 0;
        while (remaining > 0) {
            // Every record but the last holds at least 100 bytes, so this can only trigger for
            // payloads above 102400 bytes.
            if (recordCount >= packetLengths.length) {
                throw new IllegalArgumentException("TLS record scratch space is too small.");
            }
            // Record sizes run from 100 to 4096 bytes, capped by what is left. Example: 5000 bytes
            // might split as 3000 and 2000, needing 5010 bytes after framing.
            final int nextLength = Math.min(remaining, 100 + random.nextInt(3997));
            packetLengths[recordCount] = (char) nextLength;
            remaining -= nextLength;
            recordCount++;
        }

        // Each record adds a 5-byte header to the payload length.
        final int requiredBytes = payloadLength + recordCount * 5;
        if (requiredBytes > buffer.capacity() - headerStart) {
            throw new IllegalArgumentException("TLS records exceed the tunnel transform buffer.");
        }

        final byte[] bytes = buffer.array();
        final int arrayOffset = buffer.arrayOffset();
        int readOffset = arrayOffset + headerStart + payloadLength;
        int writeOffset = arrayOffset + headerStart + requiredBytes;
        // Records are moved last to first so each chunk's destination lies at or after its source
        // and no payload still to be moved is overwritten; each header goes just before its chunk.
        for (int i = recordCount - 1; i >= 0; i--) {
            final int chunkLength = packetLengths[i];
            readOffset -= chunkLength;
            writeOffset -= chunkLength;
            System.arraycopy(bytes, readOffset, bytes, writeOffset, chunkLength);
            bytes[writeOffset - 5] = 0x17;
            bytes[writeOffset - 4] = 0x03;
            bytes[writeOffset - 3] = 0x03;
            // Record length in big-endian order, matching what unpack reads.
            bytes[writeOffset - 2] = (byte) (chunkLength >>> 8);
            bytes[writeOffset - 1] = (byte) chunkLength;
            writeOffset -= 5;
        }

        buffer.position(headerStart);
        buffer.limit(headerStart + requiredBytes);

        if (prependTransition) {
            prependStreamTransition(buffer);
            // After this the tunnel relays data, and later sends skip the transition.
            status = 8;
        }
    }

    @Override
    public boolean isTunnelEstablished() {
        return tunnelEstablished;
    }

    @Override
    public void onConnected(ByteBuffer buffer) throws IOException {
        try {
            // Marks the handshake phase so afterReceived counts server bytes and beforeSend builds
            // the destination header.
            status = 1;
            buffer.clear();

            // SOCKs5 header
            buffer.put(new byte[]{});
            // HTTP Length
            int lengthPosition = buffer.position();
            // Placeholder, back-filled below with the HTTP data length plus 4.
            buffer.putShort((short) 0);
            // HTTP Header
            buffer.put(new byte[]{});
            // HTTP Header length
            int headerLengthPosition = buffer.position();
            // Placeholder, back-filled with the byte count from httpStartPosition to the end.
            buffer.putShort((short) 0);
            // HTTP
            int httpStartPosition = buffer.position();
            buffer.put(new byte[]{});
            // 32 bytes of timestamp, random data and truncated HMAC, followed by the client id
            // with its 1-byte length.
            buffer.put(this.authData());

            buffer.put((byte) 32);
            buffer.put(this.clientID);

            buffer.put(new byte[]{});
            // Protocol Version
            buffer.put("0100".getBytes(StandardCharsets.UTF_8));

            int timestampLengthPosition = buffer.position();
            // Placeholder, back-filled with the byte count after this field up to the end.
            buffer.putShort((short) 0);
            int timestampPosition = buffer.position();
            buffer.put(new byte[]{});

            byte[] protocolData = config.obfs_param.getBytes(StandardCharsets.UTF_8);

            buffer.put(new byte[]{});
            // Nested length fields around config.obfs_param: for a 5-byte value these are 10, 8, a
            // zero byte, then 5.
            buffer.putShort((short) (protocolData.length + 5));
            buffer.putShort((short) (protocolData.length + 3));
            buffer.put((byte) 0x00);
            buffer.putShort((short) protocolData.length);
            buffer.put(protocolData);

            // Padding
            buffer.put(new byte[]{});
            buffer.put(this.generateRandomBytes(208));

            // SOCKs5 payload
            buffer.put(new byte[]{});
            buffer.put(new byte[]{});
            buffer.put(new byte[]{});
            buffer.put(new byte[]{});
            buffer.put(new byte[]{});
            buffer.put(new byte[]{});

            // Calc data length
            int dataLength = buffer.position();

            // Set length of the data following the timestamp length field
            buffer.position(timestampLengthPosition);
            buffer.putShort((short) (dataLength - timestampPosition));

            // Go to end of all data
            buffer.position(dataLength);
            // Equal to dataLength, since position was just set there.
            int httpDataLength = buffer.position();

            // Set Header Length
            buffer.position(headerLengthPosition);
            buffer.putShort((short) (httpDataLength - httpStartPosition));

            // Set post data length
            buffer.position(lengthPosition);
            buffer.putShort((short) (httpDataLength - httpStartPosition + 4));

            // End here
            buffer.position(dataLength);

            buffer.flip();

            // Kept so the log lines print it; & 0xFFFF shows ports above 32767 unsigned, e.g. a
            // stored -15536 prints as 50000.
            localPort = this.getBrotherPort();
            boolean completed = write(buffer, true);
            if (completed) {
                PZLogger.info("SSRTunnel onConnected with %s for localport=%d", destAddress, localPort & 0xFFFF);
                // Receiving starts only once the whole hello has been written.
                beginReceive();
            } else {
                PZLogger.debug("Waiting for proxy server response...");
            }
        } catch (Exception e) {
            PZLogger.error("Failed to establish SSRTunnel: %s", e.getMessage());
            // Logged for context and then rethrown so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    public void onDispose() {
        config = null;
        encryptor = null;
        // Makes isTunnelEstablished report false once the tunnel is disposed.
        tunnelEstablished = false;
        PZLogger.info("SSRTunnel resources disposed.");
    }
}
