/*
 * Routes a switch change on the connections screen to app state, with kind choosing the path,
 * through the owner's dispatcher target cast to NthbeActivity. Kinds 0 and 4 run the same steps,
 * as do kind 1 and every kind not listed; kind 2 enqueues a region update and kind 3 writes a
 * preference directly.
 */
package app.ui;

import ui.ConnectionsActivity;

import app.callbacks.ActionType;
import app.callbacks.FlagSetter;
import app.callbacks.MainViewModel;
import app.callbacks.TunnelTask;
import app.callbacks.ToggleTask;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;

public final class ToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ConnectionsActivity owner;

    public ToggleListener(ConnectionsActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                MainViewModel mainViewModel = ((NthbeActivity) this.owner.dispatcher.target).viewModel;
                java.util.Objects.requireNonNull(mainViewModel);
                // Pending scheduled work is cancelled before the new flag is posted to the main
                // thread and ToggleTask runs on backgroundExecutor.
                mainViewModel.cancelScheduled();
                mainViewModel.postToMain(new FlagSetter(2, isChecked));
                mainViewModel.backgroundExecutor.execute(new ToggleTask(mainViewModel, isChecked, 0));
                return;
            case 1:
                NthbeActivity nthbeActivity = (NthbeActivity) this.owner.dispatcher.target;
                // A change that already matches platform.enabled does nothing, so setting the
                // switch to mirror the state triggers nothing; turning on goes through
                // ensureNotificationPermission with MESH_SWITCH, while turning off calls
                // setMeshEnabled(false) directly.
                if (nthbeActivity.viewModel.currentState().platform.enabled != isChecked) {
                    if (isChecked) {
                        nthbeActivity.ensureNotificationPermission(ActionType.MESH_SWITCH);
                        return;
                    } else {
                        nthbeActivity.setMeshEnabled(false);
                        return;
                    }
                }
                return;
            case 2:
                MainViewModel mainViewModel2 = ((NthbeActivity) this.owner.dispatcher.target).viewModel;
                java.util.Objects.requireNonNull(mainViewModel2);
                // UpdateTask gets the new value together with the region's countries and action,
                // both read from currentState at the moment of the change.
                mainViewModel2.enqueue(mainViewModel2.backgroundExecutor, new UpdateTask(mainViewModel2, isChecked, mainViewModel2.currentState().summary.region.countries, mainViewModel2.currentState().summary.region.action), null, new TunnelTask(mainViewModel2, 0));
                return;
            case 3:
                ((NthbeActivity) this.owner.dispatcher.target).viewModel.settingsStore.prefs.edit().putBoolean("ipv6-traffic-enabled", isChecked).apply();
                return;
            case 4:
                MainViewModel mainViewModel3 = ((NthbeActivity) this.owner.dispatcher.target).viewModel;
                java.util.Objects.requireNonNull(mainViewModel3);
                mainViewModel3.cancelScheduled();
                mainViewModel3.postToMain(new FlagSetter(2, isChecked));
                mainViewModel3.backgroundExecutor.execute(new ToggleTask(mainViewModel3, isChecked, 0));
                return;
            default:
                // Same steps as kind 1, for every kind not listed above.
                NthbeActivity nthbeActivity2 = (NthbeActivity) this.owner.dispatcher.target;
                if (nthbeActivity2.viewModel.currentState().platform.enabled != isChecked) {
                    if (isChecked) {
                        nthbeActivity2.ensureNotificationPermission(ActionType.MESH_SWITCH);
                        return;
                    } else {
                        nthbeActivity2.setMeshEnabled(false);
                        return;
                    }
                }
                return;
        }
    }
}
