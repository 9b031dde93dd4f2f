/*
 * Runs one of many small jobs against an owner object and a payload, with taskId choosing the job,
 * so one Runnable type can be posted to handlers and executors across the app. Most cases are
 * short UI or view-model steps: delivering callbacks, dispatching actions, applying loaded images
 * or entries, and showing the update prompt. Case 13 runs a whole VPN session: it takes
 * NativeVpnService.ownerPermit, establishes and runs a NativeTun, can restart in place by handing
 * the old tunnel and descriptor to the new pass, and reports its end through finishSession. Case
 * 15 makes one lease attempt with exponential backoff, guarded by the scheduler and lease
 * generation read under vpn.lock. Some cases chain into others: 22 posts 20 to the UI handler, and
 * 0 schedules StartupTask.
 */
package app.service;

import app.icons.AccountHolder;
import app.icons.ImageLoadListener;
import app.icons.LeaseSource;
import app.icons.LongBitTree;
import app.icons.NamedThreadFactory;
import app.icons.RefreshCallback;
import app.icons.ServiceLease;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.D_2;
import androidx.appcompat.widget.ServerLogoLoader;

import app.actions.DownloadStateAction;
import app.actions.HomeViewModel;
import app.actions.LoggingCallback;
import app.actions.QueuedTask;
import app.actions.StateConsumer;
import app.actions.StateResetConsumer;
import app.actions.StatusMessageAction;
import app.actions.TaskQueue;

import app.async.ResultDelivery;
import app.failure.Callback;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbekit.BuilderConfigurer;
import com.evvivo.nthbekit.CheckRequest;
import com.evvivo.nthbekit.CheckTask;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.NativeVpnService;
import com.evvivo.nthbekit.TunConfigurer;
import com.evvivo.nthbekit.UdpCheckManager;

import app.ui.BitmapCache;
import app.ui.ImageRequest;
import app.ui.ImageTarget;
import app.ui.MainScreen;
import app.ui.MenuActionClickListener;
import app.ui.NetworkMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

