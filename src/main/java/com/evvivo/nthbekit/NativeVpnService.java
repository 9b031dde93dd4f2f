package com.evvivo.nthbekit;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.account.VpnServiceConfigurer;
import app.net.NetUtils;
import app.vpn.task.DispatchTask;
import app.dispatch.TaggedDispatcher;

/**
 * Base VPN service that ties together the {@link UnderlayMonitor}, the
 * {@link NativeTun} session, the foreground notification and the mesh retry
 * scheduling started by {@link #startMesh}.
 */
public abstract class NativeVpnService extends VpnService {
    public static final long connectTimeoutMillis;
    public static final long retryIntervalMillis;

    public static long sessionSeq;
    public static final Semaphore startGate = new Semaphore(1);
    public static final Object staticLock = new Object();

    static {
        connectTimeoutMillis = 5000L;
        retryIntervalMillis = 5000L;
    }

    /**
     * Guards the start and stop flags, tunnel, mesh, executor, meshCloser, retryFuture, generation
     * and retiredClosers. UnderlayMonitor takes its own lock first and this one second, so code
     * holding this lock must not wait on the monitor.
     */
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HandlerThread underlayThread;
    public UnderlayMonitor underlayMonitor;
    public boolean foregroundStarted;
    public NativeTun tunnel;
    public NativeTun meshTunnel;
    public VpnServiceConfigurer mesh;
    public ScheduledExecutorService executor;
    public AutoCloseable meshCloser;
    public ScheduledFuture retryFuture;
    public long generation;
    public long retryDelay;
    public final ArrayList retiredClosers = new ArrayList();
    /**
     * In this class started, stopRequested and destroyed are only ever set, never cleared, so each
     * instance accepts one start; after a stop or destroy every later onStartCommand is ignored.
     */
    public boolean started, stopRequested, stopDeferred, destroyed;
    public Throwable pendingError;
    public int mtu = 1500;
    public int mtuLimit = 1500;

    public Runnable onDestroyCallback;

