/*
 * Handles a choice from a picker of plan entries: it dismisses the open dialog, ignores missing or
 * unavailable entries, and switches only when the chosen id differs from the active one. Id 0
 * skips the availability check and compares equal to the 0 used when no active entry is found. The
 * switch is checked again against the view model's current stage and guarded by pendingRestart.
 */
package app.ui;

import app.actions.HomeViewModel;
import app.actions.NativeQueryTask;
import app.actions.RangeUpdater;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.PlanEntry;

import java.util.function.LongConsumer;

public final class TimeSelectListener implements LongConsumer {
    public final MainScreen owner;
    public final androidx.appcompat.app.h_2[] dialogs;
    public final EntryList state;

    public TimeSelectListener(MainScreen owner, androidx.appcompat.app.h_2[] dialogs, EntryList state) {
        this.owner = owner;
        this.dialogs = dialogs;
        this.state = state;
    }

    @Override
    public final void accept(long entryId) {
        MainScreen ownerMain = owner;
        // Only the first slot of the dialogs array is used, and an empty slot is skipped.
        if (dialogs[0] != null) {
            androidx.appcompat.app.h_2 dialog = dialogs[0];
            dialog.dismiss();
        }
        if (entryId != 0L) {
            EntryList current = state;
            PlanEntry selected = current.findById(entryId);
            // A missing or unavailable entry is ignored.
            if (selected == null || !selected.available) {
                return;
            }
        }

        EntryList current2 = state;
        long version = current2.version;
        PlanEntry active = current2.findById(version);
        long activeId = 0L;
        if (active != null) {
            activeId = active.id;
        }
        // For example, with active id 5, picking 5 does nothing, and picking 0 when no entry is
        // active also does nothing.
        if (entryId != activeId) {
            NthbeActivity activity = (NthbeActivity) ownerMain.modeStore.activity;
            HomeViewModel vm = activity.viewModel;
            String msg = activity.getString(2131624261);
            EntryList oldRanges = vm.currentState().stage;
            // While pendingRestart is true, further selections start no new switch.
            if (!vm.pendingRestart) {
                // Re-check against the view model's current list before switching
                boolean differs = false;
                PlanEntry selected2 = entryId != 0L ? oldRanges.findById(entryId) : null;
                if (entryId == 0L || (selected2 != null && selected2.available)) {
                    PlanEntry active2 = oldRanges.findById(oldRanges.version);
                    long activeId2 = 0L;
                    if (active2 != null) {
                        activeId2 = active2.id;
                    }
                    differs = entryId != activeId2;
                }
                if (differs) {
                    // The flag is set before posting the update and starting the task, so a later
                    // call is turned away while it stays set.
                    vm.pendingRestart = true;
                    vm.postToMain(new RangeUpdater(oldRanges, entryId));
                    NativeQueryTask task = new NativeQueryTask(vm, entryId, oldRanges, msg);
                    vm.backgroundExecutor.execute(task);
                }
            }
        }
    }
}
