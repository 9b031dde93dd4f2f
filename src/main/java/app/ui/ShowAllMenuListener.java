/*
 * Resets both filters at once when its menu item is clicked. It calls the dispatcher's
 * applyOutboundState with RouteAction.ALL and StatusFilter.ALL and returns true, so the click
 * counts as consumed.
 */
package app.ui;

import ui.ConnectionsActivity;

import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;

import android.view.MenuItem;

public final class ShowAllMenuListener implements MenuItem.OnMenuItemClickListener {
    public final ConnectionsActivity owner;

    public ShowAllMenuListener(ConnectionsActivity connectionsActivity) {
        this.owner = connectionsActivity;
    }

    @Override // android.view.MenuItem.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        ConnectionsActivity connectionsActivity = this.owner;
        connectionsActivity.dispatcher.applyOutboundState(RouteAction.ALL, StatusFilter.ALL);
        return true;
    }
}
