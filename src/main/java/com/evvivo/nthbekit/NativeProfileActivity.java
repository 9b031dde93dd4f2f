package com.evvivo.nthbekit;

import android.app.Activity;

/**
 * The kit's profile test screen, whose layout and start are not in the tree; only what the built
 * code calls: TunnelController shows its state here.
 */
public class NativeProfileActivity extends Activity {
    public void showStatus(VpnState state, String text) {
        setTitle(text);
    }
}
