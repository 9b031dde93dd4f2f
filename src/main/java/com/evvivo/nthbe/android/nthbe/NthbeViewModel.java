/*
 * Holds the UI state for the account, server, plan, mesh, rule, capture and update screens in one
 * LiveData, and every change goes through update. update copies the current state, applies the
 * change on the main thread, publishes the copy, syncs the account-recovery watch and flushes
 * queued rule changes when not busy. Repository and runtime requests record a generation counter
 * such as accountEpoch, serverGeneration or runtimeGeneration, which logout, consent withdrawal
 * and ended sessions bump so late results can be dropped. Runtime work runs on single-thread
 * executors and posts its results back through mainHandler. A polling loop refreshes snapshots
 * while the app is in the foreground and the tunnel runs.
 */
package com.evvivo.nthbe.android.nthbe;

import W.AppUpdateCallback;
import W.BootstrapCallback;
import W.ClearSessionCallback;
import W.DeleteAccountCallback;
import W.DevicesCallback;
import W.FaqCallback;
import W.FeedbackCallback;
import W.InstallCallback;
import W.LanguageCallback;
import W.LanguageChangedCallback;
import W.LogoutCallback;
import W.MoreServersCallback;
import W.PlansCallback;
import W.RuleChange;
import W.RuleChangeQueue;
import W.SelectServerCallback;
import W.ServerPageCallback;
import W.ServiceRecoveryCallback;
import W.SessionCallback;
import W.SessionCheckCallback;
import W.WebsiteCallback;

import android.app.Application;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evvivo.nthbe.android.core.NthbeNativeVpnState;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.nthbe.data.NthbeAccountRecoveryWatch;
import com.evvivo.nthbe.android.nthbe.data.NthbeCheckoutWatch;
import com.evvivo.nthbe.android.nthbe.data.NthbeRepository;
import com.evvivo.nthbe.android.nthbe.data.NthbeServiceException;
import com.evvivo.nthbe.android.nthbe.data.NthbeVersionClosedException;
import com.evvivo.nthbe.android.nthbe.domain.NthbeAppRouting;
import com.evvivo.nthbe.android.nthbe.domain.NthbeAppUpdate;
import com.evvivo.nthbe.android.nthbe.domain.NthbeCaptureMode;
import com.evvivo.nthbe.android.nthbe.domain.NthbeCaptureProtocol;
import com.evvivo.nthbe.android.nthbe.domain.NthbeCaptureRoute;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDestination;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NthbeMeshBlockedDevice;
import com.evvivo.nthbe.android.nthbe.domain.NthbeMeshRelayPool;
import com.evvivo.nthbe.android.nthbe.domain.NthbeMeshSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.NthbeRuleHits;
import com.evvivo.nthbe.android.nthbe.domain.NthbeRuleSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.NthbeRuntimeSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServerPage;
import com.evvivo.nthbe.android.nthbe.domain.NthbeSession;
import com.evvivo.nthbe.android.nthbe.domain.NthbeTrafficRate;
import com.evvivo.nthbe.android.nthbe.domain.NthbeUiState;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.VpnConnectionState;
import com.evvivo.nthbe.android.nthbe.runtime.NthbeRuntimeClient;
import com.evvivo.nthbe.android.nthbe.update.NthbeUpdateInstallReceiver;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * UI state and actions for the NTHBE screens.
 */
public final class NthbeViewModel extends AndroidViewModel {

    /**
     * Consent counts only when the stored version equals this value exactly. Raising it makes
     * hasPrivacyConsent return false for any older stored value, which brings the consent screen
     * back.
     */
    public static final int PRIVACY_DISCLOSURE_VERSION = 1;

    /**
     * Preferences file shared by the consent keys, the update prompt key and the "language_tag"
     * entry read by serviceLanguageTag.
     */
    private static final String PRIVACY_PREFERENCES = "nthbe_ui";
    private static final String PRIVACY_CONSENT_VERSION = "privacy_consent_version";

    /**
     * Wall-clock milliseconds written with the consent version and removed with it on withdrawal.
     * Nothing in this class reads it back.
     */
    private static final String PRIVACY_CONSENT_DATE = "privacy_consent_date";
    /**
     * Key under which appUpdatePromptShown stores the promptKey of the update whose prompt was
     * last shown.
     */
    private static final String UPDATE_PROMPTED = "app_update_prompted";

    /**
     * Upper bound for captureLimit. loadMoreCapture grows the limit in steps of 100 from the reset
     * value of 100, so it goes 100, then 200, then 256, and then stops.
     */
    private static final int CAPTURE_MAXIMUM = 256;

    /**
     * Same value as the -13 results that the mesh methods below treat as a cue to re-check the
     * session.
     */
    private static final int AUTHENTICATION_REQUIRED = -13;

    /**
     * Joins the active flag, expiry seconds, days remaining and plan description with "|", giving
     * "" for a null session. For example, an active session with expiry 5000, 3 days left and plan
     * "Pro" gives "true|5000|3|Pro". A change in any of the four fields yields a different key.
     */
    public static String planKey(NthbeSession session) {
        return session == null ? ""
                : session.isActive() + "|" + session.getExpiryEpochSeconds() + "|"
                        + session.getDaysRemaining() + "|" + session.getPlanDescription();
    }

    private final NthbeRepository repository;

    /**
     * Created in the constructor with refreshForCheckout as its refresh hook and
     * planChangedAfterCheckout as its plan-change hook, both run through mainHandler.
     */
    private final NthbeCheckoutWatch checkoutWatch;
    /**
     * Called from the background executors for mesh, rule, capture and diagnostics work, and
     * directly for flags such as isCaptureEnabled.
     */
    private final NthbeRuntimeClient runtimeClient;

    /**
     * LiveData setValue must run on the main thread, so every background result comes back through
     * this handler before it touches state.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single worker thread, so mesh, rule, capture and snapshot calls run one at a time in the
     * order they were submitted. The daemon flag keeps the thread from holding the process open.
     */
    private final ExecutorService runtimeExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nthbe-runtime-snapshot");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One shared Runnable instance, so removeCallbacks in stopRuntimePolling and
     * restartRuntimePolling can cancel a pending poll. A new lambda for each post could not be
     * removed that way.
     */
    private final Runnable runtimePoll = () -> requestRuntimeSnapshot();
    /**
     * Separate thread, so diagnostics exports never queue behind snapshot polling on
     * runtimeExecutor, and polling never waits behind an export.
     */
    private final ExecutorService exportExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nthbe-export");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Used only by loadRules, so a forced rule refresh runs apart from the runtimeExecutor queue.
     */
    private final ExecutorService ruleRefreshExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nthbe-rule-refresh");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds a finished export file until the UI takes it with takeDiagnosticsShare or
     * takeCaptureShare, which reset the value to null so each file is handed out once.
     */
    private final MutableLiveData<File> diagnosticsShare = new MutableLiveData<>();
    private final MutableLiveData<File> captureShare = new MutableLiveData<>();
    /**
     * Baseline for NthbeTrafficRate.between. stopRuntimePolling resets it to null, so the first
     * sample after a stop has no previous sample to compare against.
     */
    private NthbeRuntimeSnapshot previousRuntimeSnapshot;

    /**
     * The repository is built first because the checkout watch and the startup session depend on
     * it. uiState is assigned before accountRecoveryWatch, so the watch's checkSession callback
     * has state to read.
     */
    public NthbeViewModel(Application application) {
        super(application);
        repository = new NthbeRepository(application);
        checkoutWatch = repository.checkoutWatch(mainHandler,
                this::refreshForCheckout,
                this::planChangedAfterCheckout);
        runtimeClient = new NthbeRuntimeClient(application);
        NthbeUiState startup = new NthbeUiState();
        startup.setSession(repository.currentSession());
        startup.setOutboundMode(startupOutboundMode(application));
        startup.setCaptureEnabled(runtimeClient.isCaptureEnabled());
        startup.setAppRouting(NthbeAppRouting.load(application));
        startup.setMesh(NthbeMeshSnapshot.unavailable(
                runtimeClient.isMeshEnabled(),
                runtimeClient.meshDeviceName()));
        // Consent decides both the startup flags and whether bootstrap runs at the end of the
        // constructor.
        boolean consented = hasPrivacyConsent();
        startup.setPrivacyConsentRequired(!consented);
        // Without consent no bootstrap will run to clear the bootstrapping flag, so it is cleared
        // here and the consent screen shows instead of a loading state.
        if (!consented) {
            startup.setBootstrapping(false);
        }
        uiState = new MutableLiveData<>(startup);
        accountRecoveryWatch = repository.accountRecoveryWatch(mainHandler, this::checkSession);
        repository.setLanguage(serviceLanguageTag(), new LanguageCallback());
        // Only failed installs are acted on, and a successful report is ignored. The post moves
        // the work to the main thread because appUpdateFailed writes state.
        NthbeUpdateInstallReceiver.observe((success, text) -> mainHandler.post(() -> {
            if (!success) {
                appUpdateFailed(text);
            }
        }));
        // Native notices go through postNotice, which drops them once the view model is cleared.
        NthbeNativeVpnState.observeNotices(this::postNotice);
        // Without consent, acceptPrivacyConsent triggers the first bootstrap instead.
        if (consented) {
            bootstrap();
        }
    }

    public LiveData<NthbeUiState> getUiState() {
        return uiState;
    }

    public LiveData<File> getDiagnosticsShare() {
        return diagnosticsShare;
    }

