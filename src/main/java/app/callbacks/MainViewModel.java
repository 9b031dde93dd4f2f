/*
 * Holds the app's single AppState in a LiveData and drives account, catalog, update-check and
 * connection-state work around it. The constructor reconciles the stored outbound mode with the
 * per-app routing selection and the API level. It then builds the first state, wires the checkout
 * and network watchers and, once privacy consent is recorded, starts an account fetch. Requests
 * run on the shared account core or on single-thread executors, and their results come back
 * through postToMain, which runs a consumer inline on the main thread or posts it there. A
 * sessionEpoch counter is captured when requests start and compared in handleError, so errors from
 * a session that advanceEpoch has since replaced are dropped. Polling reposts refreshRunnable on
 * mainHandler only while shouldPoll holds, and onCleared closes the watchers and shuts the
 * executors down.
 */
package app.callbacks;

import android.app.Application;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingMode;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.update.NthbeUpdateInstallReceiver;
import com.evvivo.nthbekit.CheckTask;
import com.evvivo.nthbekit.ConnectionCounters;
import com.evvivo.nthbekit.NativeNetworkCallback;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeCheckoutWatch;
import com.evvivo.nthbekit.NetworkState;
import com.evvivo.nthbekit.DefaultNetworkWatcher;

import app.account.AccountActionTask;
import app.account.AccountCore;
import app.account.AppTask;
import app.account.BitSetNode;
import app.account.CatalogLoadTask;
import app.account.ServicesHolder;
import app.CheckoutCallbacks;
import app.account.ConnectionStatus;
import app.icons.NamedThreadFactory;
import app.account.SessionActionTask;
import app.account.UpdateCheckJob;
import app.actions.StateResetConsumer;
import app.dispatch.RefreshListener;
import app.dispatch.TaggedDispatcher;
import app.failure.FailureReason;
import app.failure.NetworkException;
import app.failure.UnsupportedVersionException;
import com.evvivo.nthbe.android.core.log.PZLogger;
import runtime.NthbeBridgeGateway;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan.Tunnel;
import app.vpn.task.DispatchTask;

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

/**
 * State is read through currentState and replaced only through consumers handed to postToMain, so
 * every change lands on the main thread.
 */
