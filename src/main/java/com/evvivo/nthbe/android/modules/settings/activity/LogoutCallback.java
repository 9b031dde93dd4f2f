/*
 * Signs out from the settings screen: the dialog closes, the VPN service stops, the wheel shows
 * and logout is requested; success opens the welcome screen, failure only hides the wheel.
 */
package com.evvivo.nthbe.android.modules.settings.activity;

import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

/** OK of the sign-out question: the VPN stops, the server ends the session, the welcome pages open. */
class LogoutCallback implements SystemDialog.OnClickListener {

    private final PZSettingActivity activity;

    LogoutCallback(PZSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SystemDialog dialog) {
        dialog.dismiss();
        // The VPN is stopped before the request, so it stays stopped even if logout fails.
        PZSettingActivity.stopVpnService(activity);
        activity.showLoaddingWheel();
        NthbeDataManager.instance(activity).logout(new PuzzDataCallback<String>() {
            @Override
            public void onSuccess(String message) {
                activity.hideLoaddingWheel();
                Navigator.INSTANCE.toWelcome(activity);
            }

            @Override
            public void onFailure(String message, Object obj) {
                // On failure the settings screen stays open.
                activity.hideLoaddingWheel();
            }
        });
    }
}
