package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;

/**
 * Opens the system screen that lets this app install packages; the activity notes that it went
 * there, so the update starts when it returns with the permission (NthbeActivity.onResume).
 */
public final class InstallSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final NthbeActivity activity;

    public InstallSettingsListener(int kind, NthbeActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.awaitingInstallPermission = true;
        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + activity.getPackageName())));
    }
}
