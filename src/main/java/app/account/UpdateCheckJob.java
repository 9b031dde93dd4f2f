/*
 * Holds three untyped references whose meaning depends on which method is called. configure reads
 * them as profile, session owner and folder for a tun builder; updateVisibility reads them as
 * expected tag, image and label; run reads them as backend, update task and callback. Calling a
 * method on an instance built for another role ends in a ClassCastException. run checks that the
 * update task is live, clears stale downloads unless an install is running, fetches the release
 * and posts either an UpdateInfo or null to the account handler.
 */
package app.account;

import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeSessionOwner;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.TunConfigurer;

import callbacks.Callback;
import app.icons.Task;
import logging.Log;
import emoji.support.TaskRunner;

import java.io.File;

public final class UpdateCheckJob implements Task, TunConfigurer {
    public final Object first;
    public final Object second;
    public final Object third;

    public UpdateCheckJob(Object p1, Object p2, Object p3) {
        this.first = p1;
        this.second = p2;
        this.third = p3;
    }

    @Override
    public void configure(NativeTun builder) {
        NativeSessionOwner owner = ((NativeSessionOwner) second);
        File folder = ((File) third);

        builder.applyProfile((NativeProfile) first, owner, folder);
    }

    public void updateVisibility(boolean disableVisibility) {
        Object tag = ((ImageView) second).getTag();
        // Only touch the label while the image still carries the expected tag
        if (((String) first).equals(tag)) {
            // 8 and 0 are the Android View.GONE and View.VISIBLE values. A null or different tag
            // leaves the label alone, because equals then returns false.
            int vis = disableVisibility ? 8 : 0;
            ((TextView) third).setVisibility(vis);
        }
    }

    @Override
    public void run() throws NativeAppUpdate.UpdateException {
        NativeAppUpdate.Task task = ((NativeAppUpdate.Task) second);
        NthbeNativeAccountBackend backend = ((NthbeNativeAccountBackend) first);
        AccountCore account = backend.sharedAccount;

        // The try-with-resources closes the task on every exit, including the early return and any
        // thrown UpdateException.
        try (task) {
            // Nothing to do once the task is no longer live
            if (!task.live()) {
                return;
            }
            AccountCore.ensureReady(account);
            task.check();

            if (!NativeAppUpdate.installRunning()) {
                NthbeNativeAccountBackend.clearUpdateDownloads(account.context);
            }
            // Fetch new update release
            NativeAppUpdate.Release release = NthbeNativeAccountBackend.fetchUpdateRelease(task);

            // Offer the release only if it is newer and supports this Android version
            if (release.newer && release.supportedOn(Build.VERSION.SDK_INT)) {
                Log.info(
                        "App update available: %s (%s), mandatory=%s",
                        release.version, release.build, release.mandatory
                );
                UpdateInfo update = new UpdateInfo(
                    release.version,
                    release.notes,
                    release.mandatory,
                    true,
                    null,
                    release.build,
                    release.downloadUrl,
                    release.sha256,
                    release.size,
                    UpdateStatus.AVAILABLE,
                    0,
                    null
                );
                // Posting to the handler makes TaskRunner deliver the result on the handler's
                // thread instead of on this worker.
                account.handler.post(new TaskRunner(
                    task,
                    ((Callback) third),
                    update,
                    2
                ));
            } else {
                // values fills the three placeholders. For example, version 2.1 with build 210
                // that is not newer logs "App update: 2.1 (210) not newer", and null is posted in
                // place of an update.
                Object[] values;
                // Newer, but not supported on this Android version
                if (release.newer) {
                    values = new Object[]{release.version, release.build, "needs a newer Android"};
                } else {
                    values = new Object[]{release.version, release.build, "not newer"};
                }
                Log.info("App update: %s (%s) %s", values);

                account.handler.post(new TaskRunner(
                        task,
                        ((Callback) third),
                        null,
                        2
                ));
            }
        }
    }

}
