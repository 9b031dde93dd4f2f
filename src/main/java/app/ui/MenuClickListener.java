/*
 * Handles clicks for MainScreen, with a fixed action code choosing among navigation, opening the
 * privacy page, storing privacy consent, status and account refreshes, rename and plan-entry
 * dialogs, plan updates, traffic statistics through a reflected native method, the connect toggle,
 * and sign-in or registration. Most branches reach the view model by casting owner.host.target to
 * NthbeActivity, so the host must hold that activity. Several branches read MainScreen fields such
 * as state, registerMode, email, password and the selected plan values, which are set elsewhere
 * before the click. Slow work goes to the view model's executor or the backend's account worker,
 * and state changes go through postToMain.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.HomeViewModel;
import app.actions.PlanUpdateTask;
import app.callbacks.ActionType;
import app.actions.RequestCallback;
import app.actions.StateConsumer;
import app.actions.StateResetConsumer;
import app.actions.StringResourceConsumer;
import app.actions.TaskRunnable;
import app.actions.TimedAction;
import app.icons.AccountCommandTask;
import app.icons.AccountHolder;
import app.icons.SignInTask;
import app.tasks.AccountOperation;
import app.wrapper.ModeStore;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.PlanEntry;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbekit.TextJoiner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 25 have their own cases; any other value reaches default, which opens the mesh
     * page.
     */
    public final int action;
    public final MainScreen owner;

    public MenuClickListener(MainScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        MainScreen owner = this.owner;
        // Some codes share identical handlers (0 and 1, 2 and 21, 5 and 23, 12 and 13), so
        // different buttons can map to the same behavior while keeping their own code.
        switch (action) {
            case 0:
                owner.closeMenu();
                owner.host.navigate(Screen.SETTINGS);
                return;
            case 1:
                owner.closeMenu();
                owner.host.navigate(Screen.SETTINGS);
                return;
            case 2:
                {
                    ModeStore host = owner.host;
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://www.app.example/page/privacy"));
                    ((NthbeActivity) host.target).startActivity(intent);
                    return;
                }
            case 3:
                {
                    HomeViewModel viewModel = ((NthbeActivity) owner.host.target).viewModel;
                    // Record that the privacy notice was accepted
                    viewModel.getContext().getSharedPreferences("nthbe_ui", 0).edit().putInt("privacy_consent_version", 1)
                            .putLong("privacy_consent_date", System.currentTimeMillis()).apply();
                    // The state reset is posted first, then data is reloaded with both flags false
                    // and the account synced with a null argument.
                    viewModel.postToMain(new StateResetConsumer(10));
                    viewModel.reload(false, false);
                    viewModel.syncAccount(null);
                    return;
                }
            case 4:
                ((NthbeActivity) owner.host.target).viewModel.refreshStatus(false);
                return;
            case 5:
                ((NthbeActivity) owner.host.target).viewModel.syncAccount(null);
                return;
            case 6:
                owner.showRenameDialog(null, "");
                return;
            case 7:
                {
                    HomeViewModel viewModel = ((NthbeActivity) owner.host.target).viewModel;
                    // While a refresh is already marked in progress the click does nothing, so
                    // repeated taps cannot start overlapping refreshes.
                    if (!viewModel.currentState().refreshing) {
                        viewModel.postToMain(new StateResetConsumer(8));
                        // elapsedRealtime is a monotonic clock unaffected by wall-clock changes;
                        // this start value goes into the TimedAction run on the executor.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        TimedAction task = new TimedAction(viewModel, elapsedRealtime, 0);
                        viewModel.executor.execute(task);
                    }
                    return;
                }
            case 8:
                {
                    AppState state = owner.state;
                    // With no state yet the field starts empty instead of holding the current mesh
                    // name.
                    String currentName = state != null ? state.mesh.name : "";
                    EditText input = owner.createInput(2131624232, 1);
                    input.setText(currentName);
                    // Selecting all of the prefilled text lets the first keystroke replace the
                    // whole name.
                    input.selectAll();
                    androidx.appcompat.app.g builder = new androidx.appcompat.app.g(owner.getContext());
                    builder.g(2131624232);
                    ((androidx.appcompat.app.c_2) builder.b).r = input;
                    builder.e(R.string.cancel);
                    // The confirm listener gets the same EditText that was placed in the dialog,
                    // together with the owner and code 1.
                    builder.f(2131624410, new RenameConfirmListener(owner, input, 1));
                    builder.h();
                    return;
                }
            case 9:
                {
                    AppState state = owner.state;
                    // The chooser only opens when a state exists and it has at least one entry;
                    // otherwise the click does nothing.
                    if (state != null) {
                        EntryList entries = state.entries;
                        if (!entries.items.isEmpty()) {
                            String fallbackName = owner.str(2131624265);
                            LinearLayout layout = owner.createColumn();
                            layout.setPadding(0, owner.dp(4.0F), 0, owner.dp(8.0F));
                            TextView header = owner.createLabel(owner.str(2131624262), 12.0F, owner.textColor, false);
                            header.setPadding(owner.dp(24.0F), 0, owner.dp(24.0F), owner.dp(8.0F));
                            layout.addView(header, MainScreen.matchWrap());
                            // Filled in once the dialog is shown, so the listener can dismiss it
                            androidx.appcompat.app.h_2[] dialogHolder = {null};
                            // One listener serves every row; the rows differ only in the id handed
                            // to createOptionRow.
                            TimeSelectListener listener = new TimeSelectListener(owner, dialogHolder, entries);
                            String autoTitle = owner.str(2131624259);
                            String autoSubtitle = owner.str(2131624260);
                            ViewGroup group = layout;
                            // The automatic option is added first and carries id 0L, while each
                            // entry row below passes its own entry.id.
                            group.addView(owner.createOptionRow(autoTitle, autoSubtitle, entries, 0L, listener),
                                    MainScreen.matchWrap());
                            for (PlanEntry entry : (List<PlanEntry>) entries.items) {
                                // Divider height is half a dp; if dp(0.5F) yields 0, Math.max
                                // raises it to 1 so the line still shows.
                                LinearLayout.LayoutParams params = MainScreen.fullWidth(Math.max(1, owner.dp(0.5F)));
                                params.leftMargin = owner.dp(24.0F);
                                group.addView(owner.createDivider(), params);
                                String title = TextJoiner.entryLabel(entry, fallbackName);
                                // current is 1 only for the entry whose id matches selectedId, and
                                // only that row gets the extra "current" label.
                                int current = entry.id == entries.selectedId ? 1 : 0;
                                String detail = owner.str(2131624479);
                                String currentLabel = owner.str(2131624263);
                                ArrayList list = new ArrayList<>(2);
                                // Custom entries replace the generic detail text with one built
                                // from the entry itself.
                                if (entry.custom) {
                                    detail = TextJoiner.entryDetail(entry);
                                }
                                list.add(detail);
                                if (current != 0) {
                                    list.add(currentLabel);
                                }
                                // The subtitle joins one string, or two for the selected entry,
                                // e.g. detail plus the current label.
                                group.addView(owner.createOptionRow(title, TextJoiner.join(list), entries, entry.id, listener),
                                        MainScreen.matchWrap());
                            }
                            // Wrapping the column in a ScrollView lets a long entry list scroll
                            // inside the dialog instead of overflowing it.
                            ScrollView scrollView = new ScrollView(owner.getContext());
                            scrollView.addView(group, MainScreen.matchWrap());
                            androidx.appcompat.app.g builder = new androidx.appcompat.app.g(owner.getContext());
                            builder.g(2131624258);
                            ((androidx.appcompat.app.c_2) builder.b).r = scrollView;
                            builder.e(R.string.cancel);
                            dialogHolder[0] = builder.h();
                        }
                    }
                    return;
                }
            case 10:
                {
                    // The plan choice is read from the owner at click time, so the selected plan
                    // values must be set before this button is enabled.
                    boolean autoRenew = owner.selectedAutoRenew;
                    String planId = owner.selectedPlanId;
                    int period = owner.selectedPeriod;
                    HomeViewModel viewModel = ((NthbeActivity) owner.host.target).viewModel;
                    TaskRunnable onDone = new TaskRunnable(viewModel, 0);
                    PlanUpdateTask task = new PlanUpdateTask(viewModel, autoRenew, planId, period);
                    // PlanUpdateTask runs on the view model's executor, and TaskRunnable (code 0)
                    // is passed as the last argument to runAsync.
                    viewModel.runAsync(viewModel.executor, task, null, onDone);
                    return;
                }
            case 11:
                // Returns to whatever screen the owner recorded in returnScreen, not to a fixed
                // screen.
                owner.host.navigate(owner.returnScreen);
                return;
            case 12:
                owner.close(true);
                return;
            case 13:
                owner.close(true);
                return;
            case 14:
                {
                    NthbeActivity activity = (NthbeActivity) owner.host.target;
                    HomeViewModel viewModel = activity.viewModel;
                    AppState state = viewModel.currentState();
                    TrafficSnapshot traffic = state.traffic;
                    // Statistics are requested only when connected and the traffic snapshot has at
                    // least one entry; otherwise a short toast is shown.
                    if (state.connected && traffic != null && !traffic.entries.isEmpty()) {
                        // retryCount is read at click time and stored in the callback together
                        // with 0 and the view model.
                        int version = viewModel.retryCount;
                        ConnectionFilter connectionFilter = state.connectionFilter;
                        RouteAction routeAction = state.routeAction;
                        StatusFilter protocolFilter = state.protocolFilter;
                        String query = state.query;
                        RequestCallback callback = new RequestCallback(version, 0, viewModel);
                        // statsMethod can be null, and invoke with a null receiver calls a static
                        // method. The filters are sent as enum ordinals, so reordering
                        // ConnectionFilter, RouteAction or StatusFilter constants changes the
                        // numbers the method receives.
                        Method statsMethod = viewModel.nativeBridge.statsMethod;
                        if (statsMethod != null) {
                            try {
                                statsMethod.invoke(null, connectionFilter.ordinal(), routeAction.ordinal(),
                                        protocolFilter.ordinal(), query, callback);
                                return;
                            } catch (ReflectiveOperationException e) {
                                // Fall through and report an empty result
                            }
                        }
                        // Reached when statsMethod is null or the call failed; an exception thrown
                        // inside the invoked method arrives wrapped in InvocationTargetException,
                        // a ReflectiveOperationException, so it also ends here with a null result.
                        callback.accept(null);
                    } else {
                        Toast.makeText(activity, 2131624303, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            case 15:
                {
                    // Switches the form to sign-in and clears any old error; re-rendering needs a
                    // state, so with none yet the change shows on the next render.
                    owner.registerMode = false;
                    owner.errorText = "";
                    AppState state = owner.state;
                    if (state != null) {
                        owner.render(state);
                    }
                    return;
                }
            case 16:
                {
                    // Same as action 15, but switches the form to registration.
                    owner.registerMode = true;
                    owner.errorText = "";
                    AppState state = owner.state;
                    if (state != null) {
                        owner.render(state);
                    }
                    return;
                }
            case 17:
                {
                    AppState state = owner.state;
                    // pendingReconnect is set only while the VPN state is RUNNING, and it triggers
                    // the forced re-render at the end of this branch.
                    if (state != null && state.vpnState == ConnectionState.RUNNING) {
                        owner.pendingReconnect = true;
                    }
                    ModeStore host = owner.host;
                    NthbeActivity activity = (NthbeActivity) host.target;
                    // Connection status is read before cancelPending, so the toggle acts on the
                    // state at the moment of the click.
                    boolean connected = activity.isConnected();
                    activity.viewModel.cancelPending();
                    // The labeled block lets the PLAN and SERVER cases skip the toggle with break
                    // toggle while still reaching the pendingReconnect re-render below.
                    toggle: {
                        if (!connected) {
                            AppState current = activity.viewModel.currentState();
                            switch (MainScreen.connectBlocker(current)) {
                                case PLAN:
                                    {
                                        long expiresAt = current.plan.expiresAt;
                                        activity.mainScreen.showPlanPrompt(
                                                !(expiresAt <= 0L || expiresAt > System.currentTimeMillis() / 1000L));
                                        break toggle;
                                    }
                                case SERVER:
                                    // A missing server blocks connecting: show a toast, then go to
                                    // the server list.
                                    Toast.makeText(activity, 2131624420, Toast.LENGTH_SHORT).show();
                                    activity.viewModel.navigate(Screen.SERVERS);
                                    break toggle;
                                default:
                                    break;
                            }
                        }
                        // When connected, a config built with false is applied with flags false
                        // and true; when not connected and nothing blocks, PROXY mode is opened.
                        if (connected) {
                            activity.applyConnection(activity.viewModel.buildConfig(false), false, true);
                        } else {
                            activity.openMode(ActionType.PROXY);
                        }
                    }
                    if (owner.pendingReconnect) {
                        // lastRendered is cleared before render runs again, so this render does
                        // not use the previously rendered value.
                        owner.lastRendered = null;
                        AppState latest = owner.state;
                        if (latest != null) {
                            owner.render(latest);
                        }
                    }
                    return;
                }
            case 18:
                {
                    owner.errorText = "";
                    // Registration needs a non-blank email and password and a matching
                    // confirmation; failures post StringResourceConsumer code 1 for blank fields
                    // and 2 for a mismatch, and sign-in uses 3 for blank fields.
                    boolean registerMode = owner.registerMode;
                    ModeStore host = owner.host;
                    if (registerMode) {
                        String email = owner.email;
                        String password = owner.password;
                        String passwordConfirm = owner.passwordConfirm;
                        NthbeActivity activity = (NthbeActivity) host.target;
                        // The keyboard is hidden before validation, so it also closes when an
                        // error is shown.
                        activity.hideKeyboard();
                        HomeViewModel viewModel = activity.viewModel;
                        if (!HomeViewModel.isBlank(email) && !HomeViewModel.isBlank(password)) {
                            if (!password.equals(passwordConfirm)) {
                                viewModel.postToMain(new StringResourceConsumer(viewModel, 2));
                            } else {
                                viewModel.showLoading();
                                // Only the email is trimmed; the password goes through as typed,
                                // so leading or trailing spaces count.
                                String trimmedEmail = email.trim();
                                // requestToken is read at submission time and stored in the result
                                // handler.
                                int token = viewModel.requestToken;
                                androidx.appcompat.widget.AccountResultHandler callback =
                                        new androidx.appcompat.widget.AccountResultHandler(viewModel, token, false, 1);
                                NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.backend;
                                AccountHolder worker = backend.worker;
                                // The worker is made ready before submit, so the task is not
                                // queued on a worker that has not been started.
                                AccountHolder.ensureReady(worker);
                                // SignInTask mode 2 is used for registration, and mode 1 for
                                // sign-in in the else branch.
                                AccountHolder.submit(worker, new SignInTask(backend, trimmedEmail, password, 2, callback), callback);
                            }
                        } else {
                            viewModel.postToMain(new StringResourceConsumer(viewModel, 1));
                        }
                    } else {
                        String email = owner.email;
                        String password = owner.password;
                        NthbeActivity activity = (NthbeActivity) host.target;
                        activity.hideKeyboard();
                        HomeViewModel viewModel = activity.viewModel;
                        if (!HomeViewModel.isBlank(email) && !HomeViewModel.isBlank(password)) {
                            viewModel.showLoading();
                            String trimmedEmail = email.trim();
                            int token = viewModel.requestToken;
                            androidx.appcompat.widget.AccountResultHandler callback =
                                    new androidx.appcompat.widget.AccountResultHandler(viewModel, token, false, 1);
                            NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.backend;
                            AccountHolder worker = backend.worker;
                            AccountHolder.ensureReady(worker);
                            AccountHolder.submit(worker, new SignInTask(backend, trimmedEmail, password, 1, callback), callback);
                        } else {
                            viewModel.postToMain(new StringResourceConsumer(viewModel, 3));
                        }
                    }
                    return;
                }
            case 19:
                {
                    androidx.appcompat.app.g builder = new androidx.appcompat.app.g(owner.getContext());
                    builder.g(2131624375);
                    builder.d(2131624376);
                    builder.e(android.R.string.cancel);
                    // Nothing happens until the user confirms; ConfirmActionListener code 2
                    // carries out the action.
                    builder.f(2131624374, new ConfirmActionListener(owner, 2));
                    builder.h();
                    return;
                }
            case 20:
                {
                    ModeStore host = owner.host;
                    HomeViewModel viewModel = ((NthbeActivity) host.target).viewModel;
                    // Same account command (code 1, StateConsumer code 0) that BuyAction runs for
                    // its action 0.
                    StateConsumer onResult = new StateConsumer(0, host);
                    AccountOperation operation = new AccountOperation(viewModel, onResult, false);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.backend;
                    AccountCommandTask task = new AccountCommandTask(backend, operation, 1);
                    AccountHolder.submit(backend.worker, task, operation);
                    return;
                }
            case 21:
                {
                    ModeStore host = owner.host;
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://www.app.example/page/privacy"));
                    ((NthbeActivity) host.target).startActivity(intent);
                    return;
                }
            case 22:
                owner.host.navigate(Screen.SERVERS);
                return;
            case 23:
                ((NthbeActivity) owner.host.target).viewModel.syncAccount(null);
                return;
            case 24:
                owner.showDevices();
                return;
            case 25:
                owner.host.navigate(Screen.PLANS);
                return;
            default:
                {
                    NthbeActivity activity = (NthbeActivity) owner.host.target;
                    // The mesh page opens only when the current state has mesh enabled; otherwise
                    // the click is ignored.
                    if (activity.viewModel.currentState().mesh.enabled) {
                        activity.openMode(ActionType.MESH_PAGE);
                    }
                    return;
                }
        }
    }
}
