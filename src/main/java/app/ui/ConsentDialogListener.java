/*
 * Answers a mesh consent dialog for one peer. When the button is pressed it builds a
 * StatusSupplier with the peer's id and the stored value and schedules it on the view model with
 * no delay. The accepted flag, fixed at construction, chooses between the allowed outcome and the
 * blocked outcome. The allowed outcome has a separate title and message. The blocked outcome uses
 * one string for both.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.DialogInterface;

import app.callbacks.MainViewModel;
import app.callbacks.StatusSupplier;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;

public final class ConsentDialogListener implements DialogInterface.OnClickListener {
    public final ConnectionsActivity screen;
    /**
     * The which argument of onClick is never read, so this flag alone decides the outcome for
     * whichever button the listener is attached to.
     */
    public final boolean accepted;
    public final MeshPeer request;
    public final String value;

    public ConsentDialogListener(ConnectionsActivity screen, boolean accepted, MeshPeer request, String value) {
        this.screen = screen;
        this.accepted = accepted;
        this.request = request;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TaggedDispatcher dispatcher = this.screen.dispatcher;
        boolean allow = this.accepted;
        MeshPeer meshPeer = this.request;
        String peerValue = this.value;
        if (allow) {
            String peerId = meshPeer.id;
            NthbeActivity host = (NthbeActivity) dispatcher.target;
            MainViewModel viewModel = host.viewModel;
            String title = host.getString(R.string.mesh_consent_allowed_title);
            String message = host.getString(R.string.mesh_consent_allowed_message);
            // A delay of 0L schedules the supplier without waiting; true marks the peer as allowed
            // and the two strings become its title and message.
            viewModel.runDelayed(0L, new StatusSupplier(viewModel, true, peerId, peerValue, title, message));
            return;
        }
        String peerId = meshPeer.id;
        NthbeActivity host = (NthbeActivity) dispatcher.target;
        MainViewModel viewModel = host.viewModel;
        String message = host.getString(R.string.mesh_consent_blocked);
        // The blocked string fills both the title and the message slot, and false marks the peer
        // as not allowed.
        viewModel.runDelayed(0L, new StatusSupplier(viewModel, false, peerId, peerValue, message, message));
    }
}
