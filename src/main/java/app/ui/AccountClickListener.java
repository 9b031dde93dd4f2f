/*
 * Handles a tap on a plan item on the connections screen. An item with a non-empty URL opens that
 * URL through the host activity. An item with an empty URL instead runs a session action on the
 * backend's shared account core, and the result goes back to the view model. Both values of kind
 * run the same steps, so the item's URL alone decides what happens.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.view.View;

import app.account.AccountCore;
import app.account.SessionActionTask;
import app.callbacks.MainViewModel;
import app.callbacks.StateApplier;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlan;

import emoji.support.CallbackAdapter;

public final class AccountClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; case 0 and every other value run identical steps.
     */
    public final int kind;
    public final ConnectionsActivity screen;
    public final NthbePlan item;

    public AccountClickListener(ConnectionsActivity screen, NthbePlan item, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                TaggedDispatcher dispatcher = this.screen.dispatcher;
                NthbePlan item = this.item;
                // The empty check decides the path, so item.url must not be null or isEmpty throws
                // a NullPointerException before anything runs.
                boolean empty = item.url.isEmpty();
                // The dispatcher's target is cast to NthbeActivity, so this listener only works on
                // a screen hosted by that activity.
                NthbeActivity host = (NthbeActivity) dispatcher.target;
                if (empty) {
                    MainViewModel viewModel = host.viewModel;
                    // StateApplier code 1 bound to the host is wrapped in a CallbackAdapter for
                    // the view model, with the flag false; the same adapter is given to both the
                    // task and AccountCore.execute.
                    StateApplier callback = new StateApplier(1, host);
                    CallbackAdapter adapter = new CallbackAdapter(viewModel, callback, false);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
                    SessionActionTask task = new SessionActionTask(backend, adapter, 1);
                    // SessionActionTask code 1 runs on backend.sharedAccount, the core held by the
                    // view model's backend holder.
                    AccountCore.execute(backend.sharedAccount, task, adapter);
                    return;
                }
                // A non-empty URL goes to the host's static openExternalUrl, and no account call
                // is made.
                NthbeActivity.openExternalUrl(host, item.url);
                return;
            }
            default: {
                TaggedDispatcher dispatcher = this.screen.dispatcher;
                NthbePlan item = this.item;
                boolean empty = item.url.isEmpty();
                NthbeActivity host = (NthbeActivity) dispatcher.target;
                if (empty) {
                    MainViewModel viewModel = host.viewModel;
                    StateApplier callback = new StateApplier(1, host);
                    CallbackAdapter adapter = new CallbackAdapter(viewModel, callback, false);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.target;
                    SessionActionTask task = new SessionActionTask(backend, adapter, 1);
                    AccountCore.execute(backend.sharedAccount, task, adapter);
                    return;
                }
                NthbeActivity.openExternalUrl(host, item.url);
                return;
            }
        }
    }
}
