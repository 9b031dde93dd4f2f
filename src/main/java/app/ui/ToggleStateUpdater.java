/*
 * Recomputes the enabled state of a toggle button and a group of option views from two inputs: the
 * enabledFlag fixed at construction and the owner's current toggleEnabled. The controls are
 * enabled only when both are true, and disabled ones are dimmed to 0.58 alpha.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.widget.Button;
import android.widget.LinearLayout;

public final class ToggleStateUpdater implements Runnable {
    public final boolean enabledFlag;
    public final LinearLayout optionGroup;
    public final ConnectionsActivity owner;
    public final Button toggleButton;

    public ToggleStateUpdater(ConnectionsActivity connectionsActivity, Button button, boolean z, LinearLayout linearLayout) {
        this.owner = connectionsActivity;
        this.toggleButton = button;
        this.enabledFlag = z;
        this.optionGroup = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ConnectionsActivity connectionsActivity = this.owner;
        boolean z = this.enabledFlag;
        boolean isEnabled = z ? connectionsActivity.toggleEnabled : false;
        this.toggleButton.setEnabled(isEnabled);
        // Reads isEnabled back, so the alpha matches what the button actually reports.
        this.toggleButton.setAlpha(this.toggleButton.isEnabled() ? 1.0f : 0.58f);
        for (int i = 0; i < this.optionGroup.getChildCount(); i++) {
            this.optionGroup.getChildAt(i).setEnabled(z && connectionsActivity.toggleEnabled);
        }
        // Alpha is set on the group as a whole, so all its children dim or brighten together.
        this.optionGroup.setAlpha((z && connectionsActivity.toggleEnabled) ? 1.0f : 0.58f);
    }
}
