/*
 * Wraps a native tunnel engine that works on an Android TUN file descriptor, held here only as a
 * long handle where zero means closed or never created. A constructor creates the handle.
 * Synchronized configure and apply methods may run only before start, while no worker exists. Then
 * start or runBlocking runs nativeRun exactly once, and the stats, capture and export queries stay
 * usable until close. Native calls report failure as a nonzero reason code, which is rethrown as
 * an exception that carries the code. close zeroes the handle under the monitor, stops the engine,
 * waits for the worker latch and for exports still running, then frees the handle and releases the
 * retained mesh publications.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * The instance monitor guards handle changes, worker, finished, meshPaths and exports; the
 * long-running native export calls happen outside it.
 */
public final class NativeTun implements AutoCloseable {
    /**
     * Mesh multiplexers whose publication this tunnel holds, each added once by retainMeshPath
     * after retainPublication; close copies and clears the list under the monitor and releases
     * each entry only after nativeClose.
     */
    private final ArrayList<NativeMeshMultiplexer> meshPaths = new ArrayList<>();
    /**
     * Set by start or runBlocking together with worker and counted down once when execute ends, so
     * close can read it whenever it sees a non-null worker.
     */
    private CountDownLatch finished;
    /**
     * Non-null from the first start or runBlocking onward and never reset, which is what makes
     * every "before start" method and any second start throw.
     */
    private Thread worker;
    /**
     * Volatile so the unsynchronized methods, which read it once into a local, see the zero that
     * close writes under the monitor.
     */
    private volatile long handle;
    /**
     * Integer.MIN_VALUE until nativeRun returns, then its return code; volatile so result() on
     * another thread sees the write.
     */
    private volatile int result = Integer.MIN_VALUE;
    /**
     * Exports running outside the monitor on the current handle; close frees the handle only
     * after they end.
     */
    private int exports;

