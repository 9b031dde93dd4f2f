package app.dispatch;

import logging.Log2;

import app.account.AccountCore;
import app.account.CatalogLoadTask;

import app.callbacks.MainAction;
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

import prefs.PreferenceStore;

import emoji.support.CallbackAdapter;
import emoji.support.LoaderCallback;
import emoji.support.NamedThreadFactory;
import emoji.support.SpanProvider;
import emoji.support.SpanSpec;
import emoji.support.TaskRunner;
import emoji.support.ViewModelProviderImpl;

import emoji.widget.EditTextWatcher;
import emoji.widget.TextViewEmojiHelper;
import emoji.widget.WatcherEditableFactory;

import viewmodel.CreationExtras;
import viewmodel.CreationExtrasEmpty;

import util.WindowInsetsHelper;

import menu.CascadingPopup;
import menu.HoverTask;
import menu.MenuCallback;
import menu.MenuContainer;
import menu.MenuEntry;
import menu.PopupEntry;
import menu.PresenterCallback;
import menu.SubMenuContainer;

import profile.InstallCallback;

import runtime.ClassRef;
import runtime.ClassRefs;
import runtime.ParamChecks;

import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.M0;
import androidx.appcompat.widget.d1;
import androidx.appcompat.widget.f0;
import androidx.appcompat.widget.r_2;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.recyclerview.widget.E_2;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared callback implementation; {@code kind} selects the behaviour and {@code target} holds the object it acts on.
 */
public class TaggedDispatcher implements LoaderCallback, SpanProvider, InstallCallback, PresenterCallback, MenuCallback, f0, E_2, Callback, M0 {
    public int kind;
    public Object target;

    /**
     * The cast fails for anything that is not an InputContentInfo.
     */
    public TaggedDispatcher(Object inputContentInfo) {
        kind = 0;
        target = (InputContentInfo) inputContentInfo;
    }

    public TaggedDispatcher(ViewModelStore store, ViewModelProvider.Factory factory, CreationExtras creationExtras) {
        kind = 16;
        ParamChecks.checkParam(store, "store");
        ParamChecks.checkParam(factory, "factory");
        ParamChecks.checkParam(creationExtras, "defaultCreationExtras");
        this.target = new ViewModelProviderImpl(store, factory, creationExtras);
    }

