/*
 * Dialog button listener whose kind picks the click action. Kind 0 flags the NthbeActivity as
 * awaiting the unknown-sources install permission and opens that system settings page for this
 * package. Kind 1 refreshes a DevicesDialog, and any other kind dismisses the target Dialog. The
 * index of the clicked button is ignored.
 */
package app.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.ui.DevicesDialog;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;

public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Cast according to kind, so the object passed in must match the kind or onClick throws
     * ClassCastException.
     */
    public final Object target;

    public DialogClickAction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                NthbeActivity nthbeActivity = (NthbeActivity) this.target;
                nthbeActivity.awaitingInstallPermission = true;
                nthbeActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + nthbeActivity.getPackageName())));
                return;
            case 1:
                ((DevicesDialog) this.target).refresh(true);
                return;
            default:
                ((Dialog) this.target).dismiss();
                return;
        }
    }
}
