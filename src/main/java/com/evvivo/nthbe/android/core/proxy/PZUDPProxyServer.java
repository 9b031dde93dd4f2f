/*
 * Forwards UDP datagrams read from the TUN interface to their destination, either directly or
 * encoded with ShadowsocksUdpCodec and sent to a relay, and writes the replies back as UDP
 * packets. forward may be called from any thread: it only appends to a bounded queue under
 * queueLock and wakes the selector. A single worker thread in run drains that queue and owns the
 * session map and the rejection map. Each flow gets its own protected, connected DatagramChannel,
 * which is closed after 30 s idle or evicted in least-recently-used order at 512 sessions. Failed
 * or blocked flows get a rate-limited port-unreachable packet built from the original packet, and
 * relay traffic to port 443 is paused for 30 s after a send failure or a reply missing for 2.5 s.
 */
package com.evvivo.nthbe.android.core.proxy;

import com.evvivo.nthbe.android.core.TunUdpPacketFactory;
import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.core.tunnel.ss.crypt.CryptFactory;
import com.evvivo.nthbe.android.dto.ConnectDto;
import com.evvivo.nthbekit.ShadowsocksUdpCodec;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/** Runs a fixed-capacity UDP worker and ignores packets when that worker queue is oversubscribed. */
public final class PZUDPProxyServer implements Runnable {
    /**
     * Payloads above this size are refused by forward, and replies above it are dropped in
     * receive.
     */
    private static final int MAX_TUN_PAYLOAD = 1472;
    private static final int MAX_SESSION_COUNT = 512;
    private static final int MAX_QUEUED_DATAGRAMS = 512;
    private static final int MAX_QUEUED_BYTES = 1024 * 1024;

    private static final long SESSION_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(30);
    private static final long UDP_443_RESPONSE_TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(2500);
    private static final long UDP_443_CIRCUIT_COOLDOWN_NS = TimeUnit.SECONDS.toNanos(30);
    private static final long REJECTION_INTERVAL_NS = TimeUnit.SECONDS.toNanos(2);

    private final Object queueLock = new Object();
    private final ArrayDeque<QueuedUdpDatagram> pendingRequests = new ArrayDeque<>();
    /**
     * Access-ordered (third argument true): each get or put moves the entry to the end, so the
     * first entry is always the least recently used one.
     */
    private final LinkedHashMap<UdpFlowKey, UdpFlowSession> sessions =
            new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Time of the last port-unreachable sent per flow; entries older than SESSION_TIMEOUT_NS are
     * pruned in maintainSessions.
     */
    private final HashMap<UdpFlowKey, Long> lastRejectionByFlow = new HashMap<>();
    private final SocketProtector socketProtector;
    private final PacketWriter packetWriter;
    /**
     * Volatile because start may replace it while forward calls wakeup from other threads.
     */
    private volatile Selector selector;
    private final String relayHost;
    private final int relayPort;
    private final String relayMethod;
    private final String relayPassword;
    private final boolean relayEnabled;
    private Thread workerThread;
    /**
     * Starts true so the first start call proceeds.
     */
    private volatile boolean stopped = true;
    /**
     * nanoTime deadline for the port-443 relay pause; 0, or any past time, means relay traffic to
     * 443 is allowed.
     */
    private volatile long relayCircuitOpenUntil;
    /**
     * Guarded by queueLock together with pendingRequests.
     */
    private int queuedBytes;

    public PZUDPProxyServer(SocketProtector socketProtector,
                            PacketWriter packetWriter,
                            ConnectDto connectDto,
                            boolean allowRelayFallback) throws IOException {
        this.socketProtector = Objects.requireNonNull(socketProtector);
        this.packetWriter = Objects.requireNonNull(packetWriter);
        // A null connectDto yields empty strings and port 0, which leaves relayEnabled false.
        relayHost = connectDto == null ? "" : safe(connectDto.host);
        relayPort = parsePort(connectDto == null ? null : connectDto.remotePort);
        relayMethod = connectDto == null ? "" : safe(connectDto.method);
        relayPassword = connectDto == null ? "" : safe(connectDto.password);
        relayEnabled = allowRelayFallback
                && !relayHost.isEmpty()
                && relayPort > 0
                && CryptFactory.isCipherExisted(relayMethod);
        selector = Selector.open();
    }

