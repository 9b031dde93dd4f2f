/*
 * Toggles the stored on-demand flag when the mode dialog's OK is pressed, then dismisses the
 * dialog and reopens the connect screen.
 */
package com.evvivo.nthbe.android.modules.connect.activity;

import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

/** OK of the mode dialog: switches between on-demand ("1") and global mode and reopens the screen. */
class ModeChangeCallback implements SystemDialog.OnClickListener {

    private final PZConnectActivity activity;

    ModeChangeCallback(PZConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SystemDialog dialog) {
        // Any value other than "1" in any case, null included, counts as global mode, so "1" is
        // stored as "0" and anything else as "1".
        boolean onDemand = "1".equalsIgnoreCase(PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND"));
        PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", onDemand ? "0" : "1");
        dialog.dismiss();
        Navigator.INSTANCE.toConnect(activity);
    }
}
