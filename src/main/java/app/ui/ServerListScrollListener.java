/*
 * On each scroll while the server screen is shown, compares the last visible row with the number
 * of routes in the owner's state. Near the end of the list it calls the dispatcher's
 * flushPendingPeers, unless the state is loading, locked, paused or online.
 */
package app.ui;

import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class ServerListScrollListener extends androidx.recyclerview.widget.RecyclerView.OnScrollListener {
    public final ConnectionsActivity owner;
    public final LinearLayoutManager layoutManager;

    public ServerListScrollListener(ConnectionsActivity connectionsActivity, LinearLayoutManager linearLayoutManager) {
        this.owner = connectionsActivity;
        this.layoutManager = linearLayoutManager;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
    public final void onScrolled(androidx.recyclerview.widget.RecyclerView view, int dx, int i) {
        ConnectionsActivity connectionsActivity = this.owner;
        AppState appState = connectionsActivity.state;
        if (appState != null && appState.screen == Screen.SERVERS) {
            // Returns -1 when no row is visible; the position check below skips that case.
            int position = this.layoutManager.findLastVisibleItemPosition();
            int size = appState.routes.size();
            boolean z = appState.loading || appState.locked;
            // Request more servers once the list is within three items of its end
            if (size > 0 && position >= 0) {
                // For example, with 20 routes a last visible position of 17 gives 20 >= 20 and
                // triggers, while 16 gives 19 and does not. It can fire on each scroll event while
                // the condition holds.
                if (position + 3 >= size && !z && !appState.paused && !appState.online) {
                    connectionsActivity.dispatcher.flushPendingPeers();
                }
            }
        }
    }
}
