/*
 * Click listener that dismisses the dialog it was built with; every action code dismisses, and
 * only codes other than 0 and 1 check the dialog for null first.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissListener2 implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DialogDismissListener2(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.dialog.dismiss();
                break;
            case 1:
                this.dialog.dismiss();
                break;
            // Any code other than 0 and 1 lands here, and a null dialog makes the click do
            // nothing.
            default:
                Dialog dlg = this.dialog;
                if (dlg != null) {
                    dlg.dismiss();
                }
                break;
        }
    }
}
