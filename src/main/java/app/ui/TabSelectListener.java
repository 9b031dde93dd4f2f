/*
 * Selects one tab in a row of buttons and restyles the whole row.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;


public final class TabSelectListener implements View.OnClickListener {
    public final ConnectionsActivity owner;
    /**
     * A one-element array, so every tab listener built with the same array shares and updates one
     * selected index.
     */
    public final int[] selectedIndex;
    public final int index;
    public final LinearLayout container;
    public final Runnable onSelected;

    public TabSelectListener(ConnectionsActivity ui, int[] iArr, int i, LinearLayout linearLayout, Runnable dispatchTask) {
        this.owner = ui;
        this.selectedIndex = iArr;
        this.index = i;
        this.container = linearLayout;
        this.onSelected = dispatchTask;
    }

    @Override
    public void onClick(View view) {
        ConnectionsActivity theme = owner;
        theme.getClass();
        selectedIndex[0] = index;
        // Every child is cast to Button. The chosen one gets the active colour background and
        // white text, the rest get a transparent background and the body colour, all with corner
        // radius 8.
        for (int i = 0; i < container.getChildCount(); i++) {
            Button child = (Button)container.getChildAt(i);
            child.setBackground(theme.roundedBackground(i == index ? ConnectionsActivity.ACTIVE_COLOR : Color.TRANSPARENT, Color.TRANSPARENT, 8.0f));
            child.setTextColor(i == index ? Color.WHITE : theme.colorBody);
        }
        // The optional callback runs after the restyle, so it sees the new index in
        // selectedIndex[0].
        if (onSelected != null) {
            onSelected.run();
        }
    }
}
