/*
 * Receives a chosen server id, with 0 allowed without any lookup. It dismisses the dialog held in
 * slot 0 of the shared array and checks the id against the entry list captured at construction. If
 * the id differs from the current entry, it asks the main view model to switch. The checks are
 * then repeated against the view model's own current entry list, and the sessionValid flag blocks
 * further requests while it is set.
 */
package app.ui;

import ui.ConnectionsActivity;

import app.callbacks.MainViewModel;
import app.callbacks.ResultSupplier;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.R;
import com.evvivo.nthbe.android.nthbe.domain.PlanEntry;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import java.util.function.LongConsumer;

public final class DomainSelectionConsumer implements LongConsumer {
    public final androidx.appcompat.app.AlertDialog[] dialogs;
    public final ConnectionsActivity owner;
    public final EntryList serverIndex;

    public DomainSelectionConsumer(ConnectionsActivity connectionsActivity, androidx.appcompat.app.AlertDialog[] dialogs, EntryList serverIndex) {
        this.owner = connectionsActivity;
        this.dialogs = dialogs;
        this.serverIndex = serverIndex;
    }

    @Override // java.util.function.LongConsumer
    public final void accept(long j) {
        PlanEntry find;
        PlanEntry find2;
        ConnectionsActivity connectionsActivity = this.owner;
        // The one-slot array lets the dialog be stored after this consumer is built; a null slot
        // means nothing is dismissed.
        androidx.appcompat.app.AlertDialog dialog = this.dialogs[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        EntryList serverIndex = this.serverIndex;
        // A non-zero id must name an available server
        if (j != 0 && ((find = serverIndex.findById(j)) == null || !find.available)) {
            return;
        }
        // version is used as an id to find the current entry; if no entry matches, the current id
        // counts as 0.
        find2 = serverIndex.findById(serverIndex.version);
        // Choosing the current entry does nothing. For example, with current id 5, j = 5 is
        // ignored; with no current entry, j = 0 compares 0 with 0 and is ignored.
        if (j != (find2 == null ? 0L : find2.id)) {
            NthbeActivity nthbeActivity = (NthbeActivity) connectionsActivity.dispatcher.target;
            final MainViewModel mainViewModel = nthbeActivity.viewModel;
            String string = nthbeActivity.getString(R.string.connect_toast_connecting);
            // The view model's entry list may differ from the captured one, so the same
            // availability and current-entry checks run again on it.
            EntryList serverIndex2 = mainViewModel.currentState().entryList;
            if (!mainViewModel.sessionValid) {
                boolean z = false;
                PlanEntry find3 = j != 0 ? serverIndex2.findById(j) : null;
                if (j == 0 || (find3 != null && find3.available)) {
                    PlanEntry find4 = serverIndex2.findById(serverIndex2.version);
                    if (j != (find4 == null ? 0L : find4.id)) {
                        z = true;
                    }
                }
                if (z) {
                    // The flag is set before posting, so later selections are ignored while it
                    // stays true.
                    mainViewModel.sessionValid = true;
                    mainViewModel.postToMain(new ServerSelectAction(serverIndex2, j));
                    mainViewModel.runDelayed(0L, new ResultSupplier(mainViewModel, j, serverIndex2, string));
                }
            }
        }
    }
}
