// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshUdpChannel (library nthbekit_jni,
// not in the tree): a reliable datagram channel over an authenticated NativeMeshSession. Each
// frame is {type, sequence, payload} sealed by the session (1 data, 2 acknowledgement,
// 3 keepalive, 4 close); data is acknowledged, delivered in order (early frames wait), and
// resent by tick() with doubling delay until acknowledged. At most storeForwardQuota frames wait
// for acknowledgement. Stats: {open, pending, reordered, sent, received, acknowledged,
// retransmitted, pending bytes, last round trip ms}.
package com.evvivo.nthbekit.engine;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshUdpChannel", isInAndroidSdk = false)
public class ShadowNativeMeshUdpChannel {
    static final int DATA = 1, ACK = 2, KEEPALIVE = 3, CLOSE = 4;
    static final int MAX_PAYLOAD = 1024 + 76;

    static final class Pending {
        final byte[] payload;
        long sentAt;
        long firstSentAt;
        int resends;

        Pending(byte[] payload, long now) {
            this.payload = payload;
            this.sentAt = now;
            this.firstSentAt = now;
        }
    }

    static final class Channel {
        final ShadowNativeMeshSession.Session session;
        final int resendMs, keepAliveMs, idleTimeoutMs, quota;
        final TreeMap<Long, Pending> pending = new TreeMap<>();
        final TreeMap<Long, byte[]> early = new TreeMap<>();
        final ArrayDeque<byte[]> ready = new ArrayDeque<>();
        final long[] stats = new long[9];
        long nextSequence = 1, expected = 1, lastSent, lastReceived;

        Channel(ShadowNativeMeshSession.Session session, int resendMs, int keepAliveMs, int idleTimeoutMs, int quota) {
            this.session = session;
            this.resendMs = resendMs;
            this.keepAliveMs = keepAliveMs;
            this.idleTimeoutMs = idleTimeoutMs;
            this.quota = quota;
            stats[0] = 1;
            lastSent = lastReceived = Long.MIN_VALUE;
        }

        byte[] frame(int type, long sequence, byte[] payload, long now) {
            lastSent = now;
            return session.encrypt(ByteBuffer.allocate(9 + payload.length).put((byte) type).putLong(sequence)
                    .put(payload).array());
        }

        long[] stats() {
            long bytes = 0;
            for (Pending each : pending.values()) bytes += each.payload.length;
            stats[1] = pending.size();
            stats[7] = bytes;
            return stats.clone();
        }
    }

    @Implementation
    protected static long nativeCreate(long sessionHandle, long peerId, int initialResendMs, int keepAliveMs,
                                       int idleTimeoutMs, int storeForwardQuota) {
        ShadowNativeMeshSession.Session session = Engine.remove(sessionHandle, ShadowNativeMeshSession.Session.class);
        if (session == null || session.state != ShadowNativeMeshSession.AUTHENTICATED || initialResendMs <= 0
                || keepAliveMs <= 0 || idleTimeoutMs <= keepAliveMs || storeForwardQuota <= 0) return 0;
        return Engine.register(new Channel(session, initialResendMs, keepAliveMs, idleTimeoutMs, storeForwardQuota));
    }

    private static Channel open(long handle) {
        Channel channel = Engine.lookup(handle, Channel.class);
        return channel != null && channel.stats[0] == 1 ? channel : null;
    }

    @Implementation
    protected static synchronized byte[] nativeSend(long handle, byte[] payload, long nowMs) {
        Channel channel = open(handle);
        if (channel == null || payload == null || payload.length > MAX_PAYLOAD || channel.pending.size() >= channel.quota) {
            return null;
        }
        long sequence = channel.nextSequence++;
        channel.pending.put(sequence, new Pending(payload.clone(), nowMs));
        channel.stats[3]++;
        return channel.frame(DATA, sequence, payload, nowMs);
    }

    @Implementation
    protected static synchronized byte[] nativeRead(long handle) {
        Channel channel = Engine.lookup(handle, Channel.class);
        return channel == null ? null : channel.ready.poll();
    }

    /** {reply frame or null, next in-order payload or null}. */
    @Implementation
    protected static synchronized byte[][] nativeReceive(long handle, byte[] encodedPacket, long nowMs) {
        byte[][] result = new byte[2][];
        Channel channel = open(handle);
        byte[] plain = channel == null ? null : channel.session.decrypt(encodedPacket);
        if (plain == null || plain.length < 9) return result;
        ByteBuffer in = ByteBuffer.wrap(plain);
        int type = in.get();
        long sequence = in.getLong();
        byte[] payload = new byte[in.remaining()];
        in.get(payload);
        channel.lastReceived = nowMs;
        switch (type) {
            case DATA:
                result[0] = channel.frame(ACK, sequence, new byte[0], nowMs);
                if (sequence < channel.expected || channel.early.containsKey(sequence)) break;
                channel.stats[4]++;
                if (sequence > channel.expected) {
                    channel.early.put(sequence, payload);
                    channel.stats[2]++;
                    break;
                }
                channel.ready.add(payload);
                channel.expected++;
                for (Map.Entry<Long, byte[]> next; (next = channel.early.firstEntry()) != null
                        && next.getKey() == channel.expected; channel.expected++) {
                    channel.ready.add(channel.early.pollFirstEntry().getValue());
                }
                break;
            case ACK:
                Pending acknowledged = channel.pending.remove(sequence);
                if (acknowledged != null) {
                    channel.stats[5]++;
                    channel.stats[8] = nowMs - acknowledged.firstSentAt;
                }
                break;
            case CLOSE:
                channel.stats[0] = 0;
                break;
            default:
                break;
        }
        result[1] = channel.ready.poll();
        return result;
    }

    /** The frame due now: a resend, else a keepalive; null when none or once idle too long. */
    @Implementation
    protected static synchronized byte[] nativeTick(long handle, long nowMs) {
        Channel channel = open(handle);
        if (channel == null) return null;
        if (channel.lastReceived == Long.MIN_VALUE) channel.lastReceived = nowMs;
        if (channel.lastSent == Long.MIN_VALUE) channel.lastSent = nowMs;
        if (nowMs - channel.lastReceived > channel.idleTimeoutMs) {
            channel.stats[0] = 0;
            return null;
        }
        for (Map.Entry<Long, Pending> entry : channel.pending.entrySet()) {
            Pending waiting = entry.getValue();
            if (nowMs - waiting.sentAt >= (long) channel.resendMs << Math.min(waiting.resends, 10)) {
                waiting.resends++;
                waiting.sentAt = nowMs;
                channel.stats[6]++;
                return channel.frame(DATA, entry.getKey(), waiting.payload, nowMs);
            }
        }
        return nowMs - channel.lastSent >= channel.keepAliveMs ? channel.frame(KEEPALIVE, 0, new byte[0], nowMs) : null;
    }

    @Implementation
    protected static synchronized long[] nativeStats(long handle) {
        Channel channel = Engine.lookup(handle, Channel.class);
        return channel == null ? null : channel.stats();
    }

    @Implementation
    protected static synchronized byte[] nativeCloseFrame(long handle, long nowMs) {
        Channel channel = open(handle);
        if (channel == null) return null;
        channel.stats[0] = 0;
        return channel.frame(CLOSE, 0, new byte[0], nowMs);
    }

    @Implementation
    protected static synchronized void nativeClose(long handle) {
        Engine.remove(handle, Channel.class);
    }
}
