/*
 * A single adapter class whose int kind, fixed at construction, decides what target holds and
 * which interface methods make sense: each method casts target to the type it needs, so calling a
 * method meant for another kind throws ClassCastException. Constructors pair each kind with its
 * target, such as a ContentInfo builder (28), a ContentInfo (29), an EditText helper (4), a
 * view-model provider (16) or an account backend (21). Only onSuccess, onFailure and toString
 * switch on kind. The static helpers persist the outbound mode as a string plus a legacy flag, and
 * getOutboundMode falls back to that flag.
 */
package app.wrapper;

import H.C_2;
import H.l_2;
import H.o_2;
import H.s_2;
import H.t_2;
import H.v_2;

import J.i_2;

import app.service.LoadCallback;

import app.icons.AccountHolder;
import app.icons.PlanServerLoader;

import app.logging.AppLog;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.M0;
import androidx.appcompat.widget.d1;
import androidx.appcompat.widget.f0;
import androidx.appcompat.widget.n_2;
import androidx.appcompat.widget.r_2;
import androidx.lifecycle.Q_2;
import androidx.lifecycle.T_2;
import androidx.lifecycle.U_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.actions.RoutingUpdate;
import app.actions.TaskCallback;
import app.actions.StateConsumer;
import app.actions.HomeViewModel;
import app.actions.ContentInfoHelper;
import app.actions.StateResetConsumer;

import app.failure.Callback;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbekit.TimeWindow;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.TextJoiner;

import runtime.NthbeBridgeGateway;

import i.D_2;
import i.j_2;
import i.w_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import p.g;

import r0.h_2;

import y.e_2;

/**
 * Multi-purpose adapter: {@code kind} selects which role the wrapped {@code target} plays.
 */
public class ModeStore implements l_2, t_2, LoadCallback, w_2, j_2, f0, Callback, M0, y.c_2, e_2 {
    /**
     * Role selector; only onSuccess, onFailure and toString branch on it, while every other method
     * relies solely on target's runtime type.
     */
    public int kind;
    /**
     * Wrapped object; its runtime type must match the cast in whichever method is called, or that
     * call throws ClassCastException.
     */
    public Object target;

    /**
     * Leaves target null, so only methods that never touch target (c, h, p, q, w) are usable until
     * it is assigned.
     */
    public ModeStore(int kind) {
        this.kind = kind;
    }

    public ModeStore(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 21 builds a new account backend from the application context; any other kind stores the
     * application context itself, so the passed context is not kept.
     */
    public ModeStore(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 21:
                target = new NthbeNativeAccountBackend(context.getApplicationContext());
                break;
            default:
                target = context.getApplicationContext();
                break;
        }
    }

    /**
     * Delegates with M.a_2.b as the default creation extras.
     */
    public ModeStore(U_2 store, T_2 factory) {
        this(store, factory, M.a_2.b);
    }

    /**
     * Each argument is checked non-null through r0.e_2.e before being wrapped in the v_2 that
     * getViewModel later queries.
     */
    public ModeStore(U_2 store, T_2 factory, M.b_2 defaultCreationExtras) {
        kind = 16;
        r0.e_2.e(store, "store");
        r0.e_2.e(factory, "factory");
        r0.e_2.e(defaultCreationExtras, "defaultCreationExtras");
        target = new v_2(store, factory, defaultCreationExtras);
    }

    /**
     * Takes Object but casts immediately, so a wrong type fails here rather than later in
     * requestContentPermission.
     */
    public ModeStore(Object inputContentInfo) {
        kind = 0;
        target = (InputContentInfo) inputContentInfo;
    }

    /**
     * Holds the builder that b, d, x and m mutate or build; m wraps the built result as a kind-29
     * instance.
     */
    public ModeStore(ClipData clip, int source) {
        kind = 28;
        target = ContentInfoHelper.create(clip, source);
    }

    /**
     * The getClass() call makes a null argument fail here with NullPointerException instead of
     * later in e, i, o, s or toString.
     */
    public ModeStore(ContentInfo contentInfo) {
        kind = 29;
        contentInfo.getClass();
        target = (ContentInfo) contentInfo;
    }

    /**
     * Rejects a null view through g.d before wrapping it in J.g.
     */
    public ModeStore(TextView textView) {
        kind = 5;
        g.d(textView, "textView cannot be null");
        target = new J.g(textView);
    }

