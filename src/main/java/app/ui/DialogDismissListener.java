/*
 * Clears the activity's active dialog when a devices dialog is dismissed.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ConnectionsActivity owner;
    public final DevicesDialog dialog;

    public DialogDismissListener(ConnectionsActivity ui, DevicesDialog devicesDialog) {
        this.owner = ui;
        this.dialog = devicesDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The identity check leaves the field alone if another dialog has already taken this one's
        // place as the active dialog.
        if (owner.activeDialog == dialog) {
            owner.activeDialog = null;
        }
    }
}
