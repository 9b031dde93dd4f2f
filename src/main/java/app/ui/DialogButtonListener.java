/*
 * Button listener for the devices dialog: mode 0 refreshes it with false, and any other mode,
 * including unknown values, dismisses it.
 */
package app.ui;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final int mode;
    public final DevicesDialog dialogOwner;

    public DialogButtonListener(DevicesDialog dialog, int mode) {
        this.mode = mode;
        this.dialogOwner = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                dialogOwner.refresh(false);
                return;
            default:
                dialogOwner.dismiss();
                return;
        }
    }
}
