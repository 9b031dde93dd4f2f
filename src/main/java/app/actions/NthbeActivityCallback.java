/*
 * Activity-side reactions, chosen by kind. applyState with kind 0 renders each AppState: it binds
 * the view and decides whether to connect, restart or reset the tunnel. It shows errors and
 * messages once each and then posts a reset, tracks profile expiry across calls, and shows a user
 * dialog. Kinds 1 and 2 share a pending file taken from the controller's LiveData.
 * onActivityResult handles the tunnel permission result for kind 3 and a permission-check result
 * for the others. Several fields on the activity carry state between calls and are read as
 * "previous value": hadProfile, started, lastMeshOnly, profileShown, lastEnabled and expiryShown.
 */
package app.actions;

import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.c_2;
import androidx.appcompat.app.g;
import androidx.lifecycle.y_2;

import app.permission.ActivityAdapter;
import app.permission.PermissionChecker;
import app.tunnel.ConnectionMode;
import app.ui.MainScreen;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

import registry.ActivityResultListener;

import java.io.File;

public final class NthbeActivityCallback implements ActivityResultListener {
    public final NthbeActivity activity;
    public final int kind;

    public NthbeActivityCallback(NthbeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public void applyState(Object state) {
        NthbeActivity nthbeActivity = activity;
        int code = kind;
        switch (code) {
            case 0:
                AppState state0 = (AppState) state;
                nthbeActivity.getClass();
                boolean b = false;
                // The keyboard is hidden only when a profile appears after being absent.
                // hadProfile stores this call's value for the next comparison.
                boolean clean0 = state0.profile != null;
                if (clean0 && !nthbeActivity.hadProfile) {
                    nthbeActivity.hideKeyboard();
                }
                nthbeActivity.hadProfile = clean0;
                nthbeActivity.rootView.bind(state0);
                AppController model = nthbeActivity.viewModel;
                // While a connect is requested, the tunnel state picks one branch. The request is
                // done when the tunnel is running and can start the resolved mode. It is marked
                // pending while connecting and not busy. The tunnel is restarted once if it is
                // running or connecting otherwise. A fresh connect is prepared if it is stopped,
                // aborted or pending. In any remaining case the request is simply reset.
                if (model.connectRequested) {
                    ConnectionState vpnState = nthbeActivity.tunnelController.state;
                    ConnectionState vpnState2 = ConnectionState.RUNNING;
                    // A mode is resolved only when the tunnel is running and the request is not
                    // aborted. Otherwise NONE forces the first branch to fail.
                    ConnectionMode safeMode = vpnState == vpnState2 && !model.connectAborted ? model.resolveVpnMode(model.forceConnect) : ConnectionMode.NONE;
                    if (safeMode != ConnectionMode.NONE && nthbeActivity.tunnelController.canStart(safeMode)) {
                        model.resetConnect();
                    } else if (vpnState == ConnectionState.CONNECTING && !model.connectAborted && !nthbeActivity.tunnelController.isBusy()) {
                        AppController model1 = nthbeActivity.viewModel;
                        if (model1.connectRequested) {
                            // The flag is set only if the request is still active on a fresh read
                            // of the view model. A later call with the tunnel stopped then takes
                            // the reconnect branch.
                            model1.connectPending = true;
                        }
                    } else if (vpnState == vpnState2 || vpnState == ConnectionState.CONNECTING) {
                        AppController model2 = nthbeActivity.viewModel;
                        // Setting connectAborted before the restart means repeated state emissions
                        // while running or connecting restart the tunnel at most once per request.
                        if (model2.connectRequested && !model2.connectAborted) {
                            model2.connectAborted = true;
                            nthbeActivity.tunnelController.restart();
                        }
                    } else if (vpnState == ConnectionState.STOPPED || model.connectAborted || model.connectRequested && model.connectPending) {
                        AppController model3 = nthbeActivity.viewModel;
                        // forceConnect is read before resetConnect is called, and the saved value
                        // decides the mode to resolve.
                        boolean resolve = model3.forceConnect;
                        model3.resetConnect();
                        ConnectionMode senseBits = nthbeActivity.viewModel.resolveVpnMode(resolve);
                        // The second argument of prepareVpnAndConnect is true only for the FULL
                        // mode.
                        boolean clean1 = senseBits == ConnectionMode.FULL;
                        nthbeActivity.prepareVpnAndConnect(senseBits, clean1);
                    } else {
                        model.resetConnect();
                    }
                } else if (!state0.autoStart) {
                    ConnectionMode desired = model.resolveVpnMode(false);
                    boolean clean2 = desired == ConnectionMode.MESH_ONLY;
                    ConnectionMode current = nthbeActivity.tunnelController.desiredMode();
                    TunnelProfile enabled = nthbeActivity.viewModel.currentState().profile;
                    boolean clean3 = enabled == null || !enabled.enabled;
                    ConnectionMode describeMode = ConnectionMode.FULL;
                    // A FULL tunnel is restarted only when no enabled profile remains, the
                    // controller is not busy and the tunnel is running.
                    if (current == describeMode && clean3 && !nthbeActivity.tunnelController.isBusy() && nthbeActivity.tunnelController.state == ConnectionState.RUNNING) {
                        nthbeActivity.tunnelController.restart();
                    } else {
                        ConnectionMode connectionMode = ConnectionMode.MESH_ONLY;
                        // A mesh-only tunnel is restarted when mesh-only is no longer desired.
                        if (current == connectionMode && !clean2 && nthbeActivity.tunnelController.state == ConnectionState.RUNNING) {
                            nthbeActivity.tunnelController.restart();
                        } else if (current == ConnectionMode.NONE && clean2 && (nthbeActivity.started || !nthbeActivity.lastMeshOnly)) {
                            nthbeActivity.prepareVpnAndConnect(connectionMode, b);
                        }
                    }
                    // Both flags are updated after the decision, so the next call compares against
                    // this one.
                    nthbeActivity.started = false;
                    nthbeActivity.lastMeshOnly = clean2;
                }
                String str1 = state0.lastError;
                if (str1 != null) {
                    if (!state0.notified) {
                        // With no profile and no running tunnel, the error goes into the status
                        // line. Otherwise it is shown as a long toast.
                        if (state0.profile == null && !state0.running) {
                            MainScreen screen = nthbeActivity.rootView;
                            screen.statusText = str1;
                            TextView statusView = screen.statusView;
                            if (statusView != null) {
                                statusView.setText(str1);
                                screen.statusView.setTextColor(MainScreen.errorColor);
                                // The status view's visibility follows whether the stored status
                                // text is empty.
                                screen.statusView.setVisibility(screen.statusText.isEmpty() ? 8 : 0);
                            }
                        } else {
                            Toast.makeText(nthbeActivity, str1, 1).show();
                        }
                    }
                    // The reset is posted whether or not the error was shown on this call, that is
                    // even when notified was already set.
                    StateResetConsumer notified = new StateResetConsumer(3);
                    AppController model4 = nthbeActivity.viewModel;
                    model4.postToMain(notified);
                }
                TunnelProfile indicator = state0.profile;
                if (indicator != null && !state0.running) {
                    if (!state0.autoStart) {
                        boolean boolNot = nthbeActivity.profileShown;
                        boolean clean4 = indicator.enabled;
                        // clean5 is true only on an enabled-to-disabled change of a profile that
                        // was already shown. clean6 is true on first display or on that change, so
                        // the combined test reduces to clean6.
                        boolean clean5 = boolNot && nthbeActivity.lastEnabled && !clean4;
                        boolean clean6 = !boolNot || clean5;
                        nthbeActivity.profileShown = true;
                        nthbeActivity.lastEnabled = clean4;
                        if (clean4) {
                            // An enabled profile re-arms the expiry notice for its next disable.
                            nthbeActivity.expiryShown = false;
                        } else if ((clean6 || clean5) && !nthbeActivity.expiryShown) {
                            nthbeActivity.expiryShown = true;
                            MainScreen mainScreen = nthbeActivity.rootView;
                            long expiration = indicator.expiry;
                            // Expiry is compared in seconds since the epoch, and a value of 0 or
                            // less never counts as expired. For example, expiry 1000 with now at
                            // 2000 s marks the profile expired.
                            if (expiration > 0 && expiration <= System.currentTimeMillis() / 1000) {
                                b = true;
                            }
                            // setExpired is reached at most once per display or disable change
                            // because expiryShown is now true. It receives true only when the
                            // expiry has passed.
                            mainScreen.setExpired(b);
                        }
                    }
                } else {
                    // Clearing all three flags when there is no profile or the tunnel is running
                    // makes the next profile display count as the first.
                    nthbeActivity.profileShown = false;
                    nthbeActivity.lastEnabled = false;
                    nthbeActivity.expiryShown = false;
                }
                String str2 = state0.lastMessage;
                if (str2 != null) {
                    Toast.makeText(nthbeActivity, str2, 1).show();
                    // After the toast, StateResetConsumer 2 is posted on each call that has a
                    // message.
                    StateResetConsumer stateUpdate0 = new StateResetConsumer(2);
                    AppController model5 = nthbeActivity.viewModel;
                    model5.postToMain(stateUpdate0);
                }
                boolean clean7 = state0.userName != null;
                if (clean7) {
                    g builder = new g(nthbeActivity);
                    String str3 = state0.userName;
                    // The dialog content goes into builder.b, cast to c_2: user name, user email,
                    // and the user id, or a string from getString when the id is null. h() is then
                    // called.
                    c_2 p = (c_2) builder.b;
                    p.d = str3;
                    p.f = state0.userEmail;
                    String str4 = state0.userId;
                    p.g = str4 == null ? nthbeActivity.getString(17039370) : str4;
                    p.h = null;
                    builder.h();
                    // StateResetConsumer 1 is posted after the dialog is shown.
                    StateResetConsumer reset = new StateResetConsumer(1);
                    AppController model6 = nthbeActivity.viewModel;
                    model6.postToMain(reset);
                    break;
                }
                break;
            case 1:
                File file0 = (File) state;
                // A null argument ends the call without touching the LiveData. Only a non-null
                // file lets the pending capture be processed.
                if (file0 == null) {
                    nthbeActivity.getClass();
                    return;
                }
                AppController model7 = nthbeActivity.viewModel;
                y_2 liveData = model7.statusLiveData;
                File file1 = null;
                // The file actually shared is read from statusLiveData, not from the argument. A
                // value equal to y_2.j_3 is treated as no data.
                Object data = liveData.e;
                if (data == y_2.j_3) {
                    data = null;
                }
                file1 = (File) data;
                if (file1 != null) {
                    // The LiveData is set to null before sharing, so the same file is not offered
                    // twice.
                    model7.statusLiveData.e(null);
                }
                if (file1 != null) {
                    // When the file cannot be shared as JSON, the user gets a short toast.
                    boolean profiles = nthbeActivity.shareFile(file1, "application/json", R.string.share_capture);
                    if (!profiles) {
                        Toast.makeText(nthbeActivity, R.string.capture_share_failed, 0).show();
                        break;
                    }
                    break;
                }
                break;
            default:
                File file = (File) state;
                if (file == null) {
                    nthbeActivity.getClass();
                    return;
                }
                AppController model8 = nthbeActivity.viewModel;
                // Same flow as kind 1, but it uses eventLiveData and plain text. A sharing failure
                // produces a dialog instead of a toast.
                y_2 liveData1 = model8.eventLiveData;
                File file2 = null;
                Object data1 = liveData1.e;
                if (data1 == y_2.j_3) {
                    data1 = null;
                }
                file2 = (File) data1;
                if (file2 != null) {
                    model8.eventLiveData.e(null);
                }
                if (file2 != null) {
                    boolean settings = nthbeActivity.shareFile(file2, "text/plain", R.string.share_diagnostics);
                    if (!settings) {
                        g builder1 = new g(nthbeActivity);
                        builder1.g(R.string.diagnostics_share_failed_title);
                        builder1.d(R.string.diagnostics_share_failed_message);
                        builder1.f(17039370, null);
                        builder1.h();
                        break;
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(Object source) {
        NthbeActivity activity = this.activity;
        switch (kind) {
            case 3:
                ActivityResult activityResult = (ActivityResult) source;
                int modifiers = NthbeActivity.DEFAULT_FLAGS;
                activity.getClass();
                // A result code of -1 starts the tunnel in the activity's saved connectMode. Any
                // other code marks the service STOPPED.
                if (activityResult.a == -1) {
                    activity.startTunnel(activity.connectMode);
                } else {
                    activity.viewModel.setServiceState(ConnectionState.STOPPED, false);
                    if (activity.connectMode == ConnectionMode.MESH_ONLY) {
                        AppController model = activity.viewModel;
                        // A refused mesh-only start also turns the mesh-enabled preference off. It
                        // then posts a MeshRestartTask with false and runs TaskRunnable kind 2 on
                        // the background executor.
                        model.appViewModel.prefs.edit().putBoolean("mesh-enabled", false).apply();
                        MeshRestartTask task = new MeshRestartTask(model, false, 0);
                        model.postToMain(task);
                        TaskRunnable meshTask = new TaskRunnable(model, 2);
                        model.backgroundExecutor.execute(meshTask);
                    }
                }
                break;
            default:
                Boolean bool = (Boolean) source;
                NthbeActivity nthbeActivity = activity;
                PendingStart saved = nthbeActivity.pendingStart;
                // pendingStart is cleared before dispatch, so a start requested again during
                // dispatch is not wiped afterwards.
                nthbeActivity.pendingStart = PendingStart.NONE;
                AppController model2 = nthbeActivity.viewModel;
                // The Boolean result is not used. Permission is checked again from the context,
                // and the visible flag is updated only when it differs from the check.
                boolean consent = PermissionChecker.isGranted(new ActivityAdapter(nthbeActivity).context);
                if (model2.currentState().visible != consent) {
                    FlagSetter present = new FlagSetter(1, consent);
                    model2.postToMain(present);
                }
                nthbeActivity.dispatchPendingStart(saved);
                break;
        }
    }
}
