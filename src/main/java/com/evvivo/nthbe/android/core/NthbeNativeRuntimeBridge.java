/*
 * Connects the Android UI layer to the native runtime: rule and profile edits, mesh device calls,
 * live capture snapshots, exports, and in-place routing updates. Each rule-editing method applies
 * a configurer to the shared AccountCore under that holder's monitor and closes the returned
 * profile. It then invalidates the productSnapshots cache and rebuilds the summary through
 * rules(false). Capture, stats and rule-hit methods read the running tunnel from
 * NthbeNativeVpnService.instance. They return null or empty results when no tunnel is running or
 * the tunnel throws while stopping. Mesh methods pass one-element arrays to
 * NthbeNativeAccountBackend.callMeshDevice as out-parameters.
 */
package com.evvivo.nthbe.android.core;

import app.icons.AccountExecutor;
import app.account.AccountCore;
import app.icons.CaptureExportTask;
import app.icons.CaptureRuleTextCache;
import app.icons.CaptureRuleTextLoader;
import app.account.ConnectionStatus;
import app.icons.DeviceBlockTask;
import app.icons.EntryComparator;
import app.icons.GeoIpConfigurer;
import app.account.BitSetNode;
import app.icons.MeshDeviceOperation;
import app.icons.MeshQuery;
import app.icons.ModeConfigurer;
import app.icons.NamedThreadFactory;
import app.icons.ProfileSnapshot;
import app.icons.RulesRefreshTask;
import app.icons.SavedRuleEditor;
import app.icons.SavedRuleReplacer;
import app.account.ProfileSupplier;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.Endpoint;
import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.PlanEntry;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.NamedRange;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.Region;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbekit.AndroidAppLabels;
import com.evvivo.nthbekit.ExportCancel;
import com.evvivo.nthbekit.MeshDeviceNames;
import com.evvivo.nthbekit.NativeCapture;
import com.evvivo.nthbekit.NativeDiagnostics;
import com.evvivo.nthbekit.NativeMeshIdentity;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeTun;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Static bridge to the native runtime.
 * Handles rules, mesh devices, capture snapshots and export, diagnostics, and TUN config changes.
 */
public final class NthbeNativeRuntimeBridge {
    /**
     * A single worker thread, so queued capture exports run one at a time in submission order.
     */
    public static final java.util.concurrent.ExecutorService exportExecutor =
        java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    /**
     * Creates the labels object on first use and reuses it afterwards. Synchronization keeps
     * concurrent first callers from building two instances.
     */
    public static synchronized AndroidAppLabels getAppLabels() {
        if (appLabels == null) appLabels = new AndroidAppLabels(NthbeApplication.appContext);
        return appLabels;
    }

    /**
     * Turns a raw address into text via InetAddress.getByAddress. A null or empty array, or any
     * length other than 4 or 16 bytes (which raises UnknownHostException), yields an empty string.
     */
    public static String addressToString(byte[] b) {
        if (b == null || b.length == 0) return "";
        try {
            return java.net.InetAddress.getByAddress(b).getHostAddress();
        } catch (java.net.UnknownHostException ignored) {
            return "";
        }
    }

    /**
     * Reads one stats slot, clamping negatives to 0. A null array or an index past the end also
     * gives 0; the index must not be negative.
     */
    public static long valueAt(long[] values, int index) {
        return values != null && index < values.length
            ? Math.max(0L, values[index]) : 0L;
    }

    /**
     * Maps the UI protocol selector to the capture filter code: 1 gives 6 (TCP), 2 gives 17 (UDP),
     * 3 gives 65536, 4 gives 256, and anything else gives 0. Transport 2 additionally sets bit
     * 0x10000. For example, transport 2 with protocol 2 gives 17 | 65536 = 65553, while protocol 3
     * is unchanged because it already carries that bit.
     */
    public static int transportProtocolCode(int transport, int protocol) {
        int protocolCode = switch (protocol) {
            case 1 -> 6;
            case 2 -> 17;
            case 3 -> 65536;
            case 4 -> 256;
            default -> 0;
        };
        return transport == 2 ? protocolCode | 0x10000 : protocolCode;
    }

