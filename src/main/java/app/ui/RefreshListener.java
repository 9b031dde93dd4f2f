/*
 * Refresh handler whose mode picks the work: 0 refreshes plans, 1 runs a ReloadTask on the refresh
 * executor, and any other value refreshes servers.
 */
package app.ui;

import app.actions.HomeViewModel;
import app.actions.ReloadTask;
import app.actions.TaskRunnable;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;

public final class RefreshListener implements androidx.swiperefreshlayout.widget.j_2 {
    public final int mode;
    public final MainScreen owner;
    public final androidx.swiperefreshlayout.widget.l_2 refreshLayout;

    public RefreshListener(MainScreen owner, androidx.swiperefreshlayout.widget.l_2 refreshLayout, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public final void a() {
        switch (mode) {
            case 0:
                ((NthbeActivity) owner.modeStore.activity).viewModel.refreshPlans(true);
                // Each branch calls setRefreshing(false) as soon as its work is requested, not
                // when that work completes.
                refreshLayout.setRefreshing(false);
                break;
            case 1:
                HomeViewModel viewModel = ((NthbeActivity) owner.modeStore.activity).viewModel;
                TaskRunnable callback = new TaskRunnable(viewModel, 0);
                ReloadTask task = new ReloadTask(viewModel);
                viewModel.runAsync(viewModel.refreshExecutor, task, null, callback);
                refreshLayout.setRefreshing(false);
                break;
            default:
                MainScreen mainOwner = owner;
                AppState state = mainOwner.state;
                // A null state counts as not busy, so servers are refreshed; only a busy state
                // skips the request.
                if (state == null || !state.busy) {
                    ((NthbeActivity) mainOwner.modeStore.activity).viewModel.refreshServers(true);
                }
                refreshLayout.setRefreshing(false);
                break;
        }
    }
}