    public LiveData<File> getCaptureShare() {
        return captureShare;
    }

    /**
     * Never returns null: a blank state stands in until the LiveData has a value. update works on
     * a copy of this object and does not change it in place.
     */
    public NthbeUiState currentState() {
        NthbeUiState state = uiState.getValue();
        return state == null ? new NthbeUiState() : state;
    }

    public void bootstrap() {
        bootstrap(null);
    }

    public void languageChanged() {
        // Sends the current language tag again. Unlike the constructor, it uses
        // LanguageChangedCallback, which receives this view model.
        repository.setLanguage(serviceLanguageTag(), new LanguageChangedCallback(this));
    }

    /**
     * A non-empty stored "language_tag" preference wins. Otherwise the first system locale is
     * used, so an empty preference with a French (France) system locale gives "fr-FR".
     */
    private String serviceLanguageTag() {
        String stored = getApplication().getSharedPreferences(PRIVACY_PREFERENCES, Context.MODE_PRIVATE)
                .getString("language_tag", "");
        return stored.isEmpty() ? Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag() : stored;
    }

    /**
     * Reconciles the stored outbound mode with the app routing now in effect.
     * NthbeAppRouting.startupMode reports through the one-element array whether routing changed.
     * Routing is saved when it changed or when the mode is APP_RULES, and the mode is written back
     * only when it differs from the stored one.
     */
    private OutboundMode startupOutboundMode(Application application) {
        NthbeAppRouting routing = NthbeAppRouting.load(application);
        OutboundMode stored = repository.outboundMode();
        boolean[] routingChanged = {false};
        OutboundMode mode = NthbeAppRouting.startupMode(stored, NthbeAppRouting.inEffect(application).getMode(),
                appRulesSupported(), routingChanged);
        if (routingChanged[0] || mode == OutboundMode.APP_RULES) {
            routing.save(application, mode == OutboundMode.APP_RULES);
        }
        if (mode != stored) {
            repository.setOutboundMode(mode);
        }
        return mode;
    }

