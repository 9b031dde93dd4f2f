package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.TaggedDispatcher;
import app.failure.NetworkException;
import app.icons.AccountExecutor;
import app.icons.MeshHandle;
import app.icons.RequestFactory;
import app.icons.Task;
import app.icons.VpnActiveCheck;
import app.icons.VpnSocketProtector;
import app.vpn.task.DispatchTask;

import callbacks.Callback;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbekit.AndroidSystemTrust;
import com.evvivo.nthbekit.ClockSource;
import com.evvivo.nthbekit.KeyMaterial;
import com.evvivo.nthbekit.NetworkInfoSupplier;
import com.evvivo.nthbekit.MeshConfigBuilder;
import com.evvivo.nthbekit.NativeEventListener;
import com.evvivo.nthbekit.NativeMeshDevice;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeServiceRecovery;
import com.evvivo.nthbekit.NativeSessionOwner;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryHandle;
import com.evvivo.nthbekit.RecoveryRequests;
import com.evvivo.nthbekit.UdpCapabilityCache;

import emoji.support.CallbackAdapter;
import emoji.support.TaskRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * The account core shared within one process: the kit's version client with its service recovery
 * and account store, the account thread, the session gate and the account's local state. Jobs run
 * on the account thread and report to their callback on the main thread.
 */
public final class AccountCore {
    /** Upper bound of every service response, 8 MiB. */
    public static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    /** The service port of the recovery transport. */
    public static final int SERVICE_PORT = 443;
    /** The packaged recovery seed: the service's built-in mirror host. */
    public static final String SERVICE_SEED = "www.service-mirror.example";
    /**
     * The emergency root keys of 2026 and 2027 are not in the tree (the native library carries
     * the real ones); these name them so the recovery store, which needs them non-empty, opens.
     */
    public static final String EMERGENCY_ROOT_2026 = "emergency-root-2026";
    public static final String EMERGENCY_ROOT_2027 = "emergency-root-2027";

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler handler;
    public final ConnectivityManager connectivityManager;
    /** The account store and its saved server profiles. */
    public final File profileStorage;
    public final AccountExecutor tasks;
    public final CallbackAdapter sessionGate;
    public final UdpCapabilityCache udpCapabilityCache;
    public final AtomicLong generation = new AtomicLong();
    public final AtomicReference<NativeVersionClient.Request> activeRequest = new AtomicReference<>();
    public final Object selectionLock = new Object();
    public long selectionGeneration;
    public final Object lock = new Object();
    public long epoch;
    public final Object meshLock = new Object();

    public NativeVersionClient versionClient;
    public NativeServiceRecovery recovery;
    public NativeSessionOwner sessionOwner;
    public AndroidSystemTrust trust;
    /** Why the native parts could not be opened, or null. */
    public RuntimeException failure;

    // Guarded by this.
    public NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[0];
    public boolean confirmed;
    public TunnelProfile selection;
    public NativeProfile pendingProfile;
    public long pendingAccount;
    public long pendingServer;
    public long selectedAccount;
    public long selectedServer;
    public boolean serverSelected;
    public boolean starting;
    public boolean running;
    /** The Mesh runtime this account started last on the tunnel (the VPN service owns and closes it). */
    public NativeMeshRuntime meshRuntime;

