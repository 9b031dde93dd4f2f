/*
 * Copies a compound button's checked state into the owner's toggleEnabled, then runs the given
 * ToggleStateUpdater so the controls are restyled from the new value.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Runnable onChanged;
    public final ConnectionsActivity owner;

    public CheckChangeListener(ConnectionsActivity connectionsActivity, ToggleStateUpdater toggleStateUpdater) {
        this.owner = connectionsActivity;
        this.onChanged = toggleStateUpdater;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The flag must be written before run(), because the updater reads toggleEnabled.
        this.owner.toggleEnabled = z;
        this.onChanged.run();
    }
}