    /**
     * Stores the EditText and its watcher in an s_2 helper and registers the watcher so later
     * edits reach it, then installs the shared editable factory.
     */
    public ModeStore(EditText editText) {
        kind = 4;
        g.d(editText, "editText cannot be null");
        s_2 helper = new s_2();
        helper.a = editText;
        i_2 textWatcher = new i_2(editText);
        helper.b = textWatcher;
        editText.addTextChangedListener(textWatcher);
        // Double-checked lazy creation of one process-wide factory: the outer check skips locking
        // once it exists, the inner check under J.a_2.a keeps two racing threads from both
        // creating it.
        if (J.a_2.b == null) {
            synchronized (J.a_2.a) {
                if (J.a_2.b == null) {
                    J.a_2 factory = new J.a_2();
                    try {
                        // Loads the class without initializing it (false); if the lookup throws,
                        // J.a_2.c keeps its previous value and the factory is still published.
                        J.a_2.c = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                J.a_2.class.getClassLoader());
                    } catch (Throwable e) {
                        // The watcher class may be unavailable on this platform.
                    }
                    // Assigned inside the lock and after the lookup, so the lookup runs at most
                    // once per process.
                    J.a_2.b = factory;
                }
            }
        }
        editText.setEditableFactory(J.a_2.b);
        target = helper;
    }

    /**
     * Reads the current mode name; a missing or unrecognized value falls back to the legacy flag,
     * where "0" means GLOBAL and anything else, including absence, means RULE_BASED. Example: mode
     * "" with flag "0" gives GLOBAL.
     */
    public static OutboundMode getOutboundMode() {
        String string = NthbeApplication.appContext
                .getSharedPreferences("calrito", 0)
                .getString("nthbe.outbound.mode", "");
        if ("Direct".equals(string)) {
            return OutboundMode.DIRECT;
        }
        if ("Global".equals(string)) {
            return OutboundMode.GLOBAL;
        }
        if ("RuleBased".equals(string)) {
            return OutboundMode.RULE_BASED;
        }
        if ("AppRules".equals(string)) {
            return OutboundMode.APP_RULES;
        }
        boolean legacy = "0".equals(
                NthbeApplication.appContext
                        .getSharedPreferences("calrito", 0)
                        .getString("KEY_GLOBAL_MODE_DEMAND", ""));
        return legacy ? OutboundMode.GLOBAL : OutboundMode.RULE_BASED;
    }

    private void ignoreError(Throwable throwable) {
    }

    /**
     * Writes through TextJoiner.putString; GLOBAL stores flag "0", RULE_BASED and APP_RULES store
     * "1", and DIRECT leaves the flag as it was, which only matters if the mode name later fails
     * to match.
     */
    public static void setOutboundMode(OutboundMode outboundMode) {
        switch (outboundMode) {
            case DIRECT:
                TextJoiner.putString("nthbe.outbound.mode", "Direct");
                return;
            case GLOBAL:
                TextJoiner.putString("nthbe.outbound.mode", "Global");
                TextJoiner.putString("KEY_GLOBAL_MODE_DEMAND", "0");
                return;
            case RULE_BASED:
                TextJoiner.putString("nthbe.outbound.mode", "RuleBased");
                TextJoiner.putString("KEY_GLOBAL_MODE_DEMAND", "1");
                return;
            case APP_RULES:
                TextJoiner.putString("nthbe.outbound.mode", "AppRules");
                TextJoiner.putString("KEY_GLOBAL_MODE_DEMAND", "1");
                return;
            default:
        }
    }

    /**
     * When the closing menu is a D_2, first closes its root menu through z.k().c(false), then
     * forwards to the presenter's callback e if one is set.
     */
    @Override
    public void a(i.l_2 menu, boolean allMenusAreClosing) {
        if (menu instanceof D_2) {
            ((D_2) menu).z.k().c(false);
        }
        w_2 callback = ((n_2) target).e;
        if (callback != null) {
            callback.a(menu, allMenusAreClosing);
        }
    }

    @Override
    public void b(Bundle bundle) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) target, bundle);
    }

    @Override
    public void c(int value) {
    }

    /**
     * Order matters: releases and resets the holder, swaps in an empty peer array under the
     * holder's lock so synchronized readers see the whole old or new array, clears static routes,
     * snapshots and account data, then synchronously commits removal of the "native" key and
     * throws IllegalStateException if that commit reports failure.
     */
    public void clearAccountOwnership() {
        AccountHolder holder = (AccountHolder) target;
        AccountHolder.release(holder);
        holder.resetState();
        NativeMeshRuntime.Peer[] peers = new NativeMeshRuntime.Peer[0];
        synchronized (holder) {
            holder.peers = peers;
        }
        NthbeNativeVpnService.gatewayRoutesOverride = null;
        NthbeNativeRuntimeBridge.clearProductSnapshots();
        NthbeNativeAccountBackend.clearAccountData();
        if (!holder.prefs.edit().remove("native").commit()) {
            throw new IllegalStateException("Ended account ownership was not cleared");
        }
    }

    @Override
    public void d(Uri uri) {
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) target, uri);
    }

    @Override
    public int e() {
        return ((ContentInfo) target).getSource();
    }

    /**
     * Forwards to the ActionMenuView's callback v only when one is set.
     */
    @Override
    public void f(i.l_2 menu) {
        j_2 callback = ((ActionMenuView) target).v;
        if (callback != null) {
            callback.f(menu);
        }
    }

    /**
     * Runs the o_2 task on a lazily started executor with core size 0, at most 1 thread and an
     * unbounded deque; allowCoreThreadTimeOut lets that thread end after 15 idle seconds, and the
     * task receives the executor itself.
     */
    @Override
    public void g(TextJoiner textJoiner) {
        H.a_2 threadFactory = new H.a_2("EmojiCompatInitializer");
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new o_2(this, textJoiner, threadPoolExecutor, 0));
    }

    @Override
    public Object h() {
        return this;
    }

    @Override
    public ClipData i() {
        return ((ContentInfo) target).getClip();
    }

    /**
     * Cancels only runnables posted with this menu as token, namely those queued by k.
     */
    @Override
    public void j(i.l_2 menu, MenuItem menuItem) {
        ((i.f_2) target).g.removeCallbacksAndMessages(menu);
    }

    /**
     * Clears every pending message, then finds the entry whose menu b is this menu; if none,
     * nothing is posted. Otherwise it posts i.d_2 with the next entry, or null when the menu is
     * last, 200 ms later using the menu as token so j can cancel it. Example: three entries with a
     * match at index 2 gives nextIndex 3, so null.
     */
    @Override
    public void k(i.l_2 menu, i.n_2 item) {
        i.f_2 popup = (i.f_2) target;
        popup.g.removeCallbacksAndMessages(null);
        ArrayList arrayList = popup.i_3;
        int size = arrayList.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menu == ((i.e_2) arrayList.get(index)).b) {
                break;
            } else {
                index++;
            }
        }
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        i.d_2 runnable = new i.d_2(this, nextIndex < arrayList.size() ? (i.e_2) arrayList.get(nextIndex) : null, item, menu);
        popup.g.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200);
    }

    /**
     * Returns false for the presenter's own root menu c; for any other menu the A.getClass() call
     * requires a D_2 with non-null A, and the result comes from callback e, or false without one.
     */
    @Override
    public boolean l(i.l_2 menu) {
        n_2 presenter = (n_2) target;
        boolean result = false;
        if (menu == presenter.c) {
            return false;
        }
        ((D_2) menu).A.getClass();
        presenter.getClass();
        w_2 callback = presenter.e;
        if (callback != null) {
            result = callback.l(menu);
        }
        return result;
    }

    @Override
    public y.f_2 m() {
        return new y.f_2(new ModeStore(((ContentInfo.Builder) target).build()));
    }

    /**
     * Triggers a.G.j() on the listener when present but always reports the item as unhandled by
     * returning false.
     */
    @Override
    public boolean n(i.l_2 menu, MenuItem menuItem) {
        r_2 listener = ((ActionMenuView) target).A;
        if (listener != null) {
            ((d1) listener).a.G.j();
        }
        return false;
    }

    @Override
    public int o() {
        return ((ContentInfo) target).getFlags();
    }

    /**
     * Only kind 19 reacts to failure, running the same Runnable as on success; other kinds ignore
     * failures.
     */
    @Override
    public void onFailure(Throwable throwable) {
        switch (kind) {
            case 19:
                ((Runnable) target).run();
                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 19:
                ((Runnable) target).run();
                break;
            default:
                // Result must be Credentials and target an AccountRequestCallback; the state
                // updates only if the model is open and the request's generation still equals
                // credentialsRequestId, so a response to a superseded request (generation 3 while
                // the id is 4) is dropped.
                Credentials credentials = (Credentials) result;
                androidx.appcompat.widget.AccountRequestCallback request = (androidx.appcompat.widget.AccountRequestCallback) target;
                HomeViewModel homeViewModel = (HomeViewModel) request.model;
                if (!homeViewModel.closed && request.generation == homeViewModel.credentialsRequestId) {
                    homeViewModel.updateState(new StateConsumer(19, credentials));
                    break;
                }
                break;
        }
    }

    @Override
    public void p(int index, float fraction) {
    }

    @Override
    public void q() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public ContentInfo s() {
        return (ContentInfo) target;
    }

    /**
     * The lease id is read outside the lock, but the check and update happen under the window's
     * lock; only when it is non-zero and still the active id does it clear the active id and set
     * the next renewal 14,400,000 ms (4 h) ahead while the tunnel is active, else 60,000 ms.
     * Example: now 1,000,000 inactive gives 1,060,000.
     */
    public void scheduleLease(long nowMillis, boolean tunnelActive) {
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) target;
        TimeWindow window = backend.leaseWindow;
        long leaseId = backend.leaseId;
        synchronized (window) {
            if (leaseId != 0L && leaseId == window.activeId) {
                window.activeId = 0L;
                window.nextRenewAt = nowMillis + (tunnelActive ? 14400000L : 60000L);
            }
        }
    }

    /**
     * Builds a Kotlin-style qualified name: mapped names from r0.c_2.c win, then the canonical
     * name; primitive arrays become the mapped name plus "Array", other arrays "kotlin.Array";
     * local and anonymous classes get no name and throw. The prefixed name becomes the lookup key
     * passed to v_2.f.
     */
    public Q_2 getViewModel(Class modelClass) {
        r0.c_2 classReference = h_2.a(modelClass);
        Class jClass = classReference.a;
        String qualifiedName = null;
        if (!jClass.isAnonymousClass() && !jClass.isLocalClass()) {
            HashMap classNames = r0.c_2.c;
            if (jClass.isArray()) {
                Class componentType = jClass.getComponentType();
                if (componentType.isPrimitive()) {
                    String primitiveName = (String) classNames.get(componentType.getName());
                    if (primitiveName != null) {
                        qualifiedName = primitiveName.concat("Array");
                    }
                }
                if (qualifiedName == null) {
                    qualifiedName = "kotlin.Array";
                }
            } else {
                qualifiedName = (String) classNames.get(jClass.getName());
                if (qualifiedName == null) {
                    qualifiedName = jClass.getCanonicalName();
                }
            }
        }
        if (qualifiedName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels".toString());
        }
        String concat = "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(qualifiedName);
        return ((v_2) target).f(classReference, concat);
    }

    /**
     * Does nothing when the config equals the current routing; otherwise saves it with whether
     * APP_RULES is selected, stores it in state and logs it, but reapplies routing only in
     * APP_RULES mode, otherwise marking the log " (mode off)".
     */
    public void applyAppRules(com.evvivo.nthbe.android.nthbe.domain.AppRoutingConfig appRoutingConfig) {
        HomeViewModel viewModel = ((NthbeActivity) target).viewModel;
        if (!appRoutingConfig.equals(viewModel.getState().routing)) {
            boolean appRulesModeSelected = viewModel.getState().outboundMode == OutboundMode.APP_RULES;
            appRoutingConfig.save(viewModel.getContext(), appRulesModeSelected);
            viewModel.updateState(new StateConsumer(8, appRoutingConfig));
            AppLog.debug(
                    "App rules: %s, %d apps%s",
                    appRoutingConfig.mode,
                    appRoutingConfig.packages.size(),
                    appRulesModeSelected ? "" : " (mode off)"
            );
            if (appRulesModeSelected) {
                viewModel.applyRouting();
            }
        }
    }

    public void applyRouteSetting(com.evvivo.nthbe.android.nthbe.domain.Screen screen) {
        ((NthbeActivity) target).viewModel.selectScreen(screen);
    }

    /**
     * Reconnects with zero delay only when the action or protocol actually changed, avoiding
     * needless reconnects.
     */
    public void applyRoutingChange(com.evvivo.nthbe.android.nthbe.domain.RouteAction routeAction, com.evvivo.nthbe.android.nthbe.domain.ProtocolFilter protocolFilter) {
        HomeViewModel viewModel = ((NthbeActivity) target).viewModel;
        if (viewModel.getState().routeAction != routeAction || viewModel.getState().protocol != protocolFilter) {
            viewModel.updateState(new RoutingUpdate(routeAction, 1, protocolFilter));
            viewModel.scheduleReconnect(0L);
        }
    }

    /**
     * Reads under the runtime's lock and returns null when no versionClient is set.
     */
    public TunnelProfile getCurrentAccount() {
        AccountHolder runtime = ((NthbeNativeAccountBackend) target).runtime;
        synchronized (runtime) {
            return runtime.versionClient != null ? runtime.buildProfile(null) : null;
        }
    }

    /**
     * Returns early unless the state is idle, dirty, not syncing and has servers.
     */
    public void refreshAccount() {
        HomeViewModel viewModel = ((NthbeActivity) target).viewModel;
        AppState state = viewModel.getState();
        if (state.loading || state.busy || !state.dirty || state.syncing || state.serverList.isEmpty()) {
            return;
        }
        // Page count is pageIndex + 1 but at least 1: pageIndex 0 gives 1, pageIndex -5 gives 1.
        int max = Math.max(state.pageIndex + 1, 1);
        // Captured before updateState so the callback is tied to the request counter as it stood
        // when this refresh began.
        int requestId = viewModel.requestCounter;
        viewModel.updateState(new StateResetConsumer(11));
        TaskCallback taskCallback = new TaskCallback(viewModel, requestId, 2);
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
        backend.getClass();
        AccountHolder runtime = backend.runtime;
        PlanServerLoader loader = new PlanServerLoader(backend, max, taskCallback, 1);
        AccountHolder.runAsync(runtime, loader, taskCallback);
    }

    /**
     * Null and empty input both yield ""; without a reflective method the value passes through
     * unchanged; otherwise the static method's result is used, with a null result or any caught
     * reflection or cast failure yielding "".
     */
    public String transformString(String value) {
        NthbeBridgeGateway nthbeBridgeGateway = ((NthbeActivity) target).viewModel.deviceSettings;
        nthbeBridgeGateway.getClass();
        if (value != null && !value.isEmpty()) {
            Method method = nthbeBridgeGateway.normalizeRuleLineMethod;
            if (method == null) {
                return value;
            }
            try {
                String normalized = (String) method.invoke(null, value);
                return normalized != null ? normalized : "";
            } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
                return "";
            }
        }
        return value == null ? "" : value;
    }

    public void requestContentPermission() {
        ((InputContentInfo) target).requestPermission();
    }

    /**
     * Maps the installer code to its name (unlisted codes log an empty message); codes 6, 7 and 8
     * are logged as errors with data cast to Throwable, others at debug, and the code is always
     * set on the receiver.
     */
    @Override
    public void t(int code, Object data) {
        String str = "";
        switch (code) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) data);
        }
        ((ProfileInstallReceiver) target).setResultCode(code);
    }

    /**
     * Only kind 29 prints the wrapped ContentInfo; other kinds use Object's form.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 29:
                return "ContentInfoCompat{" + ((ContentInfo) target) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * On a match with the target string, keeps the low two bits of c_2.c, sets bit 4 and returns
     * false to stop; otherwise returns true. Example: c 11 becomes (11 & 3) | 4 = 7.
     */
    @Override
    public boolean v(CharSequence charSequence, int start, int end, C_2 c_2) {
        if (TextUtils.equals(charSequence.subSequence(start, end), (String) target)) {
            c_2.c = (c_2.c & 3) | 4;
            return false;
        }
        return true;
    }

    @Override
    public void w(int value) {
    }

    @Override
    public void x(int flags) {
        ContentInfoHelper.setFlags((ContentInfo.Builder) target, flags);
    }
}