    public AccountCore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("nthbekit-account-owner", 0);
        handler = new Handler(Looper.getMainLooper());
        connectivityManager = context.getSystemService(ConnectivityManager.class);
        profileStorage = new File(context.getNoBackupFilesDir(), "nthbekit-account");
        tasks = new AccountExecutor(0);
        sessionGate = new CallbackAdapter(new Object(), new TaggedDispatcher(23, this));
        udpCapabilityCache = new UdpCapabilityCache(new TaggedDispatcher(24,
                context.getSharedPreferences("nthbekit-udp-capability", 0)), new ClockSource(0));
        // The UDP relay verdicts are bound to the network the traffic would use.
        udpCapabilityCache.keySupplier = new NetworkInfoSupplier(context);
        try {
            versionClient = NativeVersionClient.persistent(context, null);
            versionClient.enableAccountStore(profileStorage);
            recovery = new NativeServiceRecovery(context, SERVICE_SEED.getBytes(StandardCharsets.UTF_8),
                    EMERGENCY_ROOT_2026.getBytes(StandardCharsets.UTF_8),
                    EMERGENCY_ROOT_2027.getBytes(StandardCharsets.UTF_8));
            versionClient.useRecovery(recovery);
            sessionOwner = new NativeSessionOwner();
            versionClient.bindSession(sessionOwner);
            trust = new AndroidSystemTrust(context);
        } catch (RuntimeException e) {
            failure = e;
        }
    }

    /** Throws when the native parts of the core could not be opened. */
    public static void ensureReady(AccountCore core) {
        if (core.failure != null) {
            throw new IllegalStateException("Account core unavailable", core.failure);
        }
    }

    /** Runs the job on the account thread; a throw goes to the callback's onFailure on the main thread. */
    public static void execute(AccountCore core, Task task, Callback callback) {
        ((ExecutorService) core.tasks.executor).execute(new TaskRunner(core, task, callback, 3));
    }

    /** Hands a job's result to its callback on the main thread. */
    public static void complete(AccountCore core, Callback callback, Object value) {
        core.handler.post(new DispatchTask(callback, 3, value));
    }

    public NativeServiceRecovery requestQueue() {
        return recovery;
    }

    /** Runs one service request over the recovery transport. */
    public RecoveryHandle submit(RequestFactory factory, boolean retryable) {
        String[] names = new String[0];
        String[] values = new String[0];
        byte[] roots;
        try {
            roots = trust.rootsPem();
        } catch (Exception e) {
            throw new IllegalStateException("System trust unavailable", e);
        }
        return recovery.execute(SERVICE_PORT, roots, new VpnSocketProtector(), names, values,
                MAX_RESPONSE_BYTES, retryable, new RecoveryRequests.Task(factory::createRequest, new String[][] {names, values}));
    }

    /**
     * Throws the classified failure of a request that did not succeed. A refused session counts as
     * ended only when the job started with one.
     */
    public void checkResult(RecoveryHandle handle, String operation, boolean session) {
        NativeVersionClient.Result result = handle.result;
        if (result.status == 0 && result.failure == 0) {
            return;
        }
        boolean ended = session && result.status == NativeVersionClient.AUTHENTICATION_REQUIRED;
        if (ended) {
            synchronized (this) {
                confirmed = false;
            }
        }
        throw NetworkException.create(operation, result.status, result.failure,
                result.failure == NativeVersionClient.FAILURE_OFFLINE, result.httpStatus,
                handle.requireRequest().message(), ended);
    }

    /** A session the service confirmed in this run, as long as the client still keeps it. */
    public boolean hasConfirmedSession() {
        synchronized (this) {
            if (!confirmed) {
                return false;
            }
        }
        return hasRestorableSession(this);
    }

    /** A session the version client keeps from an earlier run. */
    public static boolean hasRestorableSession(AccountCore core) {
        if (core.failure != null) {
            return false;
        }
        try (NativeVersionClient.CurrentUser user = core.versionClient.currentUser(0L)) {
            return user.status == 0 && user.bytes.length > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean isAuthenticated() {
        return hasConfirmedSession() || hasRestorableSession(this);
    }

    public boolean isSessionAvailable() {
        return prefs.getBoolean("native", false) && isAuthenticated();
    }

    public static void setSignedIn(AccountCore core, boolean signedIn) {
        synchronized (core) {
            core.confirmed = signedIn;
        }
    }

    /**
     * The bootstrap request: loads the service's version document (catalogue, links,
     * announcement) and, with a stored session, confirms it. A generation ties the request to a
     * line refresh; null runs it unconditionally.
     */
    public void restoreSession(Long lineGeneration) {
        boolean session = isAuthenticated();
        try (RecoveryHandle handle = submit(new VpnSessionConfigurer(this, lineGeneration), true)) {
            checkResult(handle, "Unable to restore the session", session);
        }
        boolean restored = hasRestorableSession(this);
        synchronized (this) {
            confirmed = restored;
        }
    }

    /** Bootstrap at start and on a session check; a confirmed session refreshes the account shown. */
    public static void refreshSession(AccountCore core, boolean requireSession) {
        core.sessionGate.checkSession(requireSession, "Unable to refresh the session");
        core.restoreSession(null);
        if (core.hasConfirmedSession()) {
            core.refreshAccount(null);
        }
    }

    public synchronized void publish(TunnelProfile selection) {
        this.selection = selection;
    }

    /** Publishes and returns the account with the given server, or the account's own when null. */
    public TunnelProfile refreshAccount(NthbeServer server) {
        TunnelProfile current;
        synchronized (this) {
            current = selectionFor(server);
        }
        publish(current);
        return current;
    }

    /** The signed-in account with a server, read from the version client; null when signed out. */
    public TunnelProfile selectionFor(NthbeServer server) {
        NativeVersionClient.AccountView view =
                versionClient.accountView(System.currentTimeMillis() / 1000.0, 0L);
        if (view.status != 0 || view.account <= 0L) {
            return null;
        }
        // The account's server counts on this device unless the VPN start found no profile of it
        // stored here (restoreAccountSession): then a server is to be picked again.
        if (server == null && view.server > 0L && (serverSelected || selectedAccount != view.account)) {
            String region = view.serverRegion == null ? "" : view.serverRegion;
            server = new NthbeServer(view.server, region.isEmpty() ? view.serverName : region,
                    view.serverName, view.serverIcon, true);
        }
        return new TunnelProfile(view.email, (long) view.remainingDays, view.planDescription,
                view.active, server, view.displayName, (long) view.expirationUnixSeconds);
    }

    /**
     * Whether the client waits for an account recovery (AppState.notified): while it does, the
     * screen shows so and the network watch runs the bootstrap again when the network returns.
     */
    public static boolean describe(AccountCore core) {
        try {
            return core.versionClient.recoveryPending();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Keeps the selected server's profile for the next tunnel start. */
    public synchronized void applySelection(NativeProfile profile, long account, long server) {
        if (pendingProfile != null && pendingProfile != profile) {
            pendingProfile.close();
        }
        pendingProfile = profile;
        pendingAccount = account;
        pendingServer = server;
        selectedAccount = account;
        selectedServer = server;
        serverSelected = true;
    }

    /** Drops the local state of the account: published selection, pending profile and server. */
    public static void logout(AccountCore core) {
        synchronized (core) {
            core.selection = null;
            if (core.pendingProfile != null) {
                core.pendingProfile.close();
            }
            core.pendingProfile = null;
            core.pendingAccount = 0L;
            core.pendingServer = 0L;
            core.selectedAccount = 0L;
            core.selectedServer = 0L;
            core.serverSelected = false;
        }
    }

    /**
     * Re-reads the account from the client after its stored state changed (sign-out, rules
     * refresh): the session stays confirmed only while the client keeps it, the pending profile
     * gives way to the stored one, and the published account is read again.
     */
    public void persistState() {
        boolean kept = hasRestorableSession(this);
        synchronized (this) {
            confirmed = confirmed && kept;
            if (pendingProfile != null) {
                pendingProfile.close();
            }
            pendingProfile = null;
            pendingAccount = 0L;
            pendingServer = 0L;
        }
        TunnelProfile current;
        synchronized (this) {
            current = kept ? selectionFor(null) : null;
        }
        publish(current);
    }

    /**
     * Applies a change to the signed-in account's saved profile and returns the saved result. The
     * pending profile of a server pick gives way to the changed stored one for the next start.
     */
    public NativeProfile applyConfig(Function<? super Long, ?> change) {
        long account = sessionOwner.snapshot()[1];
        if (account <= 0L) {
            throw new IllegalStateException("Shared account is not authenticated");
        }
        NativeProfile changed = (NativeProfile) change.apply(account);
        persistState();
        return changed;
    }

    /** Ends the stored session locally, when the service or the client no longer has it. */
    public static void clearSession(AccountCore core) {
        try {
            core.versionClient.logout();
        } catch (RuntimeException ignored) {
            // The client may hold no session any more.
        }
        core.persistState();
    }

    /** Cancels the line refresh and UDP checks in flight. */
    public static void cancelPending(AccountCore core) {
        core.generation.incrementAndGet();
        NativeVersionClient.Request request = core.activeRequest.getAndSet(null);
        if (request != null) {
            request.cancel();
        }
        core.udpCapabilityCache.cancelPending(false);
    }

    /** Cancels pending work and makes the earlier selection's reports stale. */
    public static void reset(AccountCore core) {
        cancelPending(core);
        synchronized (core.selectionLock) {
            core.selectionGeneration++;
        }
        synchronized (core.lock) {
            core.epoch++;
        }
    }

    public void reset() {
        reset(this);
        closeRuntimeResources();
    }

    /** Before an account operation (sign-out, deletion) nothing of the account keeps running. */
    public static void beginOperation(AccountCore core) {
        core.reset();
    }

    /**
     * Stops what runs for the account outside the tunnel (line refresh, UDP checks). The Mesh
     * runtimes belong to the VPN service, which closes them with their handle.
     */
    public void closeRuntimeResources() {
        cancelPending(this);
        synchronized (this) {
            starting = false;
            running = false;
            meshRuntime = null;
        }
    }

    /** The stored profile of the account and its server, or null without a selected server. */
    public static BitSetNode loadSession(AccountCore core) {
        long account = core.sessionOwner.snapshot()[1];
        if (account <= 0L) {
            return null;
        }
        NativeVersionClient.ServerProfile stored =
                core.versionClient.loadServerProfile(account, core.profileStorage);
        if (stored.server <= 0L) {
            stored.close();
            return null;
        }
        return new BitSetNode(stored.profile, stored.server, 0);
    }

    /** Starts the UDP relay check if the probe epoch is still current; else the profile is closed. */
    public static void probe(AccountCore core, long epoch, NativeProfile profile, String key,
                             NativeEventListener listener) {
        synchronized (core.lock) {
            if (epoch != core.epoch) {
                profile.close();
                return;
            }
        }
        core.udpCapabilityCache.startCheck(profile, key, new VpnActiveCheck(), new VpnSocketProtector(), listener);
    }

    /** Starts the UDP relay check if the selection is still current; else the profile is closed. */
    public static void runIfCurrent(AccountCore core, long selectionGeneration, NativeProfile profile,
                                    String key, NativeEventListener listener) {
        synchronized (core.selectionLock) {
            if (selectionGeneration != core.selectionGeneration) {
                profile.close();
                return;
            }
        }
        core.udpCapabilityCache.startCheck(profile, key, new VpnActiveCheck(), new VpnSocketProtector(), listener);
    }

    /**
     * Opens this device's Mesh identity for the signed-in account and starts a Mesh runtime on the
     * tunnel; the runtime and the device are closed together through the returned handle.
     */
    public MeshHandle startMesh(NativeTun tun, String deviceName, Network network) {
        NativeVersionClient.MeshAccount account = versionClient.meshAccount(0L);
        if (account.status != 0 || account.account <= 0L) {
            throw new IllegalStateException("Mesh needs a signed-in account");
        }
        File storage = versionClient.selectMeshStorage(new File(context.getNoBackupFilesDir(), "nthbekit-mesh"),
                new File(context.getFilesDir(), "nthbekit-mesh"), account.network);
        NativeMeshDevice device = NativeMeshDevice.open(storage.getPath(), account.identityScope, true, deviceName);
        try {
            KeyMaterial service = recovery.serviceEndpoint(SERVICE_PORT, network);
            byte[] roots;
            try {
                roots = trust.rootsPem();
            } catch (Exception e) {
                throw new IllegalStateException("System trust unavailable", e);
            }
            MeshConfigBuilder builder = new MeshConfigBuilder(account.account, device.identity(), storage.getPath(),
                    account.network, device.deviceIdentifier(), deviceName, service.bytes, service.keyVersion,
                    roots, new VpnSocketProtector());
            builder.tun = tun;
            builder.bindDevice(device);
            NativeMeshRuntime runtime = versionClient.createMeshRuntime(builder.build());
            try {
                runtime.start();
            } catch (RuntimeException e) {
                runtime.close();
                throw e;
            }
            synchronized (this) {
                running = true;
                meshRuntime = runtime;
            }
            return new MeshHandle(runtime, device);
        } catch (RuntimeException e) {
            device.close();
            throw e;
        }
    }

    /**
     * Asks the service for a new line of the running server when one is due (reason 1 at the
     * start, 2 after a failure); a changed line is saved and the tunnel told. A newer refresh
     * (generation) cancels this one.
     */
    public static void refreshLine(AccountCore core, int reason, long line, long lineGeneration) {
        long account = core.sessionOwner.snapshot()[1];
        double lineBase = System.currentTimeMillis() / 1000.0;
        if (account <= 0L || core.generation.get() != lineGeneration
                || core.versionClient.lineRefreshDue(account, line, reason, core.profileStorage, lineBase) <= 0) {
            return;
        }
        try (RecoveryHandle handle = core.submit(
                new LineRefreshRequester(core, lineGeneration, account, line, reason, lineBase), true);
             NativeVersionClient.ServerProfile current =
                     core.versionClient.loadServerProfile(account, core.profileStorage)) {
            core.checkResult(handle, "Line refresh failed", true);
            try (NativeVersionClient.Line refreshed = handle.requireRequest().takeLine(current.profile)) {
                if (refreshed.changed && refreshed.profile != null) {
                    core.versionClient.saveServerProfile(account, line, refreshed.profile, core.profileStorage);
                    NthbeNativeVpnService.onLineChanged(line);
                }
            }
        } finally {
            core.activeRequest.set(null);
        }
    }

    /**
     * A mesh device call on the runtime this account started: -6 when none runs for it, -10 when
     * it was closed meanwhile; the caller then turns to the VPN service's runtime.
     */
    public static int callMeshDevice(AccountCore core, String account, boolean paidPremium, String label,
                                     ToIntFunction<NativeMeshRuntime> call) {
        NativeMeshRuntime runtime;
        synchronized (core) {
            runtime = core.running ? core.meshRuntime : null;
        }
        if (runtime == null) {
            return -6;
        }
        try {
            // A runtime closed since (its mesh stopped) throws here.
            runtime.stats();
        } catch (IllegalStateException closed) {
            return -10;
        }
        return call.applyAsInt(runtime);
    }

    /**
     * Without a running Mesh runtime, the peers are the account's devices as the service lists
     * them, with no path yet: a client-only device (role 0) as such, any other as available. A
     * refresh the client does not admit (at most one unforced a while) keeps the peers.
     */
    public static void refreshMeshPeers(AccountCore core, String account, boolean paidPremium) {
        if (!core.versionClient.meshPageRefresh(paidPremium, false, false)) {
            return;
        }
        NativeVersionClient.MeshPeer[] rows = core.versionClient.meshPeers().rows;
        NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[rows.length];
        for (int i = 0; i < rows.length; i++) {
            NativeVersionClient.MeshPeer row = rows[i];
            peers[i] = new NativeMeshRuntime.Peer(
                    row.role == 0 ? NativeMeshRuntime.Peer.CLIENT_ONLY : NativeMeshRuntime.Peer.AVAILABLE,
                    NativeMeshRuntime.Peer.PATH_NONE, 0, 0L, 0L, 0L, bytes(row.device), bytes(row.name), new byte[0],
                    row.role, row.natType, row.gatewayEnabled ? 1 : 0, 0, bytes(row.virtualIPv4), new byte[0], 0);
        }
        synchronized (core) {
            core.peers = peers;
        }
    }

    private static byte[] bytes(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }
}
