/*
 * Handles a button of a dialog about one rule line. Action 0 opens the server editor for that line
 * with empty text. Any other action queues a RuleEditSupplier with code 2 for the line's raw text
 * on the view model's action executor, with a TunnelTask as the error handler.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.DialogInterface;

import app.callbacks.TunnelTask;
import app.callbacks.MainViewModel;
import app.callbacks.RuleEditSupplier;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ConnectionsActivity screen;
    public final RuleLine plan;

    public DialogActionListener(ConnectionsActivity screen, RuleLine plan, int action) {
        this.action = action;
        this.screen = screen;
        this.plan = plan;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Case 0 has no body and comes after default, so it leaves the switch and reaches
        // showServerEditor; every other value returns from inside default.
        switch (this.action) {
            default: {
                ConnectionsActivity activity = this.screen;
                String domain = this.plan.raw;
                MainViewModel viewModel = ((NthbeActivity) activity.dispatcher.target).viewModel;
                TunnelTask onError = new TunnelTask(viewModel, 0);
                RuleEditSupplier task = new RuleEditSupplier(2, viewModel, domain);
                // The third argument is null; onError is a TunnelTask with code 0 bound to the
                // same view model that runs the task.
                viewModel.enqueue(viewModel.actionExecutor, task, null, onError);
                return;
            }
            case 0:
        }
        this.screen.showServerEditor(this.plan, "");
    }
}