// A runnable whose work is chosen by taskId, acting on owner and payload.
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 22 have their own case, and any other value falls
     * to default.
     */
    public final int taskId;
    /**
     * Owner and payload are cast in each case to the types that case needs, so a taskId paired
     * with the wrong objects fails with ClassCastException when the task runs.
     */
    public final Object owner;
    public final Object payload;

    public BackgroundTask(Object owner, int taskId, Object payload) {
        this.taskId = taskId;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Case 13 runs one VPN session, with owner as the service and payload as the start intent.
     * Each of the four endings clears vpn.activeTun, calls onTunClosed, releases the permit only
     * if this call took it, and passes exit code, error and statistics to finishSession.
     * Integer.MIN_VALUE as the exit code means no run returned from runBlocking.
     */
    private final void runVpnSession() {
        NativeVpnService vpn = (NativeVpnService) this.owner;
        Intent startIntent = (Intent) this.payload;
        // buildConfig reads this copy on every pass, never the start intent itself.
        Intent sessionIntent = new Intent(startIntent);
        // Stays Integer.MIN_VALUE unless a run returned an exit code before a later step failed.
        int exitCode = Integer.MIN_VALUE;
        boolean acquired = false;
        long[] stats = null;
        // The tunnel kept from the run before a restart, and the tunnel of the current run.
        NativeTun previousTun = null;
        NativeTun tun = null;
        // A dup of the established descriptor that this method owns and closes at the end. After a
        // failed re-establish it falls back to the descriptor kept from the previous pass, so that
        // one is still closed.
        ParcelFileDescriptor ownedFd = null;
        Throwable error;
        session: {
            try {
                // If the permit is not free, the session ends at once with an
                // IllegalStateException. Because acquired stays false, the cleanup releases
                // nothing.
                acquired = NativeVpnService.ownerPermit.tryAcquire();
            } catch (Throwable e) {
                error = e;
                break session;
            }
            if (!acquired) {
                error = new IllegalStateException("A native VPN owner is still stopping");
                break session;
            }
            ParcelFileDescriptor previousFd = null;
            boolean restarted = false;
            // Each pass establishes a fresh tunnel. A pass ends by returning, by breaking out with
            // an error, or by continuing when the running tunnel asked for a restart.
            restartLoop:
            while (true) {
                // Counts read for a restart belong to the tunnel just left and are not carried
                // into the next pass.
                stats = null;
                tun = null;
                stopped: {
                    D_2 establishment;
                    ParcelFileDescriptor establishedFd;
                    try {
                        // Stop is checked here and again right before establish(), so a stop that
                        // arrives while the config is being built still skips establishing.
                        synchronized (vpn.lock) {
                            if (vpn.stopRequested) {
                                break stopped;
                            }
                        }
                        establishment = vpn.buildConfig(sessionIntent);
                        VpnService.Builder builder = vpn.new Builder();
                        ((BuilderConfigurer) establishment.c).configure(builder);
                        // The config's MTU goes both to the builder and to NativeTun below. The
                        // descriptor is set non-blocking.
                        builder.setMtu(establishment.b).setBlocking(false);
                        synchronized (vpn.lock) {
                            if (vpn.stopRequested) {
                                break stopped;
                            }
                        }
                        // establish() returns null when the VPN permission is no longer granted,
                        // which is turned into an IOException just below.
                        establishedFd = builder.establish();
                    } catch (Throwable e) {
                        error = e;
                        // The previous pass's descriptor becomes the owned one so the final
                        // cleanup still closes it.
                        ownedFd = previousFd;
                        break session;
                    }

                    Throwable failure;
                    failed: {
                        try {
                            if (establishedFd == null) {
                                throw new IOException("VPN permission was revoked before establish");
                            }
                            // The duplicate is kept by this method, while establishedFd itself
                            // goes to NativeTun and is closed here once the tunnel exists.
                            ownedFd = establishedFd.dup();
                        } catch (Throwable e) {
                            failure = e;
                            ownedFd = previousFd;
                            break failed;
                        }
                        try {
                            // The previous descriptor is closed only after the new one is
                            // duplicated, so a failed dup still leaves exactly one owned
                            // descriptor for cleanup to close.
                            NativeVpnService.closeQuietly(previousFd);
                            // Sockets that the tunnel opens are passed to VpnService.protect, so
                            // their traffic does not loop back through this VPN.
                            tun = new NativeTun(establishedFd, establishment.b, fd -> vpn.protect(fd));
                        } catch (Throwable e) {
                            failure = e;
                            break failed;
                        }
                        if (previousTun != null) {
                            // The new tunnel takes over the DNS identity of the one it replaces.
                            try {
                                // previousTun is closed even if inheriting fails. It is then set
                                // to null on both paths, so the cleanup does not close it a second
                                // time.
                                try {
                                    tun.inheritDnsIdentity(previousTun);
                                } finally {
                                    previousTun.close();
                                }
                            } catch (Throwable e) {
                                failure = e;
                                previousTun = null;
                                break failed;
                            }
                            previousTun = null;
                        }

                        boolean stopNow;
                        try {
                            synchronized (vpn.lock) {
                                // activeTun and a new single-thread scheduler are published
                                // together under the lock. A stop requested in the meantime is
                                // passed straight to the new tunnel.
                                vpn.activeTun = tun;
                                vpn.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(5));
                                stopNow = vpn.stopRequested;
                                if (stopNow) {
                                    tun.requestStop();
                                }
                            }
                            if (!stopNow) {
                                // Only a session that is not stopping is announced and attached to
                                // the config's TunConfigurer.
                                vpn.onTunReady();
                                ((TunConfigurer) establishment.d).attach(tun);
                                if (restarted) {
                                    vpn.notifier.onRestarted();
                                } else {
                                    vpn.notifier.onStarted();
                                }
                                vpn.attachTun(tun);
                            }
                        } catch (Throwable e) {
                            failure = e;
                            break failed;
                        }

                        // Stop raced with establish. The tunnel is closed without ever running,
                        // and the session ends with no exit code.
                        if (stopNow) {
                            try {
                                establishedFd.close();
                            } catch (Throwable e) {
                                error = e;
                                break restartLoop;
                            }
                            Throwable closeError = null;
                            long[] finalStats = null;
                            // Statistics are read before close. Of the two possible errors, the
                            // first is kept and the second dropped.
                            try {
                                finalStats = tun.stats();
                            } catch (Throwable e) {
                                closeError = e;
                            }
                            try {
                                tun.close();
                            } catch (Throwable e) {
                                if (closeError == null) {
                                    closeError = e;
                                }
                            }
                            NativeVpnService.closeQuietly(ownedFd);
                            synchronized (vpn.lock) {
                                vpn.activeTun = null;
                            }
                            vpn.onTunClosed();
                            if (acquired) {
                                NativeVpnService.ownerPermit.release();
                            }
                            vpn.finishSession(Integer.MIN_VALUE, closeError, finalStats);
                            return;
                        }

                        int exit;
                        try {
                            // activeTun is set again and the stop flag rechecked just before the
                            // blocking run, so a stop that came during the callbacks above still
                            // reaches this tunnel.
                            establishedFd.close();
                            synchronized (vpn.lock) {
                                vpn.activeTun = tun;
                                if (vpn.stopRequested) {
                                    tun.requestStop();
                                }
                            }
                            vpn.mainHandler.post(new CheckTask(5, vpn));
                            // Blocks this thread until the tunnel stops, then yields its exit
                            // code.
                            exit = tun.runBlocking();
                        } catch (Throwable e) {
                            error = e;
                            break restartLoop;
                        }

                        boolean restart;
                        try {
                            synchronized (vpn.lock) {
                                // A restart needs a pending request with no stop, no close and no
                                // recorded error. The pending flag is cleared either way, so one
                                // request causes at most one restart.
                                restart = vpn.restartPending && !vpn.stopRequested && !vpn.closing && vpn.lastError == null;
                                vpn.restartPending = false;
                                if (restart) {
                                    vpn.activeTun = null;
                                }
                            }
                            if (restart) {
                                // Read while the finished tunnel is still open, before it is
                                // handed to the next pass.
                                stats = tun.stats();
                            }
                        } catch (Throwable e) {
                            error = e;
                            exitCode = exit;
                            break restartLoop;
                        }

                        if (restart) {
                            try {
                                vpn.onTunClosed();
                                vpn.noteRestart(exit);
                            } catch (Throwable e) {
                                error = e;
                                // The finished tunnel moves to previousTun so the shared cleanup
                                // closes it, and the run's exit code is kept for finishSession.
                                previousTun = tun;
                                exitCode = exit;
                                tun = null;
                                break session;
                            }
                            // Keep this tunnel and descriptor so the next run can take them over.
                            previousTun = tun;
                            previousFd = ownedFd;
                            // Later passes report onRestarted to the notifier instead of
                            // onStarted.
                            restarted = true;
                            continue;
                        }

                        // Normal end without restart: the same close sequence as the stop path,
                        // except that finishSession gets the real exit code.
                        Throwable closeError = null;
                        long[] finalStats = null;
                        try {
                            finalStats = tun.stats();
                        } catch (Throwable e) {
                            closeError = e;
                        }
                        try {
                            tun.close();
                        } catch (Throwable e) {
                            if (closeError == null) {
                                closeError = e;
                            }
                        }
                        NativeVpnService.closeQuietly(ownedFd);
                        synchronized (vpn.lock) {
                            vpn.activeTun = null;
                        }
                        vpn.onTunClosed();
                        if (acquired) {
                            NativeVpnService.ownerPermit.release();
                        }
                        vpn.finishSession(exit, closeError, finalStats);
                        return;
                    }

                    // Reached when a step of the pass failed. The established descriptor is closed
                    // here, and a close error is attached to the original failure as suppressed.
                    if (establishedFd != null) {
                        try {
                            establishedFd.close();
                        } catch (Throwable e) {
                            try {
                                failure.addSuppressed(e);
                            } catch (Throwable suppressFailure) {
                                // If addSuppressed itself throws, that throwable replaces the
                                // failure as the reported error.
                                error = suppressFailure;
                                break restartLoop;
                            }
                        }
                    }
                    error = failure;
                    break restartLoop;
                }

                // A stop was requested before the tunnel was established.
                Throwable closeError = null;
                long[] finalStats = null;
                // Only a tunnel kept from a restart can exist here. On the first pass, previousTun
                // and previousFd are both null.
                if (previousTun != null) {
                    try {
                        finalStats = previousTun.stats();
                    } catch (Throwable e) {
                        closeError = e;
                    }
                    try {
                        previousTun.close();
                    } catch (Throwable e) {
                        if (closeError == null) {
                            closeError = e;
                        }
                    }
                }
                NativeVpnService.closeQuietly(previousFd);
                synchronized (vpn.lock) {
                    vpn.activeTun = null;
                }
                vpn.onTunClosed();
                if (acquired) {
                    NativeVpnService.ownerPermit.release();
                }
                vpn.finishSession(Integer.MIN_VALUE, closeError, finalStats);
                return;
            }
            // Reached by break restartLoop. Statistics are dropped so the cleanup below takes them
            // only from the tunnel it closes.
            stats = null;
        }

        // A tunnel from the current pass takes precedence; otherwise one kept across a restart is
        // closed. Errors here are ignored because the session already carries an error to report.
        NativeTun tunToClose = tun != null ? tun : previousTun;
        if (tunToClose != null) {
            try {
                stats = tunToClose.stats();
            } catch (Throwable ignored) {
            }
            try {
                tunToClose.close();
            } catch (Throwable ignored) {
            }
        }
        NativeVpnService.closeQuietly(ownedFd);
        synchronized (vpn.lock) {
            vpn.activeTun = null;
        }
        vpn.onTunClosed();
        if (acquired) {
            NativeVpnService.ownerPermit.release();
        }
        vpn.finishSession(exitCode, error, stats);
    }

    /**
     * Case 15 makes one lease attempt on the given scheduler. The attempt is skipped if the
     * scheduler was replaced or a lease is already held. Its result is discarded if the scheduler
     * or leaseGeneration changed while acquire ran.
     */
    private final void reconnectWithBackoff() {
        NativeVpnService vpn = (NativeVpnService) this.owner;
        ScheduledExecutorService runner = (ScheduledExecutorService) this.payload;
        LeaseSource leaseSource;
        NativeTun meshTun;
        long generation;

        synchronized (vpn.lock) {
            if (vpn.scheduler != runner || vpn.lease != null) {
                return;
            }
            leaseSource = vpn.leaseSource;
            if (leaseSource == null) {
                return;
            }
            meshTun = vpn.meshTun;
            generation = vpn.leaseGeneration;
        }

        Throwable error = null;
        ServiceLease lease = null;
        try {
            // Called outside vpn.lock so a slow acquire does not block other code that needs the
            // lock.
            lease = leaseSource.acquire(meshTun);
        } catch (Throwable e) {
            error = e;
        }

        boolean stillCurrent;
        boolean accepted;
        long nextDelayMs;

        synchronized (vpn.lock) {
            stillCurrent = vpn.scheduler == runner && vpn.leaseGeneration == generation;
            accepted = error == null && stillCurrent;

            if (accepted) {
                vpn.lease = lease;
            }

            if (error != null && stillCurrent) {
                nextDelayMs = vpn.retryDelayMs;
                // The wait used now is the stored delay. The stored delay then becomes 2000 ms if
                // it was below that, or else doubles up to 60000 ms. For example, 2000 waits 2000
                // and stores 4000, 40000 waits 40000 and stores 60000, and 60000 stays 60000.
                vpn.retryDelayMs = nextDelayMs >= 2000L ? Math.min(2L * nextDelayMs, 60000L) : 2000L;
            } else {
                // A success or a stale attempt schedules nothing.
                nextDelayMs = 0L;
            }
        }

        if (error == null && !accepted) {
            // A lease acquired for a stale scheduler or generation is closed here, since it was
            // never stored in vpn.lease.
            NativeVpnService.closeQuietly(lease);
        }

        // A zero delay skips both the report and the retry. The retry is scheduled only if this
        // runner is still the current scheduler after the report.
        if (error != null && nextDelayMs > 0L) {
            vpn.reportLeaseFailure(error, nextDelayMs);
            synchronized (vpn.lock) {
                if (vpn.scheduler == runner) {
                    vpn.scheduleLeaseRetry(nextDelayMs);
                }
            }
        }
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Posts StartupTask case 0 to the main looper after 5000 to 5999 ms. nextInt(1000)
            // gives 0 to 999, so 347, for example, yields 5347 ms. From API 28 the handler is
            // asynchronous, so its messages are not held back by sync barriers.
            case 0: {
                Handler handler = Build.VERSION.SDK_INT >= 28 ? HandlerCompat.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                int delay = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new StartupTask((Context) this.payload, 0), delay + 5000);
                return;
            }
            case 1: {
                AccountHolder holder = (AccountHolder) this.owner;
                String source = (String) this.payload;
                // A background account refresh starts only while the native VPN is not running and
                // no UDP check is active or pending.
                if (!NthbeNativeVpnService.isRunning()) {
                    UdpCheckManager checkManager = holder.checkManager;
                    boolean checkInProgress = false;
                    // A check counts as in progress if one is active, or if a pending request
                    // exists whose done flag is still false.
                    synchronized (checkManager.lock) {
                        if (checkManager.activeCheck == null) {
                            CheckRequest request = checkManager.pendingRequest;
                            if (request != null && !request.done.get()) {
                                checkInProgress = true;
                            }
                        } else {
                            checkInProgress = true;
                        }
                    }
                    if (!checkInProgress) {
                        long generation;
                        // The holder generation is read before the profile loads and is passed to
                        // refresh and its callback along with the profile's own generation.
                        synchronized (holder.generationLock) {
                            generation = holder.generation;
                        }
                        LongBitTree profile;
                        try {
                            // A RuntimeException from prepare or load ends the task silently, as
                            // does a null profile.
                            AccountHolder.prepare(holder);
                            profile = AccountHolder.loadProfile(holder);
                            if (profile == null) {
                                return;
                            }
                        } catch (RuntimeException e) {
                            return;
                        }
                        String cacheKey = NthbeNativeAccountBackend.cacheKeyFor(holder, (NativeProfile) profile.value, profile.generation);
                        // The native profile is handed to refresh only when a cache key exists and
                        // submit returns 0. Otherwise this task closes it.
                        if (cacheKey != null && holder.checkManager.submit(cacheKey) == 0) {
                            long profileGeneration = profile.generation;
                            AccountHolder.refresh(holder, generation, (NativeProfile) profile.value, cacheKey,
                                    new RefreshCallback(holder, generation, profileGeneration, source));
                        } else {
                            ((NativeProfile) profile.value).close();
                        }
                    }
                }
                return;
            }
            // Cases 2 to 4 deliver an update failure, a success value or another failure to the
            // owner's Callback, on whatever thread runs this task.
            case 2:
                ((Callback) this.owner).onFailure((NativeAppUpdate.UpdateException) this.payload);
                return;
            case 3:
                ((Callback) this.owner).onSuccess(this.payload);
                return;
            case 4:
                ((Callback) this.owner).onFailure((Throwable) this.payload);
                return;
            case 5: {
                LongBitTree runtimeState = NthbeNativeRuntimeBridge.runtimeState;
                ((Consumer) this.owner).accept((File) this.payload);
                return;
            }
            case 6: {
                Runnable work = (Runnable) this.payload;
                androidx.appcompat.app.n_2 tracker = (androidx.appcompat.app.n_2) this.owner;
                // The owner's a() runs after the work even when the work throws, and the exception
                // still propagates.
                try {
                    work.run();
                } finally {
                    tracker.a();
                }
                return;
            }
            case 7: {
                QueuedTask task = (QueuedTask) this.payload;
                TaskQueue queue = (TaskQueue) this.owner;
                LoggingCallback callback = queue.callback;
                try {
                    // The supplier runs on this thread. Its result or RuntimeException is posted
                    // to the listener's handler, and other throwables propagate out of run().
                    Object result = task.supplier.get();
                    ResultDelivery delivery = new ResultDelivery(queue, task, result, 4);
                    callback.listener.handler.post(delivery);
                } catch (RuntimeException e) {
                    ResultDelivery delivery = new ResultDelivery(queue, e, task, 5);
                    callback.listener.handler.post(delivery);
                }
                return;
            }
            case 8: {
                HomeViewModel viewModel = (HomeViewModel) this.owner;
                // No status message is dispatched once the view model is closed.
                if (!viewModel.closed) {
                    viewModel.dispatch(new StatusMessageAction((String) this.payload, 0));
                }
                return;
            }
            case 9: {
                HomeViewModel viewModel = (HomeViewModel) this.owner;
                // The consumer mutates a copy of the current state, which is then published and
                // announced. The latency probe starts only when the new state is not offline.
                AppState state = new AppState(viewModel.currentState());
                ((Consumer) this.payload).accept(state);
                viewModel.stateStore.publish(state);
                viewModel.notifyStateChanged();
                if (!state.offline) {
                    viewModel.latencyProbe.start();
                }
                return;
            }
            case 10: {
                HomeViewModel viewModel = (HomeViewModel) this.owner;
                viewModel.dispatch(new DownloadStateAction((DownloadState) this.payload, 1));
                return;
            }
            case 11: {
                HomeViewModel viewModel = (HomeViewModel) this.owner;
                viewModel.dispatch(new StateConsumer(10, (EntryList) this.payload));
                return;
            }
            case 12: {
                HomeViewModel viewModel = (HomeViewModel) this.owner;
                List list = (List) this.payload;
                // A null list reloads the entries instead of dispatching.
                if (list != null) {
                    viewModel.dispatch(new StateConsumer(11, list));
                } else {
                    viewModel.reloadEntries();
                }
                return;
            }
            case 13:
                runVpnSession();
                return;
            case 14: {
                NativeVpnService vpn = (NativeVpnService) this.owner;
                NativeTun tun = (NativeTun) this.payload;
                ArrayList<AutoCloseable> leases;
                synchronized (vpn.lock) {
                    // Pending leases are copied and cleared under the lock and closed outside it,
                    // so close calls never run while the lock is held.
                    leases = new ArrayList<>(vpn.pendingLeases);
                    vpn.pendingLeases.clear();
                }
                for (AutoCloseable lease : leases) {
                    NativeVpnService.closeQuietly(lease);
                }
                try {
                    tun.clearMesh();
                } catch (RuntimeException ex) {
                    // Clearing the mesh is best-effort.
                }
                return;
            }
            case 15:
                reconnectWithBackoff();
                return;
            case 16: {
                ImageRequest request = (ImageRequest) this.owner;
                Bitmap bitmap = (Bitmap) this.payload;
                ServerLogoLoader loader = request.loader;
                // A null bitmap is a failed load: nothing is cached, but waiting listeners still
                // get onResult(false).
                if (bitmap != null) {
                    ((BitmapCache) loader.logoCache).put(request.key, bitmap);
                }
                // The key mapping is removed only if it still points at this request, so a newer
                // request for the same key stays registered.
                if (((HashMap) loader.loadsByKey).get(request.key) == request) {
                    ((HashMap) loader.loadsByKey).remove(request.key);
                }
                // A cancelled request leaves its targets untouched.
                if (!request.cancelled) {
                    for (ImageTarget target : (ArrayList<ImageTarget>) request.targets) {
                        ImageView view = (ImageView) target.viewRef.get();
                        // Views are held weakly and may be gone. A view now bound to another
                        // request is skipped so this result does not overwrite it.
                        if (view != null && ((WeakHashMap) loader.loadsByView).get(view) == request) {
                            ((WeakHashMap) loader.loadsByView).remove(view);
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                            ImageLoadListener listener = target.listener;
                            if (listener != null) {
                                listener.onResult(bitmap != null);
                            }
                        }
                    }
                    // Clearing the targets drops the request's references to views and listeners.
                    request.targets.clear();
                }
                return;
            }
            case 17: {
                NetworkMonitor monitor = (NetworkMonitor) this.owner;
                ConnectivityManager connectivityManager = (ConnectivityManager) this.payload;
                // Reads the active network's capabilities when this task runs, unlike case 18,
                // which forwards capabilities it was given.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                monitor.callback.onCapabilities(networkCapabilities);
                return;
            }
            case 18:
                ((NetworkMonitor) this.owner).callback.onCapabilities((NetworkCapabilities) this.payload);
                return;
            // Visibility 8 is View.GONE, so the view is hidden before the payload runs.
            case 19:
                ((TextView) this.owner).setVisibility(8);
                ((Runnable) this.payload).run();
                return;
            case 20: {
                MainScreen screen = (MainScreen) this.owner;
                // Entries loaded by case 22 are merged into the screen. Loading ends and the popup
                // reference is dropped before a re-render with the last known state, if there is
                // one.
                screen.loadedEntries.putAll((Map) this.payload);
                screen.loading = false;
                screen.entriesLoaded = true;
                screen.activePopup = null;
                AppState state = screen.lastState;
                if (state != null) {
                    screen.render(state);
                }
                return;
            }
            case 21: {
                MainScreen screen = (MainScreen) this.owner;
                Dialog dialog = screen.updateDialog;
                // The dialog is built only when none is showing. The prompt is recorded and the
                // state reset below in either case.
                if (dialog == null || !dialog.isShowing()) {
                    UpdateInfo update = (UpdateInfo) this.payload;
                    String message = update.notes.trim();
                    UpdateStatus failed = UpdateStatus.FAILED;
                    if (update.status == failed) {
                        String detail = update.errorDetail;
                        if (detail != null && !detail.isEmpty()) {
                            // A failed update with a non-empty detail gets the localized failure
                            // label and the detail appended after a blank line.
                            message = message + "\n\n" + screen.localized(R.string.update_failed_detail) + "\n" + detail;
                        }
                    }
                    boolean required = update.required;
                    if (required) {
                        // For a required update the note follows a blank line, or stands alone
                        // when the message is empty. For example, empty notes give just the note.
                        message = new StringBuilder().append(message.isEmpty() ? "" : message.concat("\n\n"))
                                .append(screen.localized(R.string.update_required_note)).toString();
                    }
                    androidx.appcompat.app.g builder = new androidx.appcompat.app.g(screen.getContext());
                    String title = screen.getContext().getString(R.string.update_available_title, update.versionName);
                    androidx.appcompat.app.c_2 params = (androidx.appcompat.app.c_2) builder.b;
                    params.d = title;
                    params.f = !message.isEmpty() ? message : null;
                    params.m = !required;
                    // The positive button reads update-now once the update is downloaded and
                    // download otherwise. A later button is added only for optional updates.
                    builder.f(update.downloaded ? R.string.update_now : R.string.update_download, new MenuActionClickListener(screen, 1));
                    if (!required) {
                        builder.e(R.string.update_later);
                    }
                    screen.updateDialog = builder.h();
                }
                HomeViewModel viewModel = ((NthbeActivity) screen.host.activity).viewModel;
                // The prompt key comes from the view model's current pending update, not from the
                // payload. It is stored in the nthbe_ui preferences whether or not a dialog was
                // built.
                UpdateInfo pending = viewModel.currentState().pendingUpdate;
                if (pending != null) {
                    viewModel.appContext().getSharedPreferences("nthbe_ui", 0).edit().putString("app_update_prompted", pending.promptKey()).apply();
                }
                viewModel.dispatch(new StateResetConsumer(7));
                return;
            }
            case 22: {
                MainScreen screen = (MainScreen) this.owner;
                // Loading runs on this thread, and the result goes back to the UI handler as case
                // 20.
                TreeMap entries = MainScreen.loadEntries((Context) this.payload);
                screen.uiHandler.post(new BackgroundTask(screen, 20, entries));
                return;
            }
            // Any taskId without its own case, including negatives and values above 22, reaches
            // this call.
            default:
                ((androidx.appcompat.widget.Z_2) this.owner).b((Typeface) this.payload);
                return;
        }
    }
}
