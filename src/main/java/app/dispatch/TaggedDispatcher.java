/*
 * Bundles unrelated callback and helper behaviour behind one type, choosing it either by the
 * `kind` tag or simply by which method a caller invokes. Each method casts `target` to the type it
 * needs, so an instance is only usable with the methods that match the constructor that built it.
 * The `ProfileInstaller` callbacks turn result and diagnostic codes into log lines. `onSuccess`
 * and `onFailure` either run a stored `Runnable` or pass credentials into a view model. The
 * remaining methods drive view-model state, account and lease bookkeeping, outbound-mode
 * preferences and runtime teardown.
 */
package app.dispatch;

import logging.Log2;

import app.account.AccountCore;
import app.account.CatalogLoadTask;

import app.actions.StateResetConsumer;
import app.callbacks.MainViewModel;
import app.callbacks.SessionCallback;
import app.callbacks.StateApplier;
import app.callbacks.StateChange;

import callbacks.Callback;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbekit.ConnectionCounters;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NthbeKitHelper;

import runtime.NthbeBridgeGateway;


import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

import androidx.lifecycle.viewmodel.CreationExtras;



import androidx.profileinstaller.ProfileInstaller;


import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.profileinstaller.ProfileInstallReceiver;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shared callback implementation; {@code kind} selects the behaviour and {@code target} holds the object it acts on.
 */
public class TaggedDispatcher implements ProfileInstaller.DiagnosticsCallback, Callback {
    /**
     * Only the `(Context, int)` constructor, `onSuccess` and `onFailure` branch on this tag; every
     * other method ignores it and relies solely on the runtime type of `target`.
     */
    public int kind;
    /**
     * Cast without checks in each method, so pairing an instance with the wrong method throws
     * `ClassCastException`.
     */
    public Object target;

    /**
     * The cast makes a non-`InputContentInfo` argument fail here rather than later in
     * `requestPermission`.
     */
    public TaggedDispatcher(Object inputContentInfo) {
        kind = 0;
        target = (InputContentInfo) inputContentInfo;
    }

    /**
     * Kind 16 wraps a `ViewModelProvider` that `viewModelKey` later queries.
     */
    public TaggedDispatcher(ViewModelStore store, ViewModelProvider.Factory factory, CreationExtras creationExtras) {
        kind = 16;
        this.target = new ViewModelProvider(store, factory, creationExtras);
    }

    public TaggedDispatcher(EditText editText) {
        this.kind = 4;
        this.target = new EmojiEditTextHelper(editText);
    }

    public TaggedDispatcher(TextView textView) {
        this.kind = 5;
        this.target = new EmojiTextViewHelper(textView);
    }

    /**
     * Leaves `target` null, so it fits only paths that never read it, such as `onFailure` with a
     * kind other than 20.
     */
    public TaggedDispatcher(int i) {
        this.kind = i;
    }

    /**
     * Kind 22 wraps the application context in a new account backend; any other kind stores the
     * application context itself rather than the context passed in.
     */
    public TaggedDispatcher(Context context, int i) {
        this.kind = i;
        switch (i) {
            case 22:
                this.target = new NthbeNativeAccountBackend(context.getApplicationContext());
                return;
            default:
                this.target = context.getApplicationContext();
                return;
        }
    }

    public TaggedDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Delegates with empty creation extras; the delegated constructor has already set kind 16.
     */
    public TaggedDispatcher(ViewModelStore store, ViewModelProvider.Factory factory) {
        this(store, factory, CreationExtras.Empty.INSTANCE);
        this.kind = 16;
    }

    private final void ignoreError(Throwable th) {
    }

