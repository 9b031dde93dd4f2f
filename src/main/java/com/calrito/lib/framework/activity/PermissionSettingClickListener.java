package com.calrito.lib.framework.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Buttons of the permission dialogs: 0 cancels the rationale, 1 cancels the settings prompt (a
 * screen that needs the permissions closes), 2 opens the app's system settings.
 */
public class PermissionSettingClickListener implements DialogInterface.OnClickListener {

    private final PuzzActivity activity;
    private final int kind;

    public PermissionSettingClickListener(PuzzActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (kind) {
            case 1:
                if (PuzzActivity.isNeedFinish(activity)) {
                    activity.finish();
                }
                break;
            case 2:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, PuzzActivity.SETTINGS_REQUEST_CODE);
                break;
            default:
                break;
        }
    }
}