    public static String normalizeRuleLine(String rule) {
        return NativeProfile.normalizeRule(rule);
    }

    /**
     * Produces the domain text used as a capture filter. Null or blank input becomes "", and any
     * input that cannot be represented becomes the "!" marker. Case is preserved; " Example.com "
     * becomes "Example.com".
     */
    public static String normalizeDomain(String domain) {
        if (domain == null) return "";
        String text = domain.trim();
        boolean ascii = true;
        for (int i = 0; i < text.length(); i++) {
            // Any character at 0x7f or above means the text needs IDN conversion to ASCII before
            // it is checked.
            if (text.charAt(i) >= 0x7f) {
                ascii = false;
                break;
            }
        }
        if (!ascii) {
            try {
                text = java.net.IDN.toASCII(text, java.net.IDN.ALLOW_UNASSIGNED);
            } catch (IllegalArgumentException invalid) {
                // IDN rejection is reported with the same "!" marker as a bad character, so
                // callers cannot tell the two cases apart.
                return "!";
            }
        }
        // Only the first 253 characters are checked and kept, so a longer name is silently
        // truncated rather than rejected.
        int length = Math.min(text.length(), 253);
        for (int i = 0; i < length; i++) {
            char value = text.charAt(i);
            if (value <= 0x20 || value >= 0x7f) return "!";
        }
        return text.substring(0, length);
    }

    /**
     * With refresh false, only reads the cached summary. With refresh true, first runs
     * RulesRefreshTask on the account executor, closes the profile that task returns, and clears
     * the cache so the read that follows is rebuilt from fresh data.
     */
    public static ServerSummary rules(boolean refresh) {
        if (refresh) {
            AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
                NthbeApplication.appContext);
            AccountCore.ensureReady(holder);
            AccountExecutor accountExecutor = holder.tasks;
            RulesRefreshTask task = new RulesRefreshTask(holder);
            boolean interrupted = false;
            Object loaded;
            // Run directly when already on the account thread, otherwise wait for the account executor.
            try {
                if (Thread.currentThread() == (Thread) accountExecutor.workerThread) {
                    loaded = task.call();
                } else {
                    Future<?> future = ((ExecutorService) accountExecutor.executor).submit(task);
                    // future.get is retried after every interrupt so the refresh result is never
                    // lost. The interrupt is remembered and re-raised in the finally block, so the
                    // caller still sees its interrupt flag.
                    while (true) {
                        try {
                            loaded = future.get();
                            break;
                        } catch (InterruptedException interruption) {
                            interrupted = true;
                        }
                    }
                }
            } catch (ExecutionException failure) {
                Throwable cause = failure.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
            // The loaded profile is needed only for its side effect, so it is closed right away.
            // If it is null, try-with-resources skips the close.
            try (NativeProfile ignored = (NativeProfile) loaded) {
                clearProductSnapshots();
            }
        }
        // A null result becomes the empty summary. A failure is rethrown only on a refresh, so
        // plain reads degrade to an empty summary instead of throwing.
        try {
            ServerSummary summary = (ServerSummary) productSnapshots.getOrCompute(new ProfileSupplier());
            return summary == null ? ServerSummary.empty() : summary;
        } catch (RuntimeException failure) {
            if (refresh) throw failure;
            return ServerSummary.empty();
        }
    }

    /**
     * Summary cache shared by the rule methods. clearProductSnapshots treats bits as a generation
     * counter and next as the held value, and both are changed only under this object's monitor.
     */
    public static final BitSetNode productSnapshots =
        new BitSetNode(3);

