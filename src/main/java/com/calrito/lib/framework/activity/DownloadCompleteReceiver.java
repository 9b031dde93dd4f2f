/*
 * Waits for the system's download-finished broadcast and, for the upgrade download alone, hands
 * the APK to NthbeDataManager.installApk.
 */
package com.calrito.lib.framework.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;

import java.io.File;

/** When the upgrade download finishes, its package is handed to the installer. */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // An absent id extra reads as -1, and a different download leaves the receiver registered
        // for the next broadcast.
        if (id == -1 || id != PZKey.longForKey("com.calrito.upgrade.download_id")) {
            return;
        }
        // Unregistering before the install means a second broadcast for the same id does not start
        // another install.
        context.unregisterReceiver(this);
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + PZKey.valueForKey("lastest_version") + "_nthbe.apk";
        NthbeDataManager.installApk(context, path);
    }
}