    private void closeAllSessions() {
        for (UdpFlowSession session : sessions.values()) {
            try {
                session.channel.close();
            } catch (IOException ignored) {
            }
        }
        sessions.clear();
        synchronized (queueLock) {
            pendingRequests.clear();
            queuedBytes = 0;
        }
        lastRejectionByFlow.clear();
    }

    /**
     * Closes only the first entry, the least recently used one, then returns.
     */
    private void closeOldestSession() {
        for (Map.Entry<UdpFlowKey, UdpFlowSession> entry : sessions.entrySet()) {
            closeSession(entry.getKey());
            return;
        }
    }

    private void closeSession(UdpFlowKey flowKey) {
        UdpFlowSession session = sessions.remove(flowKey);
        if (session == null) return;
        try {
            session.channel.close();
        } catch (IOException ignored) {
        }
    }

    private UdpFlowSession createSession(UdpFlowKey key, QueuedUdpDatagram packet, long now) throws IOException {
        // Evicting before opening keeps the map at most MAX_SESSION_COUNT.
        if (sessions.size() >= MAX_SESSION_COUNT)
            closeOldestSession();

        DatagramChannel channel = DatagramChannel.open();
        try {
            channel.configureBlocking(false);
            // The channel must be excluded from the VPN route, or its own traffic would re-enter
            // the tunnel.
            if (!socketProtector.protect(channel.socket()))
                throw new IOException("Unable to protect UDP socket from the VPN route.");
            InetSocketAddress destination = packet.useRelay
                    ? new InetSocketAddress(relayHost, relayPort)
                    : new InetSocketAddress(CommonMethods.ipIntToInet4Address(packet.destinationIp),
                            packet.destinationPort & 0xFFFF);
            // Connecting fixes the peer, so write needs no address and read accepts datagrams only
            // from that peer.
            channel.connect(destination);

            UdpFlowSession session = new UdpFlowSession(key, channel, packet, now);
            channel.register(selector, SelectionKey.OP_READ, session);
            sessions.put(key, session);
            return session;
        } catch (IOException | RuntimeException exception) {
            // A channel that failed setup is closed and never enters the map.
            try {
                channel.close();
            } catch (IOException ignored) {
            }
            throw exception;
        }
    }

    private void drainPendingRequests() {
        while (true) {
            QueuedUdpDatagram request;
            synchronized (queueLock) {
                request = pendingRequests.pollFirst();
                if (request == null) return;
                // The byte count drops when an item leaves the queue, and process runs outside the
                // lock so forward callers are not held up by network I/O.
                queuedBytes -= request.payload.length;
            }
            process(request, System.nanoTime());
        }
    }

    private void maintainSessions(long now) {
        // Iterates a copy because closeSession removes entries from the map during the loop.
        for (UdpFlowSession session : sessions.values().toArray(new UdpFlowSession[0])) {
            UdpFlowKey key = session.key;
            // E.g. a session last active at t is closed on the first pass at or after t + 30 s.
            if (now - session.lastActivity >= SESSION_TIMEOUT_NS) {
                closeSession(key);
                continue;
            }
            // unansweredSince is set on the first relay send to 443 and cleared by any reply; if
            // 2.5 s pass without one, relay 443 is paused, the client is told the port is
            // unreachable and the session is dropped.
            if (key.relay
                    && (key.destinationPort & 0xFFFF) == 443
                    && session.unansweredSince > 0
                    && now - session.unansweredSince >= UDP_443_RESPONSE_TIMEOUT_NS) {
                openRelayCircuit(now);
                reject(key, session.packetTemplate, now);
                closeSession(key);
            }
        }
        lastRejectionByFlow.entrySet()
                .removeIf(entry -> now - entry.getValue() > SESSION_TIMEOUT_NS);
    }

