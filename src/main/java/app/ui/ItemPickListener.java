/*
 * Handles a pick from a single-choice dialog: the dialog closes, the picked position is looked up
 * in values, and only a value that differs from currentIndex starts background work on the view
 * model.
 */
package app.ui;

import ui.ConnectionsActivity;

import app.callbacks.FinalRulesSupplier;
import app.callbacks.MainViewModel;
import app.callbacks.TunnelTask;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;

public final class ItemPickListener implements android.content.DialogInterface.OnClickListener {
    public final ConnectionsActivity owner;
    /**
     * Maps each dialog position to the value passed on, so it needs an entry for every position
     * the dialog shows.
     */
    public final int[] values;
    /**
     * Compared with the picked value, not with the position.
     */
    public final int currentIndex;

    public ItemPickListener(ConnectionsActivity owner, int[] values, int currentIndex) {
        this.owner = owner;
        this.values = values;
        this.currentIndex = currentIndex;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(android.content.DialogInterface dialogInterface, int i) {
        ConnectionsActivity ownerActivity = this.owner;
        ownerActivity.getClass();
        dialogInterface.dismiss();
        int selected = this.values[i];
        if (selected != this.currentIndex) {
            MainViewModel mainViewModel = ((NthbeActivity) ownerActivity.dispatcher.target).viewModel;
            java.util.Objects.requireNonNull(mainViewModel);
            // Picking the current value again enqueues nothing; otherwise FinalRulesSupplier gets
            // the value and is enqueued on backgroundExecutor, with TunnelTask as the last
            // argument.
            mainViewModel.enqueue(mainViewModel.backgroundExecutor, new FinalRulesSupplier(mainViewModel, selected), null, new TunnelTask(mainViewModel, 0));
        }
    }
}
