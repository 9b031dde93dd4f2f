/*
 * Runs when the rationale dialog is confirmed: the dialog closes, then the system permission
 * request starts for the stored names.
 */
package com.calrito.lib.framework.activity;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/** Confirm of the rationale dialog: asks the system for the permissions. */
public class RationaleDialogListener implements DialogInterface.OnClickListener {

    private final PuzzActivity activity;
    private final String[] permissions;

    public RationaleDialogListener(PuzzActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The answer comes back to the activity's onRequestPermissionsResult under
        // REQUEST_CODE_ASK_PERMISSIONS, which tells it apart from other requests.
        ActivityCompat.requestPermissions(activity, permissions, PuzzActivity.REQUEST_CODE_ASK_PERMISSIONS);
    }
}