    private void openRelayCircuit(long now) {
        relayCircuitOpenUntil = now + UDP_443_CIRCUIT_COOLDOWN_NS;
    }

    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(safe(value));
            // A null value trims to empty and fails parsing, giving 0; " 8388 " gives 8388;
            // "70000" gives 0.
            return port <= 0 || port > 65_535 ? 0 : port;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void process(QueuedUdpDatagram packet, long now) {
        UdpFlowKey key = new UdpFlowKey(packet.sourceIp,
                packet.sourcePort,
                packet.destinationIp,
                packet.destinationPort,
                packet.useRelay);
        // Only relay packets are refused here: when relay is disabled, or when they go to port 443
        // while the pause is in effect.
        if (packet.useRelay
                && (!relayEnabled
                || ((packet.destinationPort & 0xFFFF) == 443 && now < relayCircuitOpenUntil))) {
            reject(key, packet.packetTemplate, now);
            return;
        }

        // The lookup also refreshes the flow's position in the LRU order.
        UdpFlowSession session = sessions.get(key);
        try {
            if (session == null) session = createSession(key, packet, now);
            byte[] outbound = packet.useRelay
                    ? ShadowsocksUdpCodec.encode(relayMethod,
                    relayPassword,
                    packet.domain,
                    packet.destinationPort & 0xFFFF,
                    packet.payload)
                    : packet.payload;
            // A write that does not send the whole datagram counts as a failure.
            if (session.channel.write(ByteBuffer.wrap(outbound)) != outbound.length)
                throw new IOException("UDP socket backpressure.");
            session.lastActivity = now;
            // Later rejections for this flow use the most recent packet.
            session.packetTemplate = packet.packetTemplate;
            // Set only when 0, so the timeout runs from the oldest unanswered send, not the
            // latest.
            if (packet.useRelay && (packet.destinationPort & 0xFFFF) == 443 && session.unansweredSince == 0)
                session.unansweredSince = now;
        } catch (IOException | RuntimeException exception) {
            closeSession(key);
            if (packet.useRelay && (packet.destinationPort & 0xFFFF) == 443) openRelayCircuit(now);
            reject(key, packet.packetTemplate, now);
            PZLogger.warn("UDP flow send failed mode=%s reason=%s",
                    packet.useRelay ? "relay" : "direct",
                    exception.getClass().getSimpleName());
        }
    }

    private void receive(UdpFlowSession session, ByteBuffer readBuffer) {
        ((Buffer) readBuffer).clear();
        try {
            int count = session.channel.read(readBuffer);
            if (count <= 0) return;

            byte[] raw = new byte[count];
            ((Buffer) readBuffer).flip();
            readBuffer.get(raw);

            UdpFlowKey key = session.key;
            int destinationPort = key.destinationPort & 0xFFFF;
            byte[] response = raw;
            // A relay reply is dropped unless its decoded a field equals the flow's destination
            // port; the b field becomes the payload.
            if (key.relay) {
                f decrypted = ShadowsocksUdpCodec.decode(relayMethod, relayPassword, raw);
                if (decrypted.a != destinationPort) return;
                response = (byte[]) decrypted.b;
            }
            if (response.length > MAX_TUN_PAYLOAD) return;

            // Source and destination are swapped, so the reply comes from the address the client
            // sent to.
            packetWriter.write(TunUdpPacketFactory.udpResponse(key.destinationIp,
                    key.destinationPort,
                    key.sourceIp,
                    key.sourcePort,
                    response));
            session.lastActivity = System.nanoTime();
            session.unansweredSince = 0;
            // A reply on relay 443 ends any pause at once.
            if (session.key.relay && destinationPort == 443) relayCircuitOpenUntil = 0;
        } catch (IOException | RuntimeException exception) {
            UdpFlowKey key = session.key;
            closeSession(key);
            if (key.relay && (key.destinationPort & 0xFFFF) == 443) openRelayCircuit(System.nanoTime());
            reject(key, session.packetTemplate, System.nanoTime());
        }
    }

