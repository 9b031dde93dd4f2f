/*
 * Handles a tap on a server row in one of two ways, chosen by mode. Mode 0 passes the server's url
 * to the system as a view intent, using the activity held by the mode store. Any other mode
 * selects the server: it records the id on the screen, schedules a probe and clears the view
 * model's state. It then submits a selection task to the backend runtime, with a callback told
 * whether the change would cut off a running or connecting session.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.actions.HomeViewModel;
import callbacks.SelectionCallback;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import control.ModeStore;
import app.icons.AccountHolder;
import app.icons.ServerSelectTask;

/**
 * Click actions for one server row: mode 0 opens the server's link; any other mode switches to the
 * server when it is selectable, not already selected and the app is not busy.
 */
public final class RuleRowClickListener implements View.OnClickListener {
    public final int mode;
    public final ServersAdapter owner;
    public final NthbeServer rule;

    public RuleRowClickListener(ServersAdapter owner, NthbeServer rule, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.rule = rule;
    }

    @Override
    public final void onClick(View unused) {
        switch (mode) {
            case 0: {
                ModeStore modeStore = owner.host.modeStore;
                String target = rule.url;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                NthbeActivity activity =
                        (NthbeActivity) modeStore.activity;
                activity.startActivity(intent);
                return;
            }
            default: {
                ServersAdapter adapter = this.owner;
                MainScreen host = adapter.host;
                if (rule.selectable) {
                    AppState state = host.appState;
                    // A missing app state counts as not busy.
                    boolean busy = state != null && state.busy;
                    long serverId = rule.id;
                    // A tap on the already selected server, or any tap while busy, does nothing.
                    if (serverId == adapter.selectedId || busy) {
                        return;
                    }
                    host.selectedServerId = serverId;
                    adapter.monitor.scheduleProbe();
                    HomeViewModel viewModel =
                            (((NthbeActivity)
                                    host.modeStore.activity)).viewModel;
                    TunnelProfile currentProfile = viewModel.currentState().profile;
                    NthbeServer currentServer = currentProfile == null ? null : currentProfile.server;
                    ConnectionState currentVpn = viewModel.currentState().vpnState;
                    // True when the VPN is running or connecting and the target differs from the
                    // current profile's server, or there is no current server.
                    boolean wouldTerminateRoutedSession =
                            (currentServer == null || currentServer.id != serverId)
                                    && (currentVpn == ConnectionState.RUNNING || currentVpn == ConnectionState.CONNECTING);
                    // The epoch is read after the reset, so the completion handler carries the
                    // value the reset leaves.
                    viewModel.resetState();
                    int selectionEpoch = viewModel.sessionEpoch;
                    androidx.appcompat.widget.AccountResultHandler completion =
                            new androidx.appcompat.widget.AccountResultHandler(
                                    viewModel, selectionEpoch, true, 1);
                    SelectionCallback interceptor =
                            new SelectionCallback(
                                    viewModel, completion, wouldTerminateRoutedSession);
                    NthbeNativeAccountBackend backend =
                            (NthbeNativeAccountBackend) viewModel.backendHolder.backend;
                    OutboundMode mode = ModeStore.currentOutboundMode();
                    AccountHolder runtime =
                            backend.runtime;
                    // The runtime is readied before submission; the same interceptor is passed
                    // both as the task's callback and to submit.
                    AccountHolder.ensureReady(runtime);
                    AccountHolder.submit(
                            runtime,
                            new ServerSelectTask(
                                    backend, serverId, mode, interceptor),
                            interceptor);
                    return;
                }
                // Servers that are not selectable ignore taps.
                return;
            }
        }
    }
}
