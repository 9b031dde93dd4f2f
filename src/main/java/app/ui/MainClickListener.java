/*
 * Routes taps on the connections screen by an action code fixed at construction: 0 to 25, plus a
 * default for anything else. Most cases are short: switching screens through the dispatcher's
 * selectServer, opening the privacy page, refreshing the account or dismissing the screen. The
 * longer cases build dialogs for the device name, the line choice and device reset. Others check
 * and send the sign-in or sign-up form, start a connection, or export a traffic capture through a
 * method called by reflection. Most cases reach the host NthbeActivity and its MainViewModel by
 * casting screen.dispatcher.target, so the screen must be attached to that activity.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AccountResultHandler;

import app.account.AccountCore;
import app.account.SessionActionTask;
import app.account.SignInJob;
import app.callbacks.ActionType;
import app.callbacks.ConnectAction;
import app.callbacks.TunnelTask;
import app.callbacks.FileDeliveryConsumer;
import app.callbacks.FormErrorEvent;
import app.callbacks.MainViewModel;
import app.callbacks.StateApplier;
import app.actions.StateResetConsumer;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.PlanEntry;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan;
import com.evvivo.nthbekit.NthbeKitHelper;
import emoji.support.CallbackAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final ConnectionsActivity screen;

    public MainClickListener(ConnectionsActivity screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        // Stays empty; it is the fallback device name in case 8 and the value written to
        // errorMessage in cases 15, 16 and 18 to clear an earlier error.
        String existingName = "";
        switch (this.action) {
            case 0: {
                ConnectionsActivity activity = this.screen;
                // Cases 0 and 1 run the same steps: close the menu, then show the settings screen.
                activity.closeMenu();
                activity.dispatcher.selectServer(Screen.SETTINGS);
                return;
            }
            case 1: {
                ConnectionsActivity activity = this.screen;
                activity.closeMenu();
                activity.dispatcher.selectServer(Screen.SETTINGS);
                return;
            }
            case 2: {
                TaggedDispatcher dispatcher = this.screen.dispatcher;
                // An ACTION_VIEW intent started from the host opens the privacy page in whatever
                // app handles it; case 21 does the same.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/page/privacy"));
                ((NthbeActivity) dispatcher.target).startActivity(intent);
                return;
            }
            case 3: {
                MainViewModel viewModel = ((NthbeActivity) this.screen.dispatcher.target).viewModel;
                // Consent is stored as version 1 plus the current time in milliseconds in the
                // private nthbe_ui preferences; apply() writes it in the background.
                viewModel.getApplication().getSharedPreferences("nthbe_ui", 0).edit().putInt("privacy_consent_version", 1)
                        .putLong("privacy_consent_date", System.currentTimeMillis()).apply();
                // After consent the state is reset with code 10, an update check runs with both
                // flags false, and the account is fetched.
                viewModel.postToMain(new StateResetConsumer(10));
                viewModel.checkForUpdate(false, false);
                viewModel.fetchAccount(null);
                return;
            }
            case 4: {
                ((NthbeActivity) this.screen.dispatcher.target).viewModel.setForeground(false);
                return;
            }
            case 5: {
                ((NthbeActivity) this.screen.dispatcher.target).viewModel.fetchAccount(null);
                return;
            }
            case 6: {
                // The editor opens with a null plan and empty text, where DialogActionListener
                // passes an existing rule line.
                this.screen.showServerEditor(null, "");
                return;
            }
            case 7: {
                MainViewModel viewModel = ((NthbeActivity) this.screen.dispatcher.target).viewModel;
                // While the state is CONNECTING the tap is ignored; otherwise the reset with code
                // 8 is posted first and ConnectAction 1 is scheduled 600 ms later.
                if (viewModel.currentState().status != ConnectionState.CONNECTING) {
                    viewModel.postToMain(new StateResetConsumer(8));
                    viewModel.runDelayed(600L, new ConnectAction(viewModel, 1));
                }
                return;
            }
            case 8: {
                ConnectionsActivity activity = this.screen;
                AppState currentState = activity.state;
                // The field is prefilled with the platform's baseName, or left empty when the
                // screen has no state yet; selectAll lets typing replace the whole name.
                String string = currentState != null ? currentState.platform.baseName : existingName;
                EditText editText = activity.editText(R.string.mesh_device_name, 1);
                editText.setText(string);
                editText.selectAll();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getContext());
                builder.setTitle(R.string.mesh_device_name);
                builder.setView(editText);
                builder.setNegativeButton(R.string.cancel, null);
                // Save passes the EditText itself to DialogClickListener2 with code 1; Cancel has
                // no listener and only closes the dialog.
                builder.setPositiveButton(R.string.save, new DialogClickListener2(activity, editText, 1));
                builder.show();
                return;
            }
            case 9: {
                ConnectionsActivity activity = this.screen;
                AppState currentState = activity.state;
                // The dialog opens only when the screen has state and at least one entry.
                if (currentState == null) {
                    return;
                }
                EntryList choices = currentState.entryList;
                if (choices.entries.isEmpty()) {
                    return;
                }
                String title = activity.text(R.string.line_number);
                LinearLayout content = activity.newColumn();
                content.setPadding(0, activity.dp(4.0f), 0, activity.dp(8.0f));
                TextView description = activity.subtitleText(activity.text(R.string.line_description), 12.0f, activity.colorBody, false);
                description.setPadding(activity.dp(24.0f), 0, activity.dp(24.0f), activity.dp(8.0f));
                content.addView(description, ConnectionsActivity.wrapParams());
                // Holder so the selection callback can dismiss the dialog created below
                AlertDialog[] dialog = new AlertDialog[]{null};
                DomainSelectionConsumer selectionConsumer = new DomainSelectionConsumer(activity, dialog, choices);
                String systemTitle = activity.text(R.string.line_automatic);
                String systemDetail = activity.text(R.string.line_automatic_detail);
                // The first row is the automatic choice with id 0L; the loop then adds a divider
                // and one row per entry, all sharing the same selection consumer.
                content.addView(activity.createChoiceRow(systemTitle, systemDetail, choices, 0L, selectionConsumer), ConnectionsActivity.wrapParams());
                for (PlanEntry entry : (List<PlanEntry>) choices.entries) {
                    String region;
                    // The divider is 0.5 dp converted to pixels but at least 1; if dp(0.5f) rounds
                    // to 0 on a low-density screen, the divider is still 1 px tall.
                    LinearLayout.LayoutParams params = ConnectionsActivity.dividerParams(Math.max(1, activity.dp(0.5f)));
                    params.leftMargin = activity.dp(24.0f);
                    content.addView(activity.newDivider(), params);
                    // The row label comes from withCountryFlag, given the entry and the
                    // line-number title text.
                    String label = NthbeKitHelper.withCountryFlag(entry, title);
                    // Only the entry whose id equals revision, which holds the relay pool's current
                    // relay, gets the active marker.
                    boolean active = entry.id == choices.revision;
                    String profile = activity.text(R.string.unavailable);
                    String activeMarker = activity.text(R.string.line_current);
                    ArrayList<String> parts = new ArrayList<String>(2);
                    // The default subtitle is replaced by the entry's own location when it has one. A
                    // located active entry yields [location, marker]; an unlocated inactive one
                    // yields only [default].
                    if (!entry.location.isEmpty()) {
                        region = NthbeKitHelper.formatLocation(entry);
                        profile = region;
                    }
                    parts.add(profile);
                    if (active) {
                        parts.add(activeMarker);
                    }
                    // The parts are joined into the subtitle, and the region variable is reused to
                    // hold the result.
                    region = NthbeKitHelper.joinNonEmpty(parts);
                    content.addView(activity.createChoiceRow(label, region, choices, entry.id, selectionConsumer), ConnectionsActivity.wrapParams());
                }
                ScrollView scroll = new ScrollView(activity.getContext());
                scroll.addView(content, ConnectionsActivity.wrapParams());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getContext());
                builder.setTitle(R.string.line_dialog_title);
                builder.setView(scroll);
                builder.setNegativeButton(R.string.cancel, null);
                // The shown dialog is stored in the holder the consumer already has, which lets it
                // dismiss the dialog later.
                dialog[0] = builder.show();
                return;
            }
            case 10: {
                ConnectionsActivity activity = this.screen;
                // The toggle, selected country and selected value are read from the screen's
                // fields at tap time and queued as an UpdateTask, with TunnelTask 0 as the error
                // handler.
                boolean optionEnabled = activity.toggleEnabled;
                String optionValue = activity.selectedCountry;
                int optionIndex = activity.selectedValue;
                MainViewModel viewModel = ((NthbeActivity) activity.dispatcher.target).viewModel;
                TunnelTask onError = new TunnelTask(viewModel, 0);
                UpdateTask task = new UpdateTask(viewModel, optionEnabled, optionValue, optionIndex);
                viewModel.enqueue(viewModel.actionExecutor, task, null, onError);
                return;
            }
            case 11: {
                ConnectionsActivity activity = this.screen;
                // backTarget is whichever screen the activity recorded as the one to return to.
                activity.dispatcher.selectServer(activity.backTarget);
                return;
            }
            case 12: {
                // Cases 12 and 13 both dismiss the screen with true.
                this.screen.dismiss(true);
                return;
            }
            case 13: {
                this.screen.dismiss(true);
                return;
            }
            case 14: {
                NthbeActivity activity = (NthbeActivity) this.screen.dispatcher.target;
                MainViewModel viewModel = activity.viewModel;
                AppState currentState = viewModel.currentState();
                TrafficSnapshot outcome = currentState.traffic;
                // Export needs a pending state, a traffic snapshot and at least one entry; if any
                // is missing a short toast is shown and no consumer is created.
                if (!currentState.pending || outcome == null || outcome.entries.isEmpty()) {
                    Toast.makeText(activity, R.string.capture_nothing_to_export, 0).show();
                } else {
                    // The consumer is created with the view model's current retryCount and 0.
                    FileDeliveryConsumer consumer = new FileDeliveryConsumer(viewModel.retryCount, 0, viewModel);
                    // The export method may be null; when present it is invoked statically (null
                    // receiver) with the filter, route action and protocol as ordinals, the query,
                    // and the consumer that takes the result.
                    Method exportMethod = viewModel.settingsStore.exportCaptureFileMethod;
                    if (exportMethod != null) {
                        try {
                            exportMethod.invoke(null, currentState.connectionFilter.ordinal(), currentState.routeAction.ordinal(),
                                    currentState.protocol.ordinal(), currentState.query, consumer);
                            return;
                        } catch (ReflectiveOperationException e) {
                            // falls through to deliver an empty result
                        }
                    }
                    // Reached when the method is missing or the call throws;
                    // InvocationTargetException is a ReflectiveOperationException, so an exception
                    // thrown inside the method also ends here.
                    consumer.accept(null);
                }
                return;
            }
            case 15: {
                ConnectionsActivity activity = this.screen;
                // Switching to sign-in mode clears the error, posts StateApplier 17, and redraws
                // only when the screen already has state.
                activity.signUpMode = false;
                activity.errorMessage = existingName;
                // Also the device-limit screen's Sign in: the limit flag is cleared (no failure).
                ((NthbeActivity) activity.dispatcher.target).viewModel.postToMain(new StateApplier(17, null));
                AppState currentState = activity.state;
                if (currentState == null) return;
                activity.render(currentState);
                return;
            }
            case 16: {
                ConnectionsActivity activity = this.screen;
                // Sign-up mode clears the error and redraws but posts nothing to the view model,
                // unlike case 15.
                activity.signUpMode = true;
                activity.errorMessage = existingName;
                AppState currentState = activity.state;
                if (currentState == null) return;
                activity.render(currentState);
                return;
            }
            case 17: {
                ConnectionsActivity activity = this.screen;
                AppState currentState = activity.state;
                // refreshPending is set only while RUNNING; it decides whether the screen is
                // redrawn after the connect step.
                if (currentState != null && currentState.status == ConnectionState.RUNNING) {
                    activity.refreshPending = true;
                }
                NthbeActivity host = (NthbeActivity) activity.dispatcher.target;
                // The mesh alone carries no proxy: there, Connect asks for the proxy tunnel.
                boolean tunnelActive = host.tunnelController.getMode() == NthbeTunnelPlan.Tunnel.FULL;
                // Refresh state is reset before any blocking check, so it happens even when
                // starting is blocked.
                host.viewModel.resetRefreshState();
                // Each break handled skips both start calls and goes straight to the redraw check
                // below.
                handled: {
                    // Starting is blocked by a missing plan or server
                    if (!tunnelActive) {
                        AppState hostState = host.viewModel.currentState();
                        // Blocking reasons are checked only when the full tunnel is not the
                        // current mode.
                        switch (ConnectionsActivity.blockingReason(hostState)) {
                            case PLAN: {
                                long expiresAt = hostState.profile.expiry;
                                // The prompt gets true only when an expiry is set and already
                                // passed, both in seconds: expiry 1000 with now at 2000 s gives
                                // true, and expiry 0 gives false.
                                host.rootView.showSubscriptionPrompt(expiresAt > 0L && expiresAt <= System.currentTimeMillis() / 1000L);
                                break handled;
                            }
                            case SERVER:
                                Toast.makeText(host, R.string.pick_server_first, 0).show();
                                // After the toast the servers screen is opened so a server can be
                                // picked.
                                activity.dispatcher.selectServer(Screen.SERVERS);
                                break handled;
                            default:
                                break;
                        }
                    }
                    if (tunnelActive) {
                        // With the full tunnel in place the mode from resolveMode(false) is
                        // applied, with false and true; otherwise a notification permission check
                        // starts the proxy path.
                        host.applyConnectionAction(host.viewModel.resolveMode(false), false, true);
                    } else {
                        host.ensureNotificationPermission(ActionType.PROXY);
                    }
                }
                // refreshPending may come from this tap or an earlier one; the screen redraws its
                // own state with lastRendered cleared first.
                if (activity.refreshPending) {
                    activity.lastRendered = null;
                    AppState currentState2 = activity.state;
                    if (currentState2 != null) {
                        activity.render(currentState2);
                    }
                }
                return;
            }
            case 18: {
                ConnectionsActivity activity = this.screen;
                activity.errorMessage = existingName;
                // The keyboard is hidden before checking. Sign-up reports blank fields as error 1
                // and a mismatched confirmation as error 2; sign-in reports blank fields as error
                // 3.
                boolean signUp = activity.signUpMode;
                TaggedDispatcher dispatcher = activity.dispatcher;
                if (signUp) {
                    String username = activity.usernameInput;
                    String password = activity.passwordInput;
                    String passwordConfirm = activity.passwordConfirmInput;
                    NthbeActivity host = (NthbeActivity) dispatcher.target;
                    host.hideKeyboard();
                    MainViewModel viewModel = host.viewModel;
                    if (!MainViewModel.isBlank(username) && !MainViewModel.isBlank(password)) {
                        // equals is exact, so a confirmation with extra spaces, or a null one,
                        // gives error 2.
                        if (!password.equals(passwordConfirm)) {
                            viewModel.postToMain(new FormErrorEvent(viewModel, 2));
                        } else {
                            viewModel.resetStatus();
                            String trimmed = username.trim();
                            int requestId = viewModel.requestSeq;
                            AccountResultHandler callback = new AccountResultHandler(viewModel, requestId, false, 1);
                            NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
                            AccountCore core = backend.sharedAccount;
                            AccountCore.reset(core);
                            // Sign-up sends SignInJob code 2 and sign-in sends code 1; both reset
                            // the core first and trim only the username.
                            AccountCore.execute(core, new SignInJob(backend, trimmed, password, 2, callback), callback);
                        }
                    } else {
                        viewModel.postToMain(new FormErrorEvent(viewModel, 1));
                    }
                } else {
                    String username = activity.usernameInput;
                    String password = activity.passwordInput;
                    NthbeActivity host = (NthbeActivity) dispatcher.target;
                    host.hideKeyboard();
                    MainViewModel viewModel = host.viewModel;
                    if (!MainViewModel.isBlank(username) && !MainViewModel.isBlank(password)) {
                        viewModel.resetStatus();
                        String trimmed = username.trim();
                        int requestId = viewModel.requestSeq;
                        AccountResultHandler callback = new AccountResultHandler(viewModel, requestId, false, 1);
                        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
                        AccountCore core = backend.sharedAccount;
                        AccountCore.reset(core);
                        AccountCore.execute(core, new SignInJob(backend, trimmed, password, 1, callback), callback);
                    } else {
                        viewModel.postToMain(new FormErrorEvent(viewModel, 3));
                    }
                }
                return;
            }
            case 19: {
                ConnectionsActivity activity = this.screen;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getContext());
                builder.setTitle(R.string.reset_devices);
                builder.setMessage(R.string.reset_devices_message);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Confirm opens DialogOptionListener option 2, which sends the typed username and
                // password again as a SignInJob with code 16.
                builder.setPositiveButton(R.string.reset_devices_confirm, new DialogOptionListener(activity, 2));
                builder.show();
                return;
            }
            case 20: {
                TaggedDispatcher dispatcher = this.screen.dispatcher;
                MainViewModel viewModel = ((NthbeActivity) dispatcher.target).viewModel;
                // Runs the same session action as AccountClickListener's empty-URL path:
                // SessionActionTask 1 with StateApplier 1 wrapped in an adapter.
                StateApplier callback = new StateApplier(1, dispatcher.target);
                CallbackAdapter adapter = new CallbackAdapter(viewModel, callback, false);
                NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
                SessionActionTask task = new SessionActionTask(backend, adapter, 1);
                AccountCore.execute(backend.sharedAccount, task, adapter);
                return;
            }
            case 21: {
                TaggedDispatcher dispatcher = this.screen.dispatcher;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/page/privacy"));
                ((NthbeActivity) dispatcher.target).startActivity(intent);
                return;
            }
            case 22: {
                this.screen.dispatcher.selectServer(Screen.SERVERS);
                return;
            }
            case 23: {
                ((NthbeActivity) this.screen.dispatcher.target).viewModel.fetchAccount(null);
                return;
            }
            case 24: {
                this.screen.openAccount();
                return;
            }
            case 25: {
                this.screen.dispatcher.selectServer(Screen.PLANS);
                return;
            }
        }
        // Default path: the mesh page is requested through the notification permission check only
        // when the platform is enabled; otherwise the tap does nothing.
        TaggedDispatcher dispatcher = this.screen.dispatcher;
        NthbeActivity activity = (NthbeActivity) dispatcher.target;
        if (activity.viewModel.currentState().platform.enabled) {
            activity.ensureNotificationPermission(ActionType.MESH_PAGE);
        }
    }
}
