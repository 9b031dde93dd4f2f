// Stand-in for the native side of com.evvivo.nthbekit.NativeTun (library nthbekit_jni, not in the
// tree): each tun handle is a TunEngine over the TunDevice behind the descriptor number; the
// configuration calls are kept as the engine's settings, Run blocks in the engine until Stop, and
// stats, capture, rule hits and exports are read from what the engine saw. UpdateUdp443 swaps the
// profile in place only when nothing but its UDP settings differ. Export cancel flags are kept
// here too.
package com.evvivo.nthbekit.engine;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.evvivo.nthbekit.NativeTun", isInAndroidSdk = false)
public class ShadowNativeTun {
    static final int CLOSED = -9;
    static final int STARTED = -16;
    static final int INVALID = -22;
    private static final Map<Long, AtomicBoolean> CANCEL_FLAGS = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        Engine.reset();
        CANCEL_FLAGS.clear();
    }

    static TunEngine engine(long tun) {
        return Engine.lookup(tun, TunEngine.class);
    }

    /** Keeps one setting; refused once the engine runs (the Java side checks this first). */
    private static int set(long tun, String name, Object value) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        synchronized (engine) {
            if (engine.started()) return STARTED;
            engine.settings.put(name, value);
        }
        return 0;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long nativeCreate(int fd, int mtu,
            @ClassName("com.evvivo.nthbekit.NativeTun$DirectPolicy") Object policy,
            @ClassName("com.evvivo.nthbekit.NativeTun$SocketProtector") Object protector) {
        if (mtu < 576 || mtu > 65535 || protector == null) return 0;
        TunDevice device = TunDevice.byFd(fd);
        if (device == null) return 0;
        return Engine.register(new TunEngine(device, mtu, policy, protector));
    }

    @Implementation
    protected static int nativeRun(long tun) {
        TunEngine engine = engine(tun);
        return engine == null ? CLOSED : engine.run();
    }

    @Implementation
    protected static void nativeStop(long tun) {
        TunEngine engine = engine(tun);
        if (engine != null) engine.stop();
    }

    @Implementation
    protected static void nativeClose(long tun) {
        TunEngine engine = Engine.remove(tun, TunEngine.class);
        if (engine != null) engine.close();
    }

    @Implementation
    protected static boolean nativeInCallback() {
        return TunEngine.IN_CALLBACK.get();
    }

    @Implementation
    protected static int nativeApplyProfile(long tun, long profile, long owner, byte[] fakeDnsStorage) {
        if (profile == 0 || owner == 0) return INVALID;
        int status = set(tun, "owner", owner);
        if (status != 0) return status;
        if (fakeDnsStorage != null) {
            set(tun, "fakeDnsStorage", text(fakeDnsStorage));
            set(tun, "fakeDnsIdentity", text(fakeDnsStorage));
            engine(tun).fakeDns = true;
        }
        engine(tun).profile = profile;
        return set(tun, "profile", profile);
    }

    @Implementation
    protected static int nativeApplyAccountProfile(long tun, long profile, long owner, long connectionId,
                                                   long trafficEpoch, byte[] fakeDnsStorage) {
        int status = nativeApplyProfile(tun, profile, owner, fakeDnsStorage);
        if (status != 0) return status;
        set(tun, "connectionId", connectionId);
        return set(tun, "trafficEpoch", trafficEpoch);
    }

    @Implementation
    protected static int nativeApplySessionOwner(long tun, long owner, long generation, boolean byok) {
        return set(tun, "sessionOwner", owner + " generation " + generation + (byok ? " byok" : ""));
    }

    @Implementation
    protected static int nativeApplyNodeSelection(long tun, long selection, long epoch, boolean retry) {
        return set(tun, "nodeSelection", selection + " epoch " + epoch + (retry ? " retry" : ""));
    }

    @Implementation
    protected static int nativeInheritDnsIdentity(long previous, long next) {
        TunEngine before = engine(previous);
        TunEngine after = engine(next);
        if (before == null || after == null) return CLOSED;
        Object identity = before.settings.get("fakeDnsIdentity");
        // A tun without fake DNS (mesh alone) has no identity to hand over.
        if (identity == null) return before.fakeDns ? INVALID : 0;
        int status = set(next, "fakeDnsIdentity", identity);
        if (status == 0) after.inheritDns(before);
        return status;
    }

    @Implementation
    protected static int nativeConfigureFakeDns(long tun, byte[] storage, byte[] identity,
                                                byte[][] happyEyeballs, int[] networks) {
        if (storage == null || identity == null || happyEyeballs.length != networks.length) return INVALID;
        int status = set(tun, "fakeDnsStorage", text(storage));
        if (status != 0) return status;
        engine(tun).fakeDns = true;
        return set(tun, "fakeDnsIdentity", java.util.HexFormat.of().formatHex(identity));
    }

    @Implementation
    protected static int nativeConfigureProxyDns(long tun, boolean enabled) {
        return set(tun, "proxyDns", enabled);
    }

    @Implementation
    protected static int nativeConfigureRemoteProxyDns(long tun, boolean enabled) {
        return set(tun, "remoteProxyDns", enabled);
    }

    @Implementation
    protected static int nativeConfigureIpv6(long tun, boolean enabled) {
        return set(tun, "ipv6", enabled);
    }

    @Implementation
    protected static int nativeConfigureShadowsocks(long tun, byte[] server, int port, String method,
                                                    byte[] password, String pluginOptions) {
        if (port <= 0 || port > 65535 || method == null || method.isEmpty()) return INVALID;
        return set(tun, "shadowsocks", text(server) + ":" + port + " " + method
                + (pluginOptions == null ? "" : " " + pluginOptions));
    }

    @Implementation
    protected static int nativeConfigureResolver(long tun, byte[] servers, int protocol, int tlsPort,
                                                 int protectedDns) {
        if (servers.length != 4 && servers.length != 16) return INVALID;
        return set(tun, "resolver", java.util.Arrays.toString(servers) + " protocol " + protocol
                + " port " + tlsPort + " protected " + protectedDns);
    }

    private static int json(long tun, String name, byte[] json) {
        try {
            new org.json.JSONObject(text(json));
        } catch (org.json.JSONException invalid) {
            return INVALID;
        }
        return set(tun, name, text(json));
    }

    @Implementation
    protected static int nativeResolveShadowsocksJson(long tun, byte[] jsonConfiguration, boolean ipv6) {
        return json(tun, "shadowsocksResolve", jsonConfiguration);
    }

    @Implementation
    protected static int nativeResolveShadowsocksNodeJson(long tun, byte[] jsonConfiguration, boolean ipv6) {
        return json(tun, "shadowsocksNodeResolve", jsonConfiguration);
    }

    @Implementation
    protected static int nativeConfigureShadowsocksJson(long tun, byte[] jsonConfiguration) {
        return json(tun, "shadowsocksJson", jsonConfiguration);
    }

    @Implementation
    protected static int nativeConfigureShadowsocksNodeJson(long tun, byte[] jsonConfiguration) {
        return json(tun, "shadowsocksNodeJson", jsonConfiguration);
    }

    @Implementation
    protected static int nativeCaptureConfigure(long tun, int maxRecords, boolean enabled) {
        if (maxRecords <= 0) return INVALID;
        int status = set(tun, "capture", maxRecords + (enabled ? " on" : " off"));
        if (status != 0) return status;
        TunEngine engine = engine(tun);
        synchronized (engine) {
            engine.captureCapacity = maxRecords;
            engine.captureEnabled = enabled;
        }
        return 0;
    }

    @Implementation
    protected static int nativeCaptureOwner(long tun, Object owner) {
        int status = set(tun, "captureOwner", owner == null ? null : owner.getClass().getSimpleName());
        if (status == 0) engine(tun).captureOwner = owner;
        return status;
    }

    @Implementation
    protected static int nativeApplicationOwner(long tun, Object owner) {
        int status = set(tun, "applicationOwner", owner == null ? null : owner.getClass().getSimpleName());
        if (status == 0) engine(tun).applicationOwner = owner;
        return status;
    }

    @Implementation
    protected static int nativePrepareMesh(long tun) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        synchronized (engine) {
            engine.meshPrepared = true;
            engine.settings.put("mesh", "prepared");
        }
        return 0;
    }

    /** A Mesh runtime started on the tun, with its peers' names and addresses (the service stand-in tells it). */
    public static void meshPeers(long tun, Supplier<Map<String, String>> peers) {
        TunEngine engine = engine(tun);
        if (engine == null) return;
        synchronized (engine) {
            engine.meshPeers = peers;
        }
    }

    @Implementation
    protected static int nativeClearMesh(long tun) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        synchronized (engine) {
            if (!engine.meshPrepared) return -2;
            engine.meshPrepared = false;
            engine.meshPeers = null;
            engine.settings.put("mesh", "cleared");
        }
        return 0;
    }

    @Implementation
    protected static int nativeNetworkChange(long tun, long generation) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        if (generation <= 0) return INVALID;
        engine.networkChange(generation);
        return 0;
    }

    @Implementation
    protected static int nativeUpdateUdp443(long tun, long oldProfile, long newProfile) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        if (!routing(TunEngine.profileJson(oldProfile)).equals(routing(TunEngine.profileJson(newProfile)))) {
            return INVALID;
        }
        synchronized (engine) {
            if (engine.profile != oldProfile) return INVALID;
            engine.profile = newProfile;
            engine.settings.put("profile", newProfile);
            engine.stats[19]++;
        }
        return 0;
    }

    /** A profile's settings but those of UDP, which alone may change in place. */
    private static java.util.Map<String, String> routing(org.json.JSONObject json) {
        java.util.Map<String, String> settings = new java.util.TreeMap<>();
        for (java.util.Iterator<String> keys = json == null ? java.util.Collections.emptyIterator() : json.keys();
                keys.hasNext(); ) {
            String key = keys.next();
            if (!key.toLowerCase(java.util.Locale.ROOT).contains("udp")) settings.put(key, String.valueOf(json.opt(key)));
        }
        return settings;
    }

    @Implementation
    protected static int nativeCaptureControl(long tun, boolean enabled, boolean body) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        engine.controlCapture(enabled, body);
        return 0;
    }

    @Implementation
    protected static void nativeSetSystemDnsServers(byte[][] servers) {
        StringBuilder list = new StringBuilder();
        for (byte[] server : servers) list.append(list.length() == 0 ? "" : ",").append(TunEngine.ip(server));
        System.setProperty("nthbekit.engine.systemDns", list.toString());
    }

    // ---- counters --------------------------------------------------------------------------

    private static long[] copy(long tun, int which) {
        TunEngine engine = engine(tun);
        if (engine == null) return null;
        synchronized (engine) {
            switch (which) {
                case 0:
                    return engine.stats.clone();
                case 1:
                    return engine.routeTotals.clone();
                default:
                    return engine.line.clone();
            }
        }
    }

    @Implementation
    protected static long[] nativeStats(long tun) {
        return copy(tun, 0);
    }

    @Implementation
    protected static long[] nativeCaptureRouteTotals(long tun) {
        return copy(tun, 1);
    }

    @Implementation
    protected static long[] nativeLineHealth(long tun) {
        return copy(tun, 2);
    }

    /** The line fails when proxied flows went unanswered since before and nothing came back. */
    @Implementation
    protected static boolean nativeLineFailing(long[] before, long[] after) {
        if (before == null || after == null || before.length < 4 || after.length < 4) return false;
        return after[3] == before[3] && after[1] > before[1] && after[2] == before[2];
    }

    @Implementation
    protected static long[] nativePolicyStats(long tun) {
        long[] stats = copy(tun, 0);
        return stats == null ? null : new long[] {stats[13], stats[14], stats[9], stats[19]};
    }

    @Implementation
    protected static long[] nativeFakeDnsStats(long tun) {
        long[] stats = copy(tun, 0);
        return stats == null ? null : new long[] {stats[8], engine(tun).fakeDns ? 1 : 0};
    }

    @Implementation
    protected static long[] nativeResolverStats(long tun) {
        long[] stats = copy(tun, 0);
        return stats == null ? null : new long[] {stats[8], 0};
    }

    @Implementation
    protected static long[] nativeShadowsocksStats(long tun) {
        long[] stats = copy(tun, 0);
        return stats == null ? null : new long[] {stats[14], stats[15], stats[16]};
    }

    @Implementation
    protected static long[] nativeGetRelayRecoveryStats(long tun) {
        long[] line = copy(tun, 2);
        return line == null ? null : new long[] {line[0], line[1], 0};
    }

    @Implementation
    protected static String nativeDiagnostics(long tun) {
        TunEngine engine = engine(tun);
        return engine == null ? null : engine.diagnostics();
    }

    // ---- capture ---------------------------------------------------------------------------

    @Implementation
    protected static Object nativeCaptureQuery(long tun, int protocolCode, int action, int activeOnly,
                                               long newerThan, String request, int limit, boolean search,
                                               int[] uids) {
        TunEngine engine = engine(tun);
        if (engine == null || limit < 0) return null;
        List<TunEngine.Flow> flows = engine.select(protocolCode, action, activeOnly == 1, newerThan,
                request, search ? uids : null);
        boolean more = flows.size() > limit;
        if (more) flows = flows.subList(0, limit);
        Class<?> recordType = Engine.type("NativeCapture$Record");
        Object records = java.lang.reflect.Array.newInstance(recordType, flows.size());
        for (int i = 0; i < flows.size(); i++) {
            TunEngine.Flow flow = flows.get(i);
            java.lang.reflect.Array.set(records, i, Engine.newObject("NativeCapture$Record",
                    new Class<?>[] {long[].class, String.class, String.class, byte[].class, byte[].class, byte[].class},
                    TunEngine.recordValues(flow), flow.domain, flow.outcome, flow.source.clone(),
                    flow.destination.clone(), flow.destination.clone()));
        }
        return Engine.newObject("NativeCapture$Snapshot", new Class<?>[] {long[].class, records.getClass()},
                engine.snapshotHeader(flows.size(), more), records);
    }

    @Implementation
    protected static long[] nativeCaptureSummary(long tun, int minLevel, int flags) {
        TunEngine engine = engine(tun);
        return engine == null ? null : engine.summary();
    }

    @Implementation
    protected static Object nativeCaptureTop(long tun, int kind, int window, int maxEntries) {
        TunEngine engine = engine(tun);
        if (engine == null || (kind != 1 && kind != 2) || window < 0 || maxEntries < 0) return null;
        List<Object[]> top = engine.top(kind, window, maxEntries);
        Class<?> topType = Engine.type("NativeCapture$Top");
        Object array = java.lang.reflect.Array.newInstance(topType, top.size());
        for (int i = 0; i < top.size(); i++) {
            Object[] entry = top.get(i);
            java.lang.reflect.Array.set(array, i, Engine.newObject("NativeCapture$Top",
                    new Class<?>[] {int.class, byte[].class, long.class, long.class, long.class},
                    entry[0], ((String) entry[1]).getBytes(StandardCharsets.UTF_8), entry[2], entry[3], entry[4]));
        }
        return array;
    }

    @Implementation
    protected static Object nativeCaptureRuleHits(long tun, long policyHandle, int maxHits) {
        TunEngine engine = engine(tun);
        if (engine == null) return null;
        Map<String, Long> hits = engine.ruleHits();
        List<String[]> rules = TunEngine.rules(TunEngine.profileJson(policyHandle));
        int count = Math.min(maxHits, hits.size());
        byte[][] ids = new byte[count][];
        long[] counts = new long[count];
        int index = 0;
        for (Map.Entry<String, Long> hit : hits.entrySet()) {
            if (index == count) break;
            ids[index] = hit.getKey().getBytes(StandardCharsets.UTF_8);
            counts[index++] = hit.getValue();
        }
        return Engine.newObject("NativeCapture$RuleHits",
                new Class<?>[] {long.class, int.class, byte[][].class, long[].class},
                engine.stats[19], rules.size(), ids, counts);
    }

    @Implementation
    protected static String nativeCaptureRuleText(long tun, long generation, long ruleId) {
        TunEngine engine = engine(tun);
        return engine == null ? null : engine.ruleText(generation, ruleId);
    }

    private static List<TunEngine.Flow> exported(TunEngine engine, int protocolCode, int action,
                                                 int activeOnly, String request, int[] uids) {
        return engine.select(protocolCode, action, activeOnly == 1, 0, request, uids);
    }

    @Implementation
    protected static long nativeCaptureExport(long tun, int offset, int protocolCode, int action,
                                              int activeOnly, String request, int[] uids, String format,
                                              String source, String route, String protocol,
                                              String application, Object labels, int generation,
                                              long cancelToken) {
        TunEngine engine = engine(tun);
        if (engine == null) return CLOSED;
        try {
            StringWriter out = new StringWriter();
            return engine.export(out, offset, exported(engine, protocolCode, action, activeOnly, request, uids),
                    new String[] {format, source, route, protocol, application}, labels, cancelToken);
        } catch (IOException | RuntimeException failure) {
            return -5;
        }
    }

    @Implementation
    protected static String nativeCaptureExportFile(long tun, String directory, int offset, int protocolCode,
                                                    int action, int activeOnly, String request, int[] uids,
                                                    String format, String source, String route,
                                                    String protocol, String application, Object labels,
                                                    int generation, long cancelToken) {
        TunEngine engine = engine(tun);
        if (engine == null) return null;
        File file = TunEngine.exportFile(new File(directory), "nthbe-capture-");
        boolean written = false;
        try (Writer out = TunEngine.writer(file)) {
            written = engine.export(out, offset, exported(engine, protocolCode, action, activeOnly, request, uids),
                    new String[] {format, source, route, protocol, application}, labels, cancelToken) >= 0;
        } catch (IOException | RuntimeException failure) {
            written = false;
        }
        if (!written) {
            file.delete();
            return null;
        }
        return file.getName();
    }

    @Implementation
    protected static long nativeExportCancelCreate() {
        long token = Engine.register(new AtomicBoolean());
        CANCEL_FLAGS.put(token, Engine.lookup(token, AtomicBoolean.class));
        return token;
    }

    @Implementation
    protected static void nativeExportCancelSet(long token) {
        AtomicBoolean flag = CANCEL_FLAGS.get(token);
        if (flag != null) flag.set(true);
    }

    @Implementation
    protected static void nativeExportCancelRelease(long token) {
        CANCEL_FLAGS.remove(token);
        Engine.remove(token, AtomicBoolean.class);
    }

    /** Whether an export's cancel flag was set; 0 is no flag. */
    static boolean cancelled(long token) {
        AtomicBoolean flag = token == 0 ? null : CANCEL_FLAGS.get(token);
        return flag != null && flag.get();
    }
}
