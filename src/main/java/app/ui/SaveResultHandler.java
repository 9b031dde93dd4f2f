package app.ui;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.function.Consumer;

import ui.ConnectionsActivity;

/**
 * The end of a feedback send: clears the shared busy flag, enables the field and both buttons
 * again with the send label restored, and closes the dialog when the message went through.
 */
public final class SaveResultHandler implements Consumer<Boolean> {
    public final ConnectionsActivity screen;
    public final Dialog dialog;
    public final boolean[] saving;
    public final EditText input;
    public final ImageButton close;
    public final Button save;
    public final CharSequence label;

    public SaveResultHandler(ConnectionsActivity screen, Dialog dialog, boolean[] saving, EditText input,
            ImageButton close, Button save, CharSequence label) {
        this.screen = screen;
        this.dialog = dialog;
        this.saving = saving;
        this.input = input;
        this.close = close;
        this.save = save;
        this.label = label;
    }

    @Override
    public void accept(Boolean sent) {
        saving[0] = false;
        input.setEnabled(true);
        close.setEnabled(true);
        save.setEnabled(true);
        save.setText(label);
        if (Boolean.TRUE.equals(sent)) {
            dialog.dismiss();
        }
    }
}
