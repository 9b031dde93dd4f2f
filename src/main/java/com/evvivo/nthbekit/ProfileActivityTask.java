/*
 * Runs one of three profile-screen actions, each of which reaches checkMainThread and so must run
 * on the main thread. Kind 0 saves the pasted profile text, and kind 1 restores the saved profile.
 * Any other kind starts the VPN, first asking the user for consent when the system requires it.
 */
package com.evvivo.nthbekit;

import android.content.Intent;
import android.net.VpnService;

import java.nio.charset.StandardCharsets;

public final class ProfileActivityTask implements Runnable {
    public final int kind;
    public final NativeProfileActivity activity;

    public ProfileActivityTask(NativeProfileActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                byte[] bytes = activity.profileInput.getText().toString().getBytes(StandardCharsets.UTF_8);
                // The input field is cleared as soon as the bytes are taken, so the pasted text
                // does not stay in the field.
                activity.profileInput.getText().clear();
                VpnController.saveOrRestoreProfile(activity, bytes, true);
                break;
            }
            case 1: {
                VpnController.saveOrRestoreProfile(activity, null, false);
                break;
            }
            default: {
                VpnController.checkMainThread();
                // A repeat request while a start is under way or consent is outstanding does
                // nothing.
                if (VpnController.state != VpnState.IDLE || activity.awaitingVpnConsent) {
                    return;
                }
                try {
                    if (VpnController.isVpnActive(activity)) {
                        VpnController.setStatusIfIdle("请先断开当前 VPN，再连接共享内核");
                        break;
                    }
                    // prepare returns null when this app already holds VPN consent, and the
                    // service then starts at once. Otherwise the returned intent opens the system
                    // consent screen under request code 4101.
                    Intent prepared = VpnService.prepare(activity);
                    if (prepared == null) {
                        VpnController.startVpn(activity);
                    } else {
                        // The flag is set before launching, so further requests are ignored until
                        // it is cleared.
                        activity.awaitingVpnConsent = true;
                        VpnController.checkMainThread();
                        activity.updateState(VpnController.state, "等待 VPN 授权…");
                        activity.startActivityForResult(prepared, 4101);
                    }
                } catch (RuntimeException startFailure) {
                    // Any RuntimeException, including isVpnActive failing for lack of a
                    // ConnectivityManager, clears the consent flag so the user can retry.
                    activity.awaitingVpnConsent = false;
                    VpnController.setStatusIfIdle("无法请求 VPN 授权，请重试");
                }
                break;
            }
        }
    }
}
