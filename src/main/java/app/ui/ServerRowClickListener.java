/*
 * Handles clicks on rows built by `ServerListAdapter`, with `action` picking the behavior. Action
 * 0 opens a message row's URL in an `ACTION_VIEW` intent through the activity behind the screen's
 * dispatcher. Any other action selects an available server: it moves `screen.selectedServerId`,
 * rebinds the old and new rows so the spinner moves, resets the model status, then runs a
 * `ServerSelectJob` on the shared account core. A reconnect flag is passed when a tunnel is
 * running or connecting on a different server.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.account.AccountCore;
import app.account.ServerSelectJob;
import app.callbacks.MainViewModel;
import app.dispatch.TaggedDispatcher;
import app.callbacks.ServerSwitchCallback;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;

public final class ServerRowClickListener implements View.OnClickListener {
    public final int action;
    public final ServerListAdapter adapter;
    public final NthbeServer server;

    public ServerRowClickListener(ServerListAdapter adapter, NthbeServer server, int action) {
        this.action = action;
        this.adapter = adapter;
        this.server = server;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Header rows open their link in an external viewer
                TaggedDispatcher dispatcher = adapter.screen.dispatcher;
                String url = server.getMessageUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ((NthbeActivity) dispatcher.target).startActivity(intent);
                return;
            }
            default: {
                ServerListAdapter adapter = this.adapter;
                ConnectionsActivity screen = adapter.screen;
                AppState appState = screen.state;
                NthbeServer server = this.server;
                if (server.isAvailable()) {
                    long selected = adapter.selectedId;
                    long id = server.getId();
                    // Tapping the adapter's already-selected server does nothing, as does any tap
                    // while the app state is locked. A null state counts as unlocked.
                    if (id != selected && (appState == null || !appState.locked)) {
                        long previous = screen.selectedServerId;
                        screen.selectedServerId = id;
                        // Both rows are rebound because the adapter shows its spinner by comparing
                        // against `selectedServerId`: the old row loses it and the new row gains
                        // it.
                        adapter.highlightServer(previous);
                        adapter.highlightServer(screen.selectedServerId);
                        MainViewModel model = ((NthbeActivity) screen.dispatcher.target).viewModel;
                        TunnelProfile selection = model.currentState().profile;
                        NthbeServer current;
                        if (selection == null) {
                            current = null;
                        } else {
                            // `kind` holds the server the current tunnel profile points at; with
                            // no profile there is none.
                            current = selection.kind;
                        }
                        ConnectionState connection = model.currentState().status;
                        long serverId = server.getId();
                        // Switching to another server while a tunnel is up requires a reconnect
                        boolean reconnect = (current == null || current.getId() != serverId)
                                && (connection == ConnectionState.RUNNING
                                        || connection == ConnectionState.CONNECTING);
                        model.resetStatus();
                        // The request generation is read after `resetStatus` and passed to the
                        // result handler.
                        int generation = model.requestSeq;
                        androidx.appcompat.widget.AccountResultHandler onDone =
                                new androidx.appcompat.widget.AccountResultHandler(model, generation, true, 1);
                        ServerSwitchCallback callback = new ServerSwitchCallback(model, onDone, reconnect);
                        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) model.backendHolder.target;
                        OutboundMode mode = TaggedDispatcher.readOutboundMode();
                        AccountCore core = backend.sharedAccount;
                        // The core is prepared before the selection job is queued on it, with the
                        // callback passed to both the job and `execute`.
                        AccountCore.ensureReady(core);
                        AccountCore.execute(core, new ServerSelectJob(backend, serverId, mode, callback), callback);
                    }
                }
                return;
            }
        }
    }
}
