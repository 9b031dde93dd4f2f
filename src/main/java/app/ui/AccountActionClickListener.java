/*
 * Handles a click on an entry's account action: if the entry has no link yet, it queues a command
 * on the account backend to get one, otherwise it opens the stored link in the activity. The
 * owner's mode store supplies that activity, which carries the view model and backend.
 */
package app.ui;

import android.view.View;

import app.actions.HomeViewModel;
import app.actions.StateConsumer;
import app.icons.AccountCommandTask;
import app.icons.AccountHolder;
import app.store.ModeStore;
import app.tasks.AccountOperation;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;

public final class AccountActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainScreen owner;
    public final NthbeServer state;

    public AccountActionClickListener(MainScreen owner, NthbeServer state, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void onClick(View view) {
        // Case 0 and default share one branch, so every mode value runs the same code.
        switch (mode) {
            case 0:
            default:
                ModeStore accActivity = owner.modeStore;
                NthbeServer entry = state;
                // link must be non-null, because isEmpty is called on it directly.
                boolean empty = entry.link.isEmpty();
                NthbeActivity activity = (NthbeActivity) accActivity.activity;
                if (empty) {
                    // No link known yet: request it from the account backend first
                    HomeViewModel viewModel = activity.viewModel;
                    StateConsumer consumer = new StateConsumer(1, activity);
                    AccountOperation operation = new AccountOperation(viewModel, consumer, false);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.accountBackend.value;
                    AccountCommandTask task = new AccountCommandTask(backend, operation, 1);
                    // The same operation goes inside the task and alongside it when enqueued on
                    // the backend's account holder.
                    AccountHolder.enqueue(backend.accountHolder, task, operation);
                } else {
                    NthbeActivity.openLink(activity, entry.link);
                }
                break;
        }
    }
}
