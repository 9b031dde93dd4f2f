/*
 * Records the view's new vertical scroll offset in the owner's scrollY on every scroll change; the
 * horizontal offset and old values are ignored.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.view.View;

public final class ScrollPositionListener implements View.OnScrollChangeListener {
    public final ConnectionsActivity owner;

    public ScrollPositionListener(ConnectionsActivity connectionsActivity) {
        this.owner = connectionsActivity;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        this.owner.scrollY = i2;
    }
}
