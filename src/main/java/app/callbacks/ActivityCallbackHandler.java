/*
 * Turns the activity's LiveData updates and activity results into UI and tunnel actions, with
 * `kind` choosing the branch at construction. For kind 0, each new AppState is rendered. The
 * tunnel controller is then brought in line with any pending refresh or with the wanted mesh mode.
 * Error, message and account notices are shown, and each one is cleared by posting a
 * StateResetConsumer. Kind 1 and every other kind take a file from the view model's live data,
 * clear it there, and share it. In onActivityResult, kind 3 handles a consent result, and every
 * other kind rechecks notification enablement before starting the pending action.
 */
package app.callbacks;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import app.actions.StateResetConsumer;
import com.evvivo.nthbe.android.nthbe.vpn.NthbeTunnelPlan.Tunnel;
import ui.ConnectionsActivity;

import java.io.File;

public final class ActivityCallbackHandler implements Observer<Object>, ActivityResultCallback {
    public final NthbeActivity activity;
    /**
     * Selects the branch in both callbacks. onChanged handles 0 and 1, and treats every other
     * value as the diagnostics branch. onActivityResult handles 3 and sends every other value to
     * the notification branch.
     */
    public final int kind;

    public ActivityCallbackHandler( final NthbeActivity nthbeActivity,final int kind) {
        this.kind=kind;
        activity=nthbeActivity; }


