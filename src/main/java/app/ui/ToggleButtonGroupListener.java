/*
 * Each button in a group gets its own listener, and all of them share one selectedIndex array and
 * the same container. A click writes its index into the shared slot, restyles every child of the
 * container, then runs the optional callback.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.service.BackgroundTask;

/**
 * Toggle button group: tapping one selects it, others deselect automatically.
 * Style: active = accent background + white text, inactive = transparent + text color.
 */
public final class ToggleButtonGroupListener implements View.OnClickListener {
    public final MainScreen owner;
    /**
     * Single-element array used as a mutable slot shared by every listener in the group.
     */
    public final int[] selectedIndex;
    public final int index;
    public final LinearLayout container;
    public final Runnable callback;

    public ToggleButtonGroupListener(MainScreen owner, int[] selectedIndex, int index, LinearLayout container,
            BackgroundTask callback) {
        this.owner = owner;
        this.selectedIndex = selectedIndex;
        this.index = index;
        this.container = container;
        this.callback = callback;
    }

    @Override
    public final void onClick(View t) {
        MainScreen owner = this.owner;
        selectedIndex[0] = index;
        // Every child of the container must be a Button whose position matches the index given to
        // its listener, or the cast fails or the wrong button is highlighted.
        for (int i = 0; i < container.getChildCount(); i++) {
            Button b = (Button) container.getChildAt(i);
            boolean active = (i == index);
            b.setBackground(owner.roundedBackground(
                active ? MainScreen.ACCENT_COLOR : 0,
                0,
                8f));
            b.setTextColor(active ? 0xFFFFFFFF : owner.textColor);
        }
        // The callback runs only after the index and the styles are updated, so it can read the
        // new selection.
        if (callback != null) callback.run();
    }
}