    private void reject(UdpFlowKey key, byte[] packet, long now) {
        Long lastRejectedAt = lastRejectionByFlow.get(key);
        // At most one rejection per flow every 2 s: with one at t, another at t + 1 s is skipped,
        // one at t + 2 s is sent. The time is recorded before the write, so a failed write still
        // counts.
        if (lastRejectedAt != null
                && now - lastRejectedAt < REJECTION_INTERVAL_NS) return;
        lastRejectionByFlow.put(key, now);
        try {
            packetWriter.write(TunUdpPacketFactory.portUnreachable(packet,
                    packet.length));
        } catch (IOException | IllegalArgumentException ignored) {
            // Rejection is best-effort.
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns false without queueing when the forwarder is stopped, the payload is null or over
     * 1472 bytes, the template is null, or the queue is full. For example, with 1,048,000 bytes
     * queued, a 1,000-byte payload would exceed 1,048,576 and is refused.
     */
    public boolean forward(int sourceIp,
                           short sourcePort,
                           int destinationIp,
                           short destinationPort,
                           String domain,
                           boolean useRelay,
                           byte[] payload,
                           byte[] packetTemplate) {
        if (stopped || payload == null || payload.length > MAX_TUN_PAYLOAD
                || packetTemplate == null) return false;
        QueuedUdpDatagram request = new QueuedUdpDatagram(sourceIp,
                sourcePort,
                destinationIp,
                destinationPort,
                safe(domain),
                useRelay,
                payload,
                packetTemplate);
        synchronized (queueLock) {
            if (pendingRequests.size() >= MAX_QUEUED_DATAGRAMS
                    || queuedBytes + payload.length > MAX_QUEUED_BYTES) return false;
            pendingRequests.addLast(request);
            queuedBytes += payload.length;
        }
        // Wakes select so the new item is handled without waiting out the 250 ms timeout.
        selector.wakeup();
        return true;
    }

    public boolean isRelayCircuitOpen() {
        return System.nanoTime() < relayCircuitOpenUntil;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        // Sized to hold any UDP datagram in one read.
        ByteBuffer readBuffer = ByteBuffer.allocate(65_535);
        try {
            while (!stopped) {
                drainPendingRequests();
                // The 250 ms timeout bounds how long queue draining and session maintenance wait
                // when no reply arrives.
                selector.select(250);
                Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                while (iterator.hasNext()) {
                    SelectionKey selectionKey = iterator.next();
                    iterator.remove();
                    if (!selectionKey.isValid() || !selectionKey.isReadable()) continue;
                    receive((UdpFlowSession) selectionKey.attachment(), readBuffer);
                }
                maintainSessions(System.nanoTime());
            }
        } catch (IOException exception) {
            if (!stopped)
                PZLogger.error("UDP forwarder failed: %s", exception.getMessage());
        } finally {
            // The selector is closed here, which is why start reopens it before the next run.
            stopped = true;
            closeAllSessions();
            try {
                selector.close();
            } catch (IOException ignored) {
            }
            PZLogger.info("UDP forwarder stopped.");
        }
    }

    /**
     * Synchronized with stop, and does nothing while a worker is already running.
     */
    public synchronized void start() {
        if (!stopped) return;
        if (!selector.isOpen()) {
            try {
                selector = Selector.open();
            } catch (IOException exception) {
                PZLogger.error("UDP forwarder failed: %s", exception.getMessage());
                return;
            }
        }
        stopped = false;
        workerThread = new Thread(this, "PZUDPProxyThread");
        workerThread.start();
        PZLogger.info("UDP forwarder started relay=%s",
                relayEnabled ? "enabled" : "disabled");
    }

    public synchronized void stop() {
        if (stopped) return;
        // Sessions and the queue are cleaned up by the worker's finally block, not here; the join
        // waits at most 2 s and is skipped on the worker thread itself.
        stopped = true;
        selector.wakeup();
        Thread worker = workerThread;
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(2000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        workerThread = null;
    }

    public interface SocketProtector {
        /**
         * Returning false aborts session creation with an IOException.
         */
        boolean protect(DatagramSocket socket);
    }

    public interface PacketWriter {
        /**
         * Receives the packets built by TunUdpPacketFactory, both replies and port-unreachable
         * notices.
         */
        void write(byte[] packet) throws IOException;
    }
}
