/*
 * Supplies the session setup and lifecycle callbacks for a NativeVpnService. On each start it
 * picks a mesh-only or a proxy tunnel, builds the matching RequestFactory, and then starts, stops
 * or restarts the mesh runtime on the tunnel it is handed. A static instance field lets static
 * helpers reach the running service and fall back when there is none; these helpers cover line
 * changes, network checks, mesh status, socket protection and profile sharing. stateLock guards
 * the profile, tunnel and mesh fields. A replaced profile is closed after the lock is released,
 * and releaseSession closes the profile and last owner when the interface stops or is replaced.
 */
package com.evvivo.nthbe.android.core;

import app.account.AccountCore;
import app.icons.ProfileSnapshot;
import app.icons.LineRefreshTask;
import app.icons.AccountExecutor;
import app.account.ConnectionStatus;
import app.icons.MeshHandle;
import app.account.TunnelSession;
import app.account.VpnServiceConfigurer;
import app.account.VpnSessionConfigurer;

import tasks.FrameRunnable;

import emoji.support.CallbackAdapter;
import emoji.support.TaskRunner;

import app.dispatch.TaggedDispatcher;

import app.vpn.task.DispatchTask;

import logging.Log2;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.log.PZLogger.LogLevel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;

import androidx.appcompat.widget.RequestFactory;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.NatType;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState2;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.StartState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbekit.NativeMeshIdentity;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeMeshTraversal;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeSessionOwner;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.NativeVpnService;
import com.evvivo.nthbekit.NthbeKitHelper;
import com.evvivo.nthbekit.UnderlayMonitor;

