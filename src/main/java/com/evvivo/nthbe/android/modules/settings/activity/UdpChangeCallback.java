package com.evvivo.nthbe.android.modules.settings.activity;

import com.evvivo.nthbe.android.ui.view.dialog.SystemDialog;

/** OK of the UDP notice: the VPN stops, so the next connection uses the new setting. */
class UdpChangeCallback implements SystemDialog.OnClickListener {

    private final PZSettingActivity activity;

    UdpChangeCallback(PZSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SystemDialog dialog) {
        dialog.dismiss();
        PZSettingActivity.stopVpnService(activity);
    }
}