    /**
     * GLOBAL maps to 1, DIRECT to 2, and any other mode, including null, to 0. Selector 1 tells
     * ModeConfigurer that this is an outbound mode change. The change runs under the holder's
     * monitor so it cannot interleave with other synchronized(holder) edits, and a null profile
     * result is allowed.
     */
    public static ServerSummary configureMode(OutboundMode mode) {
        AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
            NthbeApplication.appContext);
        AccountCore.ensureReady(holder);
        int code = mode == OutboundMode.GLOBAL ? 1
            : (mode == OutboundMode.DIRECT ? 2 : 0);
        NativeProfile profile;
        synchronized (holder) {
            profile = holder.applyConfig(new ModeConfigurer(holder, code, 1));
        }
        if (profile != null) profile.close();
        clearProductSnapshots();
        return rules(false);
    }

    /**
     * Same path as configureMode, but the action number is passed through unchanged with selector
     * 0.
     */
    public static ServerSummary configureRulesFinalAction(int action) {
        AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
            NthbeApplication.appContext);
        AccountCore.ensureReady(holder);
        NativeProfile profile;
        synchronized (holder) {
            profile = holder.applyConfig(new ModeConfigurer(holder, action, 0));
        }
        if (profile != null) profile.close();
        clearProductSnapshots();
        return rules(false);
    }

    /**
     * The operation code goes to SavedRuleEditor unchanged. The cache is cleared before the
     * rebuild so the returned summary reflects the edit.
     */
    public static ServerSummary editRule(int operation, String rule) {
        AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
            NthbeApplication.appContext);
        AccountCore.ensureReady(holder);
        NativeProfile profile;
        synchronized (holder) {
            profile = holder.applyConfig(
                new SavedRuleEditor(holder, operation, rule));
        }
        if (profile != null) profile.close();
        clearProductSnapshots();
        return rules(false);
    }

    /**
     * Replaces the saved rule stored under key, then returns a freshly rebuilt summary the same
     * way the other edit methods do.
     */
    public static ServerSummary replaceRule(String key, String rule) {
        AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
            NthbeApplication.appContext);
        AccountCore.ensureReady(holder);
        NativeProfile profile;
        synchronized (holder) {
            profile = holder.applyConfig(
                new SavedRuleReplacer(holder, key, rule));
        }
        if (profile != null) profile.close();
        clearProductSnapshots();
        return rules(false);
    }

    /**
     * Sends the GeoIP switch, country and action in one configurer call, so all three change
     * together under the holder's monitor.
     */
    public static ServerSummary configureGeoIP(boolean enabled, String country, int action) {
        AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
            NthbeApplication.appContext);
        AccountCore.ensureReady(holder);
        NativeProfile profile;
        synchronized (holder) {
            profile = holder.applyConfig(
                new GeoIpConfigurer(holder, enabled, country, action));
        }
        if (profile != null) profile.close();
        clearProductSnapshots();
        return rules(false);
    }

    /**
     * Bumps the generation and drops the held summary together under the cache's monitor, so the
     * next rules call cannot reuse the dropped value.
     */
    public static void clearProductSnapshots() {
        synchronized (productSnapshots) {
            productSnapshots.bits += 1L;
            productSnapshots.next = null;
        }
    }

    /**
     * Caches rule text keyed by tunnel, policy generation and rule index. snapshot fills it
     * through a CaptureRuleTextLoader only on a miss.
     */
    public static final CaptureRuleTextCache ruleTextCache = new CaptureRuleTextCache();

    /**
     * Returns true only when the command reached a running tunnel. A missing service, a missing
     * tunnel, or an IllegalStateException from a tunnel that is shutting down all give false.
     */
    public static boolean controlCapture(boolean enabled, boolean detail) {
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        NativeTun runningTun = service == null
            ? null
            : service.currentTun;
        if (runningTun == null) return false;
        try {
            runningTun.controlCapture(enabled, detail);
            return true;
        } catch (IllegalStateException stopping) {
            return false;
        }
    }

    /**
     * When active, waits up to 5000 ms for a mesh change and forces a peer refresh (flag true)
     * only if none arrives. The display name is the saved "mesh-device-name" preference after
     * normalization, falling back to the account key when that is empty.
     */
    public static DownloadState refreshMesh(boolean active, String meshAccountKey) {
        if (active && !NthbeNativeVpnService.waitForMeshChange(5000L)) {
            NthbeNativeAccountBackend.refreshMeshPeers(
                NthbeApplication.appContext, meshAccountKey, true);
        }
        String name = MeshDeviceNames.normalize(
            NthbeApplication.appContext.getSharedPreferences("nthbe-runtime", Context.MODE_PRIVATE)
                .getString("mesh-device-name", ""));
        return NthbeNativeVpnService.statusFor(
            active, name.isEmpty() ? meshAccountKey : name);
    }

    /**
     * Groups tunnel usage entries by display name and returns at most ten. Entries with an owner
     * uid use the app label, falling back to "uid N" when the label is blank. Entries without a
     * uid use their own name and are dropped when that is blank. Two entries whose labels are both
     * blank for uid 10100 merge into one "uid 10100" row that sums their connections and bytes.
     */
    public static ArrayList<NamedRange> topApps(NativeCapture.Top[] raw, AndroidAppLabels labels) {
        LinkedHashMap<String, long[]> totals = new LinkedHashMap<>();
        for (NativeCapture.Top usage : raw) {
            String name = usage.ownerUid >= 0 ? labels.label(usage.ownerUid) : usage.name;
            if (name == null || name.trim().isEmpty()) {
                name = usage.ownerUid >= 0 ? "uid " + usage.ownerUid : "";
            }
            if (name.isEmpty()) continue;
            // Slot 0 accumulates connections and slot 1 accumulates upload plus download bytes for
            // each name.
            long[] value = totals.computeIfAbsent(name, ignored -> new long[2]);
            value[0] += usage.connections;
            value[1] += usage.uploadBytes + usage.downloadBytes;
        }
        ArrayList<NamedRange> result = new ArrayList<>();
        for (Map.Entry<String, long[]> entry : totals.entrySet()) {
            result.add(new NamedRange(
                entry.getValue()[0], entry.getValue()[1], entry.getKey()));
        }
        // The sort runs over every merged row before the cut to ten, so the top entries are chosen
        // from the complete totals.
        result.sort(new EntryComparator(1));
        return result.size() > 10 ? new ArrayList<>(result.subList(0, 10)) : result;
    }

    /**
     * Builds one traffic sample from the running tunnel, or returns null when there is none or it
     * throws while stopping. The protocol code comes from the scope argument, the limit is clamped
     * to 0..256, and a non-blank domain is also matched against app labels. If that app search
     * finds no uids, no uid filter is sent at all.
     */
    public static TrafficSnapshot snapshot(int transport, int state, int scope,
                                           String domain, int limit) {
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        NativeTun runningTun = service == null
            ? null
            : service.currentTun;
        if (runningTun == null) return null;
        try {
            long[] values = runningTun.stats();
            AndroidAppLabels appLabels = getAppLabels();
            int[] uids = domain != null && !domain.trim().isEmpty()
                ? appLabels.search(domain) : null;
            NativeCapture.Snapshot capture = runningTun.searchCapture(
                transportProtocolCode(transport, scope),
                // states 2 and 3 use swapped codes in the capture filter
                switch (state) {
                    case 1 -> 1;
                    case 2 -> 3;
                    case 3 -> 2;
                    case 4 -> 4;
                    default -> 0;
                },
                transport == 1 ? 1 : 0, 0L, normalizeDomain(domain),
                Math.max(0, Math.min(256, limit)),
                uids == null || uids.length == 0 ? null : uids);
            ArrayList<SessionSnapshot> records = new ArrayList<>();
            for (NativeCapture.Record record : capture.records()) {
                // Names well-known IP protocol numbers; 53 is labeled DNS, and any other number is
                // shown in decimal.
                String protocol = record.protocol == 6 ? "TCP"
                    : (record.protocol == 17 ? "UDP"
                    : (record.protocol == 1 ? "ICMP"
                    : (record.protocol == 58 ? "ICMPv6"
                    : (record.protocol == 53 ? "DNS" : Integer.toString(record.protocol)))));
                records.add(new SessionSnapshot(
                    record.id, record.openedAtNanos, record.closedAtNanos,
                    record.uploadBytes, record.downloadBytes,
                    record.policyGeneration, record.ruleIndex,
                    protocol,
                    switch (record.action) {
                        case 1 -> RouteAction.DIRECT;
                        case 2 -> RouteAction.REJECT;
                        case 3 -> RouteAction.PROXY;
                        case 4 -> RouteAction.DEVICE;
                        default -> RouteAction.UNKNOWN;
                    },
                    record.state == 1, record.state == 3, record.domain,
                    addressToString(record.sourceAddress()), record.sourcePort,
                    addressToString(record.destinationAddress()), record.destinationPort,
                    addressToString(record.targetAddress()), record.targetPort,
                    ruleTextCache.loadRuleText(runningTun, record.policyGeneration, record.ruleIndex,
                        new CaptureRuleTextLoader(runningTun, record)),
                    appLabels.label(record.ownerUid),
                    record.outcome, record.reason, record.status, record.closeReason));
            }
            // With limit 0 no records are returned, so the active count comes from the capture
            // summary. Otherwise it counts only the active sessions among the returned records.
            int active = limit == 0
                ? (int) runningTun.captureSummary(100, 0)[0]
                : (int) records.stream().filter(record -> record.active).count();
            long[] routeTotals = runningTun.routeTotals();
            ArrayList<NamedRange> domains = null;
            ArrayList<NamedRange> apps = null;
            // Top lists exist only while capture is enabled; otherwise both stay null. Apps are
            // fetched 64 at a time so that up to ten remain after entries sharing a label are
            // merged.
            if (capture.enabled) {
                domains = new ArrayList<>();
                for (NativeCapture.Top usage : runningTun.captureTop(1, 256, 10)) {
                    domains.add(new NamedRange(
                        usage.connections, usage.uploadBytes + usage.downloadBytes, usage.name));
                }
                apps = topApps(runningTun.captureTop(2, 256, 64), appLabels);
            }
            long sampledAtNanos = SystemClock.elapsedRealtimeNanos();
            // Each direction is the sum of two stats slots, with each slot clamped at zero by
            // valueAt.
            long uploadBytes = valueAt(values, 11) + valueAt(values, 15);
            long downloadBytes = valueAt(values, 12) + valueAt(values, 16);
            valueAt(values, 0);
            valueAt(values, 4);
            long[] memory = NativeDiagnostics.processMemory();
            long memoryBytes;
            // Uses the first memory figure when it is positive, otherwise the second clamped at
            // zero. For example, {0, 5000} gives 5000, and a missing or one-element array gives 0.
            if (memory != null && memory.length >= 2) {
                long first = memory[0];
                memoryBytes = first <= 0L ? Math.max(0L, memory[1]) : first;
            } else {
                memoryBytes = 0L;
            }
            return new TrafficSnapshot(sampledAtNanos,
                uploadBytes,
                downloadBytes,
                capture.enabled, capture.observed, capture.more,
                active, records, memoryBytes, routeTotals, domains, apps);
        } catch (IllegalStateException | IllegalArgumentException stopping) {
            return null;
        }
    }

    /**
     * Needs both a running tunnel and a profile from a service that is not mesh-only. A missing
     * piece, a null hits result, or a tunnel error all yield LongMap.EMPTY.
     */
    public static LongMap ruleHits() {
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        NativeProfile profile = null;
        NativeTun runningTun = service == null
            ? null
            : service.currentTun;
        NthbeNativeVpnService current = NthbeNativeVpnService.instance;
        if (current != null && !current.meshOnly) {
            profile = current.profile;
        }
        if (runningTun != null && profile != null) {
            try {
                NativeCapture.RuleHits hits = runningTun.captureRuleHits(profile, 256);
                return hits == null ? LongMap.EMPTY : new LongMap(hits.counts());
            } catch (IllegalStateException | IllegalArgumentException stopping) {
                return LongMap.EMPTY;
            }
        }
        return LongMap.EMPTY;
    }

    /**
     * Unlike refreshMesh, this does not wait. It refreshes peers (flag false) only while no VPN
     * service exists and the shared connection state is neither CONNECTING nor RUNNING, and it
     * reads that state under the ConnectionStatus class lock.
     */
    public static DownloadState mesh(boolean active, String meshAccountKey) {
        if (active) {
            ConnectionState state;
            synchronized (ConnectionStatus.class) {
                state = ConnectionStatus.state;
            }
            if (NthbeNativeVpnService.instance == null
                && state != ConnectionState.CONNECTING
                && state != ConnectionState.RUNNING) {
                NthbeNativeAccountBackend.refreshMeshPeers(
                    NthbeApplication.appContext, meshAccountKey, false);
            }
        }
        String name = MeshDeviceNames.normalize(
            NthbeApplication.appContext.getSharedPreferences("nthbe-runtime", Context.MODE_PRIVATE)
                .getString("mesh-device-name", ""));
        return NthbeNativeVpnService.statusFor(
            active, name.isEmpty() ? meshAccountKey : name);
    }

    /**
     * A normalized alias that comes out empty is replaced by the platform default name, so the
     * result is never the empty alias.
     */
    public static String meshDeviceName(String alias) {
        String name = MeshDeviceNames.normalize(alias);
        return name.isEmpty()
            ? MeshDeviceNames.defaultName(NthbeApplication.appContext)
            : name;
    }

    public static String normalizeMeshDeviceName(String alias) {
        return MeshDeviceNames.normalize(alias);
    }

    public static boolean meshSupported() {
        return NativeMeshIdentity.persistentKeysSupported();
    }

    /**
     * MeshQuery mode 0 writes the device array into result[0]. Any nonzero call status, or a call
     * that leaves the slot null, returns null rather than an empty list.
     */
    public static List<Endpoint> blockedMeshDevices(String meshAccountKey) {
        NativeMeshRuntime.BlockedDevice[][] result = {null};
        MeshQuery query = new MeshQuery(result, 0);
        NativeMeshRuntime.BlockedDevice[] devices = NthbeNativeAccountBackend.callMeshDevice(
            NthbeApplication.appContext, meshAccountKey, false, "blocked list", query) == 0
            ? result[0] : null;
        if (devices == null) return null;
        ArrayList<Endpoint> list = new ArrayList<>(devices.length);
        for (NativeMeshRuntime.BlockedDevice device : devices) {
            list.add(new Endpoint(device.id, device.device, device.name, device.blockedAtSeconds));
        }
        return list;
    }

    /**
     * Same out-parameter pattern with MeshQuery mode 1. The relays are copied along with the
     * pool's choice and current values.
     */
    public static EntryList meshRelayPool(String meshAccountKey) {
        NativeMeshRuntime.RelayPool[] result = {null};
        NativeMeshRuntime.RelayPool pool = NthbeNativeAccountBackend.callMeshDevice(
            NthbeApplication.appContext, meshAccountKey, true, "relay pool",
            new MeshQuery(result, 1)) == 0 ? result[0] : null;
        if (pool == null) return null;
        ArrayList<PlanEntry> relays = new ArrayList<>(pool.relays.length);
        for (NativeMeshRuntime.PoolRelay relay : pool.relays) {
            relays.add(new PlanEntry(relay.id, relay.available, relay.load, relay.name,
                relay.regionCode, relay.regionName, relay.location));
        }
        return new EntryList(relays, pool.choice, pool.current);
    }

    /**
     * The slot starts at -2, so an operation that never writes it reports -2. A nonzero call
     * status wins over the operation's own result. Only full success waits up to 5000 ms for the
     * mesh change.
     */
    public static int unblockMeshDevice(String meshAccountKey, long deviceId) {
        int[] result = {-2};
        int status = NthbeNativeAccountBackend.callMeshDevice(
            NthbeApplication.appContext, meshAccountKey, false, "unblock",
            new MeshDeviceOperation(result, deviceId, 0));
        if (status == 0) status = result[0];
        if (status == 0) NthbeNativeVpnService.waitForMeshChange(5000L);
        return status;
    }

    public static int selectMeshRelay(String meshAccountKey, long relayId) {
        int[] result = {-2};
        int status = NthbeNativeAccountBackend.callMeshDevice(
            NthbeApplication.appContext, meshAccountKey, false, "relay selection",
            new MeshDeviceOperation(result, relayId, 1));
        if (status == 0) status = result[0];
        if (status == 0) NthbeNativeVpnService.waitForMeshChange(5000L);
        return status;
    }

    /**
     * Blocking also waits for the mesh change when the result is -8; removal waits only on 0.
     */
    public static int removeMeshDevice(String meshAccountKey, String deviceId, boolean blocked) {
        int[] result = {-2};
        int status = NthbeNativeAccountBackend.callMeshDevice(
            NthbeApplication.appContext, meshAccountKey, true, blocked ? "block" : "removal",
            new DeviceBlockTask(result, blocked, deviceId));
        if (status == 0) status = result[0];
        if (status == 0 || (blocked && status == -8)) {
            NthbeNativeVpnService.waitForMeshChange(5000L);
        }
        return status;
    }

    /**
     * Defaults to plain removal, not blocking.
     */
    public static int removeMeshDevice(String meshAccountKey, String deviceId) {
        return removeMeshDevice(meshAccountKey, deviceId, false);
    }

    /**
     * Volatile so a cancel request from another thread sees the export currently in progress.
     */
    public static volatile ExportCancel activeCaptureExport;
    public static volatile ExportCancel activeDiagnosticsExport;
    public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set only through getAppLabels; read it through that method so the lazy creation stays under
     * its lock.
     */
    public static AndroidAppLabels appLabels;

    /**
     * Any runtime failure, including an account that cannot be made ready, reports the export as
     * disabled.
     */
    public static boolean diagnosticsExportEnabled() {
        try {
            AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(
                NthbeApplication.appContext);
            AccountCore.ensureReady(holder);
            return holder.versionClient.diagnosticsExportEnabled();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Reads the field once into a local so a concurrent reset to null cannot break the check. The
     * released flag is always set; the native cancel is signalled only when a nonzero handle
     * exists.
     */
    public static void cancelCaptureExport() {
        ExportCancel cancel = activeCaptureExport;
        if (cancel == null) return;
        synchronized (cancel) {
            cancel.released = true;
            if (cancel.handle != 0) NativeTun.setExportCancel(cancel.handle);
        }
    }

    /**
     * Same as cancelCaptureExport but for the diagnostics export slot.
     */
    public static void cancelDiagnosticsExport() {
        ExportCancel cancel = activeDiagnosticsExport;
        if (cancel == null) return;
        synchronized (cancel) {
            cancel.released = true;
            if (cancel.handle != 0) NativeTun.setExportCancel(cancel.handle);
        }
    }

    /**
     * Runs on the calling thread and returns the exported file. Time is sent as epoch seconds plus
     * the zone offset in seconds, so UTC+2 gives 7200. The process name comes from the platform on
     * API 28 and later, otherwise the package name. Tunnel diagnostics are attached as a "VPN
     * tunnel" source only while a tunnel runs.
     */
    public static File exportDiagnostics(String appVersion, String displayLanguage) {
        Context context = NthbeApplication.appContext;
        TimeZone timezone = TimeZone.getDefault();
        long nowMillis = System.currentTimeMillis();
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        NativeTun runningTun = service == null
            ? null
            : service.currentTun;
        String source = runningTun == null ? null : runningTun.diagnostics();
        ExportCancel cancel = new ExportCancel();
        activeDiagnosticsExport = cancel;
        try {
            return NativeDiagnostics.exportFile(
                new File(context.getCacheDir(), "nthbe-diagnostics"),
                nowMillis / 1000L, timezone.getOffset(nowMillis) / 1000,
                android.os.Process.myPid(), context.getPackageName(),
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? android.app.Application.getProcessName()
                    : context.getPackageName(),
                "Android " + android.os.Build.VERSION.RELEASE + " (API "
                    + android.os.Build.VERSION.SDK_INT + ")",
                new String[]{"app_version", "language", "tunnel_status"},
                new String[]{appVersion, displayLanguage, runningTun == null ? "stopped" : "running"},
                NthbeNativeFileLog.directory(context),
                source == null ? null : new String[]{"VPN tunnel"},
                source == null ? null : new String[]{source}, cancel);
        } finally {
            // Runs on success and failure, so the cancel slot is cleared and the cancel object
            // closed either way.
            activeDiagnosticsExport = null;
            cancel.close();
        }
    }

    /**
     * Returns at once and queues the work on exportExecutor. Note that CaptureExportTask takes
     * protocol before state, the reverse of this method's parameter order.
     */
    public static void exportCaptureFile(int transport, int state, int protocol,
                                         String domain, Consumer<File> completion) {
        CaptureExportTask task = new CaptureExportTask(transport, protocol, state, domain, completion);
        exportExecutor.execute(task);
    }

    /**
     * Returns false when the running tunnel keeps its routing or was updated in place. It returns
     * true in every other case: no service, mesh-only, changed state, no profile or session, a
     * failure, or a rejected update. The candidate profile is built from the latest session, then
     * UDP capability, per-app routing and relay policy are applied in order. Each replaced
     * intermediate is closed along the way.
     */
    public static boolean routingChanged() {
        NativeProfile replacement = null;
        Context context = NthbeApplication.appContext;
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        if (service == null || service.meshOnly || ConnectionStatus.isStateChanged()) return true;
        NativeProfile current = service.profile;
        if (current == null) return true;
        try {
            AccountCore holder =
                NthbeNativeAccountBackend.getSharedAccount(context);
            AccountCore.ensureReady(holder);
            BitSetNode latest = AccountCore.loadSession(holder);
            ProfileSnapshot snapshot = latest == null
                ? null
                : new ProfileSnapshot((NativeProfile) latest.next, 0L, latest.bits);
            if (snapshot == null) return true;
            replacement = snapshot.value;
            long rangeEnd = snapshot.before;
            String planKey = NthbeNativeAccountBackend.accountCacheKeyFor(
                NthbeNativeAccountBackend.getSharedAccount(context),
                replacement, rangeEnd);
            // The cache is keyed by the account key and the current network, as the backend reads it.
            java.util.function.Supplier networkKey = holder.udpCapabilityCache.keySupplier;
            String network = null;
            try {
                network = networkKey == null ? null : (String) networkKey.get();
            } catch (RuntimeException ignored) {
            }
            if (planKey != null && NthbeNativeAccountBackend.getSharedAccount(context)
                .udpCapabilityCache.lookupState(planKey, network) == 2) {
                // Applied only when the cache reports state 2 for this plan and network. The old
                // profile is closed only when a different object came back.
                NativeProfile blocked = replacement.withUdpRelay(2);
                if (blocked != replacement) {
                    replacement.close();
                    replacement = blocked;
                }
            }
            AppRoutingConfig routing = AppRoutingConfig.load(context);
            // Per-app routing is applied only on API 29 and later, and only for ONLY mode or an
            // EXCEPT list that is not empty.
            if ((routing.mode == AppRoutingMode.ONLY
                || (routing.mode == AppRoutingMode.EXCEPT && !routing.apps.isEmpty()))
                && Build.VERSION.SDK_INT >= 29) {
                NativeProfile configured =
                    replacement.reconfigure(routing.toJson());
                replacement.close();
                replacement = configured;
            }
            replacement = NthbeNativeVpnService.applyRelayPolicy(
                context, replacement);
            // When routing is unchanged, the current profile stays and the candidate is closed in
            // the finally block.
            if (current.sameRouting(replacement)) return false;
            // Checks again under the lock because the service profile or tunnel may have changed
            // since it was read above; any mismatch or refused UDP update returns true.
            synchronized (service.stateLock) {
                if (service.profile != current || service.currentTun == null
                    || !service.currentTun.updateUdp443(current, replacement)) {
                    return true;
                }
                service.profile = replacement;
                // Ownership passes to the service, so the reference is cleared to keep the finally
                // block from closing it, and the old profile is closed instead.
                replacement = null;
                current.close();
            }
            return false;
        } catch (RuntimeException failure) {
            return true;
        } finally {
            if (replacement != null) replacement.close();
        }
    }

    /**
     * Copies each rule with its position as the index, plus the GeoIP settings and the final
     * action. The profile is left open; the caller owns it.
     */
    public static ServerSummary toRules(NativeProfile profile) {
        int count = profile.ruleCount();
        ArrayList<RuleLine> rules = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            NativeProfile.Rule rule = profile.ruleAt(index);
            rules.add(new RuleLine(
                index, rule.key,
                rule.section,
                rule.text, rule.enabled, rule.custom));
        }
        NativeProfile.GeoIP geoIP = profile.geoIP();
        return new ServerSummary(
            true, rules, new Region(geoIP.enabled, geoIP.countries, geoIP.action),
            profile.rulesFinalAction());
    }

}
