/*
 * Handles pull-to-refresh for one of three pages, chosen by kind at construction. Each branch
 * reaches the NthbeActivity through the owner's dispatcher target and starts a reload on its view
 * model. The spinner is cleared at once instead of waiting for the reload to finish.
 */
package app.ui;

import ui.ConnectionsActivity;

import app.callbacks.ConnectAction;
import app.callbacks.MainViewModel;
import app.callbacks.TunnelTask;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshHandler implements SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final ConnectionsActivity owner;
    public final SwipeRefreshLayout refreshLayout;

    public RefreshHandler(ConnectionsActivity connectionsActivity, SwipeRefreshLayout swipeRefreshLayout, int i) {
        this.kind = i;
        this.owner = connectionsActivity;
        this.refreshLayout = swipeRefreshLayout;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        // kind selects which page this handler refreshes
        switch (kind) {
            case 0:
                NthbeActivity nthbeActivity = (NthbeActivity) this.owner.dispatcher.target;
                // kind 0 reloads plans, passing true to fetchPlans.
                nthbeActivity.viewModel.fetchPlans(true);
                this.refreshLayout.setRefreshing(false);
                return;
            case 1:
                NthbeActivity nthbeActivity2 = (NthbeActivity) this.owner.dispatcher.target;
                MainViewModel mainViewModel = nthbeActivity2.viewModel;
                // kind 1 queues a ConnectAction built with 2, plus a TunnelTask, on the view
                // model's installExecutor.
                TunnelTask runnable = new TunnelTask(mainViewModel, 0);
                ConnectAction connectAction = new ConnectAction(mainViewModel, 2);
                mainViewModel.enqueue(mainViewModel.installExecutor, connectAction, null, runnable);
                this.refreshLayout.setRefreshing(false);
                return;
            // Any kind other than 0 or 1 reloads servers. The fetch is skipped only when the state
            // is locked; a null state still fetches.
            default:
                ConnectionsActivity connectionsActivity = this.owner;
                AppState appState = connectionsActivity.state;
                if (appState == null || !appState.locked) {
                    ((NthbeActivity) connectionsActivity.dispatcher.target).viewModel.fetchServers(true);
                }
                // The spinner is cleared even when the server fetch was skipped.
                this.refreshLayout.setRefreshing(false);
                return;
        }
    }
}
