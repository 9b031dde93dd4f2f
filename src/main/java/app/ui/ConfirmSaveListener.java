/*
 * Dialog click listener that starts a background check of an account's text, with the task's flag
 * and messages chosen by the confirm value fixed at construction; the clicked button index is
 * ignored.
 */
package app.ui;

import android.content.DialogInterface;

import app.actions.HomeViewModel;
import app.actions.NativeCheckTask;
import app.store.ModeStore;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.MeshPeer;

public final class ConfirmSaveListener implements DialogInterface.OnClickListener {
    public final MainScreen owner;
    public final boolean confirm;
    public final MeshPeer account;
    public final String text;

    public ConfirmSaveListener(MainScreen owner, boolean confirm, MeshPeer account, String text) {
        this.owner = owner;
        this.confirm = confirm;
        this.account = account;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ModeStore modeStore = owner.modeStore;
        // With confirm set, the task gets true and two separate resource strings.
        if (confirm) {
            String accountId = account.id;
            NthbeActivity activity = (NthbeActivity) modeStore.activity;
            HomeViewModel viewModel = activity.viewModel;
            String firstText = activity.getString(2131624220);
            String secondText = activity.getString(2131624223);
            NativeCheckTask task = new NativeCheckTask(viewModel, true, accountId, text, firstText, secondText);
            // The task runs on the view model's background executor, so onClick returns without
            // waiting for it.
            viewModel.backgroundExecutor.execute(task);
        } else {
            String accountId = account.id;
            NthbeActivity activity = (NthbeActivity) modeStore.activity;
            HomeViewModel viewModel = activity.viewModel;
            String message = activity.getString(2131624271);
            NativeCheckTask task = new NativeCheckTask(viewModel, false, accountId, text, message, message);
            viewModel.backgroundExecutor.execute(task);
        }
    }
}