    public TaggedDispatcher(EditText editText) {
        this.kind = 4;
        WindowInsetsHelper.checkNotNull(editText, "editText cannot be null");
        CallbackAdapter callbackAdapter = new CallbackAdapter();
        callbackAdapter.primary = editText;
        EditTextWatcher watcher = new EditTextWatcher(editText);
        callbackAdapter.secondary = watcher;
        editText.addTextChangedListener(watcher);
        // Double-checked creation of the shared editable factory under LOCK, so concurrent
        // constructors publish one instance.
        if (WatcherEditableFactory.instance == null) {
            Object lock = WatcherEditableFactory.LOCK;
            synchronized (lock) {
                if (WatcherEditableFactory.instance == null) {
                    WatcherEditableFactory factory = new WatcherEditableFactory();
                    try {
                        // The class is looked up without being initialised. If the lookup fails,
                        // the error is ignored and the factory is still published.
                        WatcherEditableFactory.changeWatcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatcherEditableFactory.class.getClassLoader());
                    } catch (Throwable unused) {
                    }
                    WatcherEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(WatcherEditableFactory.instance);
        this.target = callbackAdapter;
    }

    public TaggedDispatcher(TextView textView) {
        this.kind = 5;
        WindowInsetsHelper.checkNotNull(textView, "textView cannot be null");
        this.target = new TextViewEmojiHelper(textView);
    }

    public TaggedDispatcher(int i) {
        this.kind = i;
    }

    /**
     * Kind 22 wraps a native account backend. Every other kind stores just the application
     * context.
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
     * Delegates with empty creation extras, then re-applies kind 16 and the null checks.
     */
    public TaggedDispatcher(ViewModelStore store, ViewModelProvider.Factory factory) {
        this(store, factory, CreationExtrasEmpty.INSTANCE);
        this.kind = 16;
        ParamChecks.checkParam(store, "store");
        ParamChecks.checkParam(factory, "factory");
    }

    private final void ignoreError(Throwable th) {
    }

    @Override
    public void onResult(int i, Object obj) {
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
        // Only results 6, 7 and 8 are logged as errors, and for these obj must be a Throwable.
        // Codes 9 and unknown codes log an empty string.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", string, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", string);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(i);
    }

    @Override
    public void onDiagnostics() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onLoaded(NthbeKitHelper callback) {
        NamedThreadFactory namedThreadFactory = new NamedThreadFactory("EmojiCompatInitializer");
        // No core threads and at most one worker. Tasks queue without limit and run one at a time,
        // and the idle worker exits after 15 s.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), namedThreadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new TaskRunner(this, callback, threadPoolExecutor, 0));
    }

    @Override
    public void onFailure(Throwable th) {
        // Only kind 20 reacts to failure. Together with onSuccess, its runnable runs on either
        // outcome.
        switch (this.kind) {
            case 20:
                ((Runnable) this.target).run();
                return;
            default:
                return;
        }
    }

    @Override
    public Object getSpannable() {
        return this;
    }

    @Override
    public void r(int i, int i2) {
        ((androidx.recyclerview.widget.L_2) this.target).a.e(i, i2);
    }

    @Override
    public void q(int i, int i2) {
        ((androidx.recyclerview.widget.L_2) this.target).a.f(i, i2);
    }

    @Override
    public void s(int i, int i2) {
        ((androidx.recyclerview.widget.L_2) this.target).a.c(i, i2);
    }

    @Override
    public void e(int i, int i2, Object obj) {
        ((androidx.recyclerview.widget.L_2) this.target).a.d(i, i2, obj);
    }

    @Override
    public boolean addSpans(CharSequence charSequence, int i, int i2, SpanSpec spanSpec) {
        if (!TextUtils.equals(charSequence.subSequence(i, i2), (String) this.target)) {
            return true;
        }
        // Keeps the low two flag bits and sets bit 4, but only when the span text equals the
        // target string.
        spanSpec.flags = (spanSpec.flags & 3) | 4;
        return false;
    }

    @Override
    public void k(int i, float f) {
    }

    @Override
    public void b(int i) {
    }

    @Override
    public void t(int i) {
    }

    @Override
    public void onSuccess(Object result) {
        switch (this.kind) {
            case 20:
                Void unused = (Void) result;
                ((Runnable) this.target).run();
                return;
            default:
                Credentials sessionEvent = (Credentials) result;
                // A result is dropped if the view model has closed or its session epoch changed
                // after the request, so late results never overwrite newer state.
                if (!((MainViewModel) ((androidx.appcompat.widget.D_2) this.target).d).closed) {
                    androidx.appcompat.widget.D_2 holder = (androidx.appcompat.widget.D_2) this.target;
                    if (holder.b == ((MainViewModel) holder.d).sessionEpoch) {
                        ((MainViewModel) ((androidx.appcompat.widget.D_2) this.target).d).postToMain(new StateApplier(19, sessionEvent));
                    }
                }
                return;
        }
    }

    @Override
    public void onCloseMenu(MenuContainer menu, boolean z) {
        // A closing submenu first closes its parent's root menu without the flag, then the close
        // is forwarded to the presenter's callback, if one is set.
        if (menu instanceof SubMenuContainer) {
            ((SubMenuContainer) menu).parentMenu.rootMenu().close(false);
        }
        PresenterCallback callback = ((ActionMenuPresenter) this.target).e;
        if (callback != null) {
            callback.onCloseMenu(menu, z);
        }
    }

    @Override
    public void onModeChanged(MenuContainer menu) {
        MenuCallback callback = ((ActionMenuView) this.target).v;
        if (callback != null) {
            callback.onModeChanged(menu);
        }
    }

    @Override
    public boolean onSubMenuSelected(MenuContainer menu) {
        ActionMenuPresenter presenter = (ActionMenuPresenter) this.target;
        // The presenter's own menu c is never handled as a selected submenu.
        if (menu == presenter.c) {
            return false;
        }
        ((SubMenuContainer) menu).item.getClass();
        presenter.getClass();
        PresenterCallback callback = presenter.e;
        return callback != null && callback.onSubMenuSelected(menu);
    }

    @Override
    public boolean onMenuItemInvoked(MenuContainer menu, MenuItem menuItem) {
        // Always returns false, even after notifying the listener.
        r_2 listener = ((ActionMenuView) this.target).A;
        if (listener == null) {
            return false;
        }
        ((d1) listener).a.G.j();
        return false;
    }

    @Override
    public void h(MenuContainer menu, MenuItem menuItem) {
        Handler handler = ((CascadingPopup) this.target).handler;
        // Removes only the callbacks and messages posted with this menu as the token.
        handler.removeCallbacksAndMessages(menu);
    }

    public TunnelProfile currentAccount() {
        AccountCore accountCore = ((NthbeNativeAccountBackend) this.target).sharedAccount;
        TunnelProfile currentAccount = null;
        // The check is repeated under the core's lock. Null is returned whenever there is no
        // version client.
        if (accountCore.versionClient != null) {
            synchronized (accountCore) {
                if (accountCore.versionClient != null) {
                    currentAccount = accountCore.selectionFor(null);
                }
            }
        }
        return currentAccount;
    }

    public void selectServer(Screen navTarget) {
        ((NthbeActivity) this.target).viewModel.onScreenChanged(navTarget);
    }

    public void flushPendingPeers() {
        MainViewModel mainViewModel = ((NthbeActivity) this.target).viewModel;
        AppState appState = mainViewModel.currentState();
        // Nothing is loaded while connecting, while busy, when logged out, when stopped, or when
        // the server list is empty.
        if (appState.connecting || appState.busy || !appState.loggedIn || appState.stopped || appState.servers.isEmpty()) {
            return;
        }
        // Requests at least one item: a count of 4 asks for 5, and a negative count such as -3
        // still asks for 1.
        int max = Math.max(appState.count + 1, 1);
        // The sequence is read before MainAction(11) is posted, so the callback is tied to this
        // request's sequence value.
        int i = mainViewModel.requestSeq;
        mainViewModel.postToMain(new MainAction(11));
        SessionCallback sessionCallback = new SessionCallback(mainViewModel, i, 2);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) mainViewModel.backendHolder.target;
        CatalogLoadTask task = new CatalogLoadTask(backend, max, sessionCallback, 1);
        AccountCore.runAsync(backend.sharedAccount, task, sessionCallback);
    }

    public void requestPermission() {
        ((InputContentInfo) this.target).requestPermission();
    }

    public String invokeStringHook(String str) {
        PreferenceStore preferenceStore = ((NthbeActivity) this.target).viewModel.settingsStore;
        preferenceStore.getClass();
        // A null or empty input gives "". With no hook the input comes back unchanged. A null hook
        // result, or a cast, access or invocation failure, also gives "".
        if (str != null && !str.isEmpty()) {
            Method method = preferenceStore.hook;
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

    public static void writeOutboundMode(OutboundMode mode) {
        String str;
        // DIRECT stores only the mode name and leaves KEY_GLOBAL_MODE_DEMAND untouched. GLOBAL
        // writes "0" to it, and RULE_BASED and APP_RULES write "1".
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

    public void releaseLease(long j, boolean z) {
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) this.target;
        ConnectionCounters connectionCounters = backend.sessionLock;
        long leaseId = backend.leaseId;
        synchronized (connectionCounters) {
            // The lease is released only if it is non-zero and still the one last seen, so a stale
            // or empty lease leaves the counters alone. The new count is j plus 14400000 ms (4 h)
            // when z is set, else 60000 ms (1 min); for example, j = 1000 gives 14401000 or 61000.
            if (leaseId != 0L && leaseId == connectionCounters.lastSeen) {
                connectionCounters.lastSeen = 0L;
                connectionCounters.count = j + (z ? 14400000L : 60000L);
            }
        }
    }

    public void applyAppRules(AppRoutingConfig planSelection) {
        MainViewModel mainViewModel = ((NthbeActivity) this.target).viewModel;
        // Selecting the current plan again does nothing.
        if (planSelection.equals(mainViewModel.currentState().selectedPlan)) {
            return;
        }
        // The plan is applied either way, but the running service is refreshed only when the
        // APP_RULES mode is active.
        boolean z = mainViewModel.currentState().mode == OutboundMode.APP_RULES;
        planSelection.apply(mainViewModel.backend(), z);
        mainViewModel.postToMain(new StateApplier(9, planSelection));
        Log2.info("App rules: %s, %d apps%s", planSelection.name, Integer.valueOf(planSelection.apps.size()), z ? "" : " (mode off)");
        if (z) {
            mainViewModel.refreshIfRunning();
        }
    }

    public ViewModel viewModelKey(Class cls) {
        ClassRef classRef = ClassRefs.of(cls);
        Class jClass = classRef.javaClass;
        ParamChecks.checkParam(jClass, "jClass");
        String str = null;
        // The key name comes from the class. Local and anonymous classes get no name and are
        // rejected below. Arrays of non-primitive types, such as String[], are named
        // "kotlin.Array".
        if (!jClass.isAnonymousClass() && !jClass.isLocalClass()) {
            if (jClass.isArray()) {
                Class<?> componentType = jClass.getComponentType();
                if (componentType.isPrimitive()) {
                    String str2 = (String) ClassRef.kotlinNames.get(componentType.getName());
                    if (str2 != null) {
                        str = str2.concat("Array");
                    }
                }
                if (str == null) {
                    str = "kotlin.Array";
                }
            } else {
                str = (String) ClassRef.kotlinNames.get(jClass.getName());
                if (str == null) {
                    str = jClass.getCanonicalName();
                }
            }
        }
        if (str == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels".toString());
        }
        // The same class always maps to the same DefaultKey, so repeated calls return the stored
        // instance.
        return ((ViewModelProviderImpl) this.target).get(classRef, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(str));
    }

    public void applyOutboundState(RouteAction filterKind, StatusFilter statusFilter) {
        MainViewModel mainViewModel = ((NthbeActivity) this.target).viewModel;
        // Nothing happens if both filters are unchanged. Otherwise the refresh is scheduled with
        // no delay.
        if (mainViewModel.currentState().filterKind == filterKind && mainViewModel.currentState().statusFilter == statusFilter) {
            return;
        }
        mainViewModel.postToMain(new StateChange(filterKind, 1, statusFilter));
        mainViewModel.scheduleRefresh(0L);
    }

    public static OutboundMode readOutboundMode() {
        String string = NthbeApplication.appContext.getSharedPreferences("calrito", 0).getString("nthbe.outbound.mode", "");
        // A stored mode name wins. Otherwise KEY_GLOBAL_MODE_DEMAND equal to "0" means GLOBAL, and
        // anything else, including a missing value, means RULE_BASED.
        return "Direct".equals(string) ? OutboundMode.DIRECT : "Global".equals(string) ? OutboundMode.GLOBAL : "RuleBased".equals(string) ? OutboundMode.RULE_BASED : "AppRules".equals(string) ? OutboundMode.APP_RULES : "0".equals(NthbeApplication.appContext.getSharedPreferences("calrito", 0).getString("KEY_GLOBAL_MODE_DEMAND", "")) ? OutboundMode.GLOBAL : OutboundMode.RULE_BASED;
    }

    public void shutdownRuntime() {
        // Teardown order: the session is cleared, then the core is reset, then peers are emptied
        // under the core's lock, then static service and snapshot state is cleared.
        AccountCore accountCore = (AccountCore) this.target;
        AccountCore.clearSession(accountCore);
        accountCore.reset();
        NativeMeshRuntime.Peer[] peerArr = new NativeMeshRuntime.Peer[0];
        synchronized (accountCore) {
            accountCore.peers = peerArr;
        }
        NthbeNativeVpnService.activeService = null;
        NthbeNativeRuntimeBridge.clearProductSnapshots();
        NthbeNativeAccountBackend.clearSignOutData();
        // commit() writes synchronously. A false result aborts with an exception, so the ownership
        // entry is never left behind silently.
        if (!accountCore.prefs.edit().remove("native").commit()) {
            throw new IllegalStateException("Ended account ownership was not cleared");
        }
    }

    @Override
    public void i(MenuContainer menu, MenuEntry entry) {
        CascadingPopup popup = (CascadingPopup) this.target;
        Handler handler = popup.handler;
        PopupEntry nextEntry = null;
        // All pending hover tasks are cancelled before a new one is scheduled.
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = popup.entries;
        int size = arrayList.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            } else if (menu == ((PopupEntry) arrayList.get(i)).menu) {
                break;
            } else {
                i++;
            }
        }
        // A menu that is not among the popup's entries schedules nothing.
        if (i == -1) {
            return;
        }
        int i2 = i + 1;
        // For the last entry, nextEntry stays null.
        if (i2 < arrayList.size()) {
            nextEntry = (PopupEntry) arrayList.get(i2);
        }
        // Open the hovered submenu after a short delay, keyed by the menu so it can be cancelled
        popup.handler.postAtTime(new HoverTask(this, nextEntry, entry, menu), menu, SystemClock.uptimeMillis() + 200L);
    }
}
