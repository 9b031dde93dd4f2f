// Stand-in for the tunnel engine of the missing native library nthbekit_jni (what NativeTun
// drives): a device-like host, not a network stack. It keeps every setting it is given, reads the
// IPv4 packets written to its tun until it is stopped, and derives from them its counters, the
// capture records and the rule hits: each new flow (TCP, UDP, ICMP; a DNS query is its own record)
// is routed by the profile's per-app routing, mode and rules, or by DirectPolicy, to DIRECT,
// PROXY, REJECT or DEVICE (the Mesh routes). A DNS query for the A record of a Mesh peer's name
// ("<name as a DNS label>.nbmesh") gets the peer's mesh address, other A queries get a fake address
// from 198.18.0.0/15 once fake DNS is configured, and a rejected TCP connection gets a reset; nothing
// else is answered and nothing leaves the machine (no relay, so proxied and direct flows carry
// only what the apps sent).
//
// Records are stamped with SystemClock.elapsedRealtimeNanos, the clock the program reads them by.
//
// Stats layout (long[20]): 0 packets read, 1 bytes read, 2 packets written, 3 bytes written,
// 4 active flows, 5 flows, 6 TCP flows, 7 UDP flows, 8 DNS queries, 9 rejected flows,
// 10 packets dropped (not IPv4 or malformed), 11 direct upload bytes, 12 direct download bytes,
// 13 direct flows, 14 proxied flows, 15 proxied upload bytes, 16 proxied download bytes,
// 17 network generation, 18 running (1/0), 19 policy generation.
// Route totals (long[15]): flows, upload bytes and download bytes per action 0..4 (unknown,
// direct, reject, proxy, device). Line health (long[4]): proxied flows, proxied flows that got no
// reply, proxied download bytes, network generation.
package com.evvivo.nthbekit.engine;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunEngine {
    static final int UNKNOWN = 0, DIRECT = 1, REJECT = 2, PROXY = 3, DEVICE = 4;
    static final int ACTIVE = 1, FAILED = 2, CLOSED = 3;
    static final int DNS_PROTOCOL = 53;

    final TunDevice device;
    final int mtu;
    final Object directPolicy;
    final Object protector;

    /** The settings given before start; the engine reads them, and diagnostics shows them. */
    final Map<String, Object> settings = new LinkedHashMap<>();
    long profile;
    Object captureOwner;
    Object applicationOwner;
    boolean fakeDns;
    boolean meshPrepared;
    /** The peers' names and mesh addresses of the Mesh runtime started on this tun; null when none. */
    Supplier<Map<String, String>> meshPeers;
    int captureCapacity = 256;
    boolean captureEnabled;
    boolean captureBody;

    final long[] stats = new long[20];
    final long[] routeTotals = new long[15];
    final long[] line = new long[4];
    private final Map<String, Flow> flows = new HashMap<>();
    private final ArrayDeque<Flow> retained = new ArrayDeque<>();
    private final Map<String, Long> ruleHits = new LinkedHashMap<>();
    private final Map<String, String> ruleTexts = new HashMap<>();
    private final Map<Integer, String> fakeNames = new HashMap<>();
    private final Map<String, Integer> fakeAddresses = new HashMap<>();
    private long observed;
    private long evicted;
    private long nextId;

    /** Set while the engine calls into Java, as nativeInCallback reports it. */
    static final ThreadLocal<Boolean> IN_CALLBACK = ThreadLocal.withInitial(() -> false);

    private volatile boolean stopped;
    private final CountDownLatch stop = new CountDownLatch(1);
    private boolean ran;

    /** One flow: a connection, a datagram exchange or a DNS query. */
    static final class Flow {
        long id;
        long opened;
        long closed;
        long upload;
        long download;
        long generation;
        int protocol;
        int transport;
        int action;
        int state = ACTIVE;
        long rule = -1;
        int status;
        int closeReason;
        byte[] source;
        int sourcePort;
        byte[] destination;
        int destinationPort;
        int owner = -1;
        int kind = 1;
        String domain = "";
        String outcome = "";
    }

    TunEngine(TunDevice device, int mtu, Object directPolicy, Object protector) {
        this.device = device;
        this.mtu = mtu;
        this.directPolicy = directPolicy;
        this.protector = protector;
        stats[19] = 1;
        if (device != null) device.retain();
    }

    synchronized boolean started() {
        return ran;
    }

    /** The run loop: reads packets until stopped; 0 after a stop, 1 when the tun was closed. */
    int run() {
        synchronized (this) {
            if (ran) return -16;
            ran = true;
            stats[18] = 1;
        }
        try {
            if (device == null) {
                stop.await();
                return 0;
            }
            device.tun.configureBlocking(false);
            try (Selector selector = Selector.open()) {
                device.tun.register(selector, SelectionKey.OP_READ);
                ByteBuffer buffer = ByteBuffer.allocate(65536 + Math.max(mtu, 1500));
                while (!stopped) {
                    selector.select(50);
                    selector.selectedKeys().clear();
                    int read = device.tun.read(buffer);
                    if (read < 0) return stopped ? 0 : 1;
                    buffer.flip();
                    while (!stopped && buffer.remaining() >= 20) {
                        int length = packetLength(buffer);
                        if (length < 20 || length > buffer.capacity()) {
                            synchronized (this) {
                                stats[10]++;
                            }
                            // No length to skip by: the rest of the read is dropped with it.
                            buffer.position(buffer.limit());
                            break;
                        }
                        if (buffer.remaining() < length) break;
                        byte[] packet = new byte[length];
                        buffer.get(packet);
                        handle(packet);
                    }
                    buffer.compact();
                }
                return 0;
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return 0;
        } catch (IOException failure) {
            return stopped ? 0 : 1;
        } finally {
            synchronized (this) {
                stats[18] = 0;
                long now = SystemClock.elapsedRealtimeNanos();
                for (Flow flow : flows.values()) {
                    if (flow.state == ACTIVE) finish(flow, now, 4);
                }
                flows.clear();
            }
        }
    }

    void stop() {
        stopped = true;
        stop.countDown();
    }

    void close() {
        stop();
        if (device != null) device.release();
    }

    private static int packetLength(ByteBuffer buffer) {
        int start = buffer.position();
        int version = (buffer.get(start) & 0xff) >> 4;
        if (version == 4) return buffer.getShort(start + 2) & 0xffff;
        if (version == 6) return 40 + (buffer.getShort(start + 4) & 0xffff);
        return -1;
    }

    // ---- packets ---------------------------------------------------------------------------

    synchronized void handle(byte[] packet) {
        stats[0]++;
        stats[1] += packet.length;
        int headerLength = (packet[0] & 0x0f) * 4;
        if ((packet[0] & 0xff) >> 4 != 4 || headerLength < 20 || packet.length < headerLength) {
            stats[10]++;
            return;
        }
        int protocol = packet[9] & 0xff;
        byte[] source = slice(packet, 12, 4);
        byte[] destination = slice(packet, 16, 4);
        int sourcePort = 0, destinationPort = 0, flags = 0;
        if ((protocol == 6 || protocol == 17) && packet.length >= headerLength + 4) {
            sourcePort = u16(packet, headerLength);
            destinationPort = u16(packet, headerLength + 2);
            if (protocol == 6 && packet.length >= headerLength + 14) flags = packet[headerLength + 13] & 0xff;
        } else if (protocol == 1 && packet.length >= headerLength + 8) {
            sourcePort = u16(packet, headerLength + 4);
        }
        long now = SystemClock.elapsedRealtimeNanos();
        if (protocol == 17 && destinationPort == 53) {
            dnsQuery(packet, headerLength, source, sourcePort, destination, now);
            return;
        }
        String key = protocol + " " + ip(source) + ":" + sourcePort + " " + ip(destination) + ":" + destinationPort;
        Flow flow = flows.get(key);
        if (flow == null) {
            flow = open(protocol, source, sourcePort, destination, destinationPort, now);
            flow.domain = fakeNames.getOrDefault(toInt(destination), "");
            route(flow);
            if (flow.action == REJECT) {
                account(flow, packet.length, 0);
                if (protocol == 6 && (flags & 0x02) != 0) reply(flow, reset(packet, headerLength));
                finish(flow, now, 3);
                return;
            }
            flows.put(key, flow);
        }
        account(flow, packet.length, 0);
        if (protocol == 6 && (flags & 0x05) != 0) {
            flows.remove(key);
            finish(flow, now, (flags & 0x04) != 0 ? 2 : 1);
        }
    }

    private Flow open(int protocol, byte[] source, int sourcePort, byte[] destination,
                      int destinationPort, long now) {
        Flow flow = new Flow();
        flow.id = ++nextId;
        flow.opened = now;
        flow.generation = stats[19];
        flow.protocol = protocol;
        flow.source = source;
        flow.sourcePort = sourcePort;
        flow.destination = destination;
        flow.destinationPort = destinationPort;
        flow.owner = owner(protocol, source, sourcePort, destination, destinationPort);
        stats[4]++;
        stats[5]++;
        if (protocol == 6) stats[6]++;
        if (protocol == 17) stats[7]++;
        if (captureEnabled) {
            observed++;
            retained.addLast(flow);
            while (retained.size() > captureCapacity) {
                retained.removeFirst();
                evicted++;
            }
        }
        return flow;
    }

    private void account(Flow flow, long upload, long download) {
        flow.upload += upload;
        flow.download += download;
        routeTotals[5 + flow.action] += upload;
        routeTotals[10 + flow.action] += download;
        if (flow.action == DIRECT) {
            stats[11] += upload;
            stats[12] += download;
        } else if (flow.action == PROXY) {
            stats[15] += upload;
            stats[16] += download;
            line[2] += download;
        }
    }

    private void finish(Flow flow, long now, int reason) {
        if (flow.state != ACTIVE) return;
        flow.state = flow.action == REJECT ? FAILED : CLOSED;
        flow.closed = now;
        flow.closeReason = reason;
        flow.outcome = flow.action == REJECT ? "rejected" : reason == 4 ? "stopped" : reason == 2 ? "reset" : "closed";
        // No relay is ever opened here, so a proxied TCP, UDP or ICMP flow gets no reply and ends
        // with download 0, and this counts each one as a proxied flow with no reply. Only a
        // proxied DNS query that fakeDns answers adds download bytes through reply().
        if (flow.action == PROXY && flow.download == 0) line[1]++;
        stats[4]--;
    }

    private void reply(Flow flow, byte[] packet) {
        if (packet == null) return;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(packet);
            // Like a tun queue, a full socket drops what it cannot take within a second.
            for (int waited = 0; buffer.hasRemaining(); ) {
                if (device.tun.write(buffer) > 0) continue;
                if (++waited > 1000) {
                    stats[10]++;
                    return;
                }
                Thread.sleep(1);
            }
        } catch (IOException closed) {
            return;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        }
        stats[2]++;
        stats[3] += packet.length;
        account(flow, 0, packet.length);
    }

    private int owner(int protocol, byte[] source, int sourcePort, byte[] destination, int destinationPort) {
        Object owners = captureOwner != null ? captureOwner : applicationOwner;
        if (owners == null) return -1;
        IN_CALLBACK.set(true);
        try {
            return (Integer) Engine.call(owners, "ownerUid",
                    new Class<?>[] {int.class, byte[].class, int.class, byte[].class, int.class},
                    protocol, source, sourcePort, destination, destinationPort);
        } catch (RuntimeException unavailable) {
            return -1;
        } finally {
            IN_CALLBACK.set(false);
        }
    }

    // ---- DNS -------------------------------------------------------------------------------

    private void dnsQuery(byte[] packet, int headerLength, byte[] source, int sourcePort,
                          byte[] destination, long now) {
        stats[8]++;
        int start = headerLength + 8;
        StringBuilder name = new StringBuilder();
        int at = start + 12;
        while (at < packet.length && packet[at] != 0) {
            int label = packet[at] & 0xff;
            if (label > 63 || at + 1 + label > packet.length) break;
            if (name.length() > 0) name.append('.');
            name.append(new String(packet, at + 1, label, StandardCharsets.US_ASCII));
            at += 1 + label;
        }
        String domain = name.toString().toLowerCase(Locale.ROOT);
        int type = at + 2 < packet.length ? u16(packet, at + 1) : 0;
        Flow flow = open(DNS_PROTOCOL, source, sourcePort, destination, 53, now);
        flow.kind = 2;
        flow.domain = domain;
        route(flow);
        account(flow, packet.length, 0);
        if ((flow.action == DEVICE || fakeDns && flow.action != REJECT) && type == 1 && !domain.isEmpty()
                && at + 5 <= packet.length) {
            // A peer's name (DEVICE) is answered with its mesh address, any other with a fake one.
            reply(flow, dnsAnswer(packet, headerLength, at + 5,
                    flow.action == DEVICE ? meshAddress(domain) : fakeAddress(domain)));
        }
        finish(flow, now, 1);
    }

    private int fakeAddress(String domain) {
        Integer address = fakeAddresses.get(domain);
        if (address == null) {
            address = (198 << 24) | (18 << 16) + fakeAddresses.size() + 1;
            fakeAddresses.put(domain, address);
            fakeNames.put(address, domain);
        }
        return address;
    }

    /** The mesh address of the peer the name is ("<its name as a DNS label>.nbmesh"), or 0. */
    private int meshAddress(String domain) {
        if (meshPeers == null || !domain.endsWith(".nbmesh")) return 0;
        for (Map.Entry<String, String> peer : meshPeers.get().entrySet()) {
            if (!domain.equals(ShadowNativeMeshDevice.label(peer.getKey()) + ".nbmesh")) continue;
            int address = 0;
            for (String octet : peer.getValue().split("\\.")) address = (address << 8) | Integer.parseInt(octet);
            return address;
        }
        return 0;
    }

    /** The query turned into a response with one A record of the given address. */
    private static byte[] dnsAnswer(byte[] query, int headerLength, int questionEnd, int address) {
        int dns = headerLength + 8;
        int length = questionEnd + 16;
        byte[] answer = new byte[length];
        System.arraycopy(query, 0, answer, 0, questionEnd);
        swapAddresses(answer);
        put16(answer, headerLength, u16(query, headerLength + 2));
        put16(answer, headerLength + 2, u16(query, headerLength));
        put16(answer, headerLength + 4, length - headerLength);
        // A zero UDP checksum means that no checksum was computed, which IPv4 allows. The answer
        // therefore needs no UDP checksum over the new payload, and only the IP header sum is
        // filled in.
        put16(answer, headerLength + 6, 0);
        answer[dns + 2] = (byte) 0x81;
        answer[dns + 3] = (byte) 0x80;
        put16(answer, dns + 6, 1);
        put16(answer, dns + 8, 0);
        put16(answer, dns + 10, 0);
        int at = questionEnd;
        put16(answer, at, 0xc00c);
        put16(answer, at + 2, 1);
        put16(answer, at + 4, 1);
        put16(answer, at + 6, 0);
        put16(answer, at + 8, 60);
        put16(answer, at + 10, 4);
        put16(answer, at + 12, address >>> 16);
        put16(answer, at + 14, address & 0xffff);
        finishIpHeader(answer, headerLength, length);
        return answer;
    }

    /** A TCP reset answering the given segment. */
    private static byte[] reset(byte[] segment, int headerLength) {
        if (segment.length < headerLength + 20) return null;
        int length = headerLength + 20;
        byte[] reset = new byte[length];
        System.arraycopy(segment, 0, reset, 0, length);
        swapAddresses(reset);
        put16(reset, headerLength, u16(segment, headerLength + 2));
        put16(reset, headerLength + 2, u16(segment, headerLength));
        long sequence = ((long) u16(segment, headerLength + 4) << 16) | u16(segment, headerLength + 6);
        long acknowledged = sequence + 1;
        for (int i = 0; i < 4; i++) reset[headerLength + 4 + i] = 0;
        for (int i = 0; i < 4; i++) reset[headerLength + 8 + i] = (byte) (acknowledged >>> (24 - 8 * i));
        reset[headerLength + 12] = 0x50;
        reset[headerLength + 13] = 0x14;
        put16(reset, headerLength + 14, 0);
        put16(reset, headerLength + 16, 0);
        put16(reset, headerLength + 18, 0);
        finishIpHeader(reset, headerLength, length);
        return reset;
    }

    private static void swapAddresses(byte[] packet) {
        for (int i = 0; i < 4; i++) {
            byte source = packet[12 + i];
            packet[12 + i] = packet[16 + i];
            packet[16 + i] = source;
        }
    }

    private static void finishIpHeader(byte[] packet, int headerLength, int length) {
        put16(packet, 2, length);
        put16(packet, 10, 0);
        long sum = 0;
        for (int i = 0; i < headerLength; i += 2) sum += u16(packet, i);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        put16(packet, 10, (int) (~sum & 0xffff));
    }

    // ---- routing ---------------------------------------------------------------------------

    /** The profile's JSON, kept by the service stand-in (see the report); null when none. */
    JSONObject profileJson() {
        return profileJson(profile);
    }

    static JSONObject profileJson(long handle) {
        if (handle == 0) return null;
        try {
            Class<?> service = Class.forName("com.evvivo.nthbekit.service.ShadowNativeVersionClient",
                    true, TunEngine.class.getClassLoader());
            return (JSONObject) service.getMethod("profile", long.class).invoke(null, handle);
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return null;
        }
    }

    /** The rules of a profile: {key, text} pairs, disabled ones left out. */
    static List<String[]> rules(JSONObject json) {
        List<String[]> rules = new ArrayList<>();
        JSONArray list = json == null ? null : json.optJSONArray("rules");
        for (int i = 0; list != null && i < list.length(); i++) {
            Object rule = list.opt(i);
            if (rule instanceof JSONObject) {
                JSONObject object = (JSONObject) rule;
                if (!object.optBoolean("enabled", true)) continue;
                String text = object.optString("text");
                rules.add(new String[] {object.optString("key", text), text});
            } else if (rule != null) {
                rules.add(new String[] {rule.toString(), rule.toString()});
            }
        }
        return rules;
    }

    private void route(Flow flow) {
        int destination = toInt(flow.destination);
        // At the tun's resolver address a DNS query is the Mesh's only for a peer's name
        // ("<name>.nbmesh", as the Mesh page shows it); any other goes by the rules.
        boolean meshName = meshAddress(flow.domain) != 0;
        if (meshPrepared && ((destination >>> 16) == ((10 << 8) | 88)
                || destination == ((10 << 24) | (77 << 16) | 1) && (flow.kind != 2 || meshName))) {
            flow.action = DEVICE;
        } else if (directPolicy != null && allowsDirect(flow)) {
            flow.action = DIRECT;
            flow.outcome = "policy";
        } else if (applicationOwner != null && bypassesByApplication(flow)) {
            flow.action = DIRECT;
            flow.outcome = "application";
        } else {
            JSONObject json = profileJson();
            int mode = json == null ? 0 : json.optInt("mode");
            if (mode == 1) {
                flow.action = PROXY;
            } else if (mode == 2) {
                flow.action = DIRECT;
            } else {
                flow.action = json == null ? PROXY
                        : json.optInt("finalAction", json.optInt("rulesFinalAction", PROXY));
                List<String[]> rules = rules(json);
                for (int index = 0; index < rules.size(); index++) {
                    int action = match(rules.get(index)[1], flow);
                    if (action < 0) continue;
                    flow.action = action;
                    flow.rule = index;
                    ruleHits.merge(rules.get(index)[0], 1L, Long::sum);
                    ruleTexts.put(flow.generation + " " + index, rules.get(index)[1]);
                    break;
                }
            }
        }
        if (flow.action < UNKNOWN || flow.action > DEVICE) flow.action = PROXY;
        flow.transport = flow.action;
        routeTotals[flow.action]++;
        if (flow.action == DIRECT) stats[13]++;
        if (flow.action == PROXY) {
            stats[14]++;
            line[0]++;
        }
        if (flow.action == REJECT) stats[9]++;
    }

    /**
     * Per-app routing of the profile (applicationRoutingMode "only" or "except" with its
     * routedApplications): the flow's owning package, as the application owner names it, decides
     * whether the flow bypasses the proxy. Under "only" an unknown owner bypasses it.
     */
    private boolean bypassesByApplication(Flow flow) {
        JSONObject json = profileJson();
        String mode = json == null ? "all" : json.optString("applicationRoutingMode", "all");
        if (!mode.equals("only") && !mode.equals("except")) return false;
        Object owner;
        IN_CALLBACK.set(true);
        try {
            owner = Engine.call(applicationOwner, "ownerPackage",
                    new Class<?>[] {int.class, byte[].class, int.class, byte[].class, int.class},
                    flow.protocol == DNS_PROTOCOL ? 17 : flow.protocol, flow.source, flow.sourcePort,
                    flow.destination, flow.destinationPort);
        } catch (RuntimeException unavailable) {
            owner = null;
        } finally {
            IN_CALLBACK.set(false);
        }
        JSONArray apps = json.optJSONArray("routedApplications");
        boolean listed = false;
        for (int index = 0; owner != null && apps != null && index < apps.length(); index++)
            listed |= String.valueOf(owner).equalsIgnoreCase(apps.optString(index));
        return mode.equals("only") != listed;
    }

    private boolean allowsDirect(Flow flow) {
        IN_CALLBACK.set(true);
        try {
            return (Boolean) Engine.call(directPolicy, "allow",
                    new Class<?>[] {int.class, byte[].class, int.class, byte[].class, int.class},
                    flow.protocol, flow.source, flow.sourcePort, flow.destination, flow.destinationPort);
        } catch (RuntimeException refused) {
            return false;
        } finally {
            IN_CALLBACK.set(false);
        }
    }

    /** The action of a rule line ("TYPE,value,ACTION[,options]") for the flow, or -1. */
    static int match(String line, Flow flow) {
        String[] parts = line.split(",");
        if (parts.length < 2) return -1;
        String type = parts[0].trim().toUpperCase(Locale.ROOT);
        boolean last = type.equals("MATCH") || type.equals("FINAL");
        String value = parts[1].trim().toLowerCase(Locale.ROOT);
        String action = (last ? parts[1] : parts.length > 2 ? parts[2] : "").trim().toUpperCase(Locale.ROOT);
        String domain = flow.domain;
        boolean hit;
        switch (type) {
            case "DOMAIN":
                hit = domain.equals(value);
                break;
            case "DOMAIN-SUFFIX":
                hit = domain.equals(value) || domain.endsWith("." + value);
                break;
            case "DOMAIN-KEYWORD":
                hit = !domain.isEmpty() && domain.contains(value);
                break;
            case "IP-CIDR":
                hit = inCidr(toInt(flow.destination), value);
                break;
            case "GEOIP":
                hit = value.equals("private") && isPrivate(toInt(flow.destination));
                break;
            case "DST-PORT":
                hit = value.equals(Integer.toString(flow.destinationPort));
                break;
            case "NETWORK":
                hit = value.equals(flow.protocol == 6 ? "tcp" : flow.protocol == 17 || flow.protocol == DNS_PROTOCOL ? "udp" : "icmp");
                break;
            default:
                hit = last;
        }
        if (!hit) return -1;
        switch (action) {
            case "DIRECT":
                return DIRECT;
            case "REJECT":
                return REJECT;
            default:
                return PROXY;
        }
    }

    static boolean inCidr(int address, String cidr) {
        String[] parts = cidr.split("/");
        int prefix = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
        String[] octets = parts[0].trim().split("\\.");
        if (octets.length != 4) return false;
        int network = 0;
        for (String octet : octets) network = (network << 8) | Integer.parseInt(octet);
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (address & mask) == (network & mask);
    }

    static boolean isPrivate(int address) {
        return inCidr(address, "10.0.0.0/8") || inCidr(address, "172.16.0.0/12")
                || inCidr(address, "192.168.0.0/16") || inCidr(address, "127.0.0.0/8")
                || inCidr(address, "169.254.0.0/16");
    }

    // ---- capture queries -------------------------------------------------------------------

    /**
     * The records that pass the filters of a query or an export: protocol code (6 TCP, 17 UDP,
     * 256 ICMP, bit 0x10000 DNS queries only), action (0 any), active only, opened after, domain
     * part, owner uids; newest first.
     */
    synchronized List<Flow> select(int protocolCode, int action, boolean activeOnly, long newerThan,
                                   String domain, int[] uids) {
        List<Flow> selected = new ArrayList<>();
        int protocol = protocolCode & 0xffff;
        for (java.util.Iterator<Flow> it = retained.descendingIterator(); it.hasNext(); ) {
            Flow flow = it.next();
            if ((protocolCode & 0x10000) != 0 && flow.kind != 2) continue;
            if (protocol == 6 && flow.protocol != 6) continue;
            if (protocol == 17 && flow.protocol != 17 && flow.protocol != DNS_PROTOCOL) continue;
            if (protocol == 256 && flow.protocol != 1) continue;
            if (action != 0 && flow.action != action) continue;
            if (activeOnly && flow.state != ACTIVE) continue;
            if (flow.opened <= newerThan) continue;
            if (domain != null && !domain.isEmpty() && !flow.domain.contains(domain.toLowerCase(Locale.ROOT))
                    && !contains(uids, flow.owner)) continue;
            if (uids != null && (domain == null || domain.isEmpty()) && !contains(uids, flow.owner)) continue;
            selected.add(flow);
        }
        return selected;
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) return false;
        for (int each : values) if (each == value) return true;
        return false;
    }

    synchronized long[] snapshotHeader(int shown, boolean more) {
        return new long[] {captureEnabled ? 1 : 0, captureCapacity, retained.size(), observed, evicted, more ? 1 : 0};
    }

    static long[] recordValues(Flow flow) {
        return new long[] {flow.id, flow.opened, flow.closed, flow.upload, flow.download, flow.generation,
                flow.protocol, flow.transport, flow.action, flow.state, flow.rule, flow.status,
                flow.closeReason, flow.sourcePort, flow.destinationPort, flow.destinationPort,
                flow.owner, flow.kind, flow.closeReason};
    }

    synchronized long[] summary() {
        long active = 0;
        for (Flow flow : retained) if (flow.state == ACTIVE) active++;
        return new long[] {active, retained.size(), observed, evicted, captureCapacity, captureEnabled ? 1 : 0};
    }

    /** Top talkers by domain (kind 1) or by owner uid (kind 2) among the newest window records. */
    synchronized List<Object[]> top(int dimension, int window, int maxEntries) {
        Map<String, Object[]> totals = new LinkedHashMap<>();
        int scanned = 0;
        for (java.util.Iterator<Flow> it = retained.descendingIterator(); it.hasNext() && scanned++ < window; ) {
            Flow flow = it.next();
            String key = dimension == 2 ? Integer.toString(flow.owner) : flow.domain;
            if (dimension != 2 && key.isEmpty()) continue;
            Object[] entry = totals.computeIfAbsent(key, k -> new Object[] {
                    dimension == 2 ? flow.owner : -1, k, 0L, 0L, 0L});
            entry[2] = (Long) entry[2] + 1;
            entry[3] = (Long) entry[3] + flow.upload;
            entry[4] = (Long) entry[4] + flow.download;
        }
        List<Object[]> list = new ArrayList<>(totals.values());
        list.sort((a, b) -> Long.compare((Long) b[3] + (Long) b[4], (Long) a[3] + (Long) a[4]));
        return list.size() > maxEntries ? list.subList(0, maxEntries) : list;
    }

    synchronized Map<String, Long> ruleHits() {
        return new LinkedHashMap<>(ruleHits);
    }

    synchronized String ruleText(long generation, long rule) {
        String text = ruleTexts.get(generation + " " + rule);
        if (text != null) return text;
        List<String[]> rules = rules(profileJson());
        return rule >= 0 && rule < rules.size() ? rules.get((int) rule)[1] : null;
    }

    synchronized void controlCapture(boolean enabled, boolean body) {
        captureEnabled = enabled;
        captureBody = body;
        if (!enabled) retained.clear();
    }

    /** Takes over the fake addresses a previous tun handed out, so answers stay valid. */
    void inheritDns(TunEngine previous) {
        Map<Integer, String> names;
        synchronized (previous) {
            names = new HashMap<>(previous.fakeNames);
        }
        synchronized (this) {
            fakeDns = true;
            for (Map.Entry<Integer, String> name : names.entrySet()) {
                fakeNames.put(name.getKey(), name.getValue());
                fakeAddresses.put(name.getValue(), name.getKey());
            }
        }
    }

    synchronized void networkChange(long generation) {
        stats[17] = generation;
        line[3] = generation;
    }

    /**
     * Writes the selected records as a JSON document ({format, source, route, protocol,
     * application, records: [...]}); returns the byte count, or -1 when cancelled.
     */
    long export(Writer out, int offsetSeconds, List<Flow> flows, String[] header, Object labels,
                long cancelToken) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(offsetSeconds)));
        long epochNanos = System.currentTimeMillis() * 1_000_000L - SystemClock.elapsedRealtimeNanos();
        try {
            JSONObject document = new JSONObject();
            String[] names = {"format", "source", "route", "protocol", "application"};
            for (int i = 0; i < names.length && i < header.length; i++) document.put(names[i], header[i] == null ? "" : header[i]);
            JSONArray records = new JSONArray();
            for (Flow flow : flows) {
                if (ShadowNativeTun.cancelled(cancelToken)) return -1;
                String app = "";
                if (labels != null && flow.owner >= 0) {
                    Object label = Engine.call(labels, "label", new Class<?>[] {int.class}, flow.owner);
                    app = label == null ? "" : label.toString();
                }
                records.put(new JSONObject().put("id", flow.id)
                        .put("opened", format.format(new Date((epochNanos + flow.opened) / 1_000_000L)))
                        .put("closed", flow.closed == 0 ? "" : format.format(new Date((epochNanos + flow.closed) / 1_000_000L)))
                        .put("protocol", flow.protocol == 6 ? "tcp" : flow.protocol == 17 ? "udp" : flow.protocol == 1 ? "icmp" : "dns")
                        .put("action", new String[] {"unknown", "direct", "reject", "proxy", "device"}[flow.action])
                        .put("state", flow.state == ACTIVE ? "active" : flow.state == FAILED ? "failed" : "closed")
                        .put("source", ip(flow.source) + ":" + flow.sourcePort)
                        .put("destination", ip(flow.destination) + ":" + flow.destinationPort)
                        .put("domain", flow.domain).put("app", app)
                        .put("upload", flow.upload).put("download", flow.download)
                        .put("rule", flow.rule).put("outcome", flow.outcome));
            }
            String text = document.put("records", records).toString();
            out.write(text);
            return text.getBytes(StandardCharsets.UTF_8).length;
        } catch (org.json.JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static File exportFile(File directory, String prefix) {
        return new File(directory, prefix + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
                .format(new Date()) + ".json");
    }

    static Writer writer(File file) throws IOException {
        return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
    }

    synchronized String diagnostics() {
        StringBuilder text = new StringBuilder();
        text.append("tun fd=").append(device == null ? -1 : device.fd).append(" mtu=").append(mtu)
                .append(" running=").append(stats[18]).append('\n');
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            text.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
        }
        text.append("stats=").append(java.util.Arrays.toString(stats)).append('\n');
        text.append("routes=").append(java.util.Arrays.toString(routeTotals)).append('\n');
        text.append("capture enabled=").append(captureEnabled).append(" retained=").append(retained.size())
                .append(" observed=").append(observed).append('\n');
        text.append("rule hits=").append(ruleHits).append('\n');
        return text.toString();
    }

    // ---- bytes -----------------------------------------------------------------------------

    static int u16(byte[] bytes, int at) {
        return ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff);
    }

    static void put16(byte[] bytes, int at, int value) {
        bytes[at] = (byte) (value >>> 8);
        bytes[at + 1] = (byte) value;
    }

    static byte[] slice(byte[] bytes, int at, int length) {
        byte[] part = new byte[length];
        System.arraycopy(bytes, at, part, 0, length);
        return part;
    }

    static int toInt(byte[] address) {
        return ((address[0] & 0xff) << 24) | ((address[1] & 0xff) << 16) | ((address[2] & 0xff) << 8) | (address[3] & 0xff);
    }

    static String ip(byte[] address) {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
