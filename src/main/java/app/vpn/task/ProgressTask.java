package app.vpn.task;

import app.callbacks.TimedRef;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;
import com.evvivo.nthbekit.NativeAppUpdate;

import java.util.function.Consumer;

/**
 * Shows the app update's download percent on the main thread, while the download is live and its
 * run (the view model's update generation) is still the current one.
 */
public final class ProgressTask implements Runnable, Consumer {
    public final NativeAppUpdate.Task task;
    public final TimedRef ref;
    public final int percent;

    public ProgressTask(NativeAppUpdate.Task task, TimedRef ref, int percent) {
        this.task = task;
        this.ref = ref;
        this.percent = percent;
    }

    @Override
    public void run() {
        if (task.live() && !ref.controller.closed && ref.timestamp == ref.controller.updateGeneration) {
            ref.controller.postToMain(this);
        }
    }

    @Override
    public void accept(Object o) {
        AppState state = (AppState) o;
        UpdateInfo update = state.updateInfo;
        if (update != null) {
            state.updateInfo = update.withStatus(UpdateStatus.DOWNLOADING, percent, null);
        }
    }
}
