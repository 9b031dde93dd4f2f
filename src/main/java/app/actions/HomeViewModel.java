/*
 * Keeps the home screen's AppState and drives the account backend, the connection service reports,
 * the network watcher, the checkout watcher and the app update flow from it. State changes go
 * through postToMain, which runs a consumer at once on the main thread or posts it there from any
 * other thread. Background work runs on three single-thread executors or is submitted to the
 * backend runtime with AccountHolder.submit. Account requests carry sessionEpoch and update work
 * carries updateGeneration, so results from an ended session or a cancelled update can be told
 * apart. Polling runs through refreshTask only while shouldPoll holds, and b() tears everything
 * down and sets closed, which stops later requests.
 */
package app.actions;

import android.app.Application;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.widget.AccountRequestCallback;

import app.common.SimpleCallback;
import app.connection.ConnectionMode;
import app.core.ModeStore;
import app.core.SessionHandle;
import app.failure.FailureReason;
import app.failure.NetworkException;
import app.failure.UnsupportedVersionException;
import app.icons.AccountCommandTask;
import app.icons.AccountHolder;
import app.icons.AccountTask;
import app.icons.CheckoutResultListener;
import app.icons.CheckoutSessionListener;
import app.icons.DeferredAction;
import app.icons.IconRequest;
import app.icons.LongBitTree;
import app.icons.NamedThreadFactory;
import app.icons.PlanServerLoader;
import app.log.AppLog;
import app.service.BackgroundTask;
import runtime.NthbeBridgeGateway;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.update.NthbeUpdateInstallReceiver;
import com.evvivo.nthbekit.CheckTask;
import com.evvivo.nthbekit.DefaultNetworkWatcher;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeCheckoutWatch;
import com.evvivo.nthbekit.NativeNetworkCallback;
import com.evvivo.nthbekit.NetworkState;
import com.evvivo.nthbekit.PingTask;
import com.evvivo.nthbekit.TimeWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public final class HomeViewModel extends androidx.lifecycle.a_2 {

    /**
     * Holds the current AppState. It is created with the state built in the constructor and read
     * through currentState.
     */
    public final androidx.lifecycle.y_2 stateLiveData;

    public final androidx.lifecycle.y_2 eventLiveData;

    /**
     * Filled by runTask on the main thread. Each entry records the sessionEpoch in force when it
     * was queued.
     */
    public final TaskQueue pendingTasks;

    /**
     * Supplies the capture flag, mesh settings, optional exporter methods and stored product
     * snapshots used below.
     */
    public final NthbeBridgeGateway deviceSettings;

    /**
     * Its value is cast to NthbeNativeAccountBackend everywhere, and that backend's runtime is
     * where every account task in this class is submitted.
     */
    public final ModeStore backendHolder;

    public final ModeStore checkoutWatchHolder;

    /**
     * updateNetworkMonitor returns early while this is null.
     */
    public final ModeStore networkMonitorHolder;

    public final Handler mainHandler;

    /**
     * Each executor has one thread, so tasks given to the same executor run one at a time in
     * submission order.
     */
    public final ExecutorService backgroundExecutor;

    public final ExecutorService checkoutExecutor;

    public final ExecutorService updateExecutor;

    /**
     * scheduleRefresh removes this exact instance before reposting it, so at most one copy waits
     * on mainHandler.
     */
    public final TaskRunnable refreshTask;

    // Carried by every account request started. A result with an older value
    // belongs to a session that has ended and is dropped. Advanced when the
    // session ends.
    public int sessionEpoch;

    /**
     * requestServers passes each new value to its callback as the request id. finishSessionLoss
     * also increments it, moving the counter past every id already handed out.
     */
    public int requestCounter;

    public final androidx.lifecycle.y_2 statusLiveData;

    /**
     * Incremented by every scheduleRefresh and cancelRefresh call.
     */
    public int rescheduleCount;

    public int retryCount;

    public int pendingCount;

    /**
     * cancelRefresh clears this.
     */
    public TrafficSnapshot pendingRefresh;

    // One update check at a time: a new one is refused while this is set.
    public boolean accountRequestInFlight;

    public boolean pendingSync;

    /**
     * Raw state from the last onServiceStateChanged call. It starts as STOPPED.
     */
    public ConnectionState vpnState;

    // Incremented when an update is cancelled. An update result carrying an
    // older value is from a cancelled attempt and is discarded.
    public long updateGeneration;

    // Pending connect request.
    public boolean connectRequested;

    /**
     * Only resetConnect touches this here, clearing it.
     */
    public boolean connectPending;

    public boolean connectAborted;

    /**
     * Set by requestConnect. When connectRequested and this are both true while the service has
     * reported, the shown state becomes CONNECTING.
     */
    public boolean forceConnect;

    /**
     * The serviceReported flag from the last service report. While it is true, dispatchState
     * replaces vpnState with a derived state.
     */
    public boolean running;

    public boolean locked;

    public boolean initialized;

    /**
     * Set first in b(). After that, requestConnect, resumeIfRunning, fetchAccount and
     * updateNetworkMonitor return early, and resetConnect no longer dispatches.
     */
    public boolean closed;

    /**
     * Set by setForeground. shouldPoll returns false and the network watcher is deactivated while
     * this is false.
     */
    public boolean foreground;

    public OutboundMode outboundMode;

    /**
     * Incremented for each rules or policy refresh. The new value goes to RoutingChange together
     * with the session epoch.
     */
    public long rulesSequence;

    /**
     * Builds the handler, executors, holders and watchers, then derives the first AppState from
     * stored settings and consent. backendHolder must exist before currentProfile is read and
     * before the network watcher reads the backend's connectivity. The constructor also sends the
     * language tag to the backend, registers itself with the update install receiver and the
     * connection state session, and fetches the account only when consent was given.
     */
    public HomeViewModel(Application application) {
        super(application);
        vpnState = ConnectionState.STOPPED;
        mainHandler = new Handler(Looper.getMainLooper());
        backgroundExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        refreshTask = new TaskRunnable(this, 6);
        eventLiveData = new androidx.lifecycle.y_2();
        updateExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        checkoutExecutor =
                Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
        statusLiveData = new androidx.lifecycle.y_2();
        pendingTasks = new TaskQueue(new LoggingCallback(this, 0));
        backendHolder = new ModeStore(application, 21);
        // Checkout results go to a LoggingCallback of kind 2. Checkout session events go to a
        // SessionHandle bound to this model.
        LoggingCallback checkoutCallback = new LoggingCallback(this, 2);
        SessionHandle checkoutSession = new SessionHandle(this);
        NativeCheckoutWatch watch =
                new NativeCheckoutWatch(
                        mainHandler,
                        new CheckoutResultListener(checkoutCallback),
                        new CheckoutSessionListener(checkoutSession));
        checkoutWatchHolder = new ModeStore(7, watch);
        deviceSettings = new NthbeBridgeGateway(application);
        AppState initial = new AppState();
        initial.setProfile(backendHolder.currentProfile());
        AppRoutingConfig routing = AppRoutingConfig.loadWithChoice(application);
        OutboundMode savedMode = ModeStore.loadOutboundMode();
        // Reconcile the saved outbound mode with the routing choice and
        // whether per-app rules are available on this SDK level.
        boolean routingChanged = false;
        // Read with load here, while routing above was read with loadWithChoice; only the stored
        // mode is used from this one.
        AppRoutingConfig stored = AppRoutingConfig.load(application);
        boolean perAppSupported = Build.VERSION.SDK_INT >= 29;
        AppRoutingMode storedMode = stored.mode;
        OutboundMode mode;
        // Per-app rules need SDK 29 or later. Example: saved RULE_BASED, stored mode not ALL, SDK
        // 30 gives APP_RULES, so routing is saved with true and APP_RULES is persisted. Saved
        // APP_RULES on SDK 28 falls back to RULE_BASED, and routing is rewritten only if the
        // stored mode was not ALL.
        if (savedMode == OutboundMode.APP_RULES) {
            if (!perAppSupported) {
                routingChanged = storedMode != AppRoutingMode.ALL;
                mode = OutboundMode.RULE_BASED;
            } else {
                mode = savedMode;
            }
        } else if (storedMode != AppRoutingMode.ALL) {
            if (savedMode == OutboundMode.RULE_BASED && perAppSupported) {
                mode = OutboundMode.APP_RULES;
            } else {
                routingChanged = true;
                mode = savedMode;
            }
        } else {
            mode = savedMode;
        }
        // The flag passed to save is true exactly when the mode is APP_RULES. A fallback to
        // another mode after a routing change therefore writes false.
        if (routingChanged || mode == OutboundMode.APP_RULES) {
            routing.save(application, mode == OutboundMode.APP_RULES);
        }
        // The outbound mode is written back only when reconciliation changed it.
        if (mode != savedMode) {
            ModeStore.saveOutboundMode(mode);
        }
        initial.outboundMode = mode;
        initial.pinned =
                deviceSettings.prefs.getBoolean("capture-enabled", false);
        // Reloaded after the possible save above, so the state sees the rewritten routing choice.
        initial.routing = AppRoutingConfig.loadWithChoice(application);
        initial.setDownloadState(
                DownloadState.create(
                        deviceSettings.isMeshEnabled(),
                        deviceSettings.getMeshDeviceName()));
        // AppState.running is set from missing consent, here and in buildState. resolveVpnMode
        // returns NONE while it is true.
        boolean consented = hasConsent();
        initial.running = !consented;
        if (!consented) {
            initial.autoStart = false;
        }
        stateLiveData = new androidx.lifecycle.y_2(initial);
        // This kind-10 task is the watcher's change callback. onServiceStateChanged posts the same
        // kind for actions 2 and 3.
        TaskRunnable networkChanged = new TaskRunnable(this, 10);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        DefaultNetworkWatcher watcher =
                new DefaultNetworkWatcher(backend.runtime.connectivity, mainHandler, networkChanged);
        networkMonitorHolder = new ModeStore(8, watcher);
        // Sends the current language tag to the backend through an AccountTask of kind 0 as soon
        // as the model exists.
        String languageTag = currentLanguageTag();
        SimpleCallback languageCallback = new SimpleCallback(17);
        NthbeNativeAccountBackend languageBackend = (NthbeNativeAccountBackend) backendHolder.value;
        AccountTask languageTask = new AccountTask(languageBackend, languageTag, languageCallback, 0);
        AccountHolder.submit(languageBackend.runtime, languageTask, languageCallback);
        // Both hooks point back at this model; b() clears them again.
        NthbeUpdateInstallReceiver.host = new SessionHandle(this);
        app.icons.ConnectionState.setSession(new SessionHandle(this));
        // The account is fetched right away only with consent; fetchAccount checks consent again
        // itself.
        if (consented) {
            fetchAccount(null);
        }
    }

    public final AppState currentState() {
        // A stored value equal to the j_3 marker counts as no state.
        Object value = stateLiveData.e;
        AppState cur = (AppState) (value == androidx.lifecycle.y_2.j_3 ? null : value);
        // Callers never get null, but the fallback object is not stored, so changes made to it are
        // lost.
        return cur != null ? cur : new AppState();
    }

    /**
     * Example: foreground, screen MESH and status RUNNING gives true even when vpnState is
     * STOPPED. Screen TRAFFIC with vpnState CONNECTING gives false. Any screen gives false in the
     * background.
     */
    public final boolean shouldPoll(AppState state) {
        if (!foreground) {
            return false;
        }
        Screen screen = state.screen;
        if (screen == Screen.MESH
                && state.status == ConnectionState.RUNNING) {
            return true;
        }
        if (state.vpnState != ConnectionState.RUNNING) {
            return false;
        }
        return screen == Screen.OVERVIEW
                || screen == Screen.TRAFFIC
                || screen == Screen.CAPTURE
                || screen == Screen.RULES
                || screen == Screen.MESH;
    }

    public final void refreshSection(Screen screen) {
        // Records the new screen first; on the main thread postToMain applies it before the loads
        // below start.
        postToMain(new StateConsumer(6, screen));
        if (screen == Screen.SERVERS) {
            requestServers(false);
        } else if (screen == Screen.PLANS && !currentState().online) {
            requestPlans(true);
        } else if (screen == Screen.RULES || screen == Screen.POLICY) {
            // The sequence number and epoch are captured now, so the routing task knows which
            // request and session it belongs to.
            rulesSequence++;
            long seq = rulesSequence;
            int epoch = sessionEpoch;
            backgroundExecutor.execute(new RoutingChange(epoch, seq, this));
        } else if (screen == Screen.MESH || screen == Screen.SETTINGS) {
            // The same task kind that onServiceStateChanged queues on every service report.
            backgroundExecutor.execute(new TaskRunnable(this, 2));
        }
        // With mesh enabled, the mesh screen also queues task kinds 5 and then 4 after the task
        // above; the single background thread runs them in that order.
        if (screen == Screen.MESH && deviceSettings.isMeshEnabled()) {
            backgroundExecutor.execute(new TaskRunnable(this, 5));
        }
        if (screen == Screen.MESH && deviceSettings.isMeshEnabled()) {
            backgroundExecutor.execute(new TaskRunnable(this, 4));
        }
        // Restarts polling at once, or stops it if shouldPoll is false for the new screen.
        scheduleRefresh(0L);
    }

    public final void requestServers(boolean force) {
        AppState state = currentState();
        // Skipped while loading or busy. A dirty list is reloaded only when force is set.
        if (state.loading || state.busy || (state.dirty && !force)) {
            return;
        }
        resetState();
        // The incremented counter becomes this request's id. Plans use the session epoch instead.
        int requestId = ++requestCounter;
        postToMain(new StateResetConsumer(9));
        TaskCallback callback = new TaskCallback(this, requestId, 1);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        PlanServerLoader loader = new PlanServerLoader(backend, 1, callback, 1);
        AccountHolder.submit(backend.runtime, loader, callback);
    }

    public final void requestPlans(boolean force) {
        AppState state = currentState();
        if (state.loading || (!force && state.checked)) {
            return;
        }
        // Forced or offline requests load page 1; otherwise the page is 1 + retryCount. Example:
        // online, not forced, retryCount 2 gives page 3.
        int page = (force || !state.online) ? 1 : 1 + state.retryCount;
        resetState();
        int epoch = sessionEpoch;
        TaskCallback callback = new TaskCallback(this, epoch, 3);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        PlanServerLoader loader = new PlanServerLoader(backend, page, callback, 0);
        AccountHolder.submit(backend.runtime, loader, callback);
    }

    public final String currentLanguageTag() {
        android.content.SharedPreferences prefs =
                c().getSharedPreferences("nthbe_ui", android.content.Context.MODE_PRIVATE);
        // A saved tag wins. A missing or empty entry falls back to the first system locale.
        String tag = prefs.getString("language_tag", "");
        if (!tag.isEmpty()) {
            return tag;
        }
        android.os.LocaleList locales =
                Resources.getSystem().getConfiguration().getLocales();
        return locales.get(0).toLanguageTag();
    }

    public final void resetState() {
        // Posted before each account load starts.
        postToMain(new StateResetConsumer(6));
    }

    public final boolean hasConsent() {
        android.content.SharedPreferences prefs =
                c().getSharedPreferences("nthbe_ui", android.content.Context.MODE_PRIVATE);
        // Only a stored version of exactly 1 counts. A missing entry reads as 0, so it and any
        // other version give false.
        int consented = prefs.getInt("privacy_consent_version", 0);
        return consented == 1;
    }

    /**
     * Example: MESH waits 2000 ms, CAPTURE or RULES 1500 ms, and every other screen, including a
     * null one, 1000 ms.
     */
    public static long retryDelayFor(AppState state) {
        Screen screen = state.screen;
        if (screen == Screen.MESH) {
            return 2000L;
        }
        if (screen == Screen.CAPTURE
                || screen == Screen.RULES) {
            return 1500L;
        }
        return 1000L;
    }

    public final void requestConnect(boolean force) {
        if (closed) {
            return;
        }
        // Only a forced request makes dispatchState report CONNECTING; a plain one only sets the
        // flags.
        connectRequested = true;
        connectAborted = false;
        forceConnect = force;
        dispatchState();
    }

    public final void resumeIfRunning() {
        if (closed) {
            return;
        }
        ConnectionState s = currentState().vpnState;
        // Uses the state shown in the UI, so a derived CONNECTING also triggers a forced
        // reconnect.
        if (s == ConnectionState.RUNNING || s == ConnectionState.CONNECTING) {
            requestConnect(true);
        }
    }

    public final ConnectionMode resolveVpnMode(boolean serviceStarting) {
        AppState state = currentState();
        TunnelProfile profile = state.profile;
        NthbeBridgeGateway settings = deviceSettings;
        boolean meshOn = settings.isMeshEnabled();
        boolean meshSupported = settings.meshSupported;
        // No profile, or missing consent (running true), means no tunnel.
        boolean hasTunnel = profile != null && !state.running;
        boolean meshEnabled =
                profile != null
                        && profile.enabled;
        // Checked in order. Example: profile present, consent given, not starting, mesh on but
        // unsupported gives NONE. With mesh on, supported and the profile enabled it gives
        // MESH_ONLY. A starting service always gets FULL once a tunnel is possible.
        if (!hasTunnel) {
            return ConnectionMode.NONE;
        }
        if (serviceStarting) {
            return ConnectionMode.FULL;
        }
        if (!meshOn || !meshSupported || !meshEnabled) {
            return ConnectionMode.NONE;
        }
        return ConnectionMode.MESH_ONLY;
    }

    public final void resetConnect() {
        // Read before the flags are cleared. A forced connect that was showing CONNECTING gets a
        // new dispatch to drop that state, unless the model is closed.
        boolean pending = connectRequested && forceConnect;
        connectPending = false;
        forceConnect = false;
        connectAborted = false;
        connectRequested = false;
        if (pending && !closed) {
            dispatchState();
        }
    }

    /**
     * Without a service report, vpnState is posted as is. With one, a forced pending connect gives
     * CONNECTING, a pending error while RUNNING gives ERROR, and anything else gives STOPPED.
     */
    public final void dispatchState() {
        ConnectionState s = vpnState;
        boolean serviceReported = running;
        boolean connecting = connectRequested && forceConnect;
        boolean errorFlagged = false;
        if (serviceReported) {
            // errorPending is read under the ConnectionState.class lock, the same lock
            // onServiceStateChanged holds for pendingAction.
            synchronized (ConnectionState.class) {
                errorFlagged = ConnectionState.errorPending;
            }
        }
        ConnectionState effective = s;
        if (serviceReported) {
            if (connecting) {
                effective = ConnectionState.CONNECTING;
            } else if (errorFlagged && s == ConnectionState.RUNNING) {
                effective = ConnectionState.ERROR;
            } else {
                effective = ConnectionState.STOPPED;
            }
        }
        postToMain(new StateConsumer(5, effective));
    }

    public final void onServiceStateChanged(ConnectionState state, boolean serviceReported) {
        vpnState = state;
        running = serviceReported;
        boolean errorFlagged = false;
        if (serviceReported) {
            synchronized (ConnectionState.class) {
                errorFlagged = ConnectionState.errorPending;
            }
        }
        boolean connecting = connectRequested && forceConnect;
        ConnectionState effective;
        // The same derivation as in dispatchState, using the newly reported state.
        if (!serviceReported) {
            effective = state;
        } else if (connecting) {
            effective = ConnectionState.CONNECTING;
        } else if (errorFlagged && state == ConnectionState.RUNNING) {
            effective = ConnectionState.ERROR;
        } else {
            effective = ConnectionState.STOPPED;
        }
        int action;
        // A pending action is taken only when the state is ERROR or STOPPED or an error is
        // flagged. Taking it resets it to 0 under the lock, so each action is handled once.
        if (state != ConnectionState.ERROR && state != ConnectionState.STOPPED && !errorFlagged) {
            action = 0;
        } else {
            synchronized (ConnectionState.class) {
                action = ConnectionState.pendingAction;
                ConnectionState.pendingAction = 0;
            }
        }
        // Example: service reported, error flagged, state RUNNING and action 1 give effective
        // ERROR with showError true.
        boolean showError = effective == ConnectionState.ERROR && action == 1;
        // Actions 2 and 3 post the network-changed task, action 5 posts task kind 1, and action 4
        // is passed to ServiceStateUpdate as a flag.
        if (action == 2 || action == 3) {
            mainHandler.post(new TaskRunnable(this, 10));
        }
        if (action == 5) {
            mainHandler.post(new TaskRunnable(this, 1));
        }
        postToMain(new ServiceStateUpdate(this, action == 4, effective, serviceReported, state, showError));
        TaskRunnable refreshRouting = new TaskRunnable(this, 2);
        backgroundExecutor.execute(refreshRouting);
        // Polling follows the raw state: it starts on RUNNING and is cancelled for any other
        // state.
        if (state == ConnectionState.RUNNING) {
            scheduleRefresh(0L);
        } else {
            cancelRefresh();
        }
    }

    public final void postToMain(Consumer event) {
        BackgroundTask task = new BackgroundTask(this, 9, event);
        // On the main thread the consumer runs before this returns. From another thread it is
        // posted, so an immediate currentState read there can still see the old value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public final void runTask(
            Executor executor,
            Supplier task,
            Runnable onSuccess,
            Runnable onFailure) {
        // The queue is touched only on the main thread. Other threads repost the same call there
        // through a DeferredAction of kind 1.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(
                    new DeferredAction(this, executor, task, onSuccess, onFailure, 1));
            return;
        }
        TaskQueue queue = pendingTasks;
        // Tags the entry with the session epoch read through the queue's owner at enqueue time,
        // then drains the queue.
        queue.pending.add(
                new PendingTask(executor, task, onSuccess, onFailure, queue.owner.model.sessionEpoch));
        queue.drain();
    }

    /**
     * Builds a fresh state from stored settings with the same consent rule as the constructor.
     * Unlike the constructor, it does not reconcile the outbound mode and sets neither profile nor
     * routing.
     */
    public final AppState buildState() {
        OutboundMode mode = ModeStore.loadOutboundMode();
        NthbeBridgeGateway settings = deviceSettings;
        boolean captureEnabled = settings.prefs.getBoolean("capture-enabled", false);
        DownloadState download =
                DownloadState.create(settings.isMeshEnabled(), settings.getMeshDeviceName());
        boolean consentMissing = !hasConsent();
        AppState state = new AppState();
        state.autoStart = false;
        state.running = consentMissing;
        state.outboundMode = mode;
        state.pinned = captureEnabled;
        state.setDownloadState(download);
        return state;
    }

    /**
     * Stops the optional capture and diagnostics exporters when the build has them,
     * then runs the stop step on the main thread.
     */
    public final void stopServices() {
        NthbeBridgeGateway settings = deviceSettings;
        Method cancelCapture = settings.cancelCaptureExportMethod;
        if (cancelCapture != null) {
            try {
                // A null receiver and a null argument array call the method as a static method
                // with no arguments.
                cancelCapture.invoke(null, null);
            } catch (ReflectiveOperationException e) {
                // Ignored: the exporter is optional.
            }
        }
        Method m = settings.cancelDiagnosticsExportMethod;
        if (m != null) {
            try {
                m.invoke(null, null);
            } catch (ReflectiveOperationException e) {
                // Ignored: the exporter is optional.
            }
        }
        // The stop step, task kind 3, runs inline on the main thread or is posted there.
        TaskRunnable stopTask = new TaskRunnable(this, 3);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopTask.run();
        } else {
            mainHandler.post(stopTask);
        }
    }

    public final void requestRefresh(boolean force, boolean reset) {
        AppState state = currentState();
        UpdateInfo info = state.updateInfo;
        // Refused without consent, while a check is already in flight, or while an update is
        // installing.
        if (!hasConsent() || accountRequestInFlight || (info != null && info.isInProgress())) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        TimeWindow window = backend.stateLock;
        long accepted;
        synchronized (window) {
            // Accepted only when windowEnd is 0 and either force is set or elapsedRealtime has
            // reached windowSize. Example: windowStart 4, windowEnd 0, forced gives token 5 in
            // both fields, so later calls are refused until resetUpdate clears windowEnd.
            if (window.windowEnd != 0 || !(force || now >= window.windowSize)) {
                accepted = 0;
            } else {
                accepted = window.windowStart + 1;
                window.windowStart = accepted;
                window.windowEnd = accepted;
            }
        }
        if (accepted == 0) {
            return;
        }
        backend.lastSeen = accepted;
        accountRequestInFlight = true;
        postToMain(new StateResetConsumer(4));
        // The callback carries the generation in force now; resetUpdate raises it to mark this
        // attempt cancelled.
        long generation = updateGeneration;
        ModeStore holder = backendHolder;
        UpdateCheckCallback callback = new UpdateCheckCallback(this, generation, force, reset);
        NthbeNativeAccountBackend updateBackend = (NthbeNativeAccountBackend) holder.value;
        AccountHolder runtime = updateBackend.runtime;
        NativeAppUpdate.Task task;
        try {
            task = NativeAppUpdate.begin(false);
        } catch (NativeAppUpdate.UpdateException e) {
            // A failure to begin is delivered to the callback through the runtime handler, not
            // thrown here.
            runtime.handler.post(new BackgroundTask(callback, 2, e));
            return;
        }
        try {
            AccountHolder.submit(runtime, new IconRequest(updateBackend, task, callback), callback);
        } catch (RuntimeException e) {
            // If submission throws, the task opened by begin is closed before the exception is
            // rethrown.
            task.close();
            throw e;
        }
    }

    /**
     * Handles only a SESSION_ENDED network failure while no profile is held, and returns true when
     * it did. The epoch is raised first, so results still carrying the old epoch are recognised as
     * stale. Then the checkout watch ends, connect flags and services are reset, product snapshots
     * are cleared and an error event is posted.
     */
    public final boolean finishSessionLoss(Throwable error) {
        if (error instanceof NetworkException
                && ((NetworkException) error).reason == FailureReason.SESSION_ENDED
                && backendHolder.currentProfile() == null) {
            AppLog.debug("Session ended by the service: %s", messageOf(error));
            sessionEpoch++;
            ((NativeCheckoutWatch) checkoutWatchHolder.value).end();
            resetConnect();
            requestCounter++;
            stopServices();
            deviceSettings.clearProductSnapshots();
            Application context = c();
            String s1 = errorText(error, context::getString);
            postToMain(new ErrorEvent(1, this, s1));
            return true;
        }
        return false;
    }

    public final void onAccountFailure(Throwable error, int epoch) {
        // A result from an earlier session is ignored, and a session loss is handled fully by
        // finishSessionLoss.
        if (epoch != sessionEpoch || finishSessionLoss(error)) {
            return;
        }
        if (error instanceof UnsupportedVersionException) {
            UnsupportedVersionException unsupported = (UnsupportedVersionException) error;
            Context context = c();
            String serverMessage = unsupported.serverMessage;
            String text = serverMessage == null ? context.getString(R.string.server_error_message) : serverMessage;
            postToMain(new ErrorEvent(2, this, text));
            // An unsupported version also starts a forced update check, subject to the rules in
            // requestRefresh.
            requestRefresh(true, false);
            return;
        }
        String text = accountErrorText(error);
        postToMain(new ErrorMessageConsumer(text, 1));
    }

    public final String accountErrorText(Throwable error) {
        AppLog.debug("Account request failed: %s", messageOf(error));
        Application context = c();
        return errorText(error, context::getString);
    }

    /**
     * Precedence runs as follows: the server message of an unsupported version; then a
     * NetworkException's detail; then a string chosen by its reason; otherwise the generic
     * request-failed text. Example: OFFLINE with null detail gives the connect-internet string,
     * but any detail is returned as is.
     */
    public static String errorText(Throwable error, IntFunction<String> lookup) {
        if (error instanceof UnsupportedVersionException) {
            String text = ((UnsupportedVersionException) error).serverMessage;
            return text != null ? text : lookup.apply(R.string.server_error_message);
        }
        if (error instanceof NetworkException) {
            NetworkException e = (NetworkException) error;
            String detail = e.detail;
            if (detail != null) {
                return detail;
            }
            switch (e.reason) {
                case OFFLINE:
                    return lookup.apply(R.string.connect_internet);
                case UNREACHABLE:
                    return lookup.apply(R.string.service_unreachable);
                case SESSION_ENDED:
                    return lookup.apply(R.string.session_ended_signed_out);
                case PLAN_INACTIVE:
                    return lookup.apply(2131624373);
                default:
                    break;
            }
        }
        return lookup.apply(R.string.request_failed);
    }

    public final void resetUpdate() {
        // Raising the generation first marks any running update attempt as cancelled.
        updateGeneration++;
        accountRequestInFlight = false;
        TimeWindow window = ((NthbeNativeAccountBackend) backendHolder.value).stateLock;
        synchronized (window) {
            // With windowEnd and windowSize at 0, the next requestRefresh passes even unforced,
            // since elapsedRealtime is never below 0. Raising windowStart makes the next token
            // differ from every token issued before.
            window.windowEnd = 0;
            window.windowSize = 0;
            window.windowStart++;
        }
        NativeAppUpdate.cancelAll();
        AppLog.info("App update cancelled");
        postToMain(new StateResetConsumer(0));
    }

    public final void syncState(String s1) {
        // A non-blank value is submitted as an AccountTask of kind 1 unless a load is running. A
        // blank one posts message kind 4, and a non-blank value while loading does nothing.
        if (!isBlank(s1) && !currentState().loading) {
            resetConnect();
            resetState();
            int epoch = sessionEpoch;
            TaskCallback callback = new TaskCallback(this, epoch, 0);
            NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
            AccountTask task = new AccountTask(backend, s1, callback, 1);
            AccountHolder.submit(backend.runtime, task, callback);
            return;
        }
        if (isBlank(s1)) {
            postToMain(new StringResourceConsumer(this, 4));
        }
    }

    public final void setForeground(boolean isForeground) {
        // Set first, because updateNetworkMonitor and shouldPoll read it.
        foreground = isForeground;
        updateNetworkMonitor();
        ((NativeCheckoutWatch) checkoutWatchHolder.value).setForeground(isForeground);
        if (isForeground) {
            scheduleRefresh(0L);
        } else {
            cancelRefresh();
        }
        // Coming to the foreground also asks for an unforced update check, which the time window
        // may refuse, and an account-side update check.
        if (isForeground) {
            requestRefresh(false, false);
        }
        if (isForeground) {
            checkForUpdate();
        }
    }

    public final void setAppUpdateToInstalling(IntentSender status) {
        UpdateInfo info = currentState().updateInfo;
        if (info == null) {
            return;
        }
        boolean selfUpdate = info.inApp;
        // Only an update marked in-app that is not already in progress can start installing.
        // This means the later check on selfUpdate never fails here.
        if (!selfUpdate || info.isInProgress()) {
            return;
        }
        // The install start is recorded in state, as kind 4, before the worker starts. Progress
        // and failure callbacks carry the current generation.
        postToMain(new StateConsumer(4, info));
        long generation = updateGeneration;
        UpdateProgressCallback progress = new UpdateProgressCallback(this, generation);
        LongBitTree failure = new LongBitTree(this, generation, 2);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        if (!selfUpdate) {
            failure.onError(new IllegalStateException("Google Play updates this app"));
            return;
        }
        NativeAppUpdate.Task task;
        try {
            // A failure to begin is reported through the failure callback on the calling thread.
            task = NativeAppUpdate.begin(true);
        } catch (NativeAppUpdate.UpdateException e) {
            failure.onError(e);
            return;
        }
        // The install runs on its own named thread rather than on updateExecutor.
        new Thread(
                        new DeferredAction(
                                backend,
                                task,
                                progress,
                                status,
                                failure,
                                0),
                        "nthbe-app-update")
                .start();
    }

    /**
     * request may be null; the constructor passes null. The callback keeps it together with the
     * epoch in force now.
     */
    public final void fetchAccount(PingTask request) {
        if (closed || !hasConsent()) {
            return;
        }
        int epoch = sessionEpoch;
        postToMain(new StateResetConsumer(5));
        AccountRequestCallback callback = new AccountRequestCallback(this, epoch, request, 2);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        AccountHolder holder = backend.runtime;
        // The runtime is prepared before the kind-0 command is submitted.
        AccountHolder.prepare(holder);
        AccountHolder.submit(holder, new AccountCommandTask(backend, callback, 0), callback);
    }

    public final void checkForUpdate() {
        // Needs consent and a current profile.
        if (!hasConsent() || currentState().profile == null) {
            return;
        }
        LoggingCallback callback = new LoggingCallback(this, 3);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) backendHolder.value;
        AccountCommandTask task = new AccountCommandTask(backend, callback, 6);
        AccountHolder.submit(backend.runtime, task, callback);
    }

    public final void scheduleRefresh(long delayMillis) {
        rescheduleCount++;
        // Removing before posting leaves at most one pending run. When shouldPoll is false, the
        // removal alone stops polling.
        mainHandler.removeCallbacks(refreshTask);
        if (shouldPoll(currentState())) {
            mainHandler.postDelayed(refreshTask, delayMillis);
        }
    }

    public final void cancelRefresh() {
        rescheduleCount++;
        mainHandler.removeCallbacks(refreshTask);
        pendingRefresh = null;
    }

    /**
     * Tears the model down. closed is set first, so guarded methods return early during and after
     * teardown, and resetConnect no longer dispatches. Update work is cancelled, both watchers are
     * closed, services are stopped and polling is cancelled. Last, shutdownNow drops queued tasks
     * on all three executors and interrupts running ones.
     */
    @Override
    public final void b() {
        closed = true;
        NthbeUpdateInstallReceiver.host = null;
        app.icons.ConnectionState.setSession(null);
        resetUpdate();
        resetConnect();
        ((NativeCheckoutWatch) checkoutWatchHolder.value).close();
        ((DefaultNetworkWatcher) networkMonitorHolder.value).close();
        stopServices();
        cancelRefresh();
        backgroundExecutor.shutdownNow();
        checkoutExecutor.shutdownNow();
        updateExecutor.shutdownNow();
    }

    public final void updateNetworkMonitor() {
        ModeStore holder = networkMonitorHolder;
        if (holder == null || closed) {
            return;
        }
        AppState state = currentState();
        boolean notify = state.notified;
        boolean autoStart = state.autoStart;
        boolean active = true;
        // Network handling is active only while the state is notified and the app is in the
        // foreground. The watcher's closed flag follows autoStart or loading.
        boolean keepState = autoStart || state.loading;
        boolean visible = foreground;
        DefaultNetworkWatcher watcher = (DefaultNetworkWatcher) holder.value;
        if (watcher.closed) {
            return;
        }
        if (!notify || !visible) {
            active = false;
        }
        NetworkState networkState = watcher.state;
        networkState.ready = active;
        networkState.closed = keepState;
        if (!active) {
            watcher.unregister();
        } else {
            NativeNetworkCallback callback = watcher.networkCallback;
            Handler handler = watcher.handler;
            // The default network callback is registered only once. If registration throws, the
            // field is cleared, so a later call tries again.
            if (callback == null) {
                ConnectivityManager connectivity = watcher.connectivity;
                if (connectivity != null) {
                    NativeNetworkCallback registered =
                            watcher.networkCallback = new NativeNetworkCallback(0, watcher);
                    try {
                        connectivity.registerDefaultNetworkCallback(registered, handler);
                    } catch (RuntimeException e) {
                        watcher.networkCallback = null;
                    }
                }
            }
            CheckTask recheck = watcher.recheckAction;
            // The recheck is removed before it is posted, so at most one is queued.
            handler.removeCallbacks(recheck);
            handler.post(recheck);
        }
    }

    public static boolean isBlank(String s1) {
        // Null, empty and whitespace-only strings all count as blank.
        return s1 == null || s1.trim().isEmpty();
    }

    public static String messageOf(Throwable error) {
        String message = error.getMessage();
        // Example: an IllegalStateException with no message gives "IllegalStateException".
        return message != null && !message.trim().isEmpty() ? message : error.getClass().getSimpleName();
    }

    /**
     * Copies every listed field from source to target. Server and route lists are copied into new
     * unmodifiable lists, so later changes to the source lists do not reach the target. Both lists
     * must be non-null, since copying a null list throws NullPointerException. Null query,
     * session, activeMode, stage and installedApps are replaced with empty defaults, and profile,
     * account, download state and selected apps go through the target's setters.
     */
    public static void copyState(AppState target, AppState source) {
        target.running = source.running;
        target.autoStart = source.autoStart;
        target.notified = source.notified;
        target.loading = source.loading;
        target.setProfile(source.profile);
        List serverList = source.serverList;
        target.serverList = Collections.unmodifiableList(new ArrayList<>(serverList));
        target.dirty = source.dirty;
        target.pageIndex = source.pageIndex;
        target.syncing = source.syncing;
        target.busy = source.busy;
        target.accountMessageId = source.accountMessageId;
        target.paused = source.paused;
        target.setAccount(source.userName, source.userEmail, source.userId);
        List routes = source.routes;
        target.routes = Collections.unmodifiableList(new ArrayList<>(routes));
        target.online = source.online;
        target.retryCount = source.retryCount;
        target.checked = source.checked;
        target.visible = source.visible;
        target.updateInfo = source.updateInfo;
        target.updateMessageId = source.updateMessageId;
        target.catalogMessageId = source.catalogMessageId;
        target.screen = source.screen;
        target.outboundMode = source.outboundMode;
        target.vpnState = source.vpnState;
        target.status = source.status;
        target.traffic = source.traffic;
        target.rate = source.rate;
        target.pinned = source.pinned;
        target.connectionFilter = source.connectionFilter;
        target.routeAction = source.routeAction;
        target.protocol = source.protocol;
        target.query = source.query != null ? source.query : "";
        target.activeMode = source.activeMode != null ? source.activeMode : ServerSummary.empty();
        target.session = source.session != null ? source.session : "";
        target.stage = source.stage != null ? source.stage : LongMap.EMPTY;
        target.setDownloadState(source.downloadState);
        target.setSelectedApps(source.selectedApps);
        target.installedApps =
                source.installedApps != null ? source.installedApps : EntryList.EMPTY;
        target.canSplit = source.canSplit;
        target.accessibilityConfigured = source.accessibilityConfigured;
    }

}