    /** Closes the given resource, ignoring a null resource and any failure. */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks that the intent targets a service of the calling application and
     * that VPN consent has been given, then starts the service.
     *
     * @param context The calling context
     * @param intent The explicit service intent
     */
    public static void startVpnService(Context context, Intent intent) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(intent);
        if (intent.getComponent() == null
                || !context.getPackageName().equals(intent.getComponent().getPackageName()))
            throw new IllegalArgumentException("Use an explicit service in the current application");
        if (prepare(context) != null)
            throw new SecurityException("VPN consent is required before launch");
        if (context.startService(intent) == null)
            throw new IllegalStateException("Native VPN service is unavailable");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        underlayThread = new HandlerThread("nthbekit-underlay");
        underlayThread.start();
        underlayMonitor = new UnderlayMonitor(this,
                new Handler(underlayThread.getLooper()),
                new TaggedDispatcher(25, this));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The start is claimed under the lock so that a second start command returns without
        // starting again.
        synchronized (lock) {
            if (started || stopRequested || destroyed)
                return START_NOT_STICKY;
            started = true;
        }
        try {
            // A null intent or missing consent is not thrown to the system; like every other start
            // failure it is routed to reportError.
            if (intent == null || prepare(this) != null)
                throw new SecurityException(
                        "VPN consent is required before starting the native service");
            // Monitoring starts before the foreground call, so if it throws, the service never
            // enters the foreground.
            underlayMonitor.startMonitoring();
            Notification notification = Objects.requireNonNull(createNotification());
            // From API 34 a foreground service must declare a type.
            if (Build.VERSION.SDK_INT >= 34)
                NetUtils.startForegroundWithType(this, getNotificationId(), notification);
            else startForeground(getNotificationId(), notification);
            foregroundStarted = true;
            // The start work runs on its own thread, so onStartCommand returns quickly to the main
            // thread.
            new Thread(new DispatchTask(this, 13, intent), "nthbekit-vpn").start();
        } catch (RuntimeException | Error failure) {
            reportError(Integer.MIN_VALUE, failure, null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onRevoke() {
        stopTunnel();
    }

    @Override
    public final void onDestroy() {
        Runnable callback;
        // The callback is taken and cleared under the lock, so it runs at most once, after
        // super.onDestroy.
        synchronized (lock) {
            destroyed = true;
            callback = onDestroyCallback;
            onDestroyCallback = null;
        }
        // stopRequested is set before the monitor closes, so a generation published meanwhile
        // skips the tunnel.
        stopTunnel();
        try {
            if (underlayMonitor != null)
                underlayMonitor.close();
        } catch (RuntimeException failure) {
            // A close failure is kept as pendingError only if no earlier failure was kept.
            fail(failure);
        }
        if (underlayThread != null) {
            // quitSafely lets messages already due run first; callbacks arriving after close
            // return on the closed flag.
            underlayThread.quitSafely();
            underlayThread = null;
        }
        super.onDestroy();
        if (callback != null)
            callback.run();
    }

    /**
     * Prepares the mesh on the given tunnel and schedules its first start.
     *
     * @param tunnel The active tunnel on which the mesh binds
     * @param mesh The mesh configuration
     */
    public final void startMesh(NativeTun tunnel, VpnServiceConfigurer mesh) {
        // This runs before the lock is taken, so it runs even when the check below throws.
        tunnel.prepareMesh();
        synchronized (lock) {
            // A non-null executor means the interface is up; only one mesh may be active at a
            // time.
            if (executor == null || this.mesh != null)
                throw new IllegalStateException("No interface, or its Mesh already started");
            generation++;
            this.mesh = mesh;
            meshTunnel = tunnel;
            // The first attempt is scheduled at once, and the backoff starts again at 2000 ms.
            retryDelay = 2000L;
            scheduleRetry(0L);
        }
    }

    /**
     * Stops a started mesh without ending the tunnel; its closer is kept
     * until the executor is shut down.
     */
    public final void stopMesh() {
        synchronized (lock) {
            if (executor == null || mesh == null)
                return;
            generation++;
            NativeTun removedTunnel = meshTunnel;
            if (retryFuture != null)
                retryFuture.cancel(false);
            // The closer is not closed here; shutdownExecutor closes it later.
            if (meshCloser != null)
                retiredClosers.add(meshCloser);
            mesh = null;
            meshCloser = null;
            meshTunnel = null;
            retryFuture = null;
            try {
                // The executor may already be shut down; in that case the task is dropped.
                executor.execute(new DispatchTask(this, 14, removedTunnel));
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /** Schedules the next mesh start attempt, replacing a pending one. */
    public final void scheduleRetry(long delay) {
        // Callers must hold lock. An attempt is scheduled only while a mesh is set and has no
        // closer yet.
        if (executor != null && mesh != null && meshCloser == null) {
            Future pending = retryFuture;
            // cancel(false) does not interrupt an attempt that is already running.
            if (pending != null)
                pending.cancel(false);
            ScheduledExecutorService scheduler = executor;
            try {
                retryFuture = scheduler.schedule(new DispatchTask(this, 15, scheduler),
                        delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                retryFuture = null;
            }
        }
    }

    /**
     * Schedules a mesh retry. A negative delay is derived from the retry time
     * given in epoch seconds, plus one second; without a retry time nothing is
     * scheduled.
     */
    public final void scheduleMeshRetry(double retryAt, VpnServiceConfigurer mesh, long delay) {
        if (delay < 0L) {
            double now = System.currentTimeMillis() / 1000.0;
            // Zero, negative and NaN retry times all fail this test. Example: retryAt 3.5 s ahead
            // gives 3500 + 1000 = 4500 ms; a past retryAt gives 1000 ms.
            if (!(retryAt > 0.0)) {
                delay = -1L;
            } else {
                delay = Math.max(0L, (long) ((retryAt - now) * 1000.0)) + 1000L;
            }
        }
        // Read without the lock; the task is scheduled on this snapshot.
        ScheduledExecutorService scheduler = executor;
        if (scheduler != null && delay >= 0L) {
            try {
                scheduler.schedule(new AccountExpiryCheck(this, mesh, retryAt, scheduler),
                        delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /** Shuts the mesh executor down and closes every pending mesh closer. */
    public final void shutdownExecutor() {
        ExecutorService scheduler;
        AutoCloseable closer;
        ArrayList retired;
        // State is swapped out under the lock. Shutdown and closing happen outside it, so closers
        // never run while the lock is held.
        synchronized (lock) {
            scheduler = executor;
            closer = meshCloser;
            executor = null;
            meshCloser = null;
            mesh = null;
            meshTunnel = null;
            retryFuture = null;
            generation++;
            retired = new ArrayList(retiredClosers);
            retiredClosers.clear();
        }
        if (scheduler != null)
            scheduler.shutdownNow();
        // Closers of earlier stopped meshes are closed before the current one.
        for (Object retiredCloser : retired)
            closeQuietly((AutoCloseable) retiredCloser);
        closeQuietly(closer);
    }

    /**
     * Passes up to four usable DNS servers of the current underlay to the
     * native side.
     */
    public final void applyDnsServers() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        UnderlayMonitor monitor = underlayMonitor;
        LinkProperties link = null;
        Network network;
        if (monitor == null) {
            network = null;
        } else {
            network = monitor.getUnderlyingNetwork();
        }
        if (connectivity != null && network != null)
            link = connectivity.getLinkProperties(network);
        // With no underlay or no link properties, an empty array is passed.
        List<InetAddress> servers = link == null ? Collections.<InetAddress>emptyList() : link.getDnsServers();
        ArrayList<byte[]> rawServers = new ArrayList<>(4);
        for (InetAddress address : servers) {
            // Wildcard, multicast and IPv6 link-local servers are skipped; IPv4 link-local ones
            // are kept. getAddress yields 4 or 16 bytes.
            if (address.isAnyLocalAddress() || address.isMulticastAddress()
                    || address instanceof Inet6Address && address.isLinkLocalAddress())
                continue;
            rawServers.add(address.getAddress());
            if (rawServers.size() == 4)
                break;
        }
        NativeTun.nativeSetSystemDnsServers(rawServers.toArray(new byte[0][]));
    }

    public final void requestStop() {
        synchronized (lock) {
            // Without a tunnel this does nothing. Unlike stopTunnel, it sets stopDeferred and
            // leaves stopRequested unset.
            if (stopRequested || destroyed || tunnel == null)
                return;
            stopDeferred = true;
            tunnel.requestStop();
        }
    }

    public final void stopTunnel() {
        synchronized (lock) {
            stopRequested = true;
            if (tunnel != null)
                tunnel.requestStop();
        }
    }

    /** Keeps the first failure and stops the tunnel. */
    public final void fail(RuntimeException failure) {
        synchronized (lock) {
            // Only the first failure is kept; later ones only repeat the stop.
            if (pendingError == null)
                pendingError = failure;
        }
        stopTunnel();
    }

    public final void reportError(int code, Throwable failure, long[] diagnostics) {
        // Errors always go through the main thread.
        mainHandler.post(new ServiceStopTask(
                this, code, failure, diagnostics));
    }

    /**
     * Builds the VPN interface for the given start intent.
     *
     * @param intent The app start intent
     */
    public abstract androidx.appcompat.widget.RequestFactory createBuilder(Intent intent);

    /** Builds the notification shown while the service runs in the foreground. */
    public abstract Notification createNotification();

    /** Identifier of the foreground notification. */
    public int getNotificationId() {
        return 21001;
    }

    /**
     * Called once the tunnel is ready.
     *
     * @param tunnel The active tunnel object
     */
    public abstract void onTunnelReady(NativeTun tunnel);

    public void onRunning() {
    }

    public void onStopping() {
    }

    public void onFailure(Throwable failure, long code) {
    }

    /**
     * Called after the native side was told about a new underlay generation.
     *
     * @param generation The new generation
     */
    public void onGenerationChanged(long generation) {
    }

    public void onTunnelClosed() {
    }

    public void onRoutesChanged(List routes, List excludedRoutes) {
    }

    public abstract void onTunnelReset();

    public abstract void onStopped(int result, Throwable failure, long[] diagnostics);

    /** Called when the plan has expired, before the tunnel stops. */
    public void onStopped() {
    }

    /**
     * Called when the tunnel ended for a new interface (a deferred stop), with the exit code of
     * its run loop.
     */
    public void onMtuChanged(int status) {
    }

    public void onMeshStateChanged(int state) {
    }
}
