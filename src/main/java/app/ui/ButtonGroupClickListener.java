/*
 * Handles a click on one button in a row of buttons. It stores values[selectedIndex] in the
 * owner's selectedValue, then restyles every child of buttonGroup so that only the child at
 * selectedIndex gets ACTIVE_COLOR and white text, and the rest get background color 0 and the
 * owner's body color.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ButtonGroupClickListener implements View.OnClickListener {
    public final LinearLayout buttonGroup;
    public final ConnectionsActivity owner;
    public final int selectedIndex;
    public final int[] values;

    public ButtonGroupClickListener(ConnectionsActivity connectionsActivity, int[] iArr, int i, LinearLayout linearLayout) {
        this.owner = connectionsActivity;
        this.values = iArr;
        this.selectedIndex = i;
        this.buttonGroup = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ConnectionsActivity connectionsActivity = this.owner;
        int[] iArr = this.values;
        int i = this.selectedIndex;
        // Throws ArrayIndexOutOfBoundsException if selectedIndex lies outside values.
        connectionsActivity.selectedValue = iArr[i];
        // Highlight the clicked button and reset the others
        for (int i2 = 0; i2 < this.buttonGroup.getChildCount(); i2++) {
            // The cast assumes every child of the group is a Button; any other view type throws
            // ClassCastException.
            Button button = (Button) this.buttonGroup.getChildAt(i2);
            boolean z = i2 == i;
            button.setBackground(connectionsActivity.roundedBackground(z ? ConnectionsActivity.ACTIVE_COLOR : 0, 0, 8.0f));
            // In Android's int color form, -1 is opaque white.
            button.setTextColor(z ? -1 : connectionsActivity.colorBody);
        }
    }
}
