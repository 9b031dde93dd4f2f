/*
 * Carries out the choices made in dialogs from the connections screen, switching on an integer
 * action code. Each case reaches the NthbeActivity through host.dispatcher.target, and usually its
 * MainViewModel. The cases queue an outbound mode change, store and apply a language, schedule
 * forgetting a mesh peer, open a consent confirmation, run a full app reset, or store and apply an
 * appearance mode. For list dialogs, which is the tapped item index and selects from the array
 * held in data.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import app.account.AccountActionTask;
import app.account.AccountCore;
import app.account.SessionActionTask;
import app.dispatch.TaggedDispatcher;
import mesh.MeshService;
import app.callbacks.ConnectQueue;
import app.callbacks.MainViewModel;
import app.callbacks.ModeTask;
import app.callbacks.OutboundModeSupplier;
import app.callbacks.ResultSupplier;
import app.callbacks.SessionErrorCallback;
import app.callbacks.TunnelTask;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.Endpoint;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;
import com.evvivo.nthbekit.NativeCheckoutWatch;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ConnectionsActivity host;
    public final Object data;

    /**
     * Arguments come in the order host, data, action, unlike ConnectionClickListener, whose
     * constructor takes host, action, data.
     */
    public DialogClickListener(ConnectionsActivity host, Object data, int action) {
        this.action = action;
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                NthbeActivity host = (NthbeActivity) this.host.dispatcher.target;
                MainViewModel viewModel = host.viewModel;
                TunnelTask finish = new TunnelTask(viewModel, 0);
                // a pending or running request already carries the mode the user picked last
                OutboundMode current;
                if (viewModel.outboundMode != null) {
                    ConnectQueue queue = viewModel.requestQueue;
                    if (queue.running || !queue.queue.isEmpty()) {
                        current = viewModel.outboundMode;
                    } else {
                        // With nothing pending or running, the stored outboundMode is ignored and
                        // the current state's mode is used instead.
                        current = viewModel.currentState().outboundMode;
                    }
                } else {
                    current = viewModel.currentState().outboundMode;
                }
                OutboundMode selected = (OutboundMode) this.data;
                // Choosing the mode already in effect queues nothing.
                if (selected != current) {
                    // Stored before enqueueing, so a further click while this request waits
                    // compares against this choice.
                    viewModel.outboundMode = selected;
                    // Counts as connected only when the state has a profile whose name is
                    // non-null. The flag goes to the supplier.
                    boolean connected = viewModel.currentState().profile != null && viewModel.currentState().profile.name != null;
                    OutboundModeSupplier supplier = new OutboundModeSupplier(viewModel, connected, selected);
                    ModeTask applyOnMain = new ModeTask(viewModel, selected, 1);
                    // Runs the supplier on the background executor, then ModeTask action 1 with
                    // the chosen mode, then the TunnelTask action 0 built above.
                    viewModel.enqueue(viewModel.backgroundExecutor, supplier, applyOnMain, finish);
                }
                return;
            case 1:
                ConnectionsActivity host2 = this.host;
                dialog.dismiss();
                // data is the array of language tags shown in the list, and which selects one. The
                // same tag is saved and later passed to AppCompatDelegate.
                String choice = ((String[]) this.data)[which];
                NthbeActivity host3 = (NthbeActivity) host2.dispatcher.target;
                // Mode 0 is MODE_PRIVATE. apply() writes asynchronously, after the in-memory edit.
                host3.getSharedPreferences("nthbe_ui", 0).edit().putString("language_tag", choice).apply();
                MainViewModel viewModel2 = host3.viewModel;
                // The tag sent to the account backend is read from the view model after the
                // preference write, not taken from choice directly.
                String languageTag = viewModel2.getLanguageTag();
                SessionErrorCallback reportError = new SessionErrorCallback(viewModel2, 4);
                NthbeNativeAccountBackend nthbeNativeAccountBackend = (NthbeNativeAccountBackend) viewModel2.backendHolder.target;
                AccountActionTask action = new AccountActionTask(nthbeNativeAccountBackend, languageTag, reportError, 0);
                AccountCore accountCore = nthbeNativeAccountBackend.sharedAccount;
                AccountCore.execute(accountCore, action, reportError);
                androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.forLanguageTags(choice));
                return;
            case 2:
                ConnectionsActivity host4 = this.host;
                Endpoint peer = (Endpoint) this.data;
                long id = peer.id;
                // Falls back to the device when the name is empty, the same label the confirmation
                // dialog used.
                String label = peer.name.isEmpty() ? peer.device : peer.name;
                NthbeActivity host5 = (NthbeActivity) host4.dispatcher.target;
                MainViewModel viewModel3 = host5.viewModel;
                String confirmMessage = host5.getString(R.string.mesh_forgotten);
                // Scheduled with zero delay, carrying the peer id, the localized confirmation text
                // and the label.
                viewModel3.runDelayed(0L, new ResultSupplier(viewModel3, id, confirmMessage, label));
                return;
            case 3:
                ConnectionsActivity host6 = this.host;
                // Item 1 means allow. Any other index opens the block confirmation instead.
                boolean autoAccept = which == 1;
                MeshPeer peer2 = (MeshPeer) this.data;
                // An empty name falls back to the peer id for the title and the consent listener.
                String publicLabel = peer2.name.isEmpty() ? peer2.id : peer2.name;
                AlertDialog.Builder builder = new AlertDialog.Builder(host6.getContext());
                Resources resources = host6.getResources();
                builder.setTitle(resources.getString(autoAccept ? R.string.mesh_consent_allow_title : R.string.mesh_consent_block_title, publicLabel));
                builder.setMessage(autoAccept ? R.string.mesh_consent_allow_message : R.string.mesh_consent_block_message);
                builder.setNegativeButton(R.string.not_now, null);
                builder.setPositiveButton(autoAccept ? R.string.mesh_consent_allow : R.string.mesh_consent_block, new ConsentDialogListener(host6, autoAccept, peer2, publicLabel));
                builder.show();
                return;
            case 4:
                ConnectionsActivity host7 = this.host;
                final Dialog awaitingState = (Dialog) this.data;
                // The dialog that launched the reset may be null.
                if (awaitingState != null) {
                    awaitingState.dismiss();
                }
                NthbeActivity host8 = (NthbeActivity) host7.dispatcher.target;
                host8.viewModel.resetRefreshState();
                MeshService tunnelService = host8.tunnelController;
                // Only stops the tunnel when it is not already STOPPED.
                if (tunnelService.state != ConnectionState.STOPPED) {
                    tunnelService.stop();
                }
                MainViewModel viewModel4 = host8.viewModel;
                ((NativeCheckoutWatch) viewModel4.checkoutWatchHolder.target).end();
                viewModel4.cancelAppUpdate();
                viewModel4.resetRefreshState();
                // Bumps the request sequence and advances the epoch, after which session hooks are
                // released.
                viewModel4.requestSeq++;
                viewModel4.advanceEpoch();
                viewModel4.releaseSessionHooks();
                // Removes only the two privacy consent keys, so other keys in "nthbe_ui", such as
                // language and appearance, survive the reset.
                viewModel4.getApplication().getSharedPreferences("nthbe_ui", 0).edit().remove("privacy_consent_version").remove("privacy_consent_date").apply();
                viewModel4.settingsStore.clearProductSnapshots();
                final TunnelTask local = new TunnelTask(viewModel4, 4);
                // Runs TunnelTask action 4 once immediately. The same task, wrapped in
                // TaggedDispatcher 20, is passed to AccountCore.execute both with the reset
                // request and as its second callback.
                local.run();
                final TaggedDispatcher onServer = new TaggedDispatcher(20, local);
                NthbeNativeAccountBackend nthbeNativeAccountBackend2 = (NthbeNativeAccountBackend) viewModel4.backendHolder.target;
                SessionActionTask resetRequest = new SessionActionTask(nthbeNativeAccountBackend2, onServer, 5);
                AccountCore accountCore2 = nthbeNativeAccountBackend2.sharedAccount;
                AccountCore.execute(accountCore2, resetRequest, onServer);
                return;
            default:
                ConnectionsActivity host9 = this.host;
                dialog.dismiss();
                // data holds the mode values in list order, and which picks one. It is saved as
                // "appearance" and applied to the activity.
                int selectedMode = ((int[]) this.data)[which];
                NthbeActivity host10 = (NthbeActivity) host9.dispatcher.target;
                host10.getSharedPreferences("nthbe_ui", 0).edit().putInt("appearance", selectedMode).apply();
                host10.applyNightMode(selectedMode);
                // Clears the pending dialog before re-rendering with the current state.
                host9.pendingDialog = null;
                host9.render(host9.state);
                return;
        }
    }
}
