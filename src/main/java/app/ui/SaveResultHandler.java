package app.ui;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.callbacks.StateApplier;

import java.util.function.Consumer;

import ui.ConnectionsActivity;

/**
 * The end of a feedback send (StateApplier kind 2 reads it): the shared busy flag is cleared, the
 * field and both buttons are enabled again with the send label restored, and the dialog closes
 * when the message went through.
 */
public final class SaveResultHandler implements Consumer<Boolean> {
    public final ConnectionsActivity anchor;
    public final Dialog dialog;
    public final boolean[] busy;
    public final EditText firstButton;
    public final ImageButton secondButton;
    public final Button confirmButton;
    public final CharSequence confirmLabel;

    public SaveResultHandler(ConnectionsActivity screen, Dialog dialog, boolean[] saving, EditText input,
            ImageButton close, Button save, CharSequence label) {
        this.anchor = screen;
        this.dialog = dialog;
        this.busy = saving;
        this.firstButton = input;
        this.secondButton = close;
        this.confirmButton = save;
        this.confirmLabel = label;
    }

    @Override
    public void accept(Boolean sent) {
        new StateApplier(2, this).accept(sent);
    }
}