    static {
        // Runs once when the class initializes; every native method below depends on it, and a
        // load failure makes class initialization fail.
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Handed to nativeCreate by the four-argument constructor; the first constructor passes null
     * instead, so only that constructor gives the engine a policy.
     */
    public interface DirectPolicy {
        boolean allow(int protocol, byte[] source, int sourcePort, byte[] destination, int destinationPort);
    }

    /**
     * Required by every constructor that reaches nativeCreate; it takes a raw descriptor number
     * and returns a boolean to the native caller.
     */
    public interface SocketProtector {
        boolean protect(int fd);
    }

    /**
     * tun is checked before getFd and protector after, so a null tun never reaches getFd; a zero
     * handle means nativeCreate failed, and the constructor throws so no half-made object escapes.
     */
    public NativeTun(ParcelFileDescriptor tun, int mtu, SocketProtector protector) throws IOException {
        Objects.requireNonNull(tun);
        final int fd = tun.getFd();
        Objects.requireNonNull(protector);
        handle = nativeCreate(fd, mtu, null, protector);
        if (handle == 0) throw new IOException("Cannot create native profile TUN");
    }

    /**
     * Same as the first constructor, but also passes a non-null DirectPolicy; all three arguments
     * are checked before any native call.
     */
    public NativeTun(ParcelFileDescriptor tun, int mtu, DirectPolicy policy, SocketProtector protector) throws IOException {
        Objects.requireNonNull(tun);
        Objects.requireNonNull(policy);
        Objects.requireNonNull(protector);
        handle = nativeCreate(tun.getFd(), mtu, policy, protector);
        if (handle == 0) throw new IOException("Cannot attach nonblocking raw-IP fd to native TUN");
    }

    public NativeTun(ParcelFileDescriptor tun, int mtu, AppPolicy policy, SocketProtector protector) {
        Objects.requireNonNull(tun);
        throw new NullPointerException();
    }

    /**
     * Chains to the first constructor with the profile's MTU, then attaches the profile; if
     * attaching throws, close frees the native handle before rethrowing, because the caller never
     * receives an object it could close.
     */
    public NativeTun(ParcelFileDescriptor tun, NativeProfile profile, NativeSessionOwner owner,
                     File fakeDnsStorageDirectory, SocketProtector protector) throws IOException {
        this(tun, Objects.requireNonNull(profile).mtu(), protector);
        try {
            applyProfile(profile, owner, fakeDnsStorageDirectory);
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * Before start only; the storage directory is optional, and null is passed through as null
     * rather than converted with NativeProfile.path. A nonzero reason becomes an
     * IllegalArgumentException, for example "Native profile attach rejected: 3" for reason 3.
     */
    public synchronized void applyProfile(NativeProfile profile, NativeSessionOwner owner,
                                          File fakeDnsStorageDirectory) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Apply profile before start");
        Objects.requireNonNull(profile);
        Objects.requireNonNull(owner);
        final int reason = nativeApplyProfile(handle, profile.nativeHandle(), owner.nativeHandle(),
                fakeDnsStorageDirectory == null ? null : NativeProfile.path(fakeDnsStorageDirectory));
        if (reason != 0) {
            throw new IllegalArgumentException("Native profile attach rejected: " + reason);
        }
    }

    /**
     * Convenience form that attaches the account profile with no FakeDNS storage directory.
     */
    public void applyAccountProfile(NativeProfile profile, NativeSessionOwner owner,
                                    long connectionId, long trafficEpoch) {
        applyAccountProfile(profile, owner, connectionId, trafficEpoch, null);
    }

    /**
     * Like applyProfile, but also passes connectionId and trafficEpoch through to the native side
     * unchanged; before start only.
     */
    public synchronized void applyAccountProfile(NativeProfile profile, NativeSessionOwner owner,
                                                 long connectionId, long trafficEpoch,
                                                 File fakeDnsStorageDirectory) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Apply profile before start");
        Objects.requireNonNull(profile);
        Objects.requireNonNull(owner);
        final int reason = nativeApplyAccountProfile(handle, profile.nativeHandle(), owner.nativeHandle(),
                connectionId, trafficEpoch,
                fakeDnsStorageDirectory == null ? null : NativeProfile.path(fakeDnsStorageDirectory));
        if (reason != 0) {
            throw new IllegalArgumentException("Account profile attach rejected: " + reason);
        }
    }

    /**
     * Delegates with empty special-name and special-type arrays, which pass the null checks below.
     */
    public void configureFakeDns(File storageDirectory, byte[] identityKey) {
        configureFakeDns(storageDirectory, identityKey, new byte[0][], new int[0]);
    }

    /**
     * Before start only; all four arguments must be non-null, though the arrays may be empty. The
     * directory is sent as its absolute path encoded in UTF-8 bytes.
     */
    public synchronized void configureFakeDns(File storageDirectory, byte[] identityKey,
                                              byte[][] specialFqdns, int[] specialTypes) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Configure FakeDNS before start");
        Objects.requireNonNull(storageDirectory);
        Objects.requireNonNull(identityKey);
        Objects.requireNonNull(specialFqdns);
        Objects.requireNonNull(specialTypes);
        final int reason = nativeConfigureFakeDns(handle, storageDirectory.getAbsolutePath()
                .getBytes(StandardCharsets.UTF_8), identityKey, specialFqdns, specialTypes);
        if (reason != 0) throw new IllegalArgumentException("Native FakeDNS store rejected: " + reason);
    }