    public static boolean appRulesSupported() {
        // App rules need API level 29 or higher. startupOutboundMode passes this result to
        // NthbeAppRouting.startupMode.
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Blank checks trim both values, but only the email is trimmed when sent, so spaces around a
     * password are kept.
     */
    public void login(String email, String password) {
        if (isBlank(email) || isBlank(password)) {
            update(state -> state.setErrorMessage(getApplication().getString(R.string.credentials_required)));
            return;
        }
        setBusy();
        repository.login(email.trim(), password, sessionCallback(false));
    }

    public void register(String email, String password, String confirmed) {
        if (isBlank(email) || isBlank(password)) {
            update(state -> state.setErrorMessage(getApplication().getString(R.string.credentials_required)));
            return;
        }
        // The confirmation is compared with the raw password, so "abc " and "abc" count as a
        // mismatch. The blank check runs first, so empty fields report credentials_required rather
        // than a mismatch.
        if (!password.equals(confirmed)) {
            update(state -> state.setErrorMessage(getApplication().getString(R.string.passwords_mismatch)));
            return;
        }
        setBusy();
        repository.register(email.trim(), password, sessionCallback(false));
    }

    /**
     * Records accountEpoch when the callback is created, so a request started before a logout
     * carries the older epoch.
     */
    public NthbeRepository.Callback<NthbeSession> sessionCallback(boolean authenticated) {
        int generation = accountEpoch;
        return new SessionCallback(generation, this, authenticated);
    }

    /**
     * Sets the flags only when no reconnect is pending, so an existing request keeps its proxy
     * flag. Unlike requestRestart, it does not publish the proxy state.
     */
    public void restoreReconnectPending(boolean proxy) {
        if (!reconnectPending) {
            reconnectPending = true;
            reconnectStopRequested = false;
            reconnectProxy = proxy;
        }
    }

    public boolean reconnectPending() {
        return reconnectPending;
    }

    public boolean reconnectProxy() {
        return reconnectProxy;
    }

    public void markReconnectDeferred() {
        // Ignored while nothing is pending. reconnectDeferred also checks reconnectPending, so a
        // deferral never outlives its reconnect.
        if (reconnectPending) reconnectDeferred = true;
    }

    public boolean reconnectDeferred() {
        return reconnectPending && reconnectDeferred;
    }

    /**
     * Returns true only on the first call for each pending reconnect. Later calls return false
     * until requestRestart or restoreReconnectPending clears reconnectStopRequested.
     */
    public boolean markReconnectStopRequested() {
        if (!reconnectPending || reconnectStopRequested) return false;
        reconnectStopRequested = true;
        return true;
    }

    public boolean reconnectStopRequested() {
        return reconnectStopRequested;
    }

    public void resetAndLogin(String email, String password) {
        // Returns silently when busy or when a field is blank, with no error message, unlike
        // login.
        if (currentState().isBusy() || isBlank(email) || isBlank(password)) return;
        setBusy();
        repository.resetAndLogin(email.trim(), password, sessionCallback(false));
    }

    public void resetServiceRecovery() {
        setBusy();
        repository.resetServiceRecovery(new ServiceRecoveryCallback(this));
    }

    /**
     * Does nothing without consent. Otherwise the checkout watch decides whether and when to call
     * refreshForCheckout.
     */
    public void refreshAfterCheckout() {
        if (!hasPrivacyConsent()) return;
        checkoutWatch.returnedFromCheckout();
    }

    /**
     * Hook called by the checkout watch. If consent was withdrawn in the meantime, the watch is
     * ended instead of bootstrapping. Otherwise the after runnable is passed through to
     * BootstrapCallback.
     */
    private void refreshForCheckout(Runnable after) {
        if (!hasPrivacyConsent()) {
            checkoutWatch.end();
            return;
        }
        bootstrap(after);
    }

    public boolean hasPrivacyConsent() {
        // An absent key reads as 0, which never matches a disclosure version of 1.
        return getApplication().getSharedPreferences(PRIVACY_PREFERENCES, Context.MODE_PRIVATE).getInt(PRIVACY_CONSENT_VERSION, 0) == PRIVACY_DISCLOSURE_VERSION;
    }

    /**
     * The preference is written first because checkAppUpdate and bootstrap both return early
     * without consent. apply() updates the in-memory preferences at once, so those following reads
     * already see the new version.
     */
    public void acceptPrivacyConsent() {
        getApplication().getSharedPreferences(PRIVACY_PREFERENCES, Context.MODE_PRIVATE).edit().putInt(PRIVACY_CONSENT_VERSION, PRIVACY_DISCLOSURE_VERSION).putLong(PRIVACY_CONSENT_DATE, System.currentTimeMillis()).apply();
        update(state -> state.setPrivacyConsentRequired(false));
        checkAppUpdate(false);
        bootstrap();
    }

    /**
     * Cancels the checkout watch, update checks and any reconnect. It then bumps serverGeneration
     * and accountEpoch so in-flight server and account callbacks carry stale numbers. Finally it
     * drops pending exports, removes the consent keys and clears runtime product snapshots before
     * showing the signed-out state.
     */
    public void withdrawPrivacyConsent() {
        checkoutWatch.end();
        cancelAppUpdates();
        cancelReconnect();
        serverGeneration++;
        accountEpoch++;
        dropCaptureExports();
        getApplication()
                .getSharedPreferences(PRIVACY_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(PRIVACY_CONSENT_VERSION)
                .remove(PRIVACY_CONSENT_DATE)
                .apply();
        runtimeClient.clearProductSnapshots();
        // Copies the signed-out fields into the copy inside update. Fields that copyInto does not
        // cover, such as appRouting, captureLimit, notificationsEnabled and meshRefreshing, keep
        // their current values.
        Runnable clearInterface = () -> update(state -> {
            NthbeUiState signedOut = signedOutState();
            signedOut.setPrivacyConsentRequired(true);
            copyInto(state, signedOut);
        });
        // The signed-out state is shown at once, and the same runnable is passed to
        // ClearSessionCallback.
        clearInterface.run();
        repository.clearLocalSession(new ClearSessionCallback(clearInterface));
    }

    /**
     * Builds the signed-out state from the stored outbound mode, the runtime capture flag and a
     * mesh placeholder. Consent is marked required whenever hasPrivacyConsent is false.
     */
    private NthbeUiState signedOutState() {
        return signedOutState(
                repository.outboundMode(),
                runtimeClient.isCaptureEnabled(),
                NthbeMeshSnapshot.unavailable(
                        runtimeClient.isMeshEnabled(),
                        runtimeClient.meshDeviceName()),
                !hasPrivacyConsent());
    }

    public static NthbeUiState signedOutState(
            OutboundMode mode,
            boolean captureEnabled,
            NthbeMeshSnapshot mesh,
            boolean privacyConsentRequired) {
        // Starts from a fresh state, so the session, servers, plans, alerts and messages all take
        // their defaults. Only the listed fields are set, and bootstrapping is turned off.
        NthbeUiState signedOut = new NthbeUiState();
        signedOut.setBootstrapping(false);
        signedOut.setPrivacyConsentRequired(privacyConsentRequired);
        signedOut.setOutboundMode(mode);
        signedOut.setCaptureEnabled(captureEnabled);
        signedOut.setMesh(mesh);
        return signedOut;
    }

    /**
     * Overwrites each listed field of target with the value from source. appRouting, captureLimit,
     * notificationsEnabled and meshRefreshing are not copied.
     */
    private static void copyInto(NthbeUiState target, NthbeUiState source) {
        target.setPrivacyConsentRequired(source.isPrivacyConsentRequired());
        target.setBootstrapping(source.isBootstrapping());
        target.setAccountRecoveryPending(source.isAccountRecoveryPending());
        target.setBusy(source.isBusy());
        target.setSession(source.getSession());
        target.setServers(source.getServers());
        target.setServersLoaded(source.isServersLoaded());
        target.setServerPage(source.getServerPage());
        target.setServersFinished(source.isServersFinished());
        target.setServersLoadingMore(source.isServersLoadingMore());
        target.setServersPaginationError(source.isServersPaginationError());
        target.setDiagnosticsExportEnabled(source.isDiagnosticsExportEnabled());
        target.setAlert(source.getAlertTitle(), source.getAlertMessage(), source.getAlertButton());
        target.setPlans(source.getPlans());
        target.setPlansLoaded(source.isPlansLoaded());
        target.setPlanPage(source.getPlanPage());
        target.setPlansFinished(source.isPlansFinished());
        target.setAnnouncement(source.getAnnouncement());
        target.setAppUpdate(source.getAppUpdate());
        target.setUpdateCheck(source.getUpdateCheck());
        target.setAppUpdatePrompt(source.isAppUpdatePrompt());
        target.setSelectedDestination(source.getSelectedDestination());
        target.setOutboundMode(source.getOutboundMode());
        target.setVpnState(source.getVpnState());
        target.setMeshTunnelState(source.getMeshTunnelState());
        target.setRuntimeSnapshot(source.getRuntimeSnapshot());
        target.setTrafficRate(source.getTrafficRate());
        target.setCaptureEnabled(source.isCaptureEnabled());
        target.setCaptureMode(source.getCaptureMode());
        target.setCaptureRoute(source.getCaptureRoute());
        target.setCaptureProtocol(source.getCaptureProtocol());
        target.setCaptureSearch(source.getCaptureSearch());
        target.setRules(source.getRules());
        target.setRuleSearch(source.getRuleSearch());
        target.setRuleHits(source.getRuleHits());
        target.setMesh(source.getMesh());
        target.setMeshBlocked(source.getMeshBlocked());
        target.setMeshRelays(source.getMeshRelays());
        target.setErrorMessage(source.getErrorMessage());
        target.setNoticeMessage(source.getNoticeMessage());
    }

    /**
     * Replaces the server list rather than appending to it. It marks the list loaded, stores the
     * page number and finished flag, and clears the pagination error. Busy and serversLoadingMore
     * are left untouched.
     */
    private static void applyServerPage(NthbeUiState state, NthbeServerPage page) {
        state.setServers(page.servers);
        state.setServersLoaded(true);
        state.setServerPage(page.page);
        state.setServersFinished(page.finished);
        state.setServersPaginationError(false);
    }

    /**
     * Performs the same invalidation as consent withdrawal but keeps consent and sets busy.
     * LogoutCallback receives this view model for the rest.
     */
    public void logout() {
        checkoutWatch.end();
        cancelReconnect();
        serverGeneration++;
        accountEpoch++;
        dropCaptureExports();
        setBusy();
        runtimeClient.clearProductSnapshots();
        repository.logout(new LogoutCallback(this));
    }

    /**
     * Acts only when the service reports SESSION_ENDED and the repository already holds no
     * session. If the repository still has a session, it returns false and the error is handled as
     * an ordinary failure.
     */
    private boolean endedSession(Throwable error) {
        if (error instanceof NthbeServiceException
                && ((NthbeServiceException) error).reason == NthbeServiceException.Reason.SESSION_ENDED
                && repository.currentSession() == null) {
            PZLogger.warn("Session ended by the service: %s", message(error));
            // Bumping the epoch first makes every account callback still in flight stale before
            // the signed-out state is shown.
            accountEpoch++;
            checkoutWatch.end();
            cancelReconnect();
            serverGeneration++;
            dropCaptureExports();
            runtimeClient.clearProductSnapshots();
            String text = accountText(error, getApplication()::getString);
            // Replaces the listed state fields with a signed-out state that carries the account
            // message for the ended session.
            update(state -> copyInto(state, endedState(signedOutState(), text)));
            return true;
        }
        return false;
    }

    public static NthbeUiState endedState(
            NthbeUiState signedOut,
            String message) {
        // When the consent screen is showing, no account error is attached.
        if (!signedOut.isPrivacyConsentRequired()) {
            signedOut.setErrorMessage(message);
        }
        return signedOut;
    }

    private void checkSession() {
        // Skipped without consent or when the state holds no session, since there is nothing to
        // check.
        if (!hasPrivacyConsent() || currentState().getSession() == null) return;
        repository.checkSession(new SessionCheckCallback(this));
    }

    private void bootstrap(Runnable afterConsent) {
        // Ignored after onCleared or without consent. The epoch recorded here goes to
        // BootstrapCallback with the optional after runnable.
        if (cleared || !hasPrivacyConsent()) return;
        int generation = accountEpoch;
        update(state -> {
            state.setBootstrapping(true);
            state.setErrorMessage(null);
        });
        repository.refreshBootstrap(new BootstrapCallback(this, generation, afterConsent));
    }

    /**
     * Skipped while busy, while a further page loads, or when servers are already loaded and force
     * is false. The pre-increment gives this request a new serverGeneration, so earlier page-1 and
     * load-more callbacks carry an older number.
     */
    public void loadServers(boolean force) {
        NthbeUiState state = currentState();
        if (state.isBusy() || state.isServersLoadingMore()
                || (state.isServersLoaded() && !force)) return;
        setBusy();
        int generation = ++serverGeneration;
        update(loading -> loading.setServersPaginationError(false));
        repository.fetchServerPage(1, new ServerPageCallback(this, generation));
    }

    public void loadMoreServers() {
        NthbeUiState state = currentState();
        if (state.isBusy() || state.isServersLoadingMore()
                || !state.isServersLoaded() || state.isServersFinished()
                || state.getServers().isEmpty()) return;
        // The next page is serverPage + 1, and never less than 1. A serverPage of 3 gives 4, and 0
        // gives 1.
        int page = Math.max(state.getServerPage() + 1, 1);
        // Records serverGeneration without bumping it, so a forced reload started meanwhile leaves
        // this callback with a stale number.
        int generation = serverGeneration;
        update(loading -> {
            loading.setServersLoadingMore(true);
            loading.setServersPaginationError(false);
        });
        repository.fetchServerPage(page, new MoreServersCallback(this, generation));
    }

    public void openFaq(Consumer<String> callback) {
        repository.faqUrl(new FaqCallback(this, callback));
    }

    public void openWebsite(Consumer<String> callback) {
        repository.websiteUrl(new WebsiteCallback(this, callback));
    }

    /**
     * The runtime snapshot is cleared only when the destination actually changes, so the new
     * screen never shows the previous screen's snapshot. Each destination then loads its own data.
     */
    public void selectDestination(NthbeDestination destination) {
        update(state -> {
            if (state.getSelectedDestination() != destination) {
                state.setRuntimeSnapshot(null);
            }
            state.setSelectedDestination(destination);
        });
        if (destination == NthbeDestination.SERVERS) {
            loadServers(false);
        } else if (destination == NthbeDestination.PLANS
                && !currentState().isPlansLoaded()) {
            loadPlans(true);
        } else if (destination == NthbeDestination.RULES
                || destination == NthbeDestination.POLICY) {
            requestRules(false);
        } else if (destination == NthbeDestination.MESH
                || destination == NthbeDestination.SETTINGS) {
            loadMesh();
        }
        // MESH also received loadMesh in the chain above. Its blocked list and relay pool are
        // loaded only here.
        if (destination == NthbeDestination.MESH) {
            loadMeshBlocked();
            loadMeshRelays();
        }
        // Restarting polling bumps runtimeGeneration, so an in-flight snapshot for the old screen
        // is discarded.
        restartRuntimePolling(0);
    }

    public void selectServer(long id) {
        NthbeSession session = currentState().getSession();
        NthbeServer currentServer = session == null ? null : session.getSelectedServer();
        VpnConnectionState tunnel = currentState().getVpnState();
        // A restart is requested only when a different server, or any server while none is
        // selected, is chosen while the tunnel is RUNNING or CONNECTING. Re-selecting the current
        // server while running gives false.
        boolean restart = (currentServer == null
                || currentServer.getId() != id)
                && (tunnel == VpnConnectionState.RUNNING
                || tunnel == VpnConnectionState.CONNECTING);
        setBusy();
        NthbeRepository.Callback<NthbeSession> callback = sessionCallback(true);
        repository.selectServer(id, new SelectServerCallback(this, callback, restart));
    }

    public void loadPlans(boolean reset) {
        NthbeUiState state = currentState();
        if (state.isBusy() || (!reset && state.isPlansFinished())) return;
        // A reset or unloaded list fetches page 1. Otherwise the next page is planPage + 1, so
        // loaded page 2 with reset false fetches page 3.
        int page = reset || !state.isPlansLoaded() ? 1 : state.getPlanPage() + 1;
        setBusy();
        int generation = accountEpoch;
        repository.fetchPlans(page, new PlansCallback(this, generation));
    }

    /**
     * Wraps the caller's callback with the current epoch. A reset goes through resetDevices, and
     * otherwise fetchDevices is used.
     */
    public void devices(boolean reset, NthbeRepository.Callback<NthbeDevices> rawCallback) {
        int generation = accountEpoch;
        NthbeRepository.Callback<NthbeDevices> callback = new DevicesCallback(this, generation, rawCallback);
        if (reset) repository.resetDevices(callback);
        else repository.fetchDevices(callback);
    }

    public void sendFeedback(String message, Consumer<Boolean> callback) {
        // The blank check runs first, so a message of only spaces reports support_message_size.
        // The 300 limit uses the untrimmed length, so 301 letters report support_message_length.
        // In both cases the callback receives false synchronously.
        if (message == null || message.trim().isEmpty() || message.length() > 300) {
            feedbackFailed(getApplication().getString(message == null || message.trim().isEmpty() ? R.string.support_message_size : R.string.support_message_length));
            callback.accept(false);
            return;
        }
        int generation = accountEpoch;
        repository.sendFeedback(message, new FeedbackCallback(this, callback, generation));
    }

    public void deleteAccount(String password) {
        // A blank password shows an alert. A busy state returns silently.
        if (isBlank(password) || currentState().isBusy()) {
            if (isBlank(password)) {
                update(state -> state.setAlert(getApplication().getString(R.string.delete_account_title),
                        getApplication().getString(R.string.password_required)));
            }
            return;
        }
        cancelReconnect();
        setBusy();
        int generation = accountEpoch;
        repository.deleteAccount(password, new DeleteAccountCallback(this, generation));
    }

    /**
     * Hands the request to NthbeTunnelPlan.desired with the outbound mode and the mesh flags. It
     * also passes whether a session exists without pending consent and whether that session is
     * active.
     */
    public NthbeTunnelPlan.Tunnel desiredTunnel(boolean requested) {
        NthbeUiState state = currentState();
        NthbeSession session = state.getSession();
        return NthbeTunnelPlan.desired(requested, state.getOutboundMode(), runtimeClient.isMeshEnabled(),
                runtimeClient.isMeshSupported(), session != null && !state.isPrivacyConsentRequired(),
                session != null && session.isActive());
    }

    /**
     * Clears the queued mode only if it is still the value that failed, so a newer request queued
     * after it is kept.
     */
    private void clearQueuedOutboundMode(OutboundMode mode) {
        if (queuedOutboundMode == mode) queuedOutboundMode = null;
    }

    public void checkAppUpdate(boolean manual) {
        // A manual check also counts as having checked for a deferred install.
        checkAppUpdate(manual, manual);
    }

    /**
     * Bumping updateGeneration makes callbacks and progress lambdas from earlier checks and
     * installs ignore their results. updateCheckRunning is reset so a new check can start.
     */
    private void cancelAppUpdates() {
        updateGeneration++;
        updateCheckRunning = false;
        repository.cancelAppUpdate();
        update(state -> state.setUpdateCheck(NthbeUiState.UpdateCheck.IDLE));
    }

    private void checkAppUpdate(boolean manual, boolean deferredInstallChecked) {
        NthbeAppUpdate current = currentState().getAppUpdate();
        // Skipped without consent, while a check runs, or while the current update is busy. The
        // repository may also decline through beginUpdateCheck, which receives the
        // elapsed-realtime stamp and the manual flag.
        if (!hasPrivacyConsent() || updateCheckRunning
                || (current != null && current.busy())) return;
        long stamp = SystemClock.elapsedRealtime();
        if (!repository.beginUpdateCheck(stamp, manual)) return;
        // Stays set until cancelAppUpdates or the clearUpdateCheckRunning accessor resets it.
        updateCheckRunning = true;
        update(state -> state.setUpdateCheck(NthbeUiState.UpdateCheck.CHECKING));
        long generation = updateGeneration;
        repository.checkAppUpdate(new AppUpdateCallback(this, generation, manual, deferredInstallChecked));
    }

    /**
     * Stores the promptKey of the update now shown, if there is one, then hides the prompt flag.
     */
    public void appUpdatePromptShown() {
        NthbeAppUpdate current = currentState().getAppUpdate();
        if (current != null) getApplication().getSharedPreferences(PRIVACY_PREFERENCES,
                Context.MODE_PRIVATE).edit().putString(UPDATE_PROMPTED, current.promptKey()).apply();
        update(state -> state.setAppUpdatePrompt(false));
    }

    public void startAppUpdate(IntentSender status) {
        NthbeAppUpdate current = currentState().getAppUpdate();
        // Only an in-app update that is not busy can start. It moves to DOWNLOADING at 0 before
        // the repository call.
        if (current == null || !current.inApp || current.busy()) return;
        update(state -> state.setAppUpdate(current.with(NthbeAppUpdate.Phase.DOWNLOADING, 0, null)));
        long generation = updateGeneration;
        repository.installAppUpdate(current, status,
                progress -> update(state -> {
                    // Progress from an install started before a cancel is dropped.
                    if (generation != updateGeneration) return;
                    NthbeAppUpdate item = state.getAppUpdate();
                    // Progress applies only while the phase is DOWNLOADING. A value of 40 gives
                    // DOWNLOADING 40, and 100 gives VERIFYING 100. After that, later ticks are
                    // ignored and cannot turn a VERIFYING or FAILED phase back.
                    if (item != null && item.phase == NthbeAppUpdate.Phase.DOWNLOADING) {
                        state.setAppUpdate(item.with(progress >= 100
                                ? NthbeAppUpdate.Phase.VERIFYING
                                : NthbeAppUpdate.Phase.DOWNLOADING,
                                progress,
                                null));
                    }
                }),
                new InstallCallback(this, generation));
    }

    /**
     * Marks the update FAILED with progress 0 and the given text. The update_need_play notice is
     * shown even when no update is stored.
     */
    private void appUpdateFailed(String text) {
        update(state -> {
            NthbeAppUpdate current = state.getAppUpdate();
            if (current != null) state.setAppUpdate(current.with(
                    NthbeAppUpdate.Phase.FAILED, 0, text));
            state.setNoticeMessage(getApplication().getString(
                    R.string.update_need_play));
        });
    }

    /**
     * Returns 0 when showNotice is false, update_check_failed when the check failed, and
     * update_check_current when no update was found. It also returns 0 when an update exists,
     * since the update itself is shown instead.
     */
    public static int updateCheckNotice(NthbeAppUpdate update, boolean failed, boolean showNotice) {
        if (!showNotice) {
            return 0;
        }
        if (failed) {
            return R.string.update_check_failed;
        }
        return update == null ? R.string.update_check_current : 0;
    }

    private void feedbackFailed(String text) {
        update(state -> state.setAlert(getApplication().getString(
                R.string.feedback_title), text,
                getApplication().getString(R.string.ok)));
    }

    public boolean exportDiagnostics(String launchVersion, String updatedVersion) {
        // Only one diagnostics export runs at a time, and a second call returns false.
        if (diagnosticsExporting) {
            return false;
        }
        diagnosticsExporting = true;
        int generation = exportGeneration;
        exportExecutor.execute(() -> {
            File file = null;
            boolean cancelled = false;
            try {
                file = runtimeClient.exportDiagnostics(launchVersion, updatedVersion);
            } catch (CancellationException exception) {
                cancelled = true;
            } catch (RuntimeException exception) {
                PZLogger.warn("Diagnostics export failed: %s", exception.getMessage());
            }
            boolean finalCancelled = cancelled;
            File finalFile = file;
            mainHandler.post(() -> {
                // The flag is cleared before the staleness checks, so a discarded result still
                // frees the next export.
                diagnosticsExporting = false;
                // Results are dropped after onCleared, after dropCaptureExports has bumped
                // exportGeneration, or on cancellation, so no alert or share appears.
                if (cleared || generation != exportGeneration || finalCancelled) {
                    return;
                }
                if (finalFile != null) {
                    diagnosticsShare.setValue(finalFile);
                } else {
                    update(state -> state.setAlert(
                            getApplication().getString(R.string.diagnostics_title),
                            getApplication().getString(R.string.diagnostics_failed)));
                }
            });
        });
        return true;
    }

    public boolean exportCapture() {
        NthbeUiState state = currentState();
        NthbeRuntimeSnapshot snapshot = state.getRuntimeSnapshot();
        // Export needs capture enabled and a snapshot with at least one record. The capture
        // filters from the state are passed on.
        if (!state.isCaptureEnabled() || snapshot == null
                || snapshot.getRecords().isEmpty()) return false;
        int generation = captureExportGeneration;
        runtimeClient.exportCaptureFile(
                state.getCaptureMode(),
                state.getCaptureRoute(),
                state.getCaptureProtocol(),
                state.getCaptureSearch(),
                file -> {
                    // A stale captureExportGeneration means dropCaptureExports ran after the
                    // export started, so the result is ignored.
                    if (cleared || generation != captureExportGeneration) return;
                    if (file != null) offerCaptureShare(file);
                    else update(state1 -> state1.setErrorMessage(
                                getApplication().getString(R.string.capture_export_failed)));
                });
        return true;
    }

    public void offerCaptureShare(File file) {
        captureShare.setValue(file);
    }

    /**
     * Takes the file once. Resetting to null also notifies observers with null.
     */
    public File takeCaptureShare() {
        File file = captureShare.getValue();
        if (file != null) captureShare.setValue(null);
        return file;
    }

    public File takeDiagnosticsShare() {
        File file = diagnosticsShare.getValue();
        if (file != null) diagnosticsShare.setValue(null);
        return file;
    }

    public void setForeground(boolean foreground) {
        // The field is set first because syncAccountRecoveryWatch and shouldPoll read it.
        this.foreground = foreground;
        syncAccountRecoveryWatch();
        checkoutWatch.setForeground(foreground);
        if (foreground) restartRuntimePolling(0);
        else stopRuntimePolling();
        // Returning to the foreground also runs a non-manual update check and a session check.
        if (foreground) checkAppUpdate(false);
        if (foreground) checkSession();
    }

    private void syncAccountRecoveryWatch() {
        // Skipped while accountRecoveryWatch is still unassigned during construction and after
        // onCleared.
        if (accountRecoveryWatch == null || cleared) return;
        NthbeUiState state = currentState();
        accountRecoveryWatch.update(state.isAccountRecoveryPending(), state.isBootstrapping() || state.isBusy(),
                foreground);
    }

    public void updateVpnState(VpnConnectionState state, boolean meshOnly) {
        // The raw service state and mesh-only flag are kept so that publishProxyState can
        // recompute the shown state later.
        serviceState = state;
        serviceMeshOnly = meshOnly;
        // A proxy error counts only in mesh-only mode when the native layer reports a failed
        // proxy.
        boolean proxyError = meshOnly && NthbeNativeVpnState.proxyFailed();
        VpnConnectionState tunnel = NthbeTunnelPlan.proxyState(
                state, meshOnly, reconnectPending && reconnectProxy, proxyError);
        // A failure code is taken only for ERROR, STOPPED or a proxy error, and is 0 otherwise.
        // Code 1 with an ERROR tunnel raises the VPN alert, 2 or 3 post a session check, 4 reloads
        // the session from the repository, and 5 posts a bootstrap.
        int failureCode = state == VpnConnectionState.ERROR || state == VpnConnectionState.STOPPED || proxyError
                ? NthbeNativeVpnState.takeFailure()
                : 0;
        boolean vpnAlert = tunnel == VpnConnectionState.ERROR && failureCode == 1;
        if (failureCode == 2 || failureCode == 3) {
            mainHandler.post(this::checkSession);
        }
        if (failureCode == 5) {
            mainHandler.post(this::bootstrap);
        }
        boolean refreshSession = failureCode == 4;
        update(current -> {
            if (refreshSession) {
                current.setSession(repository.currentSession());
            }
            current.setVpnState(tunnel);
            // The mesh tunnel mirrors the raw state only in mesh-only mode, and is STOPPED
            // otherwise.
            current.setMeshTunnelState(meshOnly ? state : VpnConnectionState.STOPPED);
            // A tunnel that is not running has no live traffic, so the snapshot is cleared and the
            // rate returns to zero.
            if (tunnel != VpnConnectionState.RUNNING) {
                current.setRuntimeSnapshot(null);
                current.setTrafficRate(NthbeTrafficRate.ZERO);
            }
            if (vpnAlert) {
                current.setAlert(getApplication().getString(R.string.vpn_title), getApplication().getString(R.string.vpn_failed));
            }
        });
        loadMesh();
        // Polling follows the raw service state, while shouldPoll also checks the state shown.
        if (state == VpnConnectionState.RUNNING) {
            restartRuntimePolling(0);
        } else {
            stopRuntimePolling();
        }
    }

    public void requestRestart(boolean proxy) {
        // Ignored after onCleared. The pending flags are set and the proxy state is republished at
        // once.
        if (cleared) return;
        reconnectPending = true;
        reconnectStopRequested = false;
        reconnectProxy = proxy;
        publishProxyState();
    }

    public void cancelReconnect() {
        // The state is republished only if a proxy reconnect was being shown, since only then does
        // clearing the flags change the result of proxyState.
        boolean shown = reconnectPending && reconnectProxy;
        reconnectPending = false;
        reconnectProxy = false;
        reconnectDeferred = false;
        reconnectStopRequested = false;
        if (shown && !cleared) publishProxyState();
    }

    public void requestReconnectAfterConfig() {
        if (cleared) {
            return;
        }
        VpnConnectionState state = currentState().getVpnState();
        // Reads the state shown, which already includes the proxy adjustment, and restarts the
        // proxy only while it is RUNNING or CONNECTING.
        if (state == VpnConnectionState.RUNNING || state == VpnConnectionState.CONNECTING) {
            requestRestart(true);
        }
    }

    /**
     * Recomputes the shown state from the last service state without taking a failure code, so it
     * raises no alert and takes no failure codes.
     */
    private void publishProxyState() {
        VpnConnectionState tunnel = serviceState;
        boolean meshOnly = serviceMeshOnly;
        boolean proxyReconnect = reconnectPending && reconnectProxy;
        VpnConnectionState state = NthbeTunnelPlan.proxyState(
                tunnel, meshOnly, proxyReconnect,
                meshOnly && NthbeNativeVpnState.proxyFailed());
        update(current -> current.setVpnState(state));
    }

    public void loadMeshBlocked() {
        if (!runtimeClient.isMeshEnabled()) return;
        runtimeExecutor.execute(() -> {
            // A null list is taken as a cue to check the session rather than as an empty list.
            List<NthbeMeshBlockedDevice> blocked = runtimeClient.blockedMeshDevices();
            mainHandler.post(() -> {
                if (blocked != null) {
                    update(state -> state.setMeshBlocked(blocked));
                } else {
                    checkSession();
                }
            });
        });
    }

    public void setMeshEnabled(boolean enabled) {
        runtimeClient.setMeshEnabled(enabled);
        // Shows a placeholder for the new setting at once, and loadMesh replaces it with a real
        // snapshot.
        update(state -> state.setMesh(NthbeMeshSnapshot.unavailable(
                enabled, runtimeClient.meshDeviceName())));
        loadMesh();
    }

    public void setMeshDeviceName(String name) {
        // Blank names are ignored. The rename notice appears only when mesh is both enabled and
        // supported.
        if (isBlank(name)) return;
        runtimeClient.setMeshDeviceName(name);
        boolean active = runtimeClient.isMeshEnabled()
                && runtimeClient.isMeshSupported();
        update(state -> {
            state.setMesh(NthbeMeshSnapshot.unavailable(runtimeClient.isMeshEnabled(), runtimeClient.meshDeviceName()));
            if (active) state.setNoticeMessage(getApplication().getString(
                    R.string.mesh_device_name_changed));
        });
        loadMesh();
    }

    public void loadMesh() {
        // Applies whatever snapshot the runtime returns, with no generation check.
        runtimeExecutor.execute(() -> {
            NthbeMeshSnapshot mesh = runtimeClient.mesh();
            mainHandler.post(() -> update(state -> state.setMesh(mesh)));
        });
    }

    public void refreshMesh() {
        // Only one refresh runs at a time, guarded by the meshRefreshing flag.
        if (currentState().isMeshRefreshing()) return;
        update(state -> state.setMeshRefreshing(true));
        long started = SystemClock.elapsedRealtime();
        runtimeExecutor.execute(() -> {
            NthbeMeshSnapshot mesh = runtimeClient.refreshMesh();
            List<NthbeMeshBlockedDevice> blocked = runtimeClient.blockedMeshDevices();
            NthbeMeshRelayPool relays = runtimeClient.meshRelayPool();
            // Keep the refresh indicator visible for at least 600 ms.
            long remaining = Math.max(0, 600 - (SystemClock.elapsedRealtime() - started));
            mainHandler.postDelayed(() -> {
                update(state -> {
                    state.setMesh(mesh);
                    // A null blocked list or relay pool keeps the previous value. A null blocked
                    // list also triggers a session check.
                    if (blocked != null) state.setMeshBlocked(blocked);
                    if (relays != null) state.setMeshRelays(relays);
                    state.setMeshRefreshing(false);
                });
                if (blocked == null) checkSession();
            }, remaining);
        });
    }

    public void unblockMeshDevice(long id, String label, String failureMessage) {
        runtimeExecutor.execute(() -> {
            int result = runtimeClient.unblockMeshDevice(id);
            List<NthbeMeshBlockedDevice> blocked = runtimeClient.blockedMeshDevices();
            NthbeMeshSnapshot mesh = runtimeClient.refreshMesh();
            mainHandler.post(() -> {
                update(state -> {
                    state.setMesh(mesh);
                    if (blocked != null) {
                        state.setMeshBlocked(blocked);
                    }
                    // A nonzero result formats failureMessage with the label and the code in
                    // Locale.ROOT. For example, "%s failed (%d)" with "Phone" and 7 gives "Phone
                    // failed (7)".
                    if (result != 0) state.setNoticeMessage(String.format(
                            Locale.ROOT, failureMessage, label, result));
                });
                if (result == -13) {
                    checkSession();
                }
            });
        });
    }

    public void removeMeshDevice(String deviceKey, String label, String failureMessage) {
        // Removes without blocking, and the failure text doubles as the removed text.
        removeMeshDevice(deviceKey, label, false, failureMessage, failureMessage);
    }

    public void removeMeshDevice(String deviceKey, String label, boolean block, String failureMessage,
            String removedMessage) {
        runtimeExecutor.execute(() -> {
            // The blocked list is re-read only after a block that returned 0, because only then
            // can it have changed here.
            int result = block ? runtimeClient.blockMeshDevice(deviceKey) : runtimeClient.removeMeshDevice(deviceKey);
            NthbeMeshSnapshot mesh = runtimeClient.refreshMesh();
            List<NthbeMeshBlockedDevice> blocked = block && result == 0 ? runtimeClient.blockedMeshDevices() : null;
            String notice = meshRemovalNotice(result, block, label, failureMessage, removedMessage);
            mainHandler.post(() -> {
                update(state -> {
                    state.setMesh(mesh);
                    if (blocked != null) {
                        state.setMeshBlocked(blocked);
                    }
                    if (notice != null) {
                        state.setNoticeMessage(notice);
                    }
                });
                if (result == -13) {
                    checkSession();
                }
            });
        });
    }

    public static String meshRemovalNotice(int result, boolean block, String label, String failureMessage,
            String removedMessage) {
        // 0 means success and gives no notice. A code that meshDeviceRemoved accepts for this mode
        // gives the removed text with the label only. Any other code gives the failure text with
        // the label and code.
        if (result == 0) {
            return null;
        }
        if (NthbeRuntimeClient.meshDeviceRemoved(result, block)) {
            return String.format(Locale.ROOT, removedMessage, label);
        }
        return String.format(Locale.ROOT, failureMessage, label, result);
    }

    public void loadMeshRelays() {
        if (!runtimeClient.isMeshEnabled()) return;
        runtimeExecutor.execute(() -> {
            // A null pool keeps the relay pool already shown.
            NthbeMeshRelayPool pool = runtimeClient.meshRelayPool();
            if (pool != null) mainHandler.post(() -> update(state ->
                    state.setMeshRelays(pool)));
        });
    }

    /**
     * Main-thread guard that allows one relay selection at a time. It is set before the work is
     * queued and cleared when the result is posted.
     */
    private boolean meshRelaySelecting;

    public void selectMeshRelay(long id, String failureMessage) {
        NthbeMeshRelayPool current = currentState().getMeshRelays();
        // Ignores the call while a selection runs or when the id would not change the choice.
        if (meshRelaySelecting || !current.changesChoice(id)) return;
        meshRelaySelecting = true;
        // The choice is shown at once, before the runtime confirms it.
        update(state -> state.setMeshRelays(current.withChoice(id)));
        runtimeExecutor.execute(() -> {
            int result = runtimeClient.selectMeshRelay(id);
            NthbeMeshRelayPool pool = runtimeClient.meshRelayPool();
            mainHandler.post(() -> {
                meshRelaySelecting = false;
                update(state -> {
                    // A freshly read pool wins. Without one, a 0 result keeps the chosen relay,
                    // and any other result reverts to the pool from before the selection.
                    NthbeMeshRelayPool final_ = pool != null ? pool
                            : result == 0 ? current.withChoice(id) : current;
                    state.setMeshRelays(final_);
                    if (result != 0) {
                        state.setNoticeMessage(String.format(Locale.ROOT,
                                failureMessage, result));
                    }
                });
                if (result == -13) checkSession();
            });
        });
    }

    public boolean loadMoreCapture() {
        NthbeUiState state = currentState();
        NthbeRuntimeSnapshot snapshot = state.getRuntimeSnapshot();
        int current = state.getCaptureLimit();
        // More records load only when the snapshot has more, the limit is below 256, and the
        // current page is full. With limit 100, 100 records and more pending, the limit becomes
        // 200, then 256, and after that the call returns false.
        if (snapshot == null || !snapshot.hasMore() || current >= CAPTURE_MAXIMUM
                || snapshot.getRecords().size() < current) return false;
        update(current1 -> current1.setCaptureLimit(Math.min(
                CAPTURE_MAXIMUM, current + 100)));
        restartRuntimePolling(0);
        return true;
    }

    public void loadRules(Runnable after) {
        // Reads the rules with refresh set to true on ruleRefreshExecutor, but still through the
        // shared rule-change queue.
        applyRuleChange(ruleRefreshExecutor, () -> runtimeClient.rules(true), null, after);
    }

    public void replaceRule(String oldLine, String newLine, Runnable after) {
        // The edit wrappers queue their change on runtimeExecutor through the same rule-change
        // queue, so edits apply one after another in call order.
        applyRuleChange(() -> runtimeClient.replaceRule(oldLine, newLine), after);
    }

    public void editRule(int number, String line, Runnable after) {
        applyRuleChange(() -> runtimeClient.editRule(number, line), after);
    }

    public void configureRulesFinalAction(int action, Runnable after) {
        applyRuleChange(() -> runtimeClient.configureRulesFinalAction(action), after);
    }

    public void configureGeoIP(boolean enabled, String android, int threshold, Runnable after) {
        applyRuleChange(() -> runtimeClient.configureGeoIP(enabled, android, threshold), after);
    }

    /**
     * Bumped for each requestRules call, so only the newest result is applied. Callbacks read and
     * set it through the accessors.
     */
    private long rulesRequestGeneration;
    /**
     * Bumped by cancelAppUpdates and compared by install progress and update callbacks.
     */
    private long updateGeneration;
    private void requestRules(boolean refresh) {
        long generation = ++rulesRequestGeneration;
        int accountGeneration = accountEpoch;
        runtimeExecutor.execute(() -> {
            NthbeRuleSnapshot snapshot = runtimeClient.rules(refresh);
            mainHandler.post(() -> {
                // Drops the result after onCleared, after an epoch change, or when a newer rules
                // request has started.
                if (cleared || accountGeneration != accountEpoch
                        || generation != rulesRequestGeneration) return;
                update(state -> state.setRules(snapshot));
            });
        });
    }

    private void applyRuleChange(Supplier<NthbeRuleSnapshot> change, Runnable failure) {
        applyRuleChange(runtimeExecutor, change, null, failure);
    }

    private void applyRuleChange(
            Executor background,
            Supplier<NthbeRuleSnapshot> change,
            Runnable success,
            Runnable failure) {
        // The rule-change queue is touched only on the main thread, so calls from other threads
        // are posted back there first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> applyRuleChange(background, change,
                    success, failure));
            return;
        }
        // Each change records the epoch at the time it is queued. The queue receives the live
        // epoch through its supplier.
        ruleChanges.pending.add(new RuleChange(
                background,
                change,
                success,
                failure,
                accountEpoch));
        // update also flushes the queue whenever the new state is not busy.
        ruleChanges.flush();
    }

    private final RuleChangeQueue ruleChanges = new RuleChangeQueue(
            () -> this.accountEpoch);

    /**
     * After a notice, plans reload from page 1 only if they had been loaded before.
     */
    private void planChangedAfterCheckout() {
        PZLogger.info("Plan changed after checkout");
        update(state -> state.setNoticeMessage(getApplication().getString(
                R.string.plan_changed)));
        if (currentState().isPlansLoaded()) loadPlans(true);
    }

    public String normalizeRuleLine(String value) {
        // Runs on the caller's thread, not on an executor.
        return runtimeClient.normalizeRuleLine(value);
    }

    public void setCaptureEnabled(boolean enabled) {
        // Polling stops first so no snapshot taken under the old setting lands. Polling restarts
        // only after the runtime has applied the flag on its own thread.
        stopRuntimePolling();
        update(state -> {
            state.setCaptureEnabled(enabled);
            state.setRuntimeSnapshot(null);
        });
        runtimeExecutor.execute(() -> {
            runtimeClient.setCaptureEnabled(enabled);
            mainHandler.post(() -> restartRuntimePolling(0));
        });
    }

    public void clearCapture() {
        stopRuntimePolling();
        update(state -> {
            state.setRuntimeSnapshot(null);
            // Clearing also returns the capture limit to 100.
            state.setCaptureLimit(100);
        });
        runtimeExecutor.execute(() -> {
            runtimeClient.clearCapture();
            mainHandler.post(() -> restartRuntimePolling(0));
        });
    }

    private void dropCaptureExports() {
        // Cancels both exports in the runtime. Bumping both generations makes results still on
        // their way ignored, and the share files not yet taken are cleared.
        runtimeClient.cancelCaptureExport();
        runtimeClient.cancelDiagnosticsExport();
        Runnable clear = () -> {
            captureExportGeneration++;
            exportGeneration++;
            captureShare.setValue(null);
            diagnosticsShare.setValue(null);
        };
        // LiveData setValue needs the main thread, so the clearing runs directly there and is
        // posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clear.run();
        } else {
            mainHandler.post(clear);
        }
    }

    public void setCaptureMode(NthbeCaptureMode mode) {
        // An unchanged mode does nothing. A new mode resets the limit and snapshot and restarts
        // polling at once.
        if (currentState().getCaptureMode() == mode) return;
        update(state -> {
            state.setCaptureMode(mode);
            state.setCaptureLimit(100);
            state.setRuntimeSnapshot(null);
        });
        restartRuntimePolling(0);
    }

    public void setCaptureFilters(
            NthbeCaptureRoute route,
            NthbeCaptureProtocol protocol) {
        NthbeUiState state = currentState();
        // Unchanged filters do nothing. A change resets the limit and snapshot before restarting
        // polling.
        if (state.getCaptureRoute() == route
                && state.getCaptureProtocol() == protocol) return;
        update(updated -> {
            updated.setCaptureRoute(route);
            updated.setCaptureProtocol(protocol);
            updated.setCaptureLimit(100);
            updated.setRuntimeSnapshot(null);
        });
        restartRuntimePolling(0);
    }

    public void setNotificationsEnabled(boolean enabled) {
        // An unchanged value is not published again.
        if (currentState().isNotificationsEnabled() == enabled) return;
        update(state -> state.setNotificationsEnabled(enabled));
    }

    public void setAppRouting(NthbeAppRouting routing) {
        // Null or equal routing is ignored. Routing is saved with the effective flag, and a
        // reconnect is requested only while APP_RULES is the current mode.
        if (routing == null || routing.equals(currentState().getAppRouting())) return;
        boolean effective = currentState()
                .getOutboundMode() == OutboundMode.APP_RULES;
        routing.save(getApplication(), effective);
        update(current -> current.setAppRouting(routing));
        PZLogger.info("App rules: %s, %d apps%s",
                routing.getMode(), routing.getPackages().size(),
                effective ? "" : " (mode off)");
        if (effective) requestReconnectAfterConfig();
    }

    public void setCaptureSearch(String value) {
        if (Objects.equals(
                currentState().getCaptureSearch(), value)) return;
        update(state -> {
            state.setCaptureSearch(value);
            state.setCaptureLimit(100);
        });
        // Each keystroke removes the pending poll and posts a new one after 250 ms, so a snapshot
        // runs only once typing pauses for that long.
        restartRuntimePolling(250);
    }

    public void setRuleSearch(String value) {
        // Only the search text is stored; polling is not restarted.
        update(state -> state.setRuleSearch(value));
    }

    public void dismissError() {
        update(state -> state.setErrorMessage(null));
    }

    public void dismissNotice() {
        update(state -> state.setNoticeMessage(null));
    }

    public void dismissAlert() {
        update(state -> state.setAlert(null, null));
    }

    public void setOutboundMode(OutboundMode requested, Runnable after) {
        // While the rule-change queue is running or not empty, the queued mode counts as the
        // latest request. For example, with state mode A and queued B, requesting B is ignored and
        // requesting A queues A.
        OutboundMode latest = ruleChanges.running || !ruleChanges.pending.isEmpty()
                ? queuedOutboundMode != null
                ? queuedOutboundMode
                : currentState().getOutboundMode()
                : currentState().getOutboundMode();
        if (requested == latest) return;
        queuedOutboundMode = requested;
        // Read at call time. Without a selected server, the runtime mode is not configured and the
        // current rules are returned.
        boolean configureGo = currentState().getSession() != null
                && currentState().getSession().getSelectedServer() != null;
        applyRuleChange(runtimeExecutor,
                () -> {
                    try {
                        return configureGo
                                ? runtimeClient.configureMode(requested)
                                : currentState().getRules();
                    } catch (RuntimeException exception) {
                        // On failure the queued mode is cleared on the main thread and the
                        // exception is rethrown to the queue.
                        mainHandler.post(() -> clearQueuedOutboundMode(requested));
                        throw exception;
                    }
                }, () -> {
                    // Runs only after the change succeeds, which saves the routing, persists the
                    // mode and publishes it.
                    currentState().getAppRouting().save(getApplication(), requested == OutboundMode.APP_RULES);
                    repository.setOutboundMode(requested);
                    update(state -> state.setOutboundMode(requested));
                },
                after);
    }

    private void refreshDiagnosticsExportFlag() {
        runtimeExecutor.execute(() -> {
            // The repository is read off the main thread, and state is updated only when the flag
            // changes.
            boolean enabled = repository.diagnosticsExportEnabled();
            mainHandler.post(() -> {
                if (currentState().isDiagnosticsExportEnabled() != enabled) {
                    update(state -> state.setDiagnosticsExportEnabled(enabled));
                }
            });
        });
    }

    private void requestRuntimeSnapshot() {
        NthbeUiState state = currentState();
        if (!shouldPoll(state)) return;
        // Only one request runs at a time. A poll that arrives during one is simply put off by one
        // interval.
        if (runtimeInFlight) {
            mainHandler.postDelayed(runtimePoll, pollInterval(state));
            return;
        }
        runtimeInFlight = true;
        int generation = runtimeGeneration;
        // MESH polls the mesh snapshot and RULES polls rule hits. Every other destination polls a
        // capture snapshot.
        if (state.getSelectedDestination() == NthbeDestination.MESH) {
            runtimeExecutor.execute(() -> {
                NthbeMeshSnapshot snapshot = runtimeClient.mesh();
                mainHandler.post(() -> finishMeshSnapshot(generation, snapshot));
            });
            return;
        }
        if (state.getSelectedDestination() == NthbeDestination.RULES) {
            runtimeExecutor.execute(() -> {
                NthbeRuleHits hits = runtimeClient.ruleHits();
                mainHandler.post(() -> finishRuleHits(generation, hits));
            });
            return;
        }
        // Capture filters and search apply only on the CAPTURE screen. Other screens use RECENT,
        // ALL, ALL and "".
        NthbeCaptureMode mode = state.getSelectedDestination() == NthbeDestination.CAPTURE
                ? state.getCaptureMode()
                : NthbeCaptureMode.RECENT;
        NthbeCaptureRoute route = state.getSelectedDestination() == NthbeDestination.CAPTURE
                ? state.getCaptureRoute()
                : NthbeCaptureRoute.ALL;
        NthbeCaptureProtocol protocol = state.getSelectedDestination()
                == NthbeDestination.CAPTURE
                ? state.getCaptureProtocol()
                : NthbeCaptureProtocol.ALL;
        String search = state.getSelectedDestination()
                == NthbeDestination.CAPTURE
                ? state.getCaptureSearch()
                : "";
        // OVERVIEW asks for 0 records, CAPTURE uses captureLimit, and other screens use 100.
        int limit = state.getSelectedDestination() == NthbeDestination.OVERVIEW
                ? 0
                : state.getSelectedDestination()
                        == NthbeDestination.CAPTURE
                        ? state.getCaptureLimit()
                        : 100;
        runtimeExecutor.execute(() -> {
            NthbeRuntimeSnapshot snapshot = runtimeClient.snapshot(mode, route, protocol, search, limit);
            mainHandler.post(() -> finishRuntimeSnapshot(generation, snapshot));
        });
    }

    private void finishRuntimeSnapshot(int generation, NthbeRuntimeSnapshot runtime) {
        // The in-flight flag clears before the staleness check, so a discarded result never blocks
        // the next poll.
        runtimeInFlight = false;
        if (generation != runtimeGeneration || !shouldPoll(currentState())) return;
        // The rate compares against the previous sample. A null snapshot keeps the old values, but
        // the loop continues.
        if (runtime != null) {
            NthbeTrafficRate rate = NthbeTrafficRate.between(previousRuntimeSnapshot, runtime);
            previousRuntimeSnapshot = runtime;
            update(state -> {
                state.setRuntimeSnapshot(runtime);
                state.setTrafficRate(rate);
            });
        }
        mainHandler.postDelayed(runtimePoll, pollInterval(currentState()));
    }

    private void finishRuleHits(int generation, NthbeRuleHits hits) {
        runtimeInFlight = false;
        if (generation != runtimeGeneration || !shouldPoll(currentState())) {
            return;
        }
        // An equal result is not published again, so observers see no change.
        if (!hits.equals(currentState().getRuleHits())) {
            update(state -> state.setRuleHits(hits));
        }
        mainHandler.postDelayed(runtimePoll, pollInterval(currentState()));
    }

    private void finishMeshSnapshot(int generation, NthbeMeshSnapshot mesh) {
        runtimeInFlight = false;
        if (generation != runtimeGeneration || !shouldPoll(currentState())) {
            return;
        }
        // An equal mesh snapshot is not published again.
        if (!mesh.equals(currentState().getMesh())) {
            update(state -> state.setMesh(mesh));
        }
        mainHandler.postDelayed(runtimePoll, pollInterval(currentState()));
    }

    private void stopRuntimePolling() {
        // The bump makes any in-flight result stale. Clearing previousRuntimeSnapshot drops the
        // rate baseline.
        runtimeGeneration++;
        mainHandler.removeCallbacks(runtimePoll);
        previousRuntimeSnapshot = null;
    }

    private void restartRuntimePolling(long delayMillis) {
        // Unlike stopRuntimePolling, this keeps the rate baseline. A poll is posted only if
        // shouldPoll allows it.
        runtimeGeneration++;
        mainHandler.removeCallbacks(runtimePoll);
        if (shouldPoll(currentState())) {
            mainHandler.postDelayed(runtimePoll, delayMillis);
        }
    }

    private boolean shouldPoll(NthbeUiState state) {
        if (!foreground) return false;
        // Mesh polling needs only the mesh tunnel. For example, a STOPPED VPN state with a RUNNING
        // mesh tunnel polls on MESH but not on TRAFFIC.
        if (state.getSelectedDestination() == NthbeDestination.MESH
                && state.getMeshTunnelState() == VpnConnectionState.RUNNING) return true;
        if (state.getVpnState() != VpnConnectionState.RUNNING) return false;
        NthbeDestination destination = state.getSelectedDestination();
        return destination == NthbeDestination.OVERVIEW
                || destination == NthbeDestination.TRAFFIC
                || destination == NthbeDestination.CAPTURE
                || destination == NthbeDestination.RULES
                || destination == NthbeDestination.MESH;
    }

    private static long pollInterval(NthbeUiState state) {
        NthbeDestination destination = state.getSelectedDestination();
        // MESH polls every 2000 ms, CAPTURE and RULES every 1500 ms, and other screens every 1000
        // ms.
        if (destination == NthbeDestination.MESH) return 2000L;
        return destination == NthbeDestination.CAPTURE || destination == NthbeDestination.RULES ? 1500L : 1000L;
    }

    private void setBusy() {
        // While busy, update holds back the rule-change queue flush.
        update(loading -> {
            loading.setBusy(true);
            loading.setErrorMessage(null);
        });
    }

    private void update(Consumer<NthbeUiState> mutation) {
        // Each change works on a copy, so observers always receive a new object. Posted changes
        // run later and so apply to whatever state is current by then.
        Runnable update = () -> {
            NthbeUiState base = currentState();
            NthbeUiState state = new NthbeUiState(base);
            mutation.accept(state);
            uiState.setValue(state);
            syncAccountRecoveryWatch();
            // Queued rule changes wait until the state is no longer busy.
            if (!state.isBusy()) ruleChanges.flush();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            mainHandler.post(update);
        }
    }

    private void postNotice(String text) {
        mainHandler.post(() -> {
            // The cleared check runs when the post executes, so notices that arrive during
            // onCleared are dropped.
            if (!cleared) update(state -> state.setNoticeMessage(text));
        });
    }

    private void finishWithError(Throwable error, int generation) {
        // Errors from an older epoch are ignored. An ended session is handled by endedSession
        // alone.
        if (generation != accountEpoch || endedSession(error)) return;
        if (error instanceof NthbeVersionClosedException) {
            String text = versionClosedText((NthbeVersionClosedException) error,
                    getApplication()::getString);
            update(state -> {
                state.setBusy(false);
                state.setAlert(getApplication().getString(R.string.fatal_error_title), text);
            });
            // A closed version shows a fatal alert and forces a manual update check, with the
            // deferred-install flag false.
            checkAppUpdate(true, false);
            return;
        }
        String text = accountMessage(error);
        update(state -> {
            state.setBusy(false);
            state.setErrorMessage(text);
        });
    }

    private void finishWithError(Throwable error) {
        // Uses the current epoch, so the error is never treated as stale.
        finishWithError(error, accountEpoch);
    }

    private String accountMessage(Throwable error) {
        PZLogger.warn("Account request failed: %s", message(error));
        return accountText(error, getApplication()::getString);
    }

    public static String accountText(
            Throwable error,
            IntFunction<String> text) {
        if (error instanceof NthbeVersionClosedException) {
            return versionClosedText((NthbeVersionClosedException) error, text);
        }
        if (!(error instanceof NthbeServiceException)) {
            return text.apply(R.string.request_failed);
        }
        // A server-supplied message wins over the reason. Without one, OFFLINE gives
        // connect_internet, and unmatched reasons give request_failed.
        NthbeServiceException offline = (NthbeServiceException) error;
        String serverMessage = offline.serverMessage;
        if (serverMessage != null) {
            return serverMessage;
        }
        return switch (offline.reason) {
            case OFFLINE -> text.apply(R.string.connect_internet);
            case UNREACHABLE -> text.apply(R.string.service_unreachable);
            case SESSION_ENDED -> text.apply(
                    R.string.session_ended_signed_out);
            case PLAN_INACTIVE -> text.apply(
                    R.string.plan_inactive);
            default -> text.apply(R.string.request_failed);
        };
    }

    public static String ruleChangeText(
            Throwable error,
            IntFunction<String> text) {
        // Service and version errors reuse account wording. Any other error shows its own message
        // or class name.
        if (error instanceof NthbeServiceException
                || error instanceof NthbeVersionClosedException) {
            return accountText(error, text);
        }
        return message(error);
    }

    public static String versionClosedText(
            NthbeVersionClosedException error,
            IntFunction<String> text) {
        String message = error.notice;
        // The notice from the service is preferred, and update_required is used when it is null.
        return message == null ? text.apply(R.string.update_required) : message;
    }

    private static String message(Throwable error) {
        String message = error.getMessage();
        // A blank message falls back to the simple class name, so an IllegalStateException with no
        // message gives "IllegalStateException".
        return isBlank(message) ? error.getClass().getSimpleName() : message;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    @Override
    public void onCleared() {
        // Set first, so posted runnables and callbacks that check it stop touching state.
        cleared = true;
        NthbeUpdateInstallReceiver.observe(null);
        NthbeNativeVpnState.observeNotices(null);
        cancelAppUpdates();
        cancelReconnect();
        checkoutWatch.close();
        accountRecoveryWatch.close();
        dropCaptureExports();
        stopRuntimePolling();
        // shutdownNow interrupts running work and discards queued tasks on all three executors.
        runtimeExecutor.shutdownNow();
        ruleRefreshExecutor.shutdownNow();
        exportExecutor.shutdownNow();
    }

    /**
     * Bumped by logout, consent withdrawal and an ended session. Requests record it so that
     * results from an older account can be compared and ignored.
     */
    private int accountEpoch;
    /**
     * Bumped by loadServers, logout and withdrawal. loadMoreServers records it without a bump.
     */
    private int serverGeneration;
    private int exportGeneration;
    private int captureExportGeneration;
    /**
     * True from the start of a diagnostics export until its result is posted to the main thread.
     */
    private boolean diagnosticsExporting;

    private boolean cleared;
    private boolean foreground;
    /**
     * The four reconnect flags are cleared together by cancelReconnect. They are set by
     * requestRestart and restoreReconnectPending.
     */
    private boolean reconnectPending;
    private boolean reconnectProxy;
    private boolean reconnectDeferred;
    private boolean reconnectStopRequested;
    private boolean updateCheckRunning;
    /**
     * Last raw state passed to updateVpnState. publishProxyState recomputes the shown state from
     * it.
     */
    private VpnConnectionState serviceState = VpnConnectionState.STOPPED;
    private boolean serviceMeshOnly;
    private final MutableLiveData<NthbeUiState> uiState;

    /**
     * The last mode requested through setOutboundMode, which counts as the current mode while rule
     * changes are queued.
     */
    private OutboundMode queuedOutboundMode;
    private NthbeAccountRecoveryWatch accountRecoveryWatch;
    /**
     * Bumped on every stop or restart. Snapshot results carrying an older value are discarded.
     */
    private int runtimeGeneration;
    private boolean runtimeInFlight;

    // Access points for the repository callbacks.

    public static int getAccountEpoch(NthbeViewModel model) {
        // Static accessors give the callback classes access to private state. They follow the same
        // main-thread rules as the methods they wrap.
        return model.accountEpoch;
    }

    public static boolean isCleared(NthbeViewModel model) {
        return model.cleared;
    }

    public static Handler getMainHandler(NthbeViewModel model) {
        return model.mainHandler;
    }

    public static NthbeRepository getRepository(NthbeViewModel model) {
        return model.repository;
    }

    public static long getRulesRequestGeneration(NthbeViewModel model) {
        return model.rulesRequestGeneration;
    }

    public static NthbeRuntimeClient getRuntimeClient(NthbeViewModel model) {
        return model.runtimeClient;
    }

    public static ExecutorService getRuntimeExecutor(NthbeViewModel model) {
        return model.runtimeExecutor;
    }

    public static int getServiceGeneration(NthbeViewModel model) {
        // Exposes serverGeneration under the name service generation for the server page
        // callbacks.
        return model.serverGeneration;
    }

    public static long getUpdateGeneration(NthbeViewModel model) {
        return model.updateGeneration;
    }

    public static void setRulesRequestGeneration(NthbeViewModel model, long value) {
        model.rulesRequestGeneration = value;
    }

    public static void setServiceGeneration(NthbeViewModel model, int value) {
        model.serverGeneration = value;
    }

    public static void clearUpdateCheckRunning(NthbeViewModel model) {
        // Lets the update callback end the running check so a new one can start.
        model.updateCheckRunning = false;
    }

    public static String describeAccountError(NthbeViewModel model, Throwable error) {
        return model.accountMessage(error);
    }

    public static void reportAppUpdateFailure(NthbeViewModel model, String text) {
        model.appUpdateFailed(text);
    }

    public static void recheckAppUpdate(NthbeViewModel model) {
        // Runs the same forced check that finishWithError runs for a closed version.
        model.checkAppUpdate(true, false);
    }

    public static void discardCaptureExports(NthbeViewModel model) {
        model.dropCaptureExports();
    }

    public static boolean handleEndedSession(NthbeViewModel model, Throwable error) {
        return model.endedSession(error);
    }

    public static void reportFeedbackFailure(NthbeViewModel model, String text) {
        model.feedbackFailed(text);
    }

    public static void failWithError(NthbeViewModel model, Throwable error) {
        // Uses the current epoch, so the error is always handled.
        model.finishWithError(error);
    }

    public static void failWithErrorForEpoch(NthbeViewModel model, Throwable error, int generation) {
        // Uses the epoch the callback recorded, so errors from before a logout are ignored.
        model.finishWithError(error, generation);
    }

    public static void refreshDiagnosticsExport(NthbeViewModel model) {
        model.refreshDiagnosticsExportFlag();
    }

    public static void refreshAfterCheckoutReturn(NthbeViewModel model, Runnable after) {
        model.refreshForCheckout(after);
    }

    public static void reloadRules(NthbeViewModel model) {
        model.requestRules(false);
    }

    public static NthbeUiState signedOutStateOf(NthbeViewModel model) {
        return model.signedOutState();
    }

    public static void updateState(NthbeViewModel model, Consumer<NthbeUiState> mutation) {
        // Routes through update, so posting to the main thread and flushing the rule queue still
        // apply.
        model.update(mutation);
    }

    public static void applyServerPageTo(NthbeUiState state, NthbeServerPage page) {
        applyServerPage(state, page);
    }

    public static void copyState(NthbeUiState target, NthbeUiState source) {
        // Exposes the field-by-field copy to callbacks that rebuild a signed-out state.
        copyInto(target, source);
    }

    public static String describeError(Throwable error) {
        return message(error);
    }
}
