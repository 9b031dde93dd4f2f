/*
 * Runnable that enables or disables a button and every direct child of a layout together, dimming
 * both to 0.58 alpha when disabled.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ButtonStateUpdater implements Runnable {
    public final MainScreen owner;
    public final Button button;
    public final boolean enabledFlag;
    public final LinearLayout layout;

    public ButtonStateUpdater(MainScreen owner, Button button, boolean enabledFlag, LinearLayout layout) {
        this.owner = owner;
        this.button = button;
        this.enabledFlag = enabledFlag;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Both the constructor flag and the owner's sendEnabled must be true, and sendEnabled is
        // read when run() executes, not when the updater is built.
        boolean effective = enabledFlag && owner.sendEnabled;
        Button saveButton = button;
        saveButton.setEnabled(effective);
        saveButton.setAlpha(saveButton.isEnabled() ? 1.0f : 0.58f);
        int i = 0;
        while (i < layout.getChildCount()) {
            View v = layout.getChildAt(i);
            v.setEnabled(effective);
            i++;
        }
        layout.setAlpha(effective ? 1.0f : 0.58f);
    }
}