    /**
     * Maps the code to a name, with 9 and unknown codes giving an empty message, then records the
     * code on `target`. This path therefore needs `target` to be a `ProfileInstallReceiver`; for
     * example, code 7 logs "RESULT_IO_EXCEPTION" as an error and stores 7.
     */
    @Override
    public void onResultReceived(int i, Object obj) {
        String string;
        switch (i) {
            case 1:
                string = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                string = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                string = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                string = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                string = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                string = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                string = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                string = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                string = "";
                break;
            case 10:
                string = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                string = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only these three codes attach `obj` as a `Throwable`, so for them it must be a
        // `Throwable` or null.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", string, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", string);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(i);
    }

    /**
     * Logs every diagnostic at debug level and never reads `obj`; an unrecognised code logs an
     * empty message.
     */
    @Override
    public void onDiagnosticReceived(int i, Object obj) {
        String string;
        switch (i) {
            case ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS:
                string = "DIAGNOSTIC_CURRENT_PROFILE_EXISTS";
                break;
            case ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST:
                string = "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST";
                break;
            case ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS:
                string = "DIAGNOSTIC_REF_PROFILE_EXISTS";
                break;
            case ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST:
                string = "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST";
                break;
            case ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED:
                string = "DIAGNOSTIC_PROFILE_IS_COMPRESSED";
                break;
            default:
                string = "";
                break;
        }
        Log.d("ProfileInstaller", string);
    }

    /**
     * For kind 20 the failure itself is discarded and the same `Runnable` runs as on success, so
     * the action is taken whatever the outcome.
     */
    @Override
    public void onFailure(Throwable th) {
        switch (this.kind) {
            case 20:
                ((Runnable) this.target).run();
                return;
            default:
                return;
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (this.kind) {
            case 20:
                // The cast accepts only null, the sole value of `Void`.
                Void unused = (Void) result;
                ((Runnable) this.target).run();
                return;
            default:
                // Every non-20 kind expects `Credentials` as the result and an
                // `AccountRequestCallback` whose model is a `MainViewModel` as `target`.
                Credentials sessionEvent = (Credentials) result;
                if (!((MainViewModel) ((androidx.appcompat.widget.AccountRequestCallback) this.target).model).closed) {
                    androidx.appcompat.widget.AccountRequestCallback holder = (androidx.appcompat.widget.AccountRequestCallback) this.target;
                    // The result is dropped unless its generation still equals the model's
                    // `sessionEpoch`. For example, a callback created at generation 3 that
                    // finishes after the epoch has moved to 4 posts nothing.
                    if (holder.generation == ((MainViewModel) holder.model).sessionEpoch) {
                        ((MainViewModel) ((androidx.appcompat.widget.AccountRequestCallback) this.target).model).postToMain(new StateApplier(19, sessionEvent));
                    }
                }
                return;
        }
    }

    /**
     * Checks `versionClient` once without the lock and again while holding the `accountCore`
     * monitor, so `selectionFor` runs only under the lock; it returns null when no client is set.
     */
    public TunnelProfile currentAccount() {
        AccountCore accountCore = ((NthbeNativeAccountBackend) this.target).sharedAccount;
        TunnelProfile currentAccount = null;
        if (accountCore.versionClient != null) {
            synchronized (accountCore) {
                if (accountCore.versionClient != null) {
                    currentAccount = accountCore.selectionFor(null);
                }
            }
        }
        return currentAccount;
    }

    /**
     * Forwards the screen straight to the activity's view model, whatever the method name
     * suggests.
     */
    public void selectServer(Screen navTarget) {
        ((NthbeActivity) this.target).viewModel.onScreenChanged(navTarget);
    }

    public void flushPendingPeers() {
        MainViewModel mainViewModel = ((NthbeActivity) this.target).viewModel;
        AppState appState = mainViewModel.currentState();
        // Does nothing while locked, loading, paused, idle, or with no routes loaded.
        if (appState.locked || appState.loading || !appState.busy || appState.paused || appState.routes.isEmpty()) {
            return;
        }
        // Requests at least one item: index 4 gives 5, and index -1 gives `max(0, 1)`, which is 1.
        int max = Math.max(appState.index + 1, 1);
        // The sequence number is read before the reset is posted and is handed to the session
        // callback along with the model.
        int i = mainViewModel.requestSeq;
        mainViewModel.postToMain(new StateResetConsumer(11));
        SessionCallback sessionCallback = new SessionCallback(mainViewModel, i, 2);
        // Requires the model's `backendHolder` to carry an account backend as its `target`.
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) mainViewModel.backendHolder.target;
        CatalogLoadTask task = new CatalogLoadTask(backend, max, sessionCallback, 1);
        AccountCore.execute(backend.sharedAccount, task, sessionCallback);
    }

    /**
     * Valid only on an instance built from an `InputContentInfo`.
     */
    public void requestPermission() {
        ((InputContentInfo) this.target).requestPermission();
    }

    /**
     * Null or empty input returns "". Without a normalising method the input comes back unchanged.
     * Otherwise the static method's result is returned, and a null result or a cast, access or
     * invocation failure also yields "".
     */
    public String invokeStringHook(String str) {
        NthbeBridgeGateway preferenceStore = ((NthbeActivity) this.target).viewModel.settingsStore;
        // Throws `NullPointerException` here if the view model has no settings store.
        preferenceStore.getClass();
        if (str != null && !str.isEmpty()) {
            Method method = preferenceStore.normalizeRuleLineMethod;
            if (method == null) {
                return str;
            }
            try {
                str = (String) method.invoke(null, str);
                if (str != null) {
                    return str;
                }
            } catch (ClassCastException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
        return "";
    }

    /**
     * Stores the mode name, and for every mode except Direct also writes the demand flag: "0" for
     * Global and "1" for RuleBased or AppRules. Direct leaves any earlier flag value in place.
     */
    public static void writeOutboundMode(OutboundMode mode) {
        String str;
        switch (mode) {
            case DIRECT:
                NthbeKitHelper.savePreference("nthbe.outbound.mode", "Direct");
                return;
            case GLOBAL:
                NthbeKitHelper.savePreference("nthbe.outbound.mode", "Global");
                str = "0";
                break;
            case RULE_BASED:
                NthbeKitHelper.savePreference("nthbe.outbound.mode", "RuleBased");
                str = "1";
                break;
            case APP_RULES:
                NthbeKitHelper.savePreference("nthbe.outbound.mode", "AppRules");
                str = "1";
                break;
            default:
                return;
        }
        NthbeKitHelper.savePreference("KEY_GLOBAL_MODE_DEMAND", str);
    }

    /**
     * Acts only while the backend's `lastUpdateTime` is non-zero and equals `total`. It then
     * clears `total` and sets `peak` to `j` plus an offset chosen by `z`; for example, `j` = 1000
     * with `z` false gives 61000.
     */
    public void releaseLease(long j, boolean z) {
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) this.target;
        ConnectionCounters connectionCounters = backend.sessionLock;
        // Read outside the lock, so the comparison below uses the value seen at entry.
        long leaseId = backend.lastUpdateTime;
        synchronized (connectionCounters) {
            if (leaseId != 0L && leaseId == connectionCounters.total) {
                connectionCounters.total = 0L;
                connectionCounters.peak = j + (z ? 14400000L : 60000L);
            }
        }
    }

    /**
     * Skips work when the configuration equals the current policy. Otherwise it saves the
     * configuration, posts it to state and logs the app count. The runtime is refreshed only when
     * app-rules mode is active, and the log appends " (mode off)" when it is not.
     */
    public void applyAppRules(AppRoutingConfig planSelection) {
        MainViewModel mainViewModel = ((NthbeActivity) this.target).viewModel;
        if (planSelection.equals(mainViewModel.currentState().policy)) {
            return;
        }
        boolean z = mainViewModel.currentState().outboundMode == OutboundMode.APP_RULES;
        planSelection.save(mainViewModel.getApplication(), z);
        mainViewModel.postToMain(new StateApplier(9, planSelection));
        Log2.info("App rules: %s, %d apps%s", planSelection.mode, Integer.valueOf(planSelection.apps.size()), z ? "" : " (mode off)");
        if (z) {
            mainViewModel.refreshIfRunning();
        }
    }

    /**
     * Requires the kind-16 constructor, since `target` must be a `ViewModelProvider`.
     */
    public ViewModel viewModelKey(Class cls) {
        return ((ViewModelProvider) this.target).get(cls);
    }

    /**
     * Posts a change and schedules an immediate refresh only when the action or the filter differs
     * from the current state.
     */
    public void applyOutboundState(RouteAction filterKind, StatusFilter statusFilter) {
        MainViewModel mainViewModel = ((NthbeActivity) this.target).viewModel;
        if (mainViewModel.currentState().routeAction == filterKind && mainViewModel.currentState().protocol == statusFilter) {
            return;
        }
        mainViewModel.postToMain(new StateChange(filterKind, 1, statusFilter));
        mainViewModel.scheduleRefresh(0L);
    }

    /**
     * An explicit mode name wins. Without one, a demand flag of "0" means Global and anything
     * else, including a missing value, means RuleBased. For example, no stored mode with flag "1"
     * reads as RULE_BASED.
     */
    public static OutboundMode readOutboundMode() {
        String string = NthbeApplication.appContext.getSharedPreferences("calrito", 0).getString("nthbe.outbound.mode", "");
        return "Direct".equals(string) ? OutboundMode.DIRECT : "Global".equals(string) ? OutboundMode.GLOBAL : "RuleBased".equals(string) ? OutboundMode.RULE_BASED : "AppRules".equals(string) ? OutboundMode.APP_RULES : "0".equals(NthbeApplication.appContext.getSharedPreferences("calrito", 0).getString("KEY_GLOBAL_MODE_DEMAND", "")) ? OutboundMode.GLOBAL : OutboundMode.RULE_BASED;
    }

    /**
     * Clears the session, resets the core, empties its peers under its own lock, then drops
     * process-wide VPN, product and sign-out state before removing the "native" preference.
     */
    public void shutdownRuntime() {
        AccountCore accountCore = (AccountCore) this.target;
        AccountCore.clearSession(accountCore);
        accountCore.reset();
        NativeMeshRuntime.Peer[] peerArr = new NativeMeshRuntime.Peer[0];
        synchronized (accountCore) {
            accountCore.peers = peerArr;
        }
        NthbeNativeVpnService.instance = null;
        NthbeNativeRuntimeBridge.clearProductSnapshots();
        NthbeNativeAccountBackend.clearSignOutData();
        // `commit` writes synchronously and reports success; a failed write throws, so callers
        // never see a half-finished shutdown as complete.
        if (!accountCore.prefs.edit().remove("native").commit()) {
            throw new IllegalStateException("Ended account ownership was not cleared");
        }
    }

}
