package com.evvivo.nthbe.android.core;

import app.vpn.task.DispatchTask;

import app.account.AccountCore;
import app.icons.ProfileSnapshot;
import app.icons.SessionCurrentCheck;
import app.icons.SessionFinishedHandler;

import logging.Log2;

import android.content.Context;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.nthbe.update.NthbeUpdateInstallReceiver;
import com.evvivo.nthbekit.CheckSession;
import com.evvivo.nthbekit.ConnectionCounters;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeFileLog;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.UdpCapabilityCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * The native account core shared within one process: every caller goes through the single
 * {@link AccountCore} returned by {@link #getSharedAccount(Context)}.
 */
public final class NthbeNativeAccountBackend {
    /** The one account core per process. */
    public static volatile AccountCore sharedBackend;

    public final ConnectionCounters sessionLock = new ConnectionCounters();

    public final AccountCore sharedAccount;
    public long lastUpdateTime;

    /**
     * Both lookups return the same per-process core. The executor cast throws ClassCastException
     * if the core's executor is not an ExecutorService.
     */
    public NthbeNativeAccountBackend(Context context) {
        sharedAccount = getSharedAccount(context);

        // Run the "app start" task on the account core's background executor.
        AccountCore account = getSharedAccount(context);
        ((ExecutorService) account.tasks.executor).execute(new DispatchTask(
                account, 1, "app start"));

        SessionCurrentCheck sessionFilter = new SessionCurrentCheck();

        // Callbacks of the update install receiver.
        NthbeUpdateInstallReceiver.statusCallback = new SessionFinishedHandler();
        // These are static fields, so each new backend replaces the receiver's callbacks.
        NthbeUpdateInstallReceiver.sessionFilter = sessionFilter;
    }

    /**
     * Cancels the UDP capability checks in flight and, when the cached record for the selected server
     * reports no UDP relay, returns the profile with proxied UDP off.
     */
    public static NativeProfile prepareTunnelProfile(Context context, NativeProfile profile,
                                                     long requestedServer) {
        AccountCore account = getSharedAccount(context);
        UdpCapabilityCache cache = account.udpCapabilityCache;
        CheckSession toCancel;
        // Under cache.lock: bump the generation, flag the active check, and detach the pending
        // one. The detached check is cancelled after the lock is released, so cancel() never runs
        // while cache.lock is held.
        synchronized (cache.stateLock) {
            cache.generation++;
            CheckSession probe = cache.pendingCheck;
            if (probe != null) {
                // An earlier cancel reason is kept, not overwritten.
                if (probe.dropReason == null) {
                    probe.dropReason = "dropped: a tunnel started";
                }
                probe.cancelled.set(true);
            }
            toCancel = cache.deferredCheck;
            cache.deferredCheck = null;
        }
        if (toCancel != null) {
            toCancel.runThenFinish(0, "dropped: a tunnel started");
        }

        String cacheKey = accountCacheKeyFor(getSharedAccount(context), profile, requestedServer);
        NativeProfile effective = profile;
        // With no derivable key, the profile is returned unchanged.
        if (cacheKey != null) {
            UdpCapabilityCache lookupCache = getSharedAccount(context).udpCapabilityCache;
            Supplier currentToken = lookupCache.keySupplier;
            String token = null;
            // A failing token supplier is treated like having no token.
            if (currentToken != null) {
                try {
                    token = (String) currentToken.get();
                } catch (RuntimeException ignored) {
                    token = null;
                }
            }
            // Status 2: the server has no UDP relay.
            if (lookupCache.lookupState(cacheKey, token) == 2) {
                effective = profile.withUdpRelay(2);
            }
        }
        // Identity test: the message is logged only when withUdpRelay produced a different object.
        if (effective != profile) {
            Log2.info(
                    "Line UDP %d: no UDP relay, proxied UDP off for this tunnel", requestedServer);
        }
        return effective;
    }

    /** Sign-out: clears the native file log and the exported diagnostic and capture files. */
    public static void clearSignOutData() {
        // Reads the static appContext, so NthbeApplication.onCreate must have run.
        NativeFileLog.clear();

        File cache = NthbeApplication.appContext.getCacheDir();
        for (String subdir : new String[] {"nthbe-diagnostics", "nthbe-capture"}) {
            // listFiles() gives null for a missing or unreadable directory. Only direct entries
            // are deleted, and a non-empty subdirectory fails and is warned about.
            File[] files = new File(cache, subdir).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        Log2.warn("Export file not removed at sign-out");
                    }
                }
            }
        }
        Log2.info("Signed out: logs and exports of the account cleared");
    }

    /** Deletes downloaded update files from the cache. */
    public static void clearUpdateDownloads(Context context) {
        File[] files = new File(context.getCacheDir(), "updates").listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log2.warn("Update download not removed: %s", file.getName());
                }
            }
        }
    }

    /** The server's own name for display, or an empty string when it would repeat the server's label. */
    public static String serverNameOrEmpty(NativeVersionClient.Server entry) {
        // Index 0 is enough here, because the index only affects the position label. Example:
        // location "Paris" with name "Paris" gives "".
        String name = entry.name == null ? "" : entry.name.trim();
        return name.equals(serverLabel(entry, 0)) ? "" : name;
    }

    /** Display label of a server entry: the location name, then the server's name, then a position label. */
    public static String serverLabel(NativeVersionClient.Server entry, int index) {
        String location = entry.location;
        if (location != null && !location.trim().isEmpty()) {
            return location.trim();
        }
        String name = entry.name;
        if (name != null && !name.trim().isEmpty()) {
            return name.trim();
        }
        // The index is zero-based, so index 2 gives "Server 3". An id of 0 or less gives "".
        return entry.id > 0L ? "Server " + (index + 1) : "";
    }

    /**
     * A copy of the shared account core's mesh peers.
     * Returns an empty array when the account core is unavailable.
     */
    public static NativeMeshRuntime.Peer[] meshPeers(Context context) {
        try {
            AccountCore account = getSharedAccount(context);
            // The clone is taken under the core's monitor; it is shallow, so the peers themselves
            // are shared. Any RuntimeException, including a null array, yields an empty array.
            synchronized (account) {
                return account.peers.clone();
            }
        } catch (RuntimeException ignored) {
            return new NativeMeshRuntime.Peer[0];
        }
    }

    /** Logs the rules libnthbekit left out of this compiled profile, at warn priority. */
    public static void logRuleIssues(
            NativeProfile profile, long serverId, String trigger) {
        List<String> skipped;
        List<String> unusable;
        try {
            // Argument 1 gives the rules the matcher cannot evaluate, and 0 gives the rules that
            // can never match, as the warning below reports.
            skipped = profile.ruleIssues(1);
            unusable = profile.ruleIssues(0);
        } catch (RuntimeException fault) {
            Log2.warn(
                    "routing: server %d %s: left-out rules unreadable: %s",
                    serverId, trigger, fault.getMessage());
            return;
        }
        if (skipped.isEmpty() && unusable.isEmpty()) {
            return;
        }
        Log2.warn(
                "routing: server %d %s: libnthbekit left out %d rule(s) the shared matcher cannot "
                        + "evaluate (not evaluated): %s; %d rule(s) that can never match a host name or "
                        + "address: %s",
                serverId, trigger, skipped.size(), joinRuleList(skipped),
                unusable.size(), joinRuleList(unusable));
    }

    public static String joinRuleList(List<String> entries) {
        // At most 10 entries are shown. Example: 13 entries give the first 10, then " | +3 more".
        String joined = String.join(" | ", entries.subList(0, Math.min(entries.size(), 10)));
        return entries.size() > 10 ? joined + " | +" + (entries.size() - 10) + " more" : joined;
    }

    /**
     * Double-checked creation. The volatile field lets the fast path see a fully built core, and
     * the application context keeps the core from holding an Activity.
     */
    public static AccountCore getSharedAccount(Context context) {
        AccountCore account = sharedBackend;
        if (account != null) {
            return account;
        }
        synchronized (NthbeNativeAccountBackend.class) {
            if (sharedBackend == null) {
                sharedBackend = new AccountCore(context.getApplicationContext());
            }
            return sharedBackend;
        }
    }

    /**
     * Builds the install profile from the authenticated shared account core: a pending profile is
     * handed over once; otherwise the profile stored for this account is loaded.
     */
    public static ProfileSnapshot restoreAccountSession(Context context) {
        AccountCore account = getSharedAccount(context);
        AccountCore.ensureReady(account);
        synchronized (account) {
            if (!account.isAuthenticated()) {
                throw new IllegalStateException("Shared account is not authenticated");
            }
            // A pending profile is handed over once; clearing it makes the next call load the
            // stored profile.
            if (account.pendingProfile != null) {
                ProfileSnapshot result = new ProfileSnapshot(
                        account.pendingProfile, account.pendingAccount, account.pendingServer);
                account.pendingProfile = null;
                account.pendingAccount = 0;
                account.pendingServer = 0;
                return result;
            }
            // No pending profile: load the one stored for this account.
            long accountId = account.selectedAccount =
                    account.sessionOwner.snapshot()[1];
            account.serverSelected = false;
            NativeVersionClient.ServerProfile profile;
            try {
                profile = account.versionClient.loadServerProfile(accountId, account.profileStorage);
            } catch (RuntimeException stored) {
                throw new IllegalStateException("No line stored for this account on this device", stored);
            }
            long serverId = profile.server;
            // A non-positive server closes the loaded profile before throwing.
            if (serverId <= 0L) {
                profile.close();
                throw new IllegalStateException("Stored profile requires server reselection");
            }
            account.serverSelected = true;
            account.selectedServer = serverId;
            logRuleIssues(profile.profile, serverId, "restored");
            return new ProfileSnapshot(profile.profile, profile.account,
                    profile.server);
        }
    }

    /** The account cache key of a server and the profile's node key, or null when none can be derived. */
    public static String accountCacheKeyFor(
            AccountCore account, NativeProfile profile, long server) {
        // Key material is "server|nodeKey", with the key trimmed and lowercased in Locale.ROOT.
        // Example: server 7 with node key " AbC " gives "7|abc". A null node key, or any other
        // RuntimeException, yields null.
        try {
            return account.versionClient.accountCacheKey(0L,
                    server + "|"
                            + Objects.requireNonNull(profile.nodeKey())
                                    .trim()
                                    .toLowerCase(Locale.ROOT));
        } catch (RuntimeException noVerifier) {
            return null;
        }
    }

    /** Downloads and parses the stable Android update manifest through libnthbekit. */
    public static NativeAppUpdate.Release fetchUpdateRelease(NativeAppUpdate.Task task) throws NativeAppUpdate.UpdateException {
        final String manifestUrl;
        try {
            manifestUrl = "https://downloads.example/update.php"
                    + "?channel=stable"
                    + "&product=android"
                    + "&client_version=" + URLEncoder.encode("2.0.13", "UTF-8")
                    + "&client_build=577";
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is a charset every JVM must support, so this branch cannot run.
            throw new IllegalStateException(impossible);
        }
        NativeAppUpdate.Release release = NativeAppUpdate.parse("nthbe-android", "stable", ".apk",
                manifestUrl, "2.0.13",
                Integer.toString(577), NativeAppUpdate.fetchManifest(manifestUrl, 20_000, task));
        // Any non-zero status rejects the release.
        if (release.status != 0) {
            throw new IllegalStateException("Update manifest rejected (status " + release.status + ")");
        }
        return release;
    }

    /**
     * Runs a mesh device call on the shared account core and returns the native status code. When it
     * reports -6 or -10, the call is tried on the running VPN service's mesh runtime as well.
     */
    public static int callMeshDevice(Context context, String account, boolean paidPremium, String label,
                                     ToIntFunction<NativeMeshRuntime> call) {
        int result;
        try {
            AccountCore core = getSharedAccount(context);
            AccountCore.ensureReady(core);
            result = AccountCore.callMeshDevice(core, account, paidPremium, label, call);
        } catch (RuntimeException unavailable) {
            Log2.warn("Mesh device %s unavailable: %s", label, unavailable.getMessage());
            // -2 is not a retry code, so an unavailable core is never retried on the service.
            result = -2;
        }
        // Retry on the VPN service's mesh runtime.
        if (result == -6 || result == -10) {
            NthbeNativeVpnService service = NthbeNativeVpnService.instance;
            NativeMeshRuntime service_mesh = service == null ? null : service.meshRuntime;
            int onService = Integer.MIN_VALUE;
            if (service_mesh != null) {
                try {
                    onService = call.applyAsInt(service_mesh);
                } catch (IllegalStateException mid_align) {
                    onService = Integer.MIN_VALUE;
                }
            }
            if (onService != Integer.MIN_VALUE) {
                Log2.info("Mesh device %s: %d on the app's runtime, %d on the VPN's", label, result, onService);
                result = onService;
            }
        }
        return result;
    }

    /** Refreshes the mesh peers through the shared account core; failures are logged. */
    public static void refreshMeshPeers(Context context, String account, boolean paidPremium) {
        try {
            AccountCore core = getSharedAccount(context);
            AccountCore.ensureReady(core);
            AccountCore.refreshMeshPeers(core, account, paidPremium);
        } catch (RuntimeException unavailable) {
            Log2.warn("Mesh peer refresh unavailable: %s", unavailable.getMessage());
        }
    }
}
