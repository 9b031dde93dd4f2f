/*
 * Applies a choice from a list dialog. Values and labels are parallel arrays indexed by the
 * clicked position.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.DialogInterface;
import android.widget.Button;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final ConnectionsActivity owner;
    public final String[] values;
    public final Button label;
    public final String[] labels;

    public ChoiceClickListener(ConnectionsActivity ui, String[] values, Button label, String[] labels) {
        this.owner = ui;
        this.values = values;
        this.label = label;
        this.labels = labels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The chosen value becomes the activity's selected country, and its label is shown on the
        // button before the dialog closes.
        owner.selectedCountry = values[which];
        label.setText(labels[which]);
        dialog.dismiss();
    }
}