public final class MainViewModel
        extends AndroidViewModel {
    /**
     * Poll delay for every screen except MESH, CAPTURE and RULES, as chosen by pollInterval.
     */
    private static final long REFRESH_INTERVAL_MS = 1_000L;
    /**
     * Poll delay pollInterval returns for the CAPTURE and RULES screens.
     */
    private static final long REFRESH_INTERVAL_SLOW_MS = 1_500L;
    /**
     * Poll delay pollInterval returns for the MESH screen.
     */
    private static final long REFRESH_INTERVAL_REALTIME_MS = 2_000L;
    /**
     * Holds the current AppState. currentState reads it and falls back to a fresh instance when it
     * is empty.
     */
    public final MutableLiveData stateLiveData;
    public final NthbeBridgeGateway settingsStore;
    public final TaggedDispatcher backendHolder;
    public final TaggedDispatcher networkHolder;
    public final TaggedDispatcher checkoutWatchHolder;
    /**
     * Main-looper handler. postToMain posts here when called off the main thread, and the refresh
     * runnable is scheduled here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so tasks from runDelayed and onScreenChanged run one at a time in
     * submission order.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public final ExecutorService actionExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public final ExecutorService installExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    /**
     * A single shared instance, so removeCallbacks in scheduleRefresh and cancelScheduled can drop
     * the pending post before a new one is made.
     */
    public final TunnelTask refreshRunnable = new TunnelTask(this, 3);
    public final MutableLiveData pendingLiveData = new MutableLiveData();
    /**
     * Filled by enqueue on the main thread only; each entry carries the session epoch current when
     * it was queued.
     */
    public final ConnectQueue requestQueue = new ConnectQueue(new SessionErrorCallback(this, 0));
    /**
     * Set first in onCleared. Volatile so background threads see it, and checked by the refresh,
     * monitor and fetch methods so they do nothing after teardown.
     */
    public volatile boolean closed;
    public boolean pausedFlag;
    /**
     * Set when checkForUpdate starts a check and cleared by cancelAppUpdate; while set, further
     * checks return at once.
     */
    public boolean checkInFlight = false;
    /**
     * Incremented by cancelAppUpdate and captured by the update callbacks when a check or install
     * starts.
     */
    public long updateGeneration = 0L;
    /**
     * Last mesh-only flag and state passed to setConnectionState; publishState recomputes the
     * shown state from them.
     */
    public boolean meshOnly = false;
    public OutboundMode outboundMode;
    /**
     * Volatile because it is captured from background code; advanceEpoch increments it to start a
     * new session.
     */
    public volatile int sessionEpoch = 0;
    public boolean sessionValid = false;
    public ConnectionState connectionState = ConnectionState.STOPPED;
    /**
     * While false, shouldPoll returns false for every state.
     */
    public boolean foreground = false;
    /**
     * Incremented on every schedule or cancel of the refresh runnable.
     */
    public int scheduleCount = 0;
    /**
     * Incremented for each RULES or POLICY visit and handed with the epoch to the load posted for
     * that visit.
     */
    public long refreshSeq = 0L;
    public int pendingCount = 0;
    public TrafficSnapshot pendingState;
    public final MutableLiveData messageLiveData = new MutableLiveData();
    /**
     * Incremented by fetchServers and handleSessionEnded; fetchServers passes the new value to its
     * callback where other requests pass the epoch.
     */
    public int requestSeq = 0;
    /**
     * refreshRequested together with forceRefresh marks a pending hard refresh, which makes a
     * mesh-only display show CONNECTING.
     */
    public boolean refreshRequested = false;
    public boolean checkPending = false;
    public boolean retryPending = false;
    public boolean forceRefresh = false;
    public int retryCount = 0;
    public boolean noticeShown;

    public MainViewModel(Application application) {
        super(application);
        // Created first because the state's profile below is read from this holder's current
        // account.
        this.backendHolder = new TaggedDispatcher(application, 22);
        SessionErrorCallback checkoutService = new SessionErrorCallback(this, 2);
        RefreshListener checkoutListener = new RefreshListener(this);
        // Checkout callbacks are delivered on mainHandler; the watch is closed in onCleared and
        // ended on session end.
        NativeCheckoutWatch checkoutWatch = new NativeCheckoutWatch(this.mainHandler,
                new ServicesHolder(checkoutService), new CheckoutCallbacks(checkoutListener));
        this.checkoutWatchHolder = new TaggedDispatcher(7, checkoutWatch);
        this.settingsStore = new NthbeBridgeGateway(application);
        AppState state = new AppState();
        state.setProfile(this.backendHolder.currentAccount());
        AppRoutingConfig planSelection = AppRoutingConfig.loadWithChoice(application);
        // Persisted outbound mode as last written; it may be rewritten below.
        OutboundMode mode = TaggedDispatcher.readOutboundMode();
        boolean needsRecover = false;
        // Only the mode of this stored selection is used, to tell whether per-app routing is set
        // to anything but ALL.
        AppRoutingConfig storedSelection = AppRoutingConfig.load(application);
        // Per-app rules need API 29 or newer; otherwise fall back to rule-based mode.
        boolean appRulesSupported = Build.VERSION.SDK_INT >= 29;
        AppRoutingMode proxyMode = storedSelection.mode;
        OutboundMode effective;
        // Example: stored APP_RULES on API 28 with routing mode not ALL gives needsRecover true
        // and effective RULE_BASED. The plan is then saved with false and RULE_BASED is written
        // back. On API 29 APP_RULES is kept as is.
        if (mode == OutboundMode.APP_RULES) {
            if (!appRulesSupported) {
                needsRecover = proxyMode != AppRoutingMode.ALL;
                effective = OutboundMode.RULE_BASED;
            } else {
                effective = mode;
            }
        } else if (proxyMode != AppRoutingMode.ALL) {
            if (mode == OutboundMode.RULE_BASED && appRulesSupported) {
                effective = OutboundMode.APP_RULES;
            } else {
                needsRecover = true;
                effective = mode;
            }
        } else {
            effective = mode;
        }
        // The plan is saved whenever recovery is needed or the result is APP_RULES; the flag
        // passed to save is whether APP_RULES is in effect.
        boolean rewritePlan = needsRecover || effective == OutboundMode.APP_RULES;
        if (rewritePlan) {
            planSelection.save(application, effective == OutboundMode.APP_RULES);
        }
        // The mode is written only when reconciliation changed it, so a consistent setup costs no
        // write.
        if (effective != mode) {
            TaggedDispatcher.writeOutboundMode(effective);
        }

        state.outboundMode = effective;
        // Capture is off when the preference was never set.
        state.pending = settingsStore.prefs.getBoolean("capture-enabled", false);
        // Read again after the possible save above rather than reusing planSelection.
        state.policy = AppRoutingConfig.loadWithChoice(application);
        state.setPlatform(DownloadState.create(settingsStore.isMeshEnabled(), settingsStore.getMeshDeviceName()));
        // Without consent the state is marked running and autoStart is forced off; buildState
        // applies the same rule.
        final boolean hasConsent = hasPrivacyConsent();
        state.running = !hasConsent;
        if (!hasConsent) {
            state.autoStart = false;
        }
        // From here on currentState returns this instance instead of a fresh AppState.
        this.stateLiveData = new MutableLiveData(state);
        TunnelTask networkTask = new TunnelTask(this, 7);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) this.backendHolder.target;
        // Assigned after the state exists; until then updateNetworkMonitor returns early because
        // this holder is still null.
        this.networkHolder = new TaggedDispatcher(8,
                new DefaultNetworkWatcher(application, this.mainHandler, networkTask));
        String languageTag = getLanguageTag();
        SessionErrorCallback lookup = new SessionErrorCallback(this, 4);
        backend = (NthbeNativeAccountBackend) this.backendHolder.target;
        // The language tag is sent through the shared account core, with lookup serving as both
        // the task's callback and its error handler.
        AccountActionTask languageTask = new AccountActionTask(backend, languageTag, lookup, 0);
        AccountCore.execute(backend.sharedAccount, languageTask, lookup);
        // Static hooks are bound to this instance here and cleared again in onCleared.
        NthbeUpdateInstallReceiver.updateHost = new RefreshListener(this);
        ConnectionStatus.bindListener(new RefreshListener(this));
        // The constructor fetches the account only with consent; fetchAccount repeats that check
        // itself.
        if (hasConsent) {
            fetchAccount(null);
        }
    }

    /**
     * True for null, empty or whitespace-only text, so "  " counts as blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Falls back to the class's simple name, so an IllegalStateException with a null or blank
     * message yields "IllegalStateException".
     */
    public static String messageOrName(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Resolution order: a version error's server message, otherwise the generic server text. Any
     * non-network error gives request_failed. A network error's detail wins over its reason, and
     * reasons not listed also give request_failed. The function turns string resource ids into
     * text.
     */
    public static String errorMessage(Throwable error, IntFunction function) {
        if (error instanceof UnsupportedVersionException) {
            String userMessage = ((UnsupportedVersionException) error).serverMessage;
            return userMessage == null ? (String) function.apply(R.string.server_error_message) : userMessage;
        }
        if (!(error instanceof NetworkException)) {
            return (String) function.apply(R.string.request_failed);
        }
        NetworkException apiError = (NetworkException) error;
        String detail = apiError.detail;
        if (detail != null) {
            return detail;
        }
        switch (apiError.reason) {
            case OFFLINE:
                return (String) function.apply(R.string.connect_internet);
            case UNREACHABLE:
                return (String) function.apply(R.string.service_unreachable);
            case SESSION_ENDED:
                return (String) function.apply(R.string.session_ended_signed_out);
            case PLAN_INACTIVE:
                return (String) function.apply(R.string.plan_inactive);
            default:
                return (String) function.apply(R.string.request_failed);
        }
    }

    /**
     * Copies field by field. Both lists are copied into unmodifiable snapshots, so later changes
     * to the source lists do not show in the target. source.routes and source.entries must not be
     * null, since the ArrayList copy constructor throws on null.
     */
    public static void copyState(AppState target, AppState source) {
        target.running = source.running;
        target.autoStart = source.autoStart;
        target.notified = source.notified;
        target.loading = source.loading;
        target.setProfile(source.profile);
        List servers = source.routes;
        target.routes = Collections.unmodifiableList(new ArrayList<>(servers));
        target.busy = source.busy;
        target.index = source.index;
        target.paused = source.paused;
        target.locked = source.locked;
        target.online = source.online;
        target.pinned = source.pinned;
        target.setAccount(source.accountId, source.accountName, source.accountLabel);
        List plans = source.entries;
        target.entries = Collections.unmodifiableList(new ArrayList<>(plans));
        target.checked = source.checked;
        target.offset = source.offset;
        target.expanded = source.expanded;
        target.credentials = source.credentials;
        target.updateInfo = source.updateInfo;
        target.updateState = source.updateState;
        target.appUpdatePrompt = source.appUpdatePrompt;
        target.screen = source.screen;
        target.outboundMode = source.outboundMode;
        target.status = source.status;
        target.lastStatus = source.lastStatus;
        target.traffic = source.traffic;
        target.rate = source.rate;
        target.pending = source.pending;
        target.connectionFilter = source.connectionFilter;
        target.routeAction = source.routeAction;
        target.protocol = source.protocol;
        // Null text and container fields are replaced with empty values, so readers of the target
        // need no null checks for them.
        String statusText = source.query;
        target.query = statusText == null ? "" : statusText;
        ServerSummary displayPrefs = source.summary;
        target.summary = displayPrefs == null ? ServerSummary.empty() : displayPrefs;
        String noticeText = source.note;
        target.note = noticeText == null ? "" : noticeText;
        LongMap syncScope = source.counters;
        target.counters = syncScope == null ? LongMap.EMPTY : syncScope;
        target.setPlatform(source.platform);
        target.synced = source.synced;
        target.setRoutedApps(source.routedApps);
        EntryList serverIndex = source.entryList;
        target.entryList = serverIndex == null ? EntryList.EMPTY : serverIndex;
        target.lastMessage = source.lastMessage;
        target.lastError = source.lastError;
    }

    /**
     * Example: MESH gives 2000 ms, CAPTURE or RULES 1500 ms, and OVERVIEW or any other screen 1000
     * ms.
     */
    public static long pollInterval(AppState state) {
        Screen screen = state.screen;
        if (screen == Screen.MESH) {
            return REFRESH_INTERVAL_REALTIME_MS;
        }
        if (screen != Screen.CAPTURE && screen != Screen.RULES) {
            return REFRESH_INTERVAL_MS;
        }
        return REFRESH_INTERVAL_SLOW_MS;
    }

    /**
     * A hard refresh is requested only while the shown status is RUNNING or CONNECTING.
     */
    public final void refreshIfRunning() {
        if (!closed) {
            ConnectionState state = this.currentState().status;
            if (state == ConnectionState.RUNNING || state == ConnectionState.CONNECTING) {
                this.requestRefresh(true);
            }
        }
    }

    /**
     * Sets the flags before publishing, so a mesh-only display switches to CONNECTING at once when
     * hardRefresh is true.
     */
    public final void requestRefresh(boolean hardRefresh) {
        if (closed) {
            return;
        }
        refreshRequested = true;
        retryPending = false;
        forceRefresh = hardRefresh;
        publishState();
    }

    /**
     * Always drops the pending post first. When shouldPoll is false, calling this only cancels
     * polling.
     */
    public final void scheduleRefresh(long delayMs) {
        ++scheduleCount;
        mainHandler.removeCallbacks(refreshRunnable);
        if (shouldPoll(currentState())) {
            mainHandler.postDelayed(refreshRunnable, delayMs);
        }
    }

    /**
     * Captures the epoch and an absolute uptime deadline now, so the wait is counted from this
     * call and not from when the single background thread reaches the task.
     */
    public final void runDelayed(long delayMs, Supplier supplier) {
        int epoch = sessionEpoch;
        long runAt = SystemClock.uptimeMillis() + delayMs;
        backgroundExecutor.execute(new DelayedRefresh(this, epoch, supplier, runAt));
    }

    /**
     * If called on the main thread, the StateApplier runs before scheduleRefresh below reads the
     * state.
     */
    public final void onScreenChanged(Screen navTarget) {
        postToMain(new StateApplier(7, navTarget));
        if (navTarget == Screen.SERVERS) {
            fetchServers(false);
        } else if (navTarget == Screen.PLANS
                && !currentState().checked) {
            fetchPlans(true);
        } else if (navTarget == Screen.RULES
                || navTarget == Screen.POLICY) {
            // Each RULES or POLICY visit takes a new sequence number and the current epoch, and
            // both go to the background load.
            long seq = ++refreshSeq;
            int epoch = sessionEpoch;
            backgroundExecutor.execute(new PostResultRunnable(epoch, seq, this));
        } else {
            // MESH and SETTINGS queue ConnectAction 0 with no delay.
            if (navTarget == Screen.MESH
                    || navTarget == Screen.SETTINGS) {
                runDelayed(0L, new ConnectAction(this, 0));
            }
        }
        if (navTarget == Screen.MESH) {
            NthbeBridgeGateway store = settingsStore;
            // Mesh enablement is read again before each action, and the two actions are queued in
            // order 4 then 3 on the same executor.
            if (store.isMeshEnabled()) {
                runDelayed(0L, new ConnectAction(this, 4));
            }
            if (store.isMeshEnabled()) {
                runDelayed(0L, new ConnectAction(this, 3));
            }
        }
        // Restarts or stops polling for the new screen.
        scheduleRefresh(0L);
    }

    public final String getLanguageTag() {
        // A missing or empty stored tag falls back to the first locale of the system
        // configuration.
        String string = this.getApplication().getSharedPreferences("nthbe_ui", 0).getString("language_tag", "");
        return string.isEmpty() ? Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag() : string;
    }

    public final void resetStatus() {
        this.postToMain(new StateResetConsumer(6));
    }

    /**
     * Updates the network watcher and checkout watch first; then, in the foreground, it restarts
     * polling, runs a throttled non-manual update check and refreshes features. In the background
     * it cancels polling.
     */
    public final void setForeground(boolean isForeground) {
        this.foreground = isForeground;
        this.updateNetworkMonitor();
        ((NativeCheckoutWatch) this.checkoutWatchHolder.target).setForeground(isForeground);
        if (isForeground) {
            this.scheduleRefresh(0L);
        } else {
            this.cancelScheduled();
        }
        if (isForeground) {
            this.checkForUpdate(false, false);
        }
        if (isForeground) {
            this.refreshFeatures();
        }
    }

    /**
     * Examples: in the foreground on MESH with lastStatus RUNNING it is true even if status is
     * STOPPED. Status RUNNING on SERVERS is false. Anything in the background is false.
     */
    public final boolean shouldPoll(AppState state) {
        if (!foreground) {
            return false;
        }
        Screen screen = state.screen;
        Screen mesh = Screen.MESH;
        if (screen == mesh && state.lastStatus == ConnectionState.RUNNING) {
            return true;
        }
        if (state.status != ConnectionState.RUNNING) {
            return false;
        }
        return screen == Screen.OVERVIEW
                || screen == Screen.TRAFFIC
                || screen == Screen.CAPTURE
                || screen == Screen.RULES
                || screen == mesh;
    }

    /**
     * Builds a state from persisted settings only, without the mode reconciliation or profile the
     * constructor applies.
     */
    public final AppState buildState() {
        OutboundMode mode = TaggedDispatcher.readOutboundMode();
        NthbeBridgeGateway store = settingsStore;
        boolean captureEnabled = store.prefs.getBoolean("capture-enabled", false);
        DownloadState vpnStatus = DownloadState.create(store.isMeshEnabled(), store.getMeshDeviceName());
        boolean consentRequired = !hasPrivacyConsent();
        AppState state = new AppState();
        state.autoStart = false;
        state.running = consentRequired;
        state.outboundMode = mode;
        state.pending = captureEnabled;
        state.setPlatform(vpnStatus);
        return state;
    }

    /**
     * Proceeds only for a non-null updateInfo that is in-app and not already in progress.
     */
    public final void startAppUpdate(IntentSender intentSender) {
        UpdateInfo subscription = currentState().updateInfo;
        if (subscription == null) {
            return;
        }
        boolean selfUpdatable = subscription.inApp;
        if (!selfUpdatable) {
            return;
        }
        if (subscription.isInProgress()) {
            return;
        }
        postToMain(new StateApplier(5, subscription));
        // The current generation is captured in both callbacks, and cancelAppUpdate increments it.
        long generation = updateGeneration;
        TimedRef progress = new TimedRef(this, generation);
        BitSetNode failure = new BitSetNode(this, generation, 2);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) this.backendHolder.target;
        if (!selfUpdatable) {
            failure.onFailure(new IllegalStateException("Google Play updates this app"));
            return;
        }
        // If starting the update throws, the failure callback gets the exception at once and no
        // thread is started.
        NativeAppUpdate.Task task;
        try {
            task = NativeAppUpdate.begin(true);
        } catch (NativeAppUpdate.UpdateException updateException) {
            failure.onFailure(updateException);
            return;
        }
        // The update runs on its own new thread rather than one of the executors.
        new Thread(new AppTask(backend, task, progress, intentSender, failure, 0), "nthbe-app-update").start();
    }

    /**
     * Also clears pendingState, so nothing held for a later refresh outlives the cancel.
     */
    public final void cancelScheduled() {
        ++scheduleCount;
        mainHandler.removeCallbacks(refreshRunnable);
        pendingState = null;
    }

    public final void updateNetworkMonitor() {
        // Returns while networkHolder is still null during construction and after onCleared.
        if (networkHolder == null || closed) {
            return;
        }
        AppState state = currentState();
        TaggedDispatcher holder = networkHolder;
        boolean monitoring = state.notified;
        boolean pending = state.autoStart || state.loading;
        boolean isForeground = foreground;
        DefaultNetworkWatcher watch = (DefaultNetworkWatcher) holder.target;
        if (!watch.closed) {
            // Monitoring is active only when the state's notified flag is set and the app is in
            // the foreground; the watcher's closed flag mirrors autoStart or loading.
            boolean active = monitoring && isForeground;
            NetworkState networkState = watch.state;
            networkState.ready = active;
            networkState.closed = pending;
            if (!active) {
                watch.unregister();
            } else {
                NativeNetworkCallback listener = watch.networkCallback;
                Handler handler = watch.handler;
                // The default-network callback is registered only once. If registration throws,
                // the field is reset so the next activation tries again.
                if (listener == null) {
                    ConnectivityManager connectivityManager = watch.connectivity;
                    if (connectivityManager != null) {
                        NativeNetworkCallback created = watch.networkCallback = new NativeNetworkCallback(0, watch);
                        try {
                            connectivityManager.registerDefaultNetworkCallback(created, handler);
                        } catch (RuntimeException runtimeException) {
                            watch.networkCallback = null;
                        }
                    }
                }
                CheckTask checkTask = watch.recheckAction;
                // Removing before posting keeps at most one recheck queued on the watcher's
                // handler.
                handler.removeCallbacks(checkTask);
                handler.post(checkTask);
            }
        }
    }

    /**
     * Runs inline on the main thread, so state changes made there are visible to the very next
     * line of the caller.
     */
    public final void postToMain(Consumer consumer) {
        DispatchTask task = new DispatchTask(this, 9, consumer);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Stores the raw state and flag so publishState can recompute the shown state later.
     */
    public final void setConnectionState(ConnectionState state, boolean meshOnly) {
        connectionState = state;
        this.meshOnly = meshOnly;
        boolean faulted;
        if (meshOnly) {
            // The fault flag is read under the ConnectionStatus class lock, and only when
            // mesh-only.
            synchronized (ConnectionStatus.class) {
                faulted = ConnectionStatus.active;
            }
        } else {
            faulted = false;
        }
        boolean reconnecting = refreshRequested && forceRefresh;
        ConnectionState displayed;
        if (!meshOnly) {
            displayed = state;
        } else {
            // When the service is mesh-only, the shown state does not come from the state argument. A
            // pending hard refresh shows CONNECTING, a fault while RUNNING shows ERROR, and
            // anything else shows STOPPED. When not mesh-only, the state argument is shown as is.
            displayed = reconnecting ? ConnectionState.CONNECTING
                    : faulted && state == ConnectionState.RUNNING
                    ? ConnectionState.ERROR
                    : ConnectionState.STOPPED;
        }
        // The pending status event is only consumed once the service has stopped or failed.
        int event;
        if (state != ConnectionState.ERROR && state != ConnectionState.STOPPED && !faulted) {
            event = 0;
        } else {
            // Reading and zeroing under the lock means each stored event is handled by one call
            // only.
            synchronized (ConnectionStatus.class) {
                event = ConnectionStatus.retryCount;
                ConnectionStatus.retryCount = 0;
            }
        }
        // Example: mesh-only, RUNNING, faulted and no hard refresh gives ERROR, and an event value
        // of 1 then sets showError.
        boolean showError = displayed == ConnectionState.ERROR && event == 1;
        // Event 2 or 3 posts TunnelTask 7, event 5 posts TunnelTask 1, and event 4 is passed as a
        // flag to ModeUpdater.
        if (event == 2 || event == 3) {
            mainHandler.post(new TunnelTask(this, 7));
        }
        if (event == 5) {
            mainHandler.post(new TunnelTask(this, 1));
        }
        postToMain(new ModeUpdater(this, event == 4, displayed, meshOnly, state, showError));
        // ConnectAction 0 is queued on the background executor after every state change.
        runDelayed(0L, new ConnectAction(this, 0));
        // Polling continues only for RUNNING; any other raw state cancels it.
        if (state == ConnectionState.RUNNING) {
            scheduleRefresh(0L);
        } else {
            cancelScheduled();
        }
    }

    @Override
    public final void onCleared() {
        // Set first so the guarded methods called below, such as resetRefreshState, skip
        // publishing.
        this.closed = true;
        // Unbinds the static hooks set in the constructor.
        NthbeUpdateInstallReceiver.updateHost = null;
        ConnectionStatus.bindListener(null);
        this.cancelAppUpdate();
        this.resetRefreshState();
        ((NativeCheckoutWatch) this.checkoutWatchHolder.target).close();
        ((DefaultNetworkWatcher) this.networkHolder.target).close();
        this.releaseSessionHooks();
        this.cancelScheduled();
        // shutdownNow also interrupts tasks that are still running, so queued work is dropped.
        this.backgroundExecutor.shutdownNow();
        this.installExecutor.shutdownNow();
        this.actionExecutor.shutdownNow();
    }

    /**
     * Logs the raw message or class name, then maps the error to user text through the app's
     * resources.
     */
    public final String errorText(Throwable error) {
        PZLogger.warn("Account request failed: %s", messageOrName(error));
        Application application = this.getApplication();
        return errorMessage(error, resId -> application.getString(resId));
    }

    public final void enqueue(Executor executor, Supplier supplier, Runnable afterMain, Runnable task) {
        // Off the main thread, the same arguments are reposted to the main thread, so the queue is
        // only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AppTask(this, executor, supplier, afterMain, task, 1));
            return;
        }
        ConnectQueue queue = this.requestQueue;
        queue.queue.add(new QueuedTask(executor, supplier, afterMain, task, queue.host.controller.sessionEpoch));
        queue.drainQueue();
    }

    public final void fetchAccount(Runnable listener) {
        if (!closed && hasPrivacyConsent()) {
            // The epoch is captured before the request so the callback can tell whether a newer
            // session has started.
            final int epoch = sessionEpoch;
            postToMain(new StateResetConsumer(5));
            TaggedDispatcher holder = backendHolder;
            androidx.appcompat.widget.AccountRequestCallback callback = new androidx.appcompat.widget.AccountRequestCallback(this, epoch, listener, 2);
            NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) holder.target;
            final AccountCore accountCore = backend.sharedAccount;
            // Pending work on the shared account core is cancelled before the fetch is queued.
            AccountCore.cancelPending(accountCore);
            AccountCore.execute(accountCore, new SessionActionTask(backend, callback, 0), callback);
        }
    }

    public final void cancelAppUpdate() {
        // Callbacks holding the old generation no longer match updateGeneration.
        updateGeneration++;
        checkInFlight = false;
        ConnectionCounters counters = ((NthbeNativeAccountBackend) this.backendHolder.target).sessionLock;
        // Zeroing total lets checkForUpdate start again, and zeroing peak removes its time gate
        // because elapsed time is never below 0.
        synchronized (counters) {
            counters.total = 0L;
            counters.peak = 0L;
            counters.current = counters.current + 1L;
        }
        NativeAppUpdate.cancelAll();
        PZLogger.info("App update cancelled");
        this.postToMain(new StateResetConsumer(0));
    }

    /**
     * Calls two optional static no-argument methods found by reflection, then runs TunnelTask 2 on
     * the main thread.
     */
    public final void releaseSessionHooks() {
        NthbeBridgeGateway store = this.settingsStore;
        Method hook = store.cancelCaptureExportMethod;
        if (hook != null) {
            try {
                // A static method is called with no target and no arguments.
                hook.invoke(null, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Optional hook; a failed call is ignored.
            }
        }
        if ((hook = store.cancelDiagnosticsExportMethod) != null) {
            try {
                hook.invoke(null, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Optional hook; a failed call is ignored.
            }
        }
        TunnelTask task = new TunnelTask(this, 2);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            this.mainHandler.post(task);
        }
    }

    public final void resetRefreshState() {
        // Publishes only when a hard refresh was pending, so a mesh-only display can leave
        // CONNECTING.
        boolean wasReconnecting = refreshRequested && forceRefresh;
        checkPending = false;
        forceRefresh = false;
        retryPending = false;
        refreshRequested = false;
        if (wasReconnecting && !closed) {
            publishState();
        }
    }

    public final void checkForUpdate(boolean manualCheck, boolean status) {
        UpdateInfo subscription = this.currentState().updateInfo;
        // Gates, in order: consent, a check already in flight, and an update already in progress.
        if (!this.hasPrivacyConsent()) {
            return;
        }
        if (this.checkInFlight) {
            return;
        }
        if (subscription != null && subscription.isInProgress()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) this.backendHolder.target;
        ConnectionCounters counters = backend.sessionLock;
        long checkId;
        synchronized (counters) {
            // Example: current 4, total 0 and a manual check give checkId 5, which is stored in
            // current and total. A nonzero total then blocks new checks until cancelAppUpdate
            // zeroes it.
            if (counters.total == 0L && (manualCheck || now >= counters.peak)) {
                checkId = counters.current + 1L;
                counters.current = checkId;
                counters.total = checkId;
            } else {
                checkId = 0L;
            }
        }
        if (checkId == 0L) {
            return;
        }
        // Records the accepted check id on the backend before the request runs.
        backend.lastUpdateTime = checkId;
        this.checkInFlight = true;
        this.postToMain(new StateResetConsumer(4));
        long generation = this.updateGeneration;
        UpdateCheckCallback callback = new UpdateCheckCallback(this, generation, manualCheck, status);
        TaggedDispatcher holder = this.backendHolder;
        backend = (NthbeNativeAccountBackend) holder.target;
        final AccountCore accountCore = backend.sharedAccount;
        NativeAppUpdate.Task task;
        try {
            task = NativeAppUpdate.begin(false);
        }
        catch (NativeAppUpdate.UpdateException updateException) {
            // A failure to begin is delivered through the account core's handler rather than
            // thrown.
            accountCore.handler.post(new DispatchTask(callback, 2, updateException));
            return;
        }
        try {
            AccountCore.execute(accountCore, new UpdateCheckJob(backend, task, callback), callback);
            return;
        }
        catch (RuntimeException runtimeException) {
            // If queuing throws, the task is closed before rethrowing, so it is not left open.
            task.close();
            throw runtimeException;
        }
    }

    public final void refreshFeatures() {
        // Needs consent and a loaded profile.
        if (!hasPrivacyConsent() || currentState().profile == null) {
            return;
        }
        SessionErrorCallback service = new SessionErrorCallback(this, 3);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) this.backendHolder.target;
        SessionActionTask task = new SessionActionTask(backend, service, 6);
        AccountCore.execute(backend.sharedAccount, task, service);
    }

    public final AppState currentState() {
        Object value = stateLiveData.getValue();
        // No value yet and null give a fresh AppState. Callers never see null, but changes made to
        // that fresh instance are not stored anywhere.
        AppState state = (AppState) value;
        return state == null ? new AppState() : state;
    }

    public final void redeemCode(String code) {
        // A blank code shows a message; a code sent while loading is ignored silently.
        if (isBlank(code) || currentState().loading) {
            if (isBlank(code)) {
                postToMain(new MessageUpdater(this, 4));
            }
            return;
        }
        // Refresh flags and status are cleared before the redeem request is queued with the
        // current epoch.
        resetRefreshState();
        resetStatus();
        final int epoch = sessionEpoch;
        TaggedDispatcher holder = backendHolder;
        SessionCallback callback = new SessionCallback(this, epoch, 0);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) holder.target;
        AccountActionTask task = new AccountActionTask(
                backend, code, callback, 1);
        AccountCore.execute(backend.sharedAccount, task, callback);
    }

    public final Tunnel resolveMode(boolean manual) {
        AppState state = currentState();
        TunnelProfile selection = state.profile;
        NthbeBridgeGateway store = settingsStore;
        boolean meshEnabled = store.isMeshEnabled();
        boolean autoSync = store.meshSupported;
        // running is set when consent is missing, so without consent this always returns NONE.
        boolean hasSelection = selection != null && !state.running;
        boolean meshCapable = selection != null && selection.enabled;
        if (!hasSelection) {
            return Tunnel.NONE;
        }
        // Example: not manual, mesh enabled and supported, profile enabled gives MESH_ONLY;
        // clearing any one of these gives NONE, while manual gives FULL.
        return manual ? Tunnel.FULL : (meshEnabled && autoSync && meshCapable ? Tunnel.MESH_ONLY : Tunnel.NONE);
    }

    public final boolean handleSessionEnded(Throwable error) {
        // Handles only a SESSION_ENDED network error, and only when the backend no longer has a
        // current account.
        if (!(error instanceof NetworkException) || ((NetworkException) error).reason != FailureReason.SESSION_ENDED || this.backendHolder.currentAccount() != null) {
            return false;
        }
        PZLogger.warn("Session ended by the service: %s", messageOrName(error));
        // Advancing the epoch makes results from requests already in flight fail the epoch check.
        this.advanceEpoch();
        ((NativeCheckoutWatch) this.checkoutWatchHolder.target).end();
        this.resetRefreshState();
        ++this.requestSeq;
        this.releaseSessionHooks();
        this.settingsStore.clearProductSnapshots();
        Application application = this.getApplication();
        String message = errorMessage(error, resId -> application.getString(resId));
        this.postToMain(new ShowMessageTask(1, this, message));
        // True tells handleError the error has been fully handled.
        return true;
    }

    public final void handleError(Throwable error, int requestEpoch) {
        // Errors from an earlier session are dropped without any message.
        if (requestEpoch != sessionEpoch) {
            return;
        }
        if (handleSessionEnded(error)) {
            return;
        }
        if (error instanceof UnsupportedVersionException) {
            UnsupportedVersionException messageError = (UnsupportedVersionException) error;
            Context context = this.getApplication();
            String userMessage = messageError.serverMessage;
            String message = userMessage == null ? context.getString(R.string.server_error_message) : userMessage;
            this.postToMain(new ShowMessageTask(2, this, message));
            // After a version error, a manual update check runs, which bypasses the time gate in
            // checkForUpdate.
            this.checkForUpdate(true, false);
            return;
        }
        String message = this.errorText(error);
        this.postToMain(new ShowMessageTask(3, this, message));
    }

    public final boolean hasPrivacyConsent() {
        // Consent counts only for a stored version of exactly 1; a missing value reads as 0.
        return this.getApplication().getSharedPreferences("nthbe_ui", 0)
                .getInt("privacy_consent_version", 0) == 1;
    }

    /**
     * Also clears sessionValid, so the new session starts unconfirmed.
     */
    public final void advanceEpoch() {
        this.sessionEpoch++;
        this.sessionValid = false;
    }

    public final void fetchPlans(boolean manual) {
        // Example: a manual call loads page 1. A non-manual call with checked set and offset 2
        // loads page 3. A non-manual call while expanded does nothing.
        int page = 1;
        AppState state = currentState();
        if (state.loading || (!manual && state.expanded)) {
            return;
        }
        if (!manual && state.checked) {
            page += state.offset;
        }
        this.resetStatus();
        final int epoch = this.sessionEpoch;
        TaggedDispatcher holder = this.backendHolder;
        SessionCallback callback = new SessionCallback(this, epoch, 3);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) holder.target;
        CatalogLoadTask task = new CatalogLoadTask(backend, page, callback, 0);
        AccountCore.execute(backend.sharedAccount, task, callback);
    }

    public final void fetchServers(boolean refresh) {
        AppState state = this.currentState();
        // Skipped while loading or locked, and while busy unless refresh is requested.
        if (state.loading || state.locked || (state.busy && !refresh)) {
            return;
        }
        this.resetStatus();
        // The new requestSeq takes the place of the epoch as the callback's token.
        int seq = ++this.requestSeq;
        this.postToMain(new StateResetConsumer(9));
        SessionCallback callback = new SessionCallback(this, seq, 1);
        TaggedDispatcher holder = this.backendHolder;
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) holder.target;
        CatalogLoadTask task = new CatalogLoadTask(backend, 1, callback, 1);
        AccountCore.execute(backend.sharedAccount, task, callback);
    }

    /**
     * Applies the same mesh-only display rule as setConnectionState to the stored state, without
     * consuming any event.
     */
    public final void publishState() {
        ConnectionState state = connectionState;
        boolean meshOnly = this.meshOnly;
        boolean reconnecting = refreshRequested && forceRefresh;
        boolean faulted = false;
        if (meshOnly) {
            synchronized (ConnectionStatus.class) {
                faulted = ConnectionStatus.active;
            }
        }
        if (meshOnly) {
            if (reconnecting) {
                state = ConnectionState.CONNECTING;
            } else if (faulted && state == ConnectionState.RUNNING) {
                state = ConnectionState.ERROR;
            } else {
                state = ConnectionState.STOPPED;
            }
        }
        this.postToMain(new StateApplier(6, state));
    }
}
