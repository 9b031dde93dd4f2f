package app.callbacks;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.c_2;
import androidx.appcompat.app.g;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;

import app.activityresult.ResultCallback;
import app.notifications.NotifierChecks;
import app.notifications.NotifierCompat;
import app.tunnel.TunnelMode;
import app.ui.AppTheme;

import java.io.File;

/**
 * In handleEvent, kind 0 applies app state and other kinds open a pending file. In onResult, kind
 * 3 handles an activity result and other kinds handle a notification permission answer.
 */
public final class ActivityCallbackHandler implements ResultCallback {
    public final NthbeActivity activity;
    public final int kind;

    public ActivityCallbackHandler( final NthbeActivity nthbeActivity,final int kind) {
        this.kind=kind;
        activity=nthbeActivity; }


    public void handleEvent(Object data)
    {
        switch(kind){
            case 0: {
                // Apply a new UI state to the activity and the tunnel
                AppState state = (AppState) data;
                int i = NthbeActivity.ZERO;
                activity.getClass();
                boolean hasSubscription = state.subscription != null;
                // onSubscriptionLoaded fires only on the change from no subscription to one, not
                // on every render.
                if (hasSubscription && !activity.subscriptionKnown) {
                    activity.onSubscriptionLoaded();
                }
                activity.subscriptionKnown = hasSubscription;
                activity.mainScreen.render(state);
                MainViewModel model = activity.viewModel;
                // Restart sequence: stop a running tunnel once, wait for it to stop, then start it
                // in the resolved mode. restartStopSent keeps the stop from being sent twice.
                if (model.restartPending) {
                    ConnectionState tunnelState = activity.tunnel.state;
                    TunnelMode wanted;
                    if (tunnelState == ConnectionState.RUNNING && !model.restartStopSent) {
                        wanted = model.resolveMode(model.restartOption);
                    } else {
                        wanted = TunnelMode.NONE;
                    }
                    // The tunnel already runs in the wanted mode, so the restart ends without a
                    // stop.
                    if (wanted != TunnelMode.NONE && activity.tunnel.isMode(wanted)) {
                        activity.viewModel.clearRestart();
                    } else if (tunnelState == ConnectionState.CONNECTING && !activity.viewModel.restartStopSent
                            && !activity.tunnel.isBusy()) {
                        MainViewModel current = activity.viewModel;
                        if (current.restartPending) {
                            // Still connecting and not busy, so the restart is marked to wait for
                            // the connection.
                            current.restartAwaitingConnect = true;
                        }
                    } else if (tunnelState != ConnectionState.RUNNING && tunnelState != ConnectionState.CONNECTING) {
                        MainViewModel current = activity.viewModel;
                        // If the tunnel is not stopped, no stop was sent and no connect is
                        // awaited, the restart is dropped. Otherwise the tunnel is started again
                        // with the saved option.
                        if (tunnelState != ConnectionState.STOPPED && !current.restartStopSent
                                && (!current.restartPending || !current.restartAwaitingConnect)) {
                            current.clearRestart();
                        } else {
                            MainViewModel restarting = activity.viewModel;
                            boolean option = restarting.restartOption;
                            // option is read first because clearRestart resets it.
                            restarting.clearRestart();
                            TunnelMode mode = activity.viewModel.resolveMode(option);
                            activity.requestTunnel(mode, mode == TunnelMode.FULL);
                        }
                    } else {
                        MainViewModel current = activity.viewModel;
                        if (current.restartPending && !current.restartStopSent) {
                            // For a running tunnel, the stop is sent once and a later state change
                            // performs the start.
                            current.restartStopSent = true;
                            activity.tunnel.stop();
                        }
                    }
                } else if (!state.loading) {
                    // Outside a restart the tunnel follows the desired mode. A full tunnel stops
                    // without an active subscription, and mesh-only stops when mesh is not wanted.
                    // Mesh-only starts on the first check or when mesh just became wanted.
                    TunnelMode desired = model.resolveMode(false);
                    boolean wantsMesh = desired == TunnelMode.MESH_ONLY;
                    TunnelMode activeMode = activity.tunnel.currentMode();
                    TunnelProfile subscription = activity.viewModel.currentState().subscription;
                    boolean inactive = !(subscription != null && subscription.active);
                    if (activeMode == TunnelMode.FULL && inactive && !activity.tunnel.isBusy()
                            && activity.tunnel.state == ConnectionState.RUNNING) {
                        activity.tunnel.stop();
                    } else if (activeMode == TunnelMode.MESH_ONLY && !wantsMesh
                            && activity.tunnel.state == ConnectionState.RUNNING) {
                        activity.tunnel.stop();
                    } else if (activeMode == TunnelMode.NONE && wantsMesh
                            && (activity.firstModeCheck || !activity.lastWantedMesh)) {
                        activity.requestTunnel(TunnelMode.MESH_ONLY, false);
                    }
                    // These flags make the mesh auto-start fire on a change, not on every state
                    // update.
                    activity.firstModeCheck = false;
                    activity.lastWantedMesh = wantsMesh;
                }
                String message = state.statusMessage;
                if (message != null) {
                    if (!state.quiet) {
                        // Without a subscription and not paused, the message goes to the status
                        // line; otherwise it is shown as a long toast. Visibility 8 is GONE and 0
                        // is VISIBLE.
                        if (state.subscription == null && !state.paused) {
                            AppTheme screen = activity.mainScreen;
                            screen.getClass();
                            screen.statusText = message;
                            TextView statusView = screen.statusView;
                            if (statusView != null) {
                                statusView.setText(message);
                                screen.statusView.setTextColor(AppTheme.STATUS_TEXT_COLOR);
                                screen.statusView.setVisibility(screen.statusText.isEmpty() ? 8 : 0);
                            }
                        } else {
                            Toast.makeText(activity, message, 1).show();
                        }
                    }
                    // The follow-up task is queued even when quiet suppressed the display.
                    activity.viewModel.postToMain(new ConnectionStateTask(3));
                }
                TunnelProfile subscription = state.subscription;
                if (subscription != null && !state.paused) {
                    if (!state.loading) {
                        boolean seen = activity.subscriptionSeen;
                        boolean active = subscription.active;
                        // lapsed means a subscription last seen active is now inactive. The expiry
                        // prompt shows once on first sight or on a lapse, and is re-armed when the
                        // subscription becomes active.
                        boolean lapsed = seen && activity.subscriptionWasActive && !active;
                        boolean firstSeen = !seen;
                        activity.subscriptionSeen = true;
                        activity.subscriptionWasActive = active;
                        if (active) {
                            activity.expiryPromptShown = false;
                        } else if ((firstSeen || lapsed) && !activity.expiryPromptShown) {
                            activity.expiryPromptShown = true;
                            AppTheme screen = activity.mainScreen;
                            long expiresAt = subscription.expiresAt;
                            // expiresAt is compared in seconds, and zero or negative never counts
                            // as expired.
                            screen.showSubscriptionPrompt(expiresAt > 0L && expiresAt <= System.currentTimeMillis() / 1000L);
                        }
                    }
                } else {
                    // With no subscription, or while paused, tracking resets so the prompt can
                    // show again later.
                    activity.subscriptionSeen = false;
                    activity.subscriptionWasActive = false;
                    activity.expiryPromptShown = false;
                }
                String toast = state.toastMessage;
                if (toast != null) {
                    Toast.makeText(activity, toast, 1).show();
                    activity.viewModel.postToMain(new ConnectionStateTask(2));
                }
                if (state.dialogTitle != null) {
                    g builder = new g(activity);
                    String title = state.dialogTitle;
                    c_2 params = (c_2) builder.b;
                    params.d = title;
                    params.f = state.dialogMessage;
                    String button = state.dialogButton;
                    // A null button label falls back to the platform OK string. The button has no
                    // click listener.
                    params.g = button == null ? activity.getString(android.R.string.ok) : button;
                    params.h = null;
                    builder.h();
                    activity.viewModel.postToMain(new ConnectionStateTask(1));
                }
                return;
            }
            case 1: {
                File delivered = (File) data;
                File file = null;
                // A null delivery is ignored. Otherwise the file is read from the live data, which
                // is reset to null so the file opens only once.
                if (delivered == null) {
                    int i = NthbeActivity.ZERO;
                } else {
                    androidx.lifecycle.y_2 qVar = activity.viewModel.messageLiveData;
                    Object obj3 = qVar.e;
                    // j_3 marks live data that has no value yet, and is treated as no file.
                    file = (File) (obj3 == androidx.lifecycle.y_2.j_3 ? null : obj3);
                    if (file != null) {
                        qVar.e(null);
                    }
                }
                if (file != null) {
                    // If the JSON file cannot be started, a short toast is shown.
                    if (!activity.startPendingFile(file, "application/json", 2131624142)) {
                        Toast.makeText(activity, 2131624148, 0).show();
                    }
                } else {
                    activity.getClass();
                }
                return;
            }
            default: {
                File delivered = (File) data;
                File file;
                if (delivered == null) {
                    int i = NthbeActivity.ZERO;
                    file = null;
                } else {
                    androidx.lifecycle.y_2 qVar = activity.viewModel.pendingLiveData;
                    Object obj3 = qVar.e;
                    file = (File) (obj3 == androidx.lifecycle.y_2.j_3 ? null : obj3);
                    if (file != null) {
                        qVar.e(null);
                    }
                }
                if (file != null) {
                    // If the plain-text file cannot be started, an OK-only dialog is shown instead
                    // of a toast.
                    if (!activity.startPendingFile(file, "text/plain", 2131624143)) {
                        g builder = new g(activity);
                        builder.g(2131624145);
                        builder.d(2131624146);
                        builder.f(android.R.string.ok, null);
                        builder.h();
                    }
                } else {
                    activity.getClass();
                }
                return;
            }
        }
    }

