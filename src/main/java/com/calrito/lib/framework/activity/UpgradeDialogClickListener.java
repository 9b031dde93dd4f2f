/*
 * Chooses the upgrade dialog's action from a flag fixed when the dialog was built: a build already
 * on disk at path goes to the installer, otherwise a new download starts from the stored
 * latest-version URL.
 */
package com.calrito.lib.framework.activity;

import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

/** The upgrade dialog's button: installs the downloaded build, or starts its download. */
public class UpgradeDialogClickListener implements SystemDialog.OnClickListener {

    private final PuzzActivity activity;
    private final boolean downloaded;
    private final String path;

    public UpgradeDialogClickListener(PuzzActivity activity, boolean downloaded, String path) {
        this.activity = activity;
        this.downloaded = downloaded;
        this.path = path;
    }

    @Override
    public void onClick(SystemDialog dialog) {
        dialog.dismiss();
        // path is read only when downloaded is true; otherwise its value does not matter.
        if (downloaded) {
            NthbeDataManager.installApk(activity, path);
        } else {
            PuzzActivity.downloadApk(activity, PZKey.valueForKey("lastest_version_url"));
        }
    }
}