    public void onChanged(Object data)
    {
        switch(kind){
            case 0: {
                // Apply a new UI state to the activity and the tunnel
                AppState state = (AppState) data;
                int i = NthbeActivity.ZERO;
                activity.getClass();
                boolean hasSubscription = state.profile != null;
                // subscriptionKnown still holds the previous pass's value here, so the keyboard is
                // hidden only when the state goes from no profile to a profile.
                if (hasSubscription && !activity.subscriptionKnown) {
                    activity.hideKeyboard();
                }
                activity.subscriptionKnown = hasSubscription;
                activity.rootView.render(state);
                MainViewModel model = activity.viewModel;
                if (model.refreshRequested) {
                    ConnectionState tunnelState = activity.tunnelController.state;
                    Tunnel wanted;
                    // A target mode is resolved only for a running tunnel with no retry in flight.
                    // In every other case NONE sends control to the later branches.
                    if (tunnelState == ConnectionState.RUNNING && !model.retryPending) {
                        wanted = model.resolveMode(model.forceRefresh);
                    } else {
                        wanted = Tunnel.NONE;
                    }
                    // The running service rebuilds the tunnel in the wanted mode in place, so the
                    // restart ends without a stop.
                    if (wanted != Tunnel.NONE && activity.tunnelController.canStart(wanted)) {
                        // Clearing the refresh flags marks the request as handled. This branch
                        // makes no stop or start call.
                        activity.viewModel.resetRefreshState();
                    } else if (tunnelState == ConnectionState.CONNECTING && !activity.viewModel.retryPending
                            && !activity.tunnelController.isReady()) {
                        MainViewModel current = activity.viewModel;
                        if (current.refreshRequested) {
                            // Setting checkPending makes the test further down fail once the
                            // tunnel leaves CONNECTING, so that pass restarts the tunnel instead
                            // of just clearing the flags.
                            current.checkPending = true;
                        }
                    } else if (tunnelState != ConnectionState.RUNNING && tunnelState != ConnectionState.CONNECTING) {
                        MainViewModel current = activity.viewModel;
                        // Example: in a state other than STOPPED, with no retry and with
                        // checkPending unset, the flags are only cleared. A STOPPED tunnel, a
                        // pending retry, or a refresh with checkPending set falls through to the
                        // restart below.
                        if (tunnelState != ConnectionState.STOPPED && !current.retryPending
                                && (!current.refreshRequested || !current.checkPending)) {
                            current.resetRefreshState();
                        } else {
                            MainViewModel restarting = activity.viewModel;
                            // forceRefresh is read before resetRefreshState, so the mode resolves
                            // from the value the request carried even if the reset changes it.
                            boolean option = restarting.forceRefresh;
                            restarting.resetRefreshState();
                            Tunnel mode = activity.viewModel.resolveMode(option);
                            // The second argument is true only for FULL mode.
                            activity.prepareAndStart(mode, mode == Tunnel.FULL);
                        }
                    } else {
                        MainViewModel current = activity.viewModel;
                        // retryPending makes the stop happen once. It also makes the non-running
                        // branch above take the restart path once the tunnel has left RUNNING.
                        if (current.refreshRequested && !current.retryPending) {
                            current.retryPending = true;
                            activity.tunnelController.stop();
                        }
                    }
                } else if (!state.autoStart) {
                    // With no refresh and no autoStart, the tunnel mode is reconciled. FULL stops
                    // when the profile is missing or disabled and the controller is not ready.
                    // MESH_ONLY stops when mesh is no longer wanted. NONE starts mesh when it is
                    // wanted and either started is set or mesh was not wanted on the last pass.
                    Tunnel desired = model.resolveMode(false);
                    boolean wantsMesh = desired == Tunnel.MESH_ONLY;
                    Tunnel activeMode = activity.tunnelController.getMode();
                    TunnelProfile subscription = activity.viewModel.currentState().profile;
                    boolean inactive = !(subscription != null && subscription.enabled);
                    if (activeMode == Tunnel.FULL && inactive && !activity.tunnelController.isReady()
                            && activity.tunnelController.state == ConnectionState.RUNNING) {
                        activity.tunnelController.stop();
                    } else if (activeMode == Tunnel.MESH_ONLY && !wantsMesh
                            && activity.tunnelController.state == ConnectionState.RUNNING) {
                        activity.tunnelController.stop();
                    } else if (activeMode == Tunnel.NONE && wantsMesh
                            && (activity.started || !activity.lastWantedMesh)) {
                        activity.prepareAndStart(Tunnel.MESH_ONLY, false);
                    }
                    activity.started = false;
                    // These record the pass. Example: a stopped tunnel with mesh wanted on two
                    // passes in a row starts only on the first, because the second sees
                    // lastWantedMesh true and started false.
                    activity.lastWantedMesh = wantsMesh;
                }
                String message = state.lastError;
                if (message != null) {
                    // An error is shown only if it is not already notified. It goes inline in the
                    // status view when there is no profile and nothing runs, and otherwise in a
                    // long toast. The reset is posted either way.
                    if (!state.notified) {
                        if (state.profile == null && !state.running) {
                            ConnectionsActivity screen = activity.rootView;
                            screen.getClass();
                            screen.statusText = message;
                            TextView statusView = screen.statusView;
                            if (statusView != null) {
                                statusView.setText(message);
                                screen.statusView.setTextColor(ConnectionsActivity.STATUS_TEXT_COLOR);
                                // 8 and 0 are View.GONE and View.VISIBLE, so an empty status hides
                                // the view.
                                screen.statusView.setVisibility(screen.statusText.isEmpty() ? 8 : 0);
                            }
                        } else {
                            Toast.makeText(activity, message, 1).show();
                        }
                    }
                    activity.viewModel.postToMain(new StateResetConsumer(3));
                }
                TunnelProfile subscription = state.profile;
                // The subscription prompt appears when the profile is disabled and it is either
                // first seen or has just gone from active to inactive. It then stays suppressed
                // until the profile is active again.
                if (subscription != null && !state.running) {
                    if (!state.autoStart) {
                        boolean seen = activity.subscriptionSeen;
                        boolean active = subscription.enabled;
                        boolean lapsed = seen && activity.subscriptionWasActive && !active;
                        boolean firstSeen = !seen;
                        activity.subscriptionSeen = true;
                        activity.subscriptionWasActive = active;
                        if (active) {
                            activity.expiryPromptShown = false;
                        } else if ((firstSeen || lapsed) && !activity.expiryPromptShown) {
                            activity.expiryPromptShown = true;
                            ConnectionsActivity screen = activity.rootView;
                            long expiresAt = subscription.expiry;
                            // Expiry is compared in seconds against the current time. An expiry of
                            // zero or less counts as not expired.
                            screen.showSubscriptionPrompt(expiresAt > 0L && expiresAt <= System.currentTimeMillis() / 1000L);
                        }
                    }
                } else {
                    // With no profile, or while running, the tracking resets, so the next profile
                    // seen counts as first seen.
                    activity.subscriptionSeen = false;
                    activity.subscriptionWasActive = false;
                    activity.expiryPromptShown = false;
                }
                String toast = state.lastMessage;
                if (toast != null) {
                    Toast.makeText(activity, toast, 1).show();
                    activity.viewModel.postToMain(new StateResetConsumer(2));
                }
                if (state.accountId != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String title = state.accountId;
                    builder.setTitle(title);
                    builder.setMessage(state.accountName);
                    String button = state.accountLabel;
                    // The button label falls back to the platform OK string when the state gives
                    // none. The reset is posted right after show, so each accountId is shown once.
                    builder.setPositiveButton(button == null ? activity.getString(android.R.string.ok) : button, null);
                    builder.show();
                    activity.viewModel.postToMain(new StateResetConsumer(1));
                }
                return;
            }
            case 1: {
                File delivered = (File) data;
                File file = null;
                if (delivered == null) {
                    int i = NthbeActivity.ZERO;
                } else {
                    // Only the view model's value is shared. The delivered value just decides
                    // whether to look at it.
                    MutableLiveData qVar = activity.viewModel.messageLiveData;
                    Object obj3 = qVar.getValue();
                    // Live data that has no value yet gives null, and is treated as no file.
                    file = (File) obj3;
                    if (file != null) {
                        // Clearing the value consumes it, so a later notification does not share
                        // the same file again.
                        qVar.setValue(null);
                    }
                }
                if (file != null) {
                    // The file is shared as JSON. A failed share shows a short toast.
                    if (!activity.shareFile(file, "application/json", R.string.share_capture)) {
                        Toast.makeText(activity, R.string.capture_share_failed, 0).show();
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
                    // Works like case 1, but reads pendingLiveData, shares as plain text and
                    // reports a failed share in a dialog.
                    MutableLiveData qVar = activity.viewModel.pendingLiveData;
                    Object obj3 = qVar.getValue();
                    file = (File) obj3;
                    if (file != null) {
                        qVar.setValue(null);
                    }
                }
                if (file != null) {
                    if (!activity.shareFile(file, "text/plain", R.string.share_diagnostics)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.diagnostics_share_failed_title);
                        builder.setMessage(R.string.diagnostics_share_failed_message);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                } else {
                    activity.getClass();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(final Object data) {
        switch(kind) {
        case 3: {
                ActivityResult result =(ActivityResult) data ;
                int i = NthbeActivity.ZERO;
                activity.getClass();
                // The result code tells whether the consent was given.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    activity.startConnection(activity.consentLevel);
                } else {
                    // On refusal the state becomes STOPPED. For a MESH_ONLY request, the
                    // mesh-enabled preference is also turned off and a restart and a connect are
                    // scheduled on the view model.
                    activity.viewModel.setConnectionState(ConnectionState.STOPPED, false);
                    if (activity.consentLevel == Tunnel.MESH_ONLY) {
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
            ActionType pending = activity.pendingStart;
            // pendingStart is cleared before startPending runs, so the action is taken at most
            // once even if starting it triggers another result.
            activity.pendingStart = ActionType.NONE;
            MainViewModel model = activity.viewModel;
            // Enablement is read from NotificationManagerCompat, and the state's visible flag is
            // updated through FlagSetter only when the two differ.
            boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            if (model.currentState().visible != enabled) {
                model.postToMain(new FlagSetter(1, enabled));
            }
            activity.startPending(pending);
            return;
        }
        }
    }
}