    /**
     * The layout of the returned array is defined on the native side; this and the other stats
     * getters throw once close has zeroed the handle.
     */
    public synchronized long[] policyStats() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativePolicyStats(handle);
    }

    public synchronized long[] fakeDnsStats() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeFakeDnsStats(handle);
    }

    /**
     * A null array from the native side is turned into an IllegalStateException, so callers never
     * get null.
     */
    public synchronized long[] routeTotals() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final long[] totals = nativeCaptureRouteTotals(handle);
        if (totals == null) throw new IllegalStateException("Route totals unavailable");
        return totals;
    }

    /**
     * Unlike the other queries, this returns null after close instead of throwing.
     */
    public synchronized String diagnostics() {
        return handle == 0 ? null : nativeDiagnostics(handle);
    }

    /**
     * Static and needs no handle, so it works even after close; the whole comparison of the two
     * arrays is done natively.
     */
    public static boolean lineFailing(long[] before, long[] after) {
        return nativeLineFailing(before, after);
    }

    public synchronized long[] lineHealth() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeLineHealth(handle);
    }

    public synchronized long[] relayRecoveryStats() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeGetRelayRecoveryStats(handle);
    }

    /**
     * Not synchronized: it reads previous.handle and this handle without taking either monitor,
     * and lets the native side judge them, including a zero handle; any nonzero reason becomes an
     * IllegalStateException.
     */
    public void inheritDnsIdentity(NativeTun previous) {
        final int reason = nativeInheritDnsIdentity(previous.handle, handle);
        if (reason != 0)
            throw new IllegalStateException("DNS identity handoff rejected: " + reason);
    }

    /**
     * Not synchronized, so it can run while the worker runs or while another thread holds the
     * monitor. Generation must be positive, and this is checked before the closed state, so 0 on a
     * closed tunnel gives IllegalArgumentException.
     */
    public void notifyNetworkChange(long generation) {
        if (generation <= 0) throw new IllegalArgumentException("Network generation must be positive");
        final long current = handle;
        if (current == 0) throw new IllegalStateException("NativeTun is closed");
        final int reason = nativeNetworkChange(current, generation);
        if (reason != 0)
            throw new IllegalStateException("Native network update rejected: " + reason);
    }

    /**
     * Passes the interface MTU now in use and the underlay's (0 when unknown) to the running
     * tunnel, which sizes its packets and proxied UDP by them.
     */
    public void setInterfaceMtu(int mtu, int underlayMtu) {
        // Reads the volatile handle once so the closed check and the native call use the same
        // value.
        final long current = handle;
        if (current == 0) throw new IllegalStateException("NativeTun is closed");
        final int reason = nativeSetInterfaceMtu(current, mtu, underlayMtu);
        if (reason != 0)
            throw new IllegalStateException("Native MTU update rejected: " + reason);
    }

    public synchronized long[] resolverStats() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeResolverStats(handle);
    }

    public synchronized long[] shadowsocksStats() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeShadowsocksStats(handle);
    }

    public synchronized long[] stats() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeStats(handle);
    }

    /**
     * Before start only; like the other configure methods, a nonzero reason becomes an
     * IllegalArgumentException.
     */
    public synchronized void configureProxyDns(boolean enabled) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Configure Proxy DNS before start");
        final int reason = nativeConfigureProxyDns(handle, enabled);
        if (reason != 0)
            throw new IllegalArgumentException("Native Proxy DNS rejected: " + reason);
    }

    /**
     * Before start only; controls the remote variant separately from configureProxyDns.
     */
    public synchronized void configureRemoteProxyDns(boolean enabled) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Configure remote Proxy DNS before start");
        final int reason = nativeConfigureRemoteProxyDns(handle, enabled);
        if (reason != 0)
            throw new IllegalArgumentException("Native remote Proxy DNS rejected: " + reason);
    }

    /**
     * Before start only; the flag goes straight to the native setting.
     */
    public synchronized void configureIpv6(boolean enabled) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Configure IPv6 before start");
        final int reason = nativeConfigureIpv6(handle, enabled);
        if (reason != 0)
            throw new IllegalArgumentException("Native IPv6 setting rejected: " + reason);
    }

    /**
     * Before start only; sets the record limit and whether bodies are kept. controlCapture can
     * change the body flag later while running.
     */
    public synchronized void configureCapture(int maxRecords, boolean body) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Configure capture before start");
        final int reason = nativeCaptureConfigure(handle, maxRecords, body);
        if (reason != 0)
            throw new IllegalArgumentException("Native capture configuration rejected: " + reason);
    }

    /**
     * Before start only; below API 29 it returns quietly without a native call, so no owner lookup
     * is installed. It uses an empty exclusion set, and rejection throws IllegalStateException
     * rather than IllegalArgumentException.
     */
    public synchronized void configureCaptureOwner(Context context) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Configure capture owner before start");
        if (Build.VERSION.SDK_INT < 29) return;
        final int reason = nativeCaptureOwner(handle, new AndroidConnectionOwners(
                context, java.util.Collections.emptySet()));
        if (reason != 0)
            throw new IllegalStateException("Capture owner lookup rejected: " + reason);
    }

    /**
     * Re-entering the synchronized overload is fine because Java monitors are reentrant.
     */
    public synchronized void configureApplicationOwner(Context context) {
        configureApplicationOwner(context, java.util.Collections.emptySet());
    }

    /**
     * Same API 29 cutoff and before-start rule as configureCaptureOwner; the excluded packages go
     * into the AndroidConnectionOwners passed to the native side.
     */
    public synchronized void configureApplicationOwner(Context context,
                                                       Collection<String> excludedPackages) {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("Configure the application owner before start");
        if (Build.VERSION.SDK_INT < 29) return;
        final int reason = nativeApplicationOwner(handle, new AndroidConnectionOwners(
                context, excludedPackages));
        if (reason != 0)
            throw new IllegalStateException("Application owner lookup rejected: " + reason);
    }

    /**
     * Allowed after start, unlike configureCapture; only a closed handle or a native rejection
     * makes it throw.
     */
    public synchronized void controlCapture(boolean enabled, boolean body) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final int reason = nativeCaptureControl(handle, enabled, body);
        if (reason != 0)
            throw new IllegalStateException("Native capture unavailable: " + reason);
    }

    /**
     * A plain query: search is false and no service image keys are sent. A null snapshot means
     * capture is unavailable or the query is invalid.
     */
    public synchronized NativeCapture.Snapshot capture(int maxEvents, int flags, int minLevel,
                                                       long newerThan, String requestContains,
                                                       int altFlags) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final NativeCapture.Snapshot snapshot = nativeCaptureQuery(handle, maxEvents, flags,
                minLevel, newerThan, requestContains, altFlags, false, null);
        if (snapshot == null)
            throw new IllegalArgumentException("Native capture unavailable or invalid query");
        return snapshot;
    }

    /**
     * Search form with no service image keys.
     */
    public synchronized NativeCapture.Snapshot searchCapture(int maxEvents, int flags, int minLevel,
                                                             long newerThan, String requestContains,
                                                             int altFlags) {
        return searchCapture(maxEvents, flags, minLevel, newerThan, requestContains, altFlags, null);
    }

    /**
     * Same as capture, but sets the native search flag and passes the optional image keys.
     */
    public synchronized NativeCapture.Snapshot searchCapture(int maxEvents, int flags, int minLevel,
                                                             long newerThan, String requestContains,
                                                             int altFlags, int[] serviceImageKeys) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final NativeCapture.Snapshot snapshot = nativeCaptureQuery(handle, maxEvents, flags,
                minLevel, newerThan, requestContains, altFlags, true, serviceImageKeys);
        if (snapshot == null)
            throw new IllegalArgumentException("Native capture unavailable or invalid query");
        return snapshot;
    }

    /**
     * A null summary becomes an IllegalArgumentException, so callers always get an array.
     */
    public synchronized long[] captureSummary(int minLevel, int flags) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final long[] summary = nativeCaptureSummary(handle, minLevel, flags);
        if (summary == null)
            throw new IllegalArgumentException("Native capture unavailable or invalid summary");
        return summary;
    }

    /**
     * The local result shadows the result field here; a null array from the native side becomes an
     * IllegalArgumentException.
     */
    public synchronized NativeCapture.Top[] captureTop(int flags, int dimension, int maxEntries) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final NativeCapture.Top[] result = nativeCaptureTop(handle, flags, dimension, maxEntries);
        if (result == null)
            throw new IllegalArgumentException("Native capture unavailable or invalid top query");
        return result;
    }

    /**
     * Passes the profile's native handle, so the profile must be non-null; the return value is
     * passed through even when null.
     */
    public synchronized NativeCapture.RuleHits captureRuleHits(NativeProfile profile,
                                                               int maxResults) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        Objects.requireNonNull(profile);
        return nativeCaptureRuleHits(handle, profile.nativeHandle(), maxResults);
    }

    /**
     * Returns the native text as is, which may be null.
     */
    public synchronized String captureRuleText(long profileBinding, long ruleId) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return nativeCaptureRuleText(handle, profileBinding, ruleId);
    }

    /**
     * Delegates with no cancel object, so the native side gets token 0.
     */
    public long exportCapture(int offset, int maxBytes, int flags, int records, String clearRequest,
                              int[] uidFilter, String clearSecret, String redactedSecret,
                              String clearReason, String redactedReason, String clearApplication,
                              AndroidAppLabels labels, int generation) throws IOException {
        return exportCapture(offset, maxBytes, flags, records, clearRequest, uidFilter,
                clearSecret, redactedSecret, clearReason, redactedReason, clearApplication,
                labels, generation, null);
    }

    /**
     * In the monitor it takes the handle, the cancel token and an export count. The native export
     * then runs outside the monitor, so it does not block the synchronized methods, and close
     * waits for the count to reach zero before freeing the handle. A negative pack means failure:
     * CancellationException if the cancel object was released, otherwise IOException with the
     * code, for example -3 gives "Capture export failed: -3".
     */
    public long exportCapture(int offset, int maxBytes, int flags, int records, String clearRequest,
                              int[] uidFilter, String clearSecret, String redactedSecret,
                              String clearReason, String redactedReason, String clearApplication,
                              AndroidAppLabels labels, int generation, ExportCancel cancel)
            throws IOException {
        final long currentHandle;
        final long token;
        synchronized (this) {
            if (handle == 0) throw new IllegalStateException("NativeTun is closed");
            currentHandle = handle;
            // If acquire throws, exports was not incremented yet, so close's count stays balanced.
            token = cancel == null ? 0L : cancel.acquire();
            exports++;
        }
        boolean cancelled = false;
        try {
            final long pack = nativeCaptureExport(currentHandle, offset, maxBytes, flags, records,
                    clearRequest, uidFilter, clearSecret, redactedSecret,
                    clearReason, redactedReason, clearApplication, labels, generation, token);
            // cancel.released is read under the cancel object's own monitor so the value is
            // current when this thread checks it.
            if (pack < 0 && cancel != null) {
                synchronized (cancel) {
                    cancelled = cancel.released;
                }
            }
            if (pack < 0 && cancelled) throw new CancellationException("Capture export cancelled");
            if (pack < 0) throw new IOException("Capture export failed: " + pack);
            return pack;
        } finally {
            // The cancel object is released before exportFinished, so close cannot free the handle
            // while this export still holds its token.
            if (cancel != null) cancel.release();
            exportFinished();
        }
    }

    public File exportCaptureFile(File targetDirectory, int offset, int maxBytes, int flags,
                                  int records, String clearRequest, int[] uidFilter,
                                  String clearSecret, String redactedSecret, String clearReason,
                                  String redactedReason, String clearApplication,
                                  AndroidAppLabels labels, int generation) throws IOException {
        return exportCaptureFile(targetDirectory, offset, maxBytes, flags, records, clearRequest,
                uidFilter, clearSecret, redactedSecret, clearReason, redactedReason,
                clearApplication, labels, generation, null);
    }

    /**
     * Same protocol as exportCapture, but the native call writes into targetDirectory and returns
     * a file name; null means failure, and a name is joined to the directory in the result.
     */
    public File exportCaptureFile(File targetDirectory, int offset, int maxBytes, int flags,
                                  int records, String clearRequest, int[] uidFilter,
                                  String clearSecret, String redactedSecret, String clearReason,
                                  String redactedReason, String clearApplication,
                                  AndroidAppLabels labels, int generation, ExportCancel cancel)
            throws IOException {
        final long currentHandle;
        final long token;
        synchronized (this) {
            currentHandle = handle;
            if (currentHandle == 0) throw new IllegalStateException("NativeTun is closed");
            token = cancel == null ? 0L : cancel.acquire();
            exports++;
        }
        boolean cancelled = false;
        try {
            final String filename = nativeCaptureExportFile(currentHandle,
                    targetDirectory.getAbsolutePath(), offset, maxBytes, flags, records, clearRequest,
                    uidFilter, clearSecret, redactedSecret, clearReason, redactedReason,
                    clearApplication, labels, generation, token);
            if (filename == null && cancel != null) {
                synchronized (cancel) {
                    cancelled = cancel.released;
                }
            }
            if (filename == null && cancelled)
                throw new CancellationException("Capture export cancelled");
            if (filename == null) throw new IOException("Capture export failed");
            return new File(targetDirectory, filename);
        } finally {
            if (cancel != null) cancel.release();
            exportFinished();
        }
    }

    /**
     * Synchronized so the count change pairs with close's wait loop; notifyAll wakes close, which
     * rechecks exports.
     */
    private synchronized void exportFinished() {
        exports--;
        notifyAll();
    }

    /**
     * Static token helpers that need no tunnel handle, so they work independently of any
     * instance's lifetime.
     */
    public static long createExportCancel() {
        return nativeExportCancelCreate();
    }

    public static void releaseExportCancel(long token) {
        nativeExportCancelRelease(token);
    }

    public static void setExportCancel(long token) {
        nativeExportCancelSet(token);
    }

    /**
     * Before start only; the JSON bytes must be non-null, and the ipv6 flag is passed with them.
     */
    public synchronized void resolveShadowsocksJson(byte[] jsonConfiguration, boolean ipv6) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Resolve Shadowsocks before start");
        Objects.requireNonNull(jsonConfiguration);
        final int reason = nativeResolveShadowsocksJson(handle, jsonConfiguration, ipv6);
        if (reason != 0) throw new IllegalArgumentException("Native relay bootstrap rejected: " + reason);
    }

    /**
     * Before start only; node form of resolveShadowsocksJson with its own rejection message.
     */
    public synchronized void resolveShadowsocksNodeJson(byte[] jsonConfiguration, boolean ipv6) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Resolve node before start");
        Objects.requireNonNull(jsonConfiguration);
        final int reason = nativeResolveShadowsocksNodeJson(handle, jsonConfiguration, ipv6);
        if (reason != 0) throw new IllegalArgumentException("Native node bootstrap rejected: " + reason);
    }

    /**
     * Before start only; sends the JSON bytes as the Shadowsocks parameters.
     */
    public synchronized void configureShadowsocksJson(byte[] jsonConfiguration) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Configure Shadowsocks before start");
        Objects.requireNonNull(jsonConfiguration);
        final int reason = nativeConfigureShadowsocksJson(handle, jsonConfiguration);
        if (reason != 0) throw new IllegalArgumentException("Native Shadowsocks parameters rejected: " + reason);
    }

    /**
     * Before start only; node form of configureShadowsocksJson.
     */
    public synchronized void configureShadowsocksNodeJson(byte[] jsonConfiguration) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Configure node before start");
        Objects.requireNonNull(jsonConfiguration);
        final int reason = nativeConfigureShadowsocksNodeJson(handle, jsonConfiguration);
        if (reason != 0) throw new IllegalArgumentException("Native node rejected: " + reason);
    }

    /**
     * Before start only; server and password must be non-null, while method and pluginOptions may
     * be passed as null.
     */
    public synchronized void configureShadowsocks(byte[] server, int port, String method,
                                                  byte[] password, String pluginOptions) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Configure Shadowsocks before start");
        Objects.requireNonNull(server);
        Objects.requireNonNull(password);
        final int reason = nativeConfigureShadowsocks(handle, server, port, method, password, pluginOptions);
        if (reason != 0) throw new IllegalArgumentException("Native Shadowsocks rejected: " + reason);
    }

    /**
     * Before start only; a clone of ip is passed, so the native side never gets the caller's own
     * array.
     */
    public synchronized void configureResolver(byte[] ip, int transport, int port, int protectedDns) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Configure resolver before start");
        Objects.requireNonNull(ip);
        final int reason = nativeConfigureResolver(handle, ip.clone(), transport, port, protectedDns);
        if (reason != 0) throw new IllegalArgumentException("Native resolver rejected: " + reason);
    }

    /**
     * Only checks: a mesh already held always passes, and a new one is refused once 16 distinct
     * entries are held; nothing is added here.
     */
    public synchronized void checkMeshPath(NativeMeshMultiplexer mesh) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        if (!meshPaths.contains(mesh) && meshPaths.size() >= 16)
            throw new IllegalStateException("Mesh path owner limit reached");
    }

    /**
     * Allowed after start; a nonzero reason becomes an IllegalStateException.
     */
    public synchronized void prepareMesh() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        final int reason = nativePrepareMesh(handle);
        if (reason != 0) throw new IllegalStateException("Native Mesh preparation rejected: " + reason);
    }

    /**
     * Returns the raw handle, which becomes invalid once close frees it.
     */
    public synchronized long meshSetupToken() {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        return handle;
    }

    /**
     * Calls retainPublication at most once per mesh, because duplicates are ignored, so close's
     * single releasePublication per entry keeps them balanced; the 16-entry limit is enforced only
     * in checkMeshPath.
     */
    public synchronized void retainMeshPath(NativeMeshMultiplexer mesh) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        if (!meshPaths.contains(mesh)) {
            mesh.retainPublication();
            meshPaths.add(mesh);
        }
    }

    public synchronized void publishPolicy(AppPolicy policy) {
        if (handle == 0) throw new IllegalStateException("NativeTun is closed");
        throw new NullPointerException();
    }

    /**
     * Returns false when closed or when the native side reports any nonzero code; true only for
     * code 0.
     */
    public synchronized boolean updateUdp443(NativeProfile oldProfile, NativeProfile newProfile) {
        if (handle == 0) return false;
        return nativeUpdateUdp443(handle, oldProfile.nativeHandle(), newProfile.nativeHandle()) == 0;
    }

    /**
     * Does nothing once closed; a reason of -2 is tolerated like 0, and any other nonzero code
     * throws.
     */
    public synchronized void clearMesh() {
        if (handle == 0) return;
        final int reason = nativeClearMesh(handle);
        if (reason != 0 && reason != -2)
            throw new IllegalStateException("Native Mesh clear rejected: " + reason);
    }

    /**
     * Not synchronized, so it can signal the engine while another thread holds the monitor; it
     * only stops the engine, and close is still needed to free the handle.
     */
    public void requestStop() {
        final long current = handle;
        if (current != 0) nativeStop(current);
    }

    /**
     * Can be called more than once: a second call finds the handle zero and the list empty, so it
     * frees and releases nothing, and the latch it may await has already been counted down.
     */
    @Override
    public void close() {
        final long current;
        final Thread thread;
        final CountDownLatch latch;
        final ArrayList<NativeMeshMultiplexer> publications;
        // Zeroing the handle in the monitor makes every later synchronized call fail as closed,
        // and snapshots the worker, latch and publications that the unlocked waits below use.
        synchronized (this) {
            current = handle;
            handle = 0;
            thread = worker;
            latch = finished;
            // Copied so releasePublication runs after nativeClose and outside the monitor.
            publications = new ArrayList<>(meshPaths);
            meshPaths.clear();
            if (current != 0) nativeStop(current);
        }
        boolean interrupted = false;
        // The wait is skipped when there is no worker, when close runs on the worker itself, or
        // inside a native callback; in the last two cases the latch could not drop until this call
        // returns.
        if (thread != null && thread != Thread.currentThread() && !nativeInCallback()) {
            for (;;) {
                try {
                    latch.await();
                    break;
                } catch (InterruptedException ignored) {
                    // Interrupts do not cut the wait short; they are remembered and restored at
                    // the end.
                    interrupted = true;
                }
            }
        }
        // Exports that took the handle before it was zeroed still use it, so they end first.
        synchronized (this) {
            // Loops on the count because wait can wake early or wake for another notification;
            // exportFinished is the notifier.
            while (exports > 0) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
        }
        // The native handle is freed only after the worker and the exports have finished, or when
        // no wait is possible, and before the mesh publications are released.
        if (current != 0) nativeClose(current);
        for (NativeMeshMultiplexer mesh : publications) mesh.releasePublication();
        // Restores an interrupt that was swallowed while waiting.
        if (interrupted) Thread.currentThread().interrupt();
    }

    private static native int nativeApplicationOwner(long tun, Object owner);
    /**
     * Returns 0 on failure, which the constructors turn into IOException.
     */
    private static native long nativeCreate(int fd, int mtu, DirectPolicy policy, SocketProtector protector);
    private static native int nativeApplyProfile(long tun, long profile, long owner, byte[] fakeDnsStorage);
    private static native int nativeApplyAccountProfile(long tun, long profile, long owner, long connectionId,
                                                       long trafficEpoch, byte[] fakeDnsStorage);
    private static native int nativeInheritDnsIdentity(long previous, long next);
    private static native int nativePublish(long tun, long id, int verdict, String host, int ipVersion,
                                            String[] hosts, byte[][] addresses, int[] ipVersions,
                                            byte[] payload);
    private static native int nativeConfigureFakeDns(long tun, byte[] storage, byte[] identity,
                                                     byte[][] happyEyeballs, int[] networks);
    private static native int nativeConfigureProxyDns(long tun, boolean enabled);
    private static native int nativeConfigureRemoteProxyDns(long tun, boolean enabled);
    private static native int nativeConfigureIpv6(long tun, boolean enabled);
    private static native int nativeConfigureShadowsocks(long tun, byte[] server, int port, String method,
                                                         byte[] password, String pluginOptions);
    private static native int nativeConfigureResolver(long tun, byte[] servers, int protocol,
                                                      int tlsPort, int protectedDns);
    private static native int nativeResolveShadowsocksJson(long tun, byte[] jsonConfiguration, boolean ipv6);
    private static native int nativeResolveShadowsocksNodeJson(long tun, byte[] jsonConfiguration, boolean ipv6);
    private static native int nativeConfigureShadowsocksJson(long tun, byte[] jsonConfiguration);
    private static native int nativeConfigureShadowsocksNodeJson(long tun, byte[] jsonConfiguration);
    private static native int nativeCaptureConfigure(long tun, int maxRecords, boolean body);
    private static native NativeCapture.Snapshot nativeCaptureQuery(long tun, int maxEvents, int flags,
                                                                    int minLevel, long newerThan,
                                                                    String request, int applicationFlags,
                                                                    boolean search, int[] serviceImageKeys);
    private static native int nativeCaptureControl(long tun, boolean enabled, boolean body);
    private static native int nativeCaptureOwner(long tun, Object owner);
    private static native long[] nativeCaptureSummary(long tun, int minLevel, int flags);
    private static native NativeCapture.Top[] nativeCaptureTop(long tun, int flags, int dimension, int maxEntries);
    private static native NativeCapture.RuleHits nativeCaptureRuleHits(long tun, long policyHandle, int maxHits);
    private static native String nativeCaptureRuleText(long tun, long profileBinding, long ruleId);
    private static native long nativeCaptureExport(long tun, int offset, int maxBytes, int flags,
                                                   int records, String clearRequest,
                                                   int[] uidFilter, String clearSecret,
                                                   String redactedSecret, String clearReason,
                                                   String redactedReason, String clearApplication,
                                                   Object labels, int generation, long cancelToken);
    private static native String nativeCaptureExportFile(long tun, String directory, int offset, int maxBytes,
                                                         int flags, int records, String clearRequest,
                                                         int[] uidFilter, String clearSecret,
                                                         String redactedSecret, String clearReason,
                                                         String redactedReason, String clearApplication,
                                                         Object labels, int generation, long cancelToken);
    private static native void nativeExportCancelSet(long token);
    private static native long nativeExportCancelCreate();
    private static native void nativeExportCancelRelease(long token);
    private static native long[] nativeCaptureRouteTotals(long tun);
    private static native String nativeDiagnostics(long tun);
    private static native boolean nativeLineFailing(long[] before, long[] after);
    private static native long[] nativeLineHealth(long tun);
    private static native long[] nativeGetRelayRecoveryStats(long tun);
    private static native int nativeNetworkChange(long tun, long generation);
    private static native int nativeSetInterfaceMtu(long tun, int mtu, int underlayMtu);
    private static native long[] nativePolicyStats(long tun);
    private static native long[] nativeFakeDnsStats(long tun);
    private static native long[] nativeResolverStats(long tun);
    private static native long[] nativeShadowsocksStats(long tun);
    private static native long[] nativeStats(long tun);
    private static native int nativePrepareMesh(long tun);
    private static native int nativeClearMesh(long tun);
    public static native void nativeSetSystemDnsServers(byte[][] servers);
    private static native int nativeUpdateUdp443(long tun, long oldProfile, long newProfile);
    private static native int nativeApplyNodeSelection(long tun, long selection, long epoch, boolean retry);
    private static native int nativeApplySessionOwner(long tun, long owner, long generation, boolean byok);
    /**
     * Used by close to tell whether it is running inside a native callback, in which case close
     * does not wait for the worker.
     */
    private static native boolean nativeInCallback();
    /**
     * Runs the engine on the calling thread; its return code becomes result.
     */
    private static native int nativeRun(long tun);
    private static native void nativeStop(long tun);
    private static native void nativeClose(long tun);

    /**
     * Before start only. It takes this monitor and then the selection's, and the selection's
     * monitor is held for the native call; any code taking the two in the opposite order could
     * deadlock against this one.
     */
    public synchronized void applyNodeSelection(NativeNodeSelection selection, long generation, boolean byok) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Apply node before start");
        Objects.requireNonNull(selection);
        // Hold the selection's monitor so its native handle stays valid for the call.
        synchronized (selection) {
            final int reason = nativeApplyNodeSelection(handle, selection.nativeHandle(),
                    generation, byok);
            if (reason != 0)
                throw new IllegalArgumentException("Native selected node rejected: " + reason);
        }
    }

    /**
     * Before start only; passes the owner's native handle with generation and the byok flag.
     */
    public synchronized void applySessionOwner(NativeSessionOwner owner, long generation, boolean byok) {
        if (handle == 0 || worker != null) throw new IllegalStateException("Attach owner before start");
        Objects.requireNonNull(owner);
        final int reason = nativeApplySessionOwner(handle, owner.nativeHandle(), generation, byok);
        if (reason != 0)
            throw new IllegalArgumentException("Native session attach rejected: " + reason);
    }

    /**
     * One-shot. The latch exists before the thread starts, so close can always await it. If
     * Thread.start fails, the latch is counted down so close cannot hang, and the handle is freed
     * and zeroed; worker stays set, so start cannot be retried.
     */
    public synchronized void start() {
        if (handle == 0 || worker != null)
            throw new IllegalStateException("NativeTun is one-shot or closed");
        final long current = handle;
        finished = new CountDownLatch(1);
        // The lambda captures the local handle value, not the field, so the thread runs the handle
        // that was current at start.
        final Thread thread = worker = new Thread(() -> execute(current), "nthbekit-tun");
        try {
            thread.start();
        } catch (RuntimeException | Error failure) {
            finished.countDown();
            nativeClose(current);
            handle = 0;
            throw failure;
        }
    }

    /**
     * Runs the engine on the caller's thread; because worker is that thread, a close called from
     * that thread skips the wait.
     */
    public int runBlocking() {
        final long current;
        synchronized (this) {
            if (handle == 0 || worker != null)
                throw new IllegalStateException("NativeTun is one-shot or closed");
            finished = new CountDownLatch(1);
            current = handle;
            worker = Thread.currentThread();
        }
        return execute(current);
    }

    /**
     * result is written before the latch drops, so a close that has awaited the latch sees the
     * final code; the finally makes sure the latch drops even if nativeRun throws.
     */
    private int execute(long current) {
        try {
            return result = nativeRun(current);
        } finally {
            finished.countDown();
        }
    }

    /**
     * Returns Integer.MIN_VALUE until nativeRun has returned.
     */
    public int result() {
        return result;
    }
}