import java.io.File;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class NthbeNativeVpnService extends NativeVpnService {
    /**
     * Set by createNotification and cleared by the stop callback only while it still points at
     * this service. Static helpers copy it into a local once, so a single call works against one
     * service.
     */
    public static volatile NthbeNativeVpnService instance;
    /**
     * createNotification copies this into meshOnly. createBuilder sets it to true when a failed
     * proxy start falls back to mesh-only, and onLineChanged reads it so it does not rebuild the
     * interface for a proxy line.
     */
    public static volatile boolean pendingMeshOnly;
    /**
     * meshOnlySession uses this list as the exported gateway routes when it is non-null. When it
     * is null, the routes are derived from the account's current mesh peers.
     */
    public static volatile List exportedGatewayRoutes;
    /**
     * Guards profile swaps, currentTun, meshStarted and meshFailed, and the published mesh handle,
     * runtime and client, so that readers such as sharedProfile and applyMeshState see them change
     * together.
     */
    public final Object stateLock = new Object();
    /**
     * Owned by the service. Each swap happens under stateLock and the previous profile is closed,
     * and releaseSession closes it and sets it to null.
     */
    public volatile NativeProfile profile;
    public NativeSessionOwner activeOwner;
    /**
     * Assigned only in meshOnlySession, where the owner is created here, and closed by
     * releaseSession. The proxy path borrows the account's session owner and never sets this
     * field.
     */
    public NativeSessionOwner lastOwner;
    public volatile boolean meshOnly;
    /**
     * When non-null, this beats the intent extra in createBuilder. onTunnelReset stops the tunnel
     * if it disagrees with meshOnly, so the next build uses it. createNotification resets it to
     * null.
     */
    public volatile Boolean meshOnlyOverride;
    /**
     * Set by onLineChanged just before requestStop, so that onMtuChanged keeps reporting
     * CONNECTING while the interface is replaced. onTunnelReset clears it.
     */
    public volatile boolean connecting;
    /**
     * Tells applyMeshState whether the mesh is running on currentTun; it is read and written under
     * stateLock.
     */
    public boolean meshStarted;
    /**
     * Set by onFailure and reported as START_FAILED by statusFor. Each fresh tunnel, successful
     * mesh start or release clears it again.
     */
    public volatile boolean meshFailed;
    /**
     * Non-null from onTunnelReady until releaseSession. applyMeshState only acts while it is set.
     */
    public volatile NativeTun currentTun;
    public volatile NativeMeshRuntime meshRuntime;
    public volatile NativeVersionClient versionClient;
    public volatile MeshHandle meshHandle;
    /**
     * Comes from the restored session in proxySession. onLineChanged compares against it, and
     * onRunning and onStopping queue account work only when it is above zero.
     */
    public volatile long lineId;
    /**
     * Together with attachedNanos this gives the logged setupMs. For example, a start at
     * 1,000,000,000 ns and an attach at 1,350,000,000 ns logs 350 ms.
     */
    public long startNanos;
    public long attachedNanos;
    /**
     * Copied from the account view on a successful build and handed to scheduleMeshRetry when the
     * tunnel attaches.
     */
    public double expiryUnixSeconds;
    /**
     * Taken from slots 4 and 5 of the active profile's info() array and used only in the attach
     * log line.
     */
    public int resolverFamily;
    public int resolverPort;
    /**
     * Read only on the proxy path. When it is false, onTunnelReady turns IPv6 off on the proxy
     * tunnel.
     */
    public boolean ipv6Enabled;
    public boolean proxyByApps;
    public List appList = Collections.emptyList();
    /**
     * Computed by meshOnlySession. onTunnelReady snapshots it for the periodic mesh-only task.
     */
    public List gatewayRoutes = Collections.emptyList();

    /**
     * Rebuilds the proxy interface when the line it uses changes: it sets connecting, reports
     * CONNECTING and calls requestStop. Nothing happens when there is no service, the session is
     * mesh-only, the line differs or ConnectionStatus already reports a state change.
     */
    public static void onLineChanged(long changedLineId) {
        NthbeNativeVpnService service = instance;
        if (service != null && !service.meshOnly && service.lineId == changedLineId && !ConnectionStatus.isStateChanged()) {
            boolean meshOnly = service.meshOnly;
            Boolean override = service.meshOnlyOverride;
            boolean pending = pendingMeshOnly;
            // meshOnly is read again here, together with the override and the pending flag. A
            // switch to mesh-only that was requested after the first check therefore only logs and
            // does not replace the interface.
            if (!meshOnly && (override == null || !override) && !pending) {
                Log2.info("Line %d changed: a new interface with it", changedLineId);
                service.connecting = true;
                ConnectionStatus.setState(ConnectionState.CONNECTING, Boolean.FALSE, false);
                service.requestStop();
                return;
            }
            Log2.info("Line %d changed: Mesh alone was asked meanwhile; no new interface for it", changedLineId);
        }
    }

    /**
     * Creating a channel with an existing id does not add a second channel, so this can run on
     * every refresh. The content text follows meshOnly, which is why onTunnelReset posts the
     * notification again once the mode is final.
     */
    public final Notification buildNotification() {
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("nthbe-vpn", getString(R.string.vpn_notification_title), 2));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NthbeActivity.class), 201326592);
        return new Notification.Builder(this, "nthbe-vpn").setSmallIcon(2131165277)
                .setContentTitle(getString(R.string.vpn_notification_title)).setContentText(getString(meshOnly ? R.string.vpn_notification_mesh : R.string.vpn_notification_running))
                .setContentIntent(contentIntent).setOngoing(true).build();
    }

    public final ArrayList localIpv4Networks() {
        ArrayList networks = new ArrayList<>();
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity == null) {
            return networks;
        }
        try {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                LinkProperties linkProperties = connectivity.getLinkProperties(network);
                // Skip VPN transports (4) and keep only IPv4 link addresses.
                if (capabilities != null && linkProperties != null && !capabilities.hasTransport(4)) {
                    for (LinkAddress address : linkProperties.getLinkAddresses()) {
                        if (address.getAddress() instanceof Inet4Address) {
                            networks.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log2.warn("Local networks unavailable: %s", e.getMessage());
        }
        return networks;
    }

    public final RequestFactory meshOnlySession(NativeVersionClient client) {
        if (!getSharedPreferences("nthbe-runtime", 0).getBoolean("mesh-enabled", false)
                || !NativeMeshIdentity.persistentKeysSupported()) {
            throw new IllegalStateException("Mesh is off or unavailable on this device");
        }
        NativeProfile meshProfile = client.createMeshProfile(1500);
        int[] info;
        NativeSessionOwner owner;
        // If info() or the owner constructor fails, the new profile is closed before rethrowing,
        // so a failed build does not keep it open. Both RuntimeException and Error take this path.
        try {
            info = meshProfile.info();
            owner = new NativeSessionOwner();
        } catch (RuntimeException e) {
            meshProfile.close();
            throw e;
        } catch (Error e) {
            meshProfile.close();
            throw e;
        }

        NativeProfile previous;
        // The swap happens under stateLock, so sharedProfile reads either the old or the new
        // profile as a whole. The old one is closed only after the lock is released.
        synchronized (stateLock) {
            previous = profile;
            profile = meshProfile;
        }

        // The identity check keeps the code from closing the profile it has just installed.
        if (previous != null && previous != meshProfile) {
            previous.close();
        }

        activeOwner = owner;
        lastOwner = owner;
        resolverFamily = info[4];
        resolverPort = info[5];
        List exported = exportedGatewayRoutes;
        // With no exported list supplied, the routes come from the account's current mesh peers
        // through gatewayRoutesOf.
        if (exported == null) {
            exported = gatewayRoutesOf(NthbeNativeAccountBackend.meshPeers(this));
        }

        ArrayList local = localIpv4Networks();
        String[] routes = NativeMeshTraversal.gatewayRoutes(NthbeKitHelper.toStringArray(exported),
                NthbeKitHelper.toStringArray(local));
        List gateways;
        // An empty result becomes the shared immutable empty list; otherwise the array is copied
        // into a mutable list.
        if (routes.length == 0) {
            gateways = Collections.emptyList();
        } else {
            gateways = new ArrayList<>(Arrays.asList(routes));
        }

        gatewayRoutes = gateways;
        // The capacity leaves room for the two fixed entries added ahead of the gateway networks.
        ArrayList vpnRoutes = new ArrayList<>(gateways.size() + 2);
        vpnRoutes.add("10.88.0.0/16");
        vpnRoutes.add("10.77.0.1/32");
        vpnRoutes.addAll(gateways);
        Log2.info("Mesh-only VPN: %d routes, gateway networks %s (exported %s, local %s)",
                vpnRoutes.size(), gatewayRoutes, exported, local);
        return new RequestFactory(profile, owner, null, new VpnSessionConfigurer(this, vpnRoutes));
    }

    /**
     * Gathers the raw routes string of each gateway peer and filters the strings through
     * NativeMeshTraversal with no local networks to compare against. The result is either an empty
     * immutable list or a mutable copy of the array.
     */
    public static List gatewayRoutesOf(NativeMeshRuntime.Peer[] peers) {
        ArrayList exported = new ArrayList<>();
        for (NativeMeshRuntime.Peer peer : peers) {
            if (peer.gateway) {
                exported.add(peer.routes);
            }
        }

        List local = Collections.emptyList();
        String[] routes = NativeMeshTraversal.gatewayRoutes(NthbeKitHelper.toStringArray(exported),
                NthbeKitHelper.toStringArray(local));
        return routes.length == 0 ? Collections.emptyList() : new ArrayList<>(Arrays.asList(routes));
    }

    /**
     * Restores the account session, queues two account tasks in the background, and then turns the
     * session profile into the tunnel profile through up to three reconfigure steps, each of which
     * closes the profile it replaces. Any failure closes whichever profile is current and
     * rethrows. Success swaps the profile in and returns a factory that also carries the session
     * values and a fake-DNS directory.
     */
    public final RequestFactory proxySession() {
        ProfileSnapshot session;
        try {
            session = NthbeNativeAccountBackend.restoreAccountSession(this);
        } catch (RuntimeException e) {
            // A failed restore records retry code 4 before the exception propagates to
            // createBuilder.
            ConnectionStatus.setRetryCount(4);
            throw e;
        }

        NativeProfile tunnelProfile = session.value;
        AppRoutingConfig selection;
        NativeSessionOwner owner;
        int[] info;
        try {
            lineId = session.before;
            AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
            // Both queued tasks are best-effort: a RuntimeException from submission, such as
            // RejectedExecutionException, is swallowed so the tunnel build continues.
            try {
                AccountExecutor tasks = account.tasks;
                FrameRunnable task = new FrameRunnable(3, account);
                ((ExecutorService) tasks.executor).execute(task);
            } catch (RuntimeException ignored) {
            }
            long selectedLine = session.before;
            AccountCore reportAccount = NthbeNativeAccountBackend.getSharedAccount(this);
            // The account generation read here is passed to the refresh task along with the
            // selected line.
            long generation = reportAccount.generation.get();
            try {
                AccountExecutor tasks = reportAccount.tasks;
                LineRefreshTask task = new LineRefreshTask(reportAccount, 1, selectedLine, generation);
                ((ExecutorService) tasks.executor).execute(task);
            } catch (RuntimeException ignored) {
            }
            NativeProfile prepared = NthbeNativeAccountBackend.prepareTunnelProfile(this, tunnelProfile, session.before);
            // prepareTunnelProfile may hand back the same instance. The input is closed only when
            // a different profile replaced it.
            if (prepared != tunnelProfile) {
                tunnelProfile.close();
                tunnelProfile = prepared;
            }

            selection = AppRoutingConfig.load(this);
            AppRoutingMode mode = selection.mode;
            // The flag is true for ONLY mode whatever the list holds, or for EXCEPT mode with a
            // non-empty list, and only on API level 29 or later. For example, EXCEPT with no apps
            // gives false and the profile is not reconfigured.
            proxyByApps = (mode == AppRoutingMode.ONLY || mode == AppRoutingMode.EXCEPT && !selection.apps.isEmpty())
                    && Build.VERSION.SDK_INT >= 29;
            List apps = appList = selection.apps;
            AppRoutingMode currentMode = selection.mode;
            NativeProfile routedProfile;
            // This is the negation of the proxyByApps test, so the routing JSON is applied exactly
            // when app-based routing is in force.
            if (currentMode != AppRoutingMode.ONLY && (currentMode != AppRoutingMode.EXCEPT || apps.isEmpty())
                    || Build.VERSION.SDK_INT < 29) {
                routedProfile = tunnelProfile;
            } else {
                routedProfile = tunnelProfile.reconfigure(selection.toJson());
                tunnelProfile.close();
                tunnelProfile = routedProfile;
            }
            // applyRelayPolicy closes routedProfile, so tunnelProfile must now point at the
            // returned profile for the catch blocks below to close the right one.
            tunnelProfile = applyRelayPolicy(this, routedProfile);

            if (proxyByApps) {
                Log2.info("Proxy by apps: %s, %d apps", selection.mode, selection.apps.size());
            }
            // A profile that cannot be activated records retry code 1 and fails the build; the
            // catch below closes the profile.
            if (!tunnelProfile.activatable()) {
                ConnectionStatus.setRetryCount(1);
                throw new IllegalStateException("Profile left out rules this device cannot apply (no regex engine) and they would route");
            }

            AccountCore ownerAccount = NthbeNativeAccountBackend.getSharedAccount(this);
            AccountCore.ensureReady(ownerAccount);
            // The proxy session borrows the account's owner. It is kept in activeOwner only, so
            // releaseSession does not close it.
            owner = ownerAccount.sessionOwner;
            info = tunnelProfile.info();
        } catch (RuntimeException e) {
            if (tunnelProfile != null) {
                tunnelProfile.close();
            }
            throw e;
        } catch (Error e) {
            if (tunnelProfile != null) {
                tunnelProfile.close();
            }
            throw e;
        }

        NativeProfile previous;
        synchronized (stateLock) {
            previous = profile;
            profile = tunnelProfile;
        }

        if (previous != null && previous != tunnelProfile) {
            previous.close();
        }

        activeOwner = owner;
        // The IPv6 preference is read per proxy build. onTunnelReady consults it only for proxy
        // tunnels.
        ipv6Enabled = getSharedPreferences("nthbe-runtime", 0).getBoolean("ipv6-traffic-enabled", false);
        resolverFamily = info[4];
        resolverPort = info[5];
        // The fake-DNS state lives under the no-backup files directory, so Android backups leave
        // it out.
        File fakeDnsDir = new File(getNoBackupFilesDir(), "native-fakedns");
        return new RequestFactory(tunnelProfile, activeOwner, session.after, session.before, fakeDnsDir,
                new VpnServiceConfigurer(this));
    }

    /**
     * Builds the JSON {"proxyUDP443Policy":"relay"} when the HTTP/3 relay preference is on and
     * "drop" otherwise. It reconfigures the source with that JSON and closes the source, so
     * callers must use only the returned profile afterwards.
     */
    public static NativeProfile applyRelayPolicy(Context context, NativeProfile source) {
        boolean relay = context.getSharedPreferences("nthbe-runtime", 0).getBoolean("http3-relay-enabled", false);
        String policy = "{\"proxyUDP443Policy\":\"" + (relay ? "relay" : "drop") + "\"}";
        NativeProfile reconfigured = source.reconfigure(policy.getBytes(StandardCharsets.UTF_8));
        source.close();
        return reconfigured;
    }

    /**
     * Starts the mesh on the given tunnel under the account's mesh lock, using the saved device
     * name and the underlying network from the underlay monitor. It then passes the monitor's
     * generation to the new runtime and publishes handle, runtime and client under stateLock. A
     * RuntimeException after the start closes the handle before rethrowing, so a half-started mesh
     * is not left running.
     */
    public static TunnelSession startMeshRuntime(NthbeNativeVpnService service, NativeTun tun) {
        String deviceName = NthbeNativeRuntimeBridge.meshDeviceName(service.getSharedPreferences("nthbe-runtime", 0)
                .getString("mesh-device-name", ""));
        long startedAt = SystemClock.elapsedRealtime();
        UnderlayMonitor monitor = service.underlayMonitor;
        Network network = monitor == null ? null : monitor.getUnderlyingNetwork();
        AccountCore account = NthbeNativeAccountBackend.getSharedAccount(service);
        AccountCore.ensureReady(account);
        long lockRequestedAt = SystemClock.elapsedRealtime();
        MeshHandle handle;
        synchronized (account.meshLock) {
            long waited = SystemClock.elapsedRealtime() - lockRequestedAt;
            // Only waits of 100 ms or more are logged, which keeps uncontended starts quiet.
            if (waited >= 100L) {
                Log2.info("Mesh start waited %d ms for the Mesh setup lock", waited);
            }
            handle = account.startMesh(tun, deviceName, network);
        }
        try {
            AccountCore clientAccount = NthbeNativeAccountBackend.getSharedAccount(service);
            AccountCore.ensureReady(clientAccount);
            NativeVersionClient client = clientAccount.versionClient;
            NativeMeshRuntime runtime = handle.runtime;
            UnderlayMonitor currentMonitor = service.underlayMonitor;
            long generation;
            // Without a monitor the generation is taken as 0. A closed monitor fails the start
            // with IllegalStateException.
            if (currentMonitor == null) {
                generation = 0L;
            } else {
                synchronized (currentMonitor) {
                    if (currentMonitor.closed) {
                        throw new IllegalStateException("Underlay monitor is closed");
                    }
                    generation = currentMonitor.generation;
                }
            }
            // The runtime is published only after networkChanged succeeds, so a failure here
            // closes the handle before the service ever exposes it.
            runtime.networkChanged(generation);
            synchronized (service.stateLock) {
                service.meshHandle = handle;
                service.meshRuntime = handle.runtime;
                service.versionClient = client;
                service.meshFailed = false;
            }
        } catch (RuntimeException e) {
            handle.close();
            throw e;
        }
        Log2.info("Mesh runtime started in %d ms", SystemClock.elapsedRealtime() - startedAt);
        return new TunnelSession(service, handle);
    }

    /**
     * Returns true at once while a proxy session runs. With no service, it also returns true when
     * auto-reconnect is off and the status changed or is CONNECTING or RUNNING. Otherwise it
     * returns false only when a usable network is found, and true when ConnectivityManager is
     * absent, no network is found or an exception occurs.
     */
    public static boolean networkDown() {
        NthbeNativeVpnService service = instance;
        boolean active;
        if (service != null) {
            active = !service.meshOnly;
        } else {
            ConnectionState state;
            synchronized (ConnectionStatus.class) {
                state = ConnectionStatus.state;
            }
            boolean autoReconnect;
            synchronized (ConnectionStatus.class) {
                autoReconnect = ConnectionStatus.autoReconnect;
            }
            boolean changed = ConnectionStatus.isStateChanged();
            active = !autoReconnect && (changed || state == ConnectionState.CONNECTING || state == ConnectionState.RUNNING);
        }

        if (active) {
            return true;
        }
        // instance is read again here, so the network lookup follows whichever service is
        // registered now.
        NativeVpnService current = instance;
        try {
            ConnectivityManager connectivity = NthbeApplication.appContext.getSystemService(ConnectivityManager.class);
            if (connectivity != null) {
                NetworkCapabilities capabilities = null;
                Network network;
                // With a service the underlay monitor's network is checked, and a missing monitor
                // counts as no network; without one, the system's active network is used.
                if (current != null) {
                    UnderlayMonitor monitor = current.underlayMonitor;
                    if (monitor == null) {
                        network = null;
                    } else {
                        network = monitor.getUnderlyingNetwork();
                    }
                } else {
                    network = connectivity.getActiveNetwork();
                }
                if (network != null) {
                    capabilities = connectivity.getNetworkCapabilities(network);
                }
                // Not a VPN (4), has INTERNET (12) and is not a captive portal (17).
                if (capabilities != null && !capabilities.hasTransport(4) && capabilities.hasCapability(12)
                        && !capabilities.hasCapability(17)) {
                    return false;
                }
                return true;
            }
            return true;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Builds the mesh status that the UI shows. Without persistent keys it reports mesh as
     * unsupported. With a live runtime and client it reads runtime stats and peers. Otherwise it
     * reads account peers, and the start state comes from meshFailed when a service exists, or
     * else from the account view and the connection state.
     */
    public static DownloadState statusFor(boolean running, String deviceName) {
        if (!NativeMeshIdentity.persistentKeysSupported()) {
            return new DownloadState(running, false, false, deviceName, 0L, 0L, 0L, 0L, Collections.emptyList(), false,
                    StartState.NONE, false);
        }
        NthbeNativeVpnService service = instance;
        if (service != null && service.meshRuntime != null && service.versionClient != null) {
            try {
                long[] stats = service.meshRuntime.stats();
                String runtimeName = service.meshRuntime.deviceName();
                // Stats are read through statAt, so a shorter array yields 0 for slots 9, 11 or 16
                // instead of throwing. Only bit 0 of slot 16 feeds the flag.
                boolean connected = statAt(stats, 0) != 0L;
                String name = runtimeName.isEmpty() ? deviceName : runtimeName;
                long generation = statAt(stats, 9);
                long peerTotal = statAt(stats, 1);
                long peerReady = statAt(stats, 5);
                long streams = statAt(stats, 11);
                ArrayList peers = toMeshPeers(service.meshRuntime.peers());
                boolean statusFlag = (statAt(stats, 16) & 1L) != 0L;
                return new DownloadState(running, true, connected, name, generation, peerTotal, peerReady, streams, peers,
                        true, StartState.NONE, statusFlag);
            } catch (IllegalStateException e) {
                // A runtime that has already closed gives a placeholder status with a generation
                // of 0 and a -1 field rather than an exception.
                return new DownloadState(running, true, deviceName, 0L, -1L, 1L, Collections.emptyList());
            }
        }

        if (!running) {
            return DownloadState.create(false, deviceName);
        }
        NativeVersionClient client;
        try {
            Context context = NthbeApplication.appContext;
            AccountCore account = NthbeNativeAccountBackend.getSharedAccount(context);
            AccountCore.ensureReady(account);
            client = account.versionClient;
        } catch (RuntimeException e) {
            return DownloadState.create(true, deviceName);
        }

        long generation;
        ArrayList peers;
        try {
            generation = client.meshPeers().generation;
            peers = toMeshPeers(NthbeNativeAccountBackend.meshPeers(NthbeApplication.appContext));
        } catch (RuntimeException e) {
            return DownloadState.create(true, deviceName);
        }

        try {
            DownloadState status = new DownloadState(true, true, deviceName, generation, 0L, 0L, peers);
            StartState startStatus;
            if (service != null) {
                // An account with no active plan reports PLAN_REQUIRED. With no service running, a
                // CONNECTING state reports NONE and any other state reports NOT_STARTED.
                startStatus = service.meshFailed ? StartState.START_FAILED : StartState.NONE;
            } else {
                NativeVersionClient.AccountView view = client.accountView(System.currentTimeMillis() / 1000.0, 0L);
                if (view.status == 0 && view.account > 0L && !view.active) {
                    startStatus = StartState.PLAN_REQUIRED;
                } else {
                    ConnectionState state;
                    synchronized (ConnectionStatus.class) {
                        state = ConnectionStatus.state;
                    }
                    startStatus = state == ConnectionState.CONNECTING ? StartState.NONE : StartState.NOT_STARTED;
                }
            }
            return status.withStartState(startStatus);
        } catch (RuntimeException ignored) {
        }
        return DownloadState.create(true, deviceName);
    }

    /**
     * Returns null when stat slot 4 is zero or the runtime throws IllegalStateException. Otherwise
     * it returns the gateway routes, which may be empty, so callers can tell "no answer" from "no
     * routes".
     */
    public static List meshGatewayRoutes(NativeMeshRuntime runtime) {
        List routes = null;
        try {
            if (statAt(runtime.stats(), 4) != 0L) {
                routes = gatewayRoutesOf(runtime.peers());
            }
        } catch (IllegalStateException ignored) {
        }
        return routes;
    }

    /**
     * For example, with stats {3, 7}, index 1 gives 7 while index 5, a negative index or a null
     * array gives 0.
     */
    public static long statAt(long[] stats, int index) {
        return stats != null && index >= 0 && index < stats.length ? stats[index] : 0L;
    }

    /**
     * Hands out a shared handle of the proxy profile, or null in mesh-only mode, with no profile,
     * or when share() throws IllegalStateException. meshOnly is checked again under stateLock
     * because the mode can change between the first check and taking the lock.
     */
    public static NativeProfile sharedProfile() {
        NthbeNativeVpnService service = instance;
        if (service != null && !service.meshOnly) {
            NativeProfile shared;
            synchronized (service.stateLock) {
                if (service.meshOnly || service.profile == null) {
                    return null;
                }
                try {
                    shared = service.profile.share();
                } catch (IllegalStateException e) {
                    return null;
                }
            }
            return shared;
        }
        return null;
    }

    /**
     * Returns true without protecting anything when no service is registered. Otherwise the result
     * of VpnService.protect is passed through.
     */
    public static boolean protectSocket(int socket) {
        VpnService service = instance;
        return service == null || service.protect(socket);
    }

    /**
     * Takes a stats snapshot and asks the runtime to refresh, then polls every 100 ms until slot 4
     * or slot 5 differs or timeoutMs passes. For example, 500 ms allows about five polls. It
     * returns false only when no runtime exists; a timeout or IllegalStateException still returns
     * true.
     */
    public static boolean waitForMeshChange(long timeoutMs) {
        NthbeNativeVpnService service = instance;
        NativeMeshRuntime runtime;
        if (service == null) {
            runtime = null;
        } else {
            runtime = service.meshRuntime;
        }
        if (runtime == null) {
            return false;
        }
        try {
            long[] before = runtime.stats();
            runtime.refresh();
            long deadline = SystemClock.elapsedRealtime() + timeoutMs;
            while (SystemClock.elapsedRealtime() < deadline) {
                long[] now = runtime.stats();
                if (statAt(now, 4) != statAt(before, 4) || statAt(now, 5) != statAt(before, 5)) {
                    return true;
                }
                SystemClock.sleep(100L);
            }
        } catch (IllegalStateException ignored) {
        }
        return true;
    }

    public static ArrayList toMeshPeers(NativeMeshRuntime.Peer[] peers) {
        ArrayList result = new ArrayList<>(peers.length);
        for (NativeMeshRuntime.Peer peer : peers) {
            ArrayList routes = new ArrayList<>();
            if (peer.gateway) {
                for (String route : peer.routes.split(",")) {
                    if (!route.isEmpty()) {
                        routes.add(route);
                    }
                }
            }

            result.add(new MeshPeer(peer.device, peer.name, peer.virtualIpv4, peer.role, peer.natType, peer.gateway,
                    ConnectionState2.fromNative(peer.state), NatType.fromNative(peer.pathType),
                    peer.retryAttempt, peer.activeStreams, peer.bytesSent, peer.bytesReceived, routes, peer.endpoint,
                    peer.nameShared));
        }
        return result;
    }

    /**
     * Chooses the mode, letting the override come first and otherwise using the intent extra with
     * the current meshOnly as its default. It then requires the native account owner and an
     * available session, failing with retry code 5 otherwise. An active subscription builds a
     * mesh-only or proxy session; an inactive one fails, recording retry code 3 only when an
     * account exists.
     */
    @Override
    public final RequestFactory createBuilder(Intent intent) {
        startNanos = System.nanoTime();
        Boolean override = meshOnlyOverride;
        boolean wasMeshOnly = meshOnly;
        meshOnly = override != null ? override.booleanValue()
                : intent.getBooleanExtra("com.evvivo.nthbe.android.extra.MESH_ONLY", meshOnly);
        boolean sessionAvailable = false;
        if (getSharedPreferences("nthbekit-account-owner", 0).getBoolean("native", false)) {
            AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
            AccountCore.ensureReady(account);
            sessionAvailable = account.isSessionAvailable();
        }

        if (!sessionAvailable) {
            ConnectionStatus.setRetryCount(5);
            throw new IllegalStateException("The shared account session is unavailable");
        }
        AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
        AccountCore.ensureReady(account);
        NativeVersionClient client = account.versionClient;
        // The account view is asked at the current time in Unix seconds.
        NativeVersionClient.AccountView view = client.accountView(System.currentTimeMillis() / 1000.0, 0L);
        int status = view.status;
        if (status == 0 && view.account > 0L && view.active) {
            expiryUnixSeconds = view.expirationUnixSeconds;
            if (meshOnly) {
                return meshOnlySession(client);
            }
            try {
                return proxySession();
            } catch (RuntimeException e) {
                // Only a switch from mesh-only to proxy falls back to mesh-only.
                if (!wasMeshOnly || !Boolean.FALSE.equals(override)) {
                    throw e;
                }
                Log2.log(LogLevel.ERROR, "Proxy tunnel from Mesh alone failed; Mesh alone again", null, e);
                // The fallback marks the status active and sets the override and the pending flag
                // to mesh-only. onTunnelReset then finds the override matching meshOnly and does
                // not stop the tunnel, and the next createNotification also starts in mesh-only.
                synchronized (ConnectionStatus.class) {
                    ConnectionStatus.active = true;
                }
                meshOnlyOverride = Boolean.TRUE;
                pendingMeshOnly = true;
                meshOnly = true;
                return meshOnlySession(client);
            }
        }
        if (status == 0 && view.account > 0L) {
            ConnectionStatus.setRetryCount(3);
        }
        throw new IllegalStateException("The current subscription is inactive");
    }

    /**
     * Registers this service as instance, takes the starting mode from pendingMeshOnly, clears any
     * override and reports CONNECTING in that mode before building the notification.
     */
    @Override
    public final Notification createNotification() {
        instance = this;
        meshOnly = pendingMeshOnly;
        meshOnlyOverride = null;
        ConnectionStatus.setState(ConnectionState.CONNECTING, meshOnly, false);
        return buildNotification();
    }

    /**
     * onTunnelReset reuses this id to replace the posted notification rather than add a second
     * one.
     */
    @Override
    public final int getNotificationId() {
        return 21002;
    }

    /**
     * Configures the new tunnel: capture, IPv6 and app owners for proxy mode, periodic tasks on
     * the base executor, and the mesh start or preparation under stateLock, before currentTun is
     * published. Owner lookups are best-effort and only log when they fail.
     */
    @Override
    public final void onTunnelReady(NativeTun tun) {
        tun.configureCapture(256, getSharedPreferences("nthbe-runtime", 0).getBoolean("capture-enabled", false));
        try {
            tun.configureCaptureOwner(this);
        } catch (RuntimeException e) {
            Log2.warn("Capture owner lookup unavailable: %s", e.getMessage());
        }

        if (!meshOnly && !ipv6Enabled) {
            tun.configureIpv6(false);
        }

        if (proxyByApps && !meshOnly) {
            try {
                tun.configureApplicationOwner(this, appList);
            } catch (RuntimeException e) {
                Log2.warn("App routing owner lookup unavailable: %s", e.getMessage());
            }
        }

        if (!meshOnly) {
            NthbeNativeRuntimeBridge.clearProductSnapshots();
        }

        if (!meshOnly) {
            TaggedDispatcher sampler = new TaggedDispatcher(23);
            // The base executor is read under its lock and may be null, and a task rejected
            // because it is shutting down is ignored instead of failing the tunnel.
            synchronized (lock) {
                ScheduledExecutorService executor = this.executor;
                if (executor != null) {
                    try {
                        TaskRunner task = new TaskRunner(this, tun, sampler, 7);
                        long interval = NativeVpnService.connectTimeoutMillis;
                        executor.scheduleWithFixedDelay(task, interval, interval, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        }

        synchronized (stateLock) {
            meshStarted = false;
            meshFailed = false;
            // Without persistent key support the mesh is neither started nor prepared. With the
            // preference off, prepareMesh runs instead of startMesh.
            if (NativeMeshIdentity.persistentKeysSupported()) {
                if (getSharedPreferences("nthbe-runtime", 0).getBoolean("mesh-enabled", false)) {
                    startMesh(tun, new VpnServiceConfigurer(this));
                    meshStarted = true;
                } else {
                    tun.prepareMesh();
                }
            }

            // currentTun is set inside the same lock as meshStarted, so applyMeshState never sees
            // a tunnel paired with stale mesh flags.
            currentTun = tun;
        }

        if (meshOnly) {
            List routes = gatewayRoutes;
            VpnServiceConfigurer configurer = new VpnServiceConfigurer(this);
            CallbackAdapter snapshot = new CallbackAdapter();
            // An unmodifiable copy fixes the gateway routes this interface was built with, even if
            // gatewayRoutes is later replaced.
            snapshot.primary = Collections.unmodifiableList(new ArrayList<>(routes));
            synchronized (lock) {
                ScheduledExecutorService executor = this.executor;
                if (executor != null) {
                    try {
                        TaskRunner task = new TaskRunner(this, snapshot, configurer, 6);
                        long interval = NativeVpnService.retryIntervalMillis;
                        executor.scheduleWithFixedDelay(task, interval, interval, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        }
    }

    /**
     * For proxy sessions with a known line, it logs a warning and queues a line refresh of kind 2,
     * passing the current account generation; a submission failure is ignored.
     */
    @Override
    public final void onRunning() {
        long line = lineId;
        if (!meshOnly && line > 0L) {
            Log2.warn("Line %d: its node failed and answered none", line);
            AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
            long generation = account.generation.get();
            try {
                AccountExecutor tasks = account.tasks;
                LineRefreshTask task = new LineRefreshTask(account, 2, line, generation);
                ((ExecutorService) tasks.executor).execute(task);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Marks the tunnel as attached. It schedules the mesh retry with the plan expiry, clears
     * connecting, reports RUNNING, logs setup time and posts the notification again in the final
     * mode.
     */
    @Override
    public final void onTunnelReset() {
        attachedNanos = System.nanoTime();
        double expiry = expiryUnixSeconds;
        VpnServiceConfigurer configurer = new VpnServiceConfigurer(this);
        synchronized (lock) {
            scheduleMeshRetry(expiry, configurer, -1L);
        }
        connecting = false;
        ConnectionStatus.setState(ConnectionState.RUNNING, meshOnly, false);
        Log2.info("Native VPN attached mode=%s setupMs=%d resolverFamily=%d resolverPort=%d",
                meshOnly ? "mesh-only" : "proxy", (attachedNanos - startNanos) / 1000000L, resolverFamily, resolverPort);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications != null) {
            notifications.notify(getNotificationId(), buildNotification());
        }

        Boolean override = meshOnlyOverride;
        // An override that disagrees with the running mode stops the tunnel so the next build uses
        // the requested mode. A matching mesh-only session instead queues a dispatch task on the
        // account.
        if (override != null && override.booleanValue() != meshOnly) {
            requestStop();
        } else if (meshOnly) {
            AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
            AccountExecutor tasks = account.tasks;
            DispatchTask task = new DispatchTask(account, 1, "Mesh alone");
            ((ExecutorService) tasks.executor).execute(task);
        }
    }

    /**
     * Only sets meshFailed, which statusFor turns into START_FAILED, and logs the retry delay.
     */
    @Override
    public final void onFailure(Throwable error, long retryDelayMs) {
        meshFailed = true;
        Log2.log(LogLevel.ERROR, "Mesh runtime unavailable: %s; retry in %d ms",
                new Object[]{error.getMessage(), retryDelayMs}, null);
    }

    /**
     * For proxy sessions with a known line, it queues the same kind-3 account task that
     * proxySession queues; submission failures are ignored.
     */
    @Override
    public final void onStopping() {
        if (!meshOnly && lineId > 0L) {
            AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
            try {
                AccountExecutor tasks = account.tasks;
                FrameRunnable task = new FrameRunnable(3, account);
                ((ExecutorService) tasks.executor).execute(task);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Releases the session, then clears instance only if no newer service has replaced it. It
     * reports ERROR or STOPPED depending on error and queues a dispatch task on the account.
     */
    @Override
    public final void onStopped(int status, Throwable error, long[] stats) {
        releaseSession(error);
        if (instance == this) {
            instance = null;
        }

        // sessionMs stays 0 when the tunnel never attached. For example, an attach 2,500,000,000
        // ns before the stop gives 2500 ms.
        long sessionMs = attachedNanos != 0L ? (System.nanoTime() - attachedNanos) / 1000000L : 0L;
        Log2.info("Native VPN finished status=%d sessionMs=%d stats=%d", status, sessionMs,
                stats == null ? 0 : stats.length);
        if (error != null) {
            Log2.log(LogLevel.ERROR, "Native VPN stopped", null, error);
            ConnectionStatus.setState(ConnectionState.ERROR, null, false);
        } else {
            ConnectionStatus.setState(ConnectionState.STOPPED, null, false);
        }

        AccountCore account = NthbeNativeAccountBackend.getSharedAccount(this);
        AccountExecutor tasks = account.tasks;
        DispatchTask task = new DispatchTask(account, 1, "tunnel stopped");
        ((ExecutorService) tasks.executor).execute(task);
    }

    /**
     * Releases the current session while the interface is replaced. If onLineChanged set
     * connecting, the status stays CONNECTING rather than dropping.
     */
    @Override
    public final void onMtuChanged(int status) {
        releaseSession(null);
        Log2.info("Native VPN interface replaced status=%d%s", status, "");
        if (connecting) {
            ConnectionStatus.setState(ConnectionState.CONNECTING, null, false);
        }
    }

    /**
     * Records retry code 2 for the end of the plan and logs which mode was running.
     */
    @Override
    public final void onStopped() {
        Log2.info("Plan expired: ending the VPN session (%s)", meshOnly ? "mesh-only" : "proxy");
        ConnectionStatus.setRetryCount(2);
    }

    /**
     * meshRuntime is read under stateLock, the same lock startMeshRuntime uses to publish it.
     */
    @Override
    public final void onGenerationChanged(long generation) {
        synchronized (stateLock) {
            if (meshRuntime != null) {
                meshRuntime.networkChanged(generation);
            }
        }
    }

    @Override
    public final void onRoutesChanged(List previousRoutes, List currentRoutes) {
        Log2.info("Mesh-only gateway networks changed %s -> %s: a new interface with the new routes",
                previousRoutes, currentRoutes);
    }

    /**
     * Under stateLock it clears the tunnel and mesh flags and closes the profile, and the finally
     * block sets the field to null even when close throws. It then clears activeOwner and closes
     * only lastOwner, the owner created by meshOnlySession.
     */
    public final void releaseSession(Throwable error) {
        synchronized (stateLock) {
            currentTun = null;
            meshStarted = false;
            meshFailed = false;

            try {
                if (profile != null) {
                    profile.close();
                }
            } finally {
                profile = null;
            }
        }

        activeOwner = null;
        NativeSessionOwner owner = lastOwner;
        if (owner != null) {
            owner.close();
        }

        lastOwner = null;
    }

    /**
     * Starts, stops or restarts the mesh on the running interface. Without persistent keys it
     * returns the negation of restart. With no tunnel, or for a restart while the mesh is stopped,
     * it returns false. A running mesh is stopped when it is being disabled or restarted, and
     * started again whenever enable is set and the mesh is not running.
     */
    public final boolean applyMeshState(boolean enable, boolean restart) {
        if (!NativeMeshIdentity.persistentKeysSupported()) {
            return !restart;
        }
        synchronized (stateLock) {
            NativeTun tun = currentTun;
            if (tun != null) {
                if (restart && !meshStarted) {
                    return false;
                }

                long startedAt = SystemClock.elapsedRealtime();

                try {
                    // For example, enable with restart while running stops and then starts the
                    // mesh. Disable without restart while already stopped does nothing and still
                    // returns true.
                    if (meshStarted && (!enable || restart)) {
                        stopMesh();
                        meshStarted = false;
                        meshFailed = false;
                    }

                    if (enable && !meshStarted) {
                        startMesh(tun, new VpnServiceConfigurer(this));
                        meshStarted = true;
                    }
                } catch (IllegalStateException e) {
                    Log2.warn("Mesh %s on the running interface refused: %s", enable ? "start" : "stop", e.getMessage());
                    return false;
                }

                Log2.info("Mesh %s on the running %s interface in %d ms",
                        restart ? "restarted" : (enable ? "started" : "stopped"), meshOnly ? "mesh-only" : "proxy",
                        SystemClock.elapsedRealtime() - startedAt);
                return true;
            }
        }
        return false;
    }

}