    @Override
    public void onResult(final Object data) {
        switch(kind) {
        case 3: {
                ActivityResult result =(ActivityResult) data ;
                int i = NthbeActivity.ZERO;
                activity.getClass();
                // result.a holds the activity result code.
                if (result.a == Activity.RESULT_OK) {
                    activity.startConnection(activity.consentLevel);
                } else {
                    activity.viewModel.setConnectionState(ConnectionState.STOPPED, false);
                    // If mesh-only was refused, mesh is turned off in stored prefs before the
                    // restart and connect actions are queued.
                    if (activity.consentLevel == TunnelMode.MESH_ONLY) {
                        MainViewModel model = activity.viewModel;
                        model.settingsStore.prefs.edit().putBoolean("mesh-enabled", false).apply();
                        model.postToMain(new RestartAction(model, false, 0));
                        model.runDelayed(0L, new ConnectAction(model, 0));
                    }
                }
                return;
        }
        default: {
            Boolean granted=(Boolean)data;
            // The pending start is taken and reset before use, so it runs once.
            ActionType pending = activity.pendingStart;
            activity.pendingStart = ActionType.NONE;
            MainViewModel model = activity.viewModel;
            boolean enabled = NotifierChecks.areEnabled(new NotifierCompat(activity).manager);
            // Only a changed notification setting is posted to the model.
            if (model.currentState().notificationsEnabled != enabled) {
                model.postToMain(new FlagSetter(1, enabled));
            }
            activity.startPending(pending);
            return;
        }
        }
    }
}
