/*
 * Handles one filter menu choice. The first constructor sets kind 0 with a RouteAction, and the
 * second sets kind 1 with a StatusFilter; both values go into the shared Enum field. On click, it
 * sends the chosen value to the dispatcher's applyOutboundState together with the other filter,
 * read from the AppState given to the constructor. It returns true, so the click is consumed.
 */
package app.ui;

import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;

import android.view.MenuItem;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final int kind;
    public final ConnectionsActivity owner;
    public final AppState group;
    public final Enum value;

    public MenuItemClickListener(ConnectionsActivity connectionsActivity, RouteAction filterKind, AppState appState) {
        this.kind = 0;
        this.owner = connectionsActivity;
        this.value = filterKind;
        this.group = appState;
    }

    public MenuItemClickListener(ConnectionsActivity connectionsActivity, AppState appState, StatusFilter statusFilter) {
        this.kind = 1;
        this.owner = connectionsActivity;
        this.group = appState;
        this.value = statusFilter;
    }

    @Override // android.view.MenuItem.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // kind 0 changes the filter kind, otherwise the status filter; the other part is kept
        switch (this.kind) {
            case 0:
                ConnectionsActivity connectionsActivity = this.owner;
                // The unchanged protocol filter comes from the AppState passed in at construction,
                // not from whatever state the owner holds at click time.
                StatusFilter statusFilter = this.group.protocol;
                connectionsActivity.dispatcher.applyOutboundState((RouteAction) this.value, statusFilter);
                return true;
            // Only the two constructors set kind, so this branch means kind 1 and value holds a
            // StatusFilter.
            default:
                ConnectionsActivity connectionsActivity2 = this.owner;
                RouteAction filterKind = this.group.routeAction;
                connectionsActivity2.dispatcher.applyOutboundState(filterKind, (StatusFilter) this.value);
                return true;
        }
    }
}
